/*
 * Downloads one file per intent on the IntentService worker thread and reports progress to the
 * ResultReceiver carried in the intent. A URL ending in mp4 is streamed to disk by
 * FileManager.downloadMedia; any other URL is decoded into a Bitmap and stored by
 * FileManager.saveBitmap. After the URL parses, the service sends STATUS_RUNNING. The storing
 * callbacks then send STATUS_FINISHED with index and identifier, or STATUS_ERROR with the index,
 * and FileManager uses these results to start the next download. The static originTime is written
 * by FileManager and only feeds the elapsed milliseconds in log lines.
 */
package com.garsavex.gpcpkit;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService hands each intent to onHandleIntent on one worker thread, one after another, so
 * two downloads from this service never overlap.
 */
public class DownloadService extends IntentService
{
    /**
     * Result codes passed to ResultReceiver.send; FileManager.onReceiveResult switches on them.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    public static long originTime = 0L;

    public DownloadService()
    {
        // The name given to the superclass names the worker thread.
        super(DownloadService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        URL url = null;
        String urlPath = intent.getStringExtra("url");
        // -1 when the extra is missing; the value is echoed back in every result bundle.
        final int index = intent.getIntExtra("index", -1);
        final String identifier = intent.getStringExtra("identifier");
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        try
        {
            // URI.create throws IllegalArgumentException on bad syntax, and toURL throws it for a
            // relative URI or MalformedURLException for an unknown scheme; both cases end in the
            // catch with an error result.
            url = URI.create(urlPath).toURL();
        } catch (MalformedURLException | IllegalArgumentException e)
        {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + urlPath, GPCPLogs.LogLevel.HIGH);
            receiver.send(STATUS_ERROR, errorBundle(index));
            stopSelf();
            return;
        }

        // Sent only once the URL parses; the bundle is empty because FileManager reads nothing
        // from a running result.
        receiver.send(STATUS_RUNNING, Bundle.EMPTY);

        // Only the suffix decides: ".../clip.mp4" is streamed to disk unchanged, and every other
        // path is treated as an image.
        if (urlPath.endsWith("mp4"))
        {
            Log.d("Downloading", "starting video: " + urlPath + "(" + (System.currentTimeMillis() - originTime) + "ms)");
            // downloadMedia runs in this thread and calls one of the two callbacks before
            // returning, except when the file already exists.
            FileManager.instance.downloadMedia(url, identifier, index, new Runnable()
            {
                @Override
                public void run()
                {
                    // FileManager needs the identifier to remove the pending entry and the index
                    // to choose the next one.
                    final Bundle bundle = new Bundle();
                    bundle.putInt("index", index);
                    bundle.putString("identifier", identifier);
                    Log.d("Downloading", "finished video: " + identifier + "(" + (System.currentTimeMillis() - DownloadService.originTime) + "ms)");
                    stopSelf();
                    receiver.send(STATUS_FINISHED, bundle);
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("Downloading", "erreur video: " + identifier + "(" + (System.currentTimeMillis() - DownloadService.originTime) + "ms)");
                    stopSelf();
                    receiver.send(STATUS_ERROR, errorBundle(index));
                }
            });
        } else
        {
            Log.d("Downloading", "starting image: " + urlPath + "(" + (System.currentTimeMillis() - originTime) + "ms)");
            final Bitmap bitmap = downloadBitmap(url, receiver, index, identifier);
            if (bitmap != null)
            {
                GPCPLogs.log("File downloaded : " + url, GPCPLogs.LogLevel.HIGH);
                // Icons are recognised by the "logo" text that buildFileName puts in their
                // identifiers, for example "logo_/img/a", so the PNG lands at the path fileExists
                // checks for that icon.
                FileManager.instance.saveBitmap(url, bitmap, identifier.contains("logo") ? FileManager.FileType.ICON : FileManager.FileType.MEDIA, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("Downloading", "finished image: " + identifier + "(" + (System.currentTimeMillis() - DownloadService.originTime) + "ms)");
                        stopSelf();
                        final Bundle bundle = new Bundle();
                        bundle.putInt("index", index);
                        bundle.putString("identifier", identifier);
                        receiver.send(STATUS_FINISHED, bundle);
                    }
                }, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("Downloading", "erreur image: " + identifier + "(" + (System.currentTimeMillis() - DownloadService.originTime) + "ms)");
                        stopSelf();
                        receiver.send(STATUS_ERROR, errorBundle(index));
                    }
                });
            } else
            {
                // The download or the decoding failed.
                receiver.send(STATUS_ERROR, errorBundle(index));
                stopSelf();
            }
        }
    }

    /**
     * The error result carries the index, so FileManager moves on to index + 1.
     */
    private static Bundle errorBundle(int index)
    {
        final Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        return bundle;
    }

    /**
     * Returns null if the connection or read throws IOException, or the data is no image. It sends
     * no status itself; the caller reports the error.
     */
    private Bitmap downloadBitmap(URL url, ResultReceiver receiver, int index, String identifier)
    {
        try
        {
            final URLConnection connection = url.openConnection();

            final InputStream stream = connection.getInputStream();
            try
            {
                // decodeStream returns null, without throwing, for data that is not an image.
                return BitmapFactory.decodeStream(stream);
            } finally
            {
                // The finally block closes the stream even when decoding throws.
                stream.close();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
            return null;
        }
    }
}
