/*
 * Runs one queued download as a JobScheduler job on Lollipop and later, and reports the outcome to
 * FileManager through a ResultReceiver. The job takes no data from JobParameters: the constructor
 * copies FileManager's current URL, index, identifier and receiver, so FileManager must set those
 * before it schedules the job. onStartJob hands the work to an AsyncTask, which sends RUNNING and
 * then downloads an mp4 to disk or decodes an image and saves it as PNG. It ends by calling
 * jobFinished and sending FINISHED or an error bundle with the index.
 */
package com.garsavex.gpcpkit;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DownloadJobService extends JobService {

    public static long originTime = 0;

    private DownloadTask task;
    /**
     * Reading the parameters here ties each instance to whatever FileManager held when the system
     * created the service; a later downloadAt overwrites those values in FileManager.
     */
    public DownloadJobService() {


        retreiveParams();
    }

    private String  url;
    private int     index;
    private String  identifier;
    private ResultReceiver receiver;


    public void retreiveParams() {
        url         = FileManager.instance.getCurrentUrl();
        index       = FileManager.instance.getCurrentIndex();
        identifier  = FileManager.instance.getCurrentIdentifier();
        receiver    = FileManager.instance.getReceiver();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        task = new DownloadTask(params);
        task.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule the stopped job.
        task.cancel(true);
        return false;
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        private JobParameters params;

        public DownloadTask(JobParameters params) {
            super();
            this.params = params;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            URL      myUrl      = null;
            try {
                myUrl = URI.create(url).toURL();
            } catch (MalformedURLException | IllegalArgumentException e) {
                e.printStackTrace();
                GPCPLogs.log("Failed to download file " + url, GPCPLogs.LogLevel.HIGH);
                /* ENVOYER ERREUR */
                // Passing false means no reschedule, because this URL can never be downloaded. The
                // bundle carries the index, so FileManager moves on to index + 1.
                jobFinished(params, false);

                receiver.send(DownloadService.STATUS_ERROR, DownloadService.errorBundle(index));
                return null;
            }
            Bitmap bmp = null;



            // RUNNING sets FileManager's status, which keeps startDownloads from starting a second
            // chain while this one works.
            receiver.send(DownloadService.STATUS_RUNNING, Bundle.EMPTY);

            // Video URLs are streamed straight to a file; anything else is decoded to a Bitmap and
            // written again as PNG under the name buildFileName gives.
            if(url.endsWith("mp4")) {

                FileManager.instance.downloadMedia(myUrl, identifier, index, new Runnable() {
                    @Override
                    public void run() {

                        // FINISHED
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", index);
                        bundle.putString("identifier", identifier);
                        jobFinished(params, false);
                        receiver.send(DownloadService.STATUS_FINISHED, bundle);

                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                        // Passing true asks JobScheduler to reschedule this job, while the error
                        // result also lets FileManager move on to the next entry.
                        jobFinished(params, true);
                        // The index makes FileManager continue at index + 1.
                        receiver.send(DownloadService.STATUS_ERROR, DownloadService.errorBundle(index));
                    }
                });
            }
            else {

                // On failure bmp is null; the save below then reports the error instead of this
                // branch.
                bmp = downloadBitmap(myUrl, receiver, index, identifier, params);


                if(myUrl != null) {
                    GPCPLogs.log("File downloaded : " + myUrl, GPCPLogs.LogLevel.HIGH);

                    // Identifiers built for icons start with "logo_", so this picks ICON for them
                    // and MEDIA for everything else. The type sets the file name prefix and must
                    // match the one used when the entry was queued.
                    FileManager.instance.saveBitmap(myUrl, bmp, (identifier.contains("logo") ? FileManager.FileType.ICON : FileManager.FileType.MEDIA), new Runnable() {
                        @Override
                        public void run() {

                            // FINISHED
                            Bundle bundle = new Bundle();
                            bundle.putInt("index", index);
                            bundle.putString("identifier", identifier);
                            jobFinished(params, false);
                            receiver.send(DownloadService.STATUS_FINISHED, bundle);

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            jobFinished(params, true);
                            receiver.send(DownloadService.STATUS_ERROR, DownloadService.errorBundle(index));
                        }
                    });
                }
                else {

                    jobFinished(params, true);
                    receiver.send(DownloadService.STATUS_ERROR, DownloadService.errorBundle(index));
                }


            }
            return null;
        }

    }

    /**
     * Opens a connection and decodes the whole response. decodeStream gives null for data it can't
     * decode, and an IOException is logged and also gives null. Once opened, the stream is closed
     * in either case.
     */
    private Bitmap downloadBitmap(URL url, ResultReceiver receiver, int index, String identifier, JobParameters params) {
        try {
            URLConnection conn = url.openConnection();
            InputStream is = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }


        } catch (IOException e) {
            e.printStackTrace();

            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
            return null;
        }
    }
}
