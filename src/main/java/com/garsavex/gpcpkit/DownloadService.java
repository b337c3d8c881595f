/*
 * Runs one download as an IntentService on devices below Lollipop, taking the URL, index,
 * identifier and receiver from the intent extras. It follows the same steps as DownloadJobService:
 * it sends RUNNING, downloads an mp4 to disk or decodes and saves an image, then sends FINISHED
 * with index and identifier, or an error bundle with the index. The status codes and errorBundle
 * defined here are shared with the job service and read by FileManager.onReceiveResult.
 */
package com.garsavex.gpcpkit;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    /**
     * FileManager's switch handles just these three codes; any other code is ignored.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    public static long originTime = 0;

    public DownloadService() {
        super(DownloadService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        String  urlPath     = intent.getStringExtra("url");
        // A missing index reads as -1; an error then makes FileManager continue at 0 while entries
        // are pending.
        final int     index       = intent.getIntExtra("index", -1);
        final String  identifier  = intent.getStringExtra("identifier");
        final ResultReceiver receiver  = intent.getParcelableExtra("receiver");

        URL      myUrl      = null;
        try {
            myUrl = URI.create(urlPath).toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + urlPath, GPCPLogs.LogLevel.HIGH);
            receiver.send(STATUS_ERROR, errorBundle(index));
            // Returns early, so no RUNNING status is sent for a URL that can't be parsed.
            stopSelf();
            return;
        }
        Bitmap bmp = null;

        receiver.send(STATUS_RUNNING, Bundle.EMPTY);

        // downloadMedia runs on this worker thread and calls one of the two callbacks when done,
        // except when the file already exists, where neither runs.
        if (urlPath.endsWith("mp4")) {
                FileManager.instance.downloadMedia(myUrl, identifier, index, new Runnable() {
                    @Override
                    public void run() {

                        // FINISHED
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", index);
                        bundle.putString("identifier", identifier);
                        stopSelf();
                        receiver.send(STATUS_FINISHED, bundle);

                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                        stopSelf();
                        receiver.send(STATUS_ERROR, errorBundle(index));
                    }
                });
        } else {

            bmp = downloadBitmap(myUrl, receiver, index, identifier);


            if (myUrl != null) {
                GPCPLogs.log("File downloaded : " + myUrl, GPCPLogs.LogLevel.HIGH);


                // For icons the identifier starts with "logo_", which selects ICON and so the
                // "logo_" file name; the type must match the one used when the entry was queued.
                FileManager.instance.saveBitmap(myUrl, bmp, (identifier.contains("logo") ? FileManager.FileType.ICON : FileManager.FileType.MEDIA), new Runnable() {
                    @Override
                    public void run() {

                        // FINISHED
                        stopSelf();
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", index);
                        bundle.putString("identifier", identifier);
                        // FINISHED makes FileManager drop the identifier from pendingUrls, check
                        // whether enough placement elements are ready, and then start at index 0
                        // again, wait retryDelay, or log that all files are done.
                        receiver.send(STATUS_FINISHED, bundle);

                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                        stopSelf();
                        // The index makes FileManager continue at index + 1.
                        receiver.send(STATUS_ERROR, errorBundle(index));
                    }
                });


            } else {
                receiver.send(STATUS_ERROR, errorBundle(index));
                stopSelf();
            }
        }
    }

    /**
     * The error result carries the index of the failed download.
     */
    static Bundle errorBundle(int index) {
        // With five pending entries, index 2 makes FileManager start index 3, while index 4 makes
        // it wait retryDelay and restart at 0.
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        return bundle;
    }

    /**
     * Returns the decoded bitmap, or null on IOException. It sends no status itself: a null bitmap
     * makes saveBitmap run its error callback.
     */
    private Bitmap downloadBitmap(URL url, ResultReceiver receiver, int index, String identifier) {
        try {
            URLConnection connection = url.openConnection();
            InputStream stream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
            return null;

        }
    }
}
