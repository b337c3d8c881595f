package com.garsavex.gpcpkit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that downloads ad assets one at a time. pendingUrls maps an identifier, taken from the
 * local file name, to its remote URL. Each result returns through onReceiveResult, which picks the
 * next entry. Call init before any other use, because every file path is built from the context.
 */
public class FileManager implements DownloadResultReceiver.Receiver {

    public static FileManager instance = new FileManager();

    private Context context;


    /**
     * Registers a one-shot callback. kick runs once, after a finished download, when at least
     * minReady elements of p are ready.
     */
    public void setCallback(NativeCallback callback, int minReady, GPCPPlacement p) {
        minReadyCount   = minReady;
        nativeCallback  = callback;
        placement       = p;
    }

    public static enum FileType {
        ICON,
        MEDIA
    }

    public static interface NativeCallback {
        void kick();
    }

    private NativeCallback      nativeCallback      = null;
    private GPCPPlacement      placement           = null;
    private int                 minReadyCount       = 0;

    private ArrayList<PlacementElement> placements;

    /**
     * -1 until the first download starts; afterwards it holds the last status code received.
     */
    private int                     status          = -1;

    // Synchronized, because downloadMedia removes entries on the download thread.
    private Map<String, String>     pendingUrls     = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Delay in ms before another pass over entries that are still pending. It doubles after each
     * pass, capped at 30000: 10, 20, 40 … 20480, 30000.
     */
    private int                     retryDelay      = 10; // 10ms
    private DownloadResultReceiver  resultReceiver;
    private String                  currentUrl;
    private String                  currentIdentifier;
    private int                     currentIndex;

    public void init(Context context) {

        this.context = context;

        // The Handler binds to the calling thread's looper, so init runs on a thread that has one.
        resultReceiver = new DownloadResultReceiver(new Handler());
        resultReceiver.setReceiver(this);
    }

    /**
     * Queues every file the placements need that is not yet on disk. A native ad needs its icon;
     * an interstitial needs portrait and landscape media. Entries already pending are not
     * added twice.
     */
    public void enqueueDownloads(ArrayList<PlacementElement> placements) {
        /* GARDER LES PLACEMENTS */
        this.placements = placements;

        ArrayList<String> filesOnDisk = new ArrayList<>();

        retryDelay = 10;

        NativeAdPlacement nad = null;
        PlacementElementInterstitial inter = null;

        URL      myUrl      = null;

        String currentImage  = null;
        String currentMedia = null;

        /* EVALUATION DE LA LISTE */
        boolean wasDownloading = pendingUrls.size() != 0;

        /* BOUCLES SUR LES PLACEMENTS */
        for (PlacementElement placement: placements) {

            /* LOGO */
            if(placement instanceof NativeAdPlacement) {

                nad = (NativeAdPlacement)placement;

                currentImage = buildFileName(nad.ad.iconUrl, FileType.ICON);

                boolean onDisk     = fileExists(currentImage);
                // The identifier is the file name without its extension. It keeps the "logo_" or
                // "media" prefix, which the download services use to choose ICON or MEDIA.
                String  identifier = currentImage.replace("." + currentImage.substring(currentImage.lastIndexOf(".") + 1), "");

                if(!onDisk && !pendingUrls.containsKey(identifier))  {
                    pendingUrls.put(identifier, nad.ad.iconUrl.toString());
                }

                filesOnDisk.add(currentImage);
                continue;
            }

            /* VIDEO OU IMAGE */
            if(placement instanceof PlacementElementInterstitial) {

                inter = (PlacementElementInterstitial)placement;

                /* PORTRAIT */
                myUrl = inter.getMedia().getFileUrl(Configuration.ORIENTATION_PORTRAIT);

                if(myUrl != null) {
                    currentMedia = buildFileName(myUrl, FileType.MEDIA);

                    boolean onDisk         = fileExists(currentMedia);
                    String      identifier = currentMedia.replace("." + currentMedia.substring(currentMedia.lastIndexOf(".") + 1), "");

                    if(!onDisk && !pendingUrls.containsKey(identifier)) {
                        pendingUrls.put(identifier, myUrl.toString());
                    }

                    filesOnDisk.add(currentMedia);
                }

                /* LANDSCAPE */
                myUrl = inter.getMedia().getFileUrl(Configuration.ORIENTATION_LANDSCAPE);

                if(myUrl != null) {
                    currentMedia = buildFileName(myUrl, FileType.MEDIA);

                    boolean onDisk         = fileExists(currentMedia);
                    String      identifier = currentMedia.replace("." + currentMedia.substring(currentMedia.lastIndexOf(".") + 1), "");

                    if(!onDisk && !pendingUrls.containsKey(identifier)) {
                        pendingUrls.put(identifier, myUrl.toString());
                    }

                    filesOnDisk.add(currentMedia);
                }

            }
        }

        // Only an idle manager starts a chain. Otherwise the running chain reaches the new keys
        // through downloadAt.
        if(!wasDownloading) {
            startDownloads();
        }
    }

    public static String buildFileName(URL url, FileType fileType) {
        String finalPath = null;
        if(url != null) {

            String path = url.getFile();
            finalPath = (fileType == FileType.ICON ? "logo_" : "media") + path;
        }

        return finalPath;
    }

    public DownloadResultReceiver getReceiver() {
        return resultReceiver;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getCurrentIdentifier() {
        return currentIdentifier;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Runs on the receiver's handler thread. Each finished or failed download leads to at most one
     * further downloadAt call, which keeps one download in flight.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        List<String> sortedList;

        switch (resultCode) {
            case DownloadService.STATUS_RUNNING:
                status = DownloadService.STATUS_RUNNING;
                break;

            case DownloadService.STATUS_FINISHED: {
                status = DownloadService.STATUS_FINISHED;

                // getInt yields 0 when the key is absent.
                int index = resultData.getInt("index");
                String identifier = resultData.getString("identifier");

                pendingUrls.remove(identifier);

                sortedList = new ArrayList<>(pendingUrls.keySet());

                /* PREVIENT LE CALLBACK SI ASSEZ D'ELEMENTS SONT PRETS */
                if (placement != null && this.nativeCallback != null && hasEnoughReadyElements(this.placement)) {
                    this.nativeCallback.kick();
                    // Cleared so kick fires at most once for each setCallback.
                    this.nativeCallback = null;
                    this.placement      = null;
                    this.minReadyCount  = 0;
                }


                /* SI LE FICHIER EST LE DERNIER DE LA LISTE */
                if(index == sortedList.size() - 1) {

                    /* IL RESTE DES FICHIERS EN PLUS - ON CONTINUE APRES UN DELAI */
                    if(pendingUrls.size() > 0) {
                        retryLater();
                    }
                    /* TOUS LES FICHIERS ONT ETE CHARGES */
                    else {
                        GPCPLogs.log("Finish to download files", GPCPLogs.LogLevel.HIGH);
                    }
                }
                /* SINON SI IL Y A ENCORE QUELQUE CHOSE DANS LA LISTE*/
                else {
                    // Otherwise the next remaining entry starts at once.
                    if(pendingUrls.size() > 0) downloadAt(0);
                }

                break;
            }

            // Failed entries stay in pendingUrls, so a later pass retries them; after the last entry
            // fails, that pass starts after the delay. Error bundles without "index" read as 0,
            // which continues at 1.
            case DownloadService.STATUS_ERROR:
                status = DownloadService.STATUS_ERROR;

                /* ENVOI LE SIGNAL POUR CONTINUER A DL LES AUTRES ELEMENTS */
                if (resultData.getInt("index") + 1 < pendingUrls.size()) {
                    downloadAt(resultData.getInt("index") + 1);
                } else {
                    retryLater();
                }

                break;

        }
    }

    /**
     * Starts another pass over the pending entries, from index 0, after retryDelay.
     */
    private void retryLater() {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadAt(0);
            }
        }   , retryDelay);

        /* ON AUGMENTE LE DELAI DE TELLE SORTE QU'IL NE DEPASSE PAS LES TRENTE SECONDES */
        retryDelay = Math.min(retryDelay * 2, 30 * 1000);
    }

    /**
     * Streams the response body into the local media file. The success callback runs only after
     * the whole body is written. If the file already exists, neither callback runs.
     */
    public void downloadMedia(URL url, String key, int index, Runnable success, Runnable error) {

        try {


            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            File file = new File(getFileInDir(context, "media"), buildFileName(url, FileType.MEDIA));
            // Canonical paths resolve ".." segments, so a URL path that would land outside
            // filesDir/media is rejected here.
            if (!isInMediaDir(context, file)) {
                throw new IOException("Invalid file path: " + url);
            }

            // Parent folders are created first, because FileOutputStream does not create them.
            createDirs(context, url, FileType.MEDIA);

            if (!file.exists()) {

                try {
                    FileOutputStream f = new FileOutputStream(file);

                    c.getResponseCode();
                    InputStream in = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = in.read(buffer)) != -1) {
                        f.write(buffer, 0, len1);
                    }
                    f.close();
                    in.close();

                    GPCPLogs.log("File downloaded : " + url, GPCPLogs.LogLevel.HIGH);

                    /* ON RETIRE L'ENTREE PUISQUE C'EST OK */
                    pendingUrls.remove(key);

                    if (success != null) success.run();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A partial file would count as ready and block the next try.
                    file.delete();

                    GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
                    if (error != null) error.run();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
            // The error result advances the chain.
            if (error != null) error.run();

        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded. It needs init to have run.
     */
    public static Bitmap loadBitmap(URL url, FileType type) {
        File file = new File(getFileInDir(instance.context, "media"), buildFileName(url, type));
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
    }

    public static Bitmap loadBitmapByName(String name) {
        File file = new File(getFileInDir(instance.context, "media"), name);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
    }

    /**
     * Writes the bitmap as PNG; the quality argument has no effect for PNG. A null bitmap throws
     * inside the try, so the file is removed and the error callback runs. If the file already
     * exists, neither callback runs.
     */
    public void saveBitmap(URL url, Bitmap bitmap, FileType type, Runnable success, Runnable error) {
        File file = new File(getFileInDir(context, "media"), buildFileName(url, type));
        if (!isInMediaDir(context, file)) {
            GPCPLogs.log("Failed to download file " + url, GPCPLogs.LogLevel.HIGH);
            if (error != null) error.run();
            return;
        }

        /* CREATION DES DOSSIERS */
        createDirs(context, url, type);

        if (!file.exists()) {

            try {
                FileOutputStream f = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
                    f.flush();
                } finally {
                    f.close();
                }

                if (success != null) success.run();

            } catch (Exception e) {
                e.printStackTrace();
                // An empty file would count as ready and block the next try.
                file.delete();
                if (error != null) error.run();
            }
        }
    }

    /**
     * The status check keeps a second call from starting another chain while one is running.
     */
    private void startDownloads() {

        DownloadService.originTime = System.currentTimeMillis();
         /* ON LANCE LE DL QUE SI RIEN N'EST EN COURS DE TELECHARGEMENT */
        if(status != DownloadService.STATUS_RUNNING) {

            status = DownloadService.STATUS_RUNNING;
            downloadAt(0);
        }
    }

    /**
     * Starts the download at position index in the current key list. An index past the end does
     * nothing, which ends the chain until a delayed pass or the next enqueue.
     */
    private void downloadAt(int index) {

        if (pendingUrls.size() == 0) return;

        List<String> listOfKeys = new ArrayList<>(pendingUrls.keySet());

        URL myUrl = null;

        if (listOfKeys.size() > index) {

            // These fields are set before scheduling, because DownloadJobService reads them when
            // it is constructed.
            currentIndex = index;

            /* RECUPERATION DE LA CLE DE L'URL */
            currentIdentifier = listOfKeys.get(index);

            /* RECUPERATION DE L'URL ASSOCIEE A LA CLE */
            currentUrl = pendingUrls.get(currentIdentifier);

            try {
                /* TEST SI L'URL EST VALIDE */
                myUrl = new URL(currentUrl);

                GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);

                GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);

                GPCPLogs.log("Try to download: " + currentIdentifier + " - " + pendingUrls.get(currentIdentifier), GPCPLogs.LogLevel.HIGH);

                resultReceiver = new DownloadResultReceiver(new Handler());
                resultReceiver.setReceiver(this);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (jobScheduler != null) {
                        // The fixed job id means a new schedule replaces any pending download job.
                        // Only one job exists at a time.
                        jobScheduler.schedule(new JobInfo.Builder(1235,
                                new ComponentName(context, DownloadJobService.class))
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
                        );

                        Log.d("Job", "Job has been built");
                    }
                } else {
                    // Before API 21, the same data travels as intent extras instead of through the
                    // current* fields.
                    Intent intent = new Intent(Intent.ACTION_SYNC, null, context, DownloadService.class);
                    intent.putExtra("url", currentUrl);
                    intent.putExtra("receiver", resultReceiver);
                    intent.putExtra("index", index);
                    intent.putExtra("identifier", currentIdentifier);
                    context.startService(intent);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * The orientation is Configuration's portrait or landscape. Returns the absolute path String
     * for an mp4 file. For any other file it returns a Bitmap, or null if decoding fails.
     */
    public static Object loadMedia(PlacementElementInterstitial placement, int orientation) {
        URL url = placement.getMedia().getFileUrl(orientation);
        File file = new File(getFileInDir(instance.context, "media"), buildFileName(url, FileType.MEDIA));
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        File root = new File(getFileInDir(instance.context, "media"), "media/");
        listFilesRecursively(root, 0);


        /* DANS LE CAS D'UNE VIDEO */
        if (file.getName().endsWith("mp4")) {

            return file.getAbsolutePath();

        }
        /* DANS LE CAS D'UNE PHOTO */
        else {
            /* RENVOIE L'IMAGE EN BITMAP */
            return BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
        }
    }

    /**
     * CHARGE LES DONNEES D'AFFICHAGE D'UN MEDIA
     */
    public static HashMap<String, Object> buildMediaMap(PlacementElementInterstitial placement, int orientation) {
        PlacementElementInterstitial.MediaType type = placement.getMedia().mediaTypeFor(orientation);

        URL url = placement.getMedia().getFileUrl(orientation);


        HashMap<String, Object> map = new HashMap<>();
        if (url != null) {
            if (type == PlacementElementInterstitial.MediaType.image) {
                String urlPath = buildFileName(url, FileType.MEDIA);
                map.put("image", loadBitmapByName(urlPath));
                map.put("object", placement.ad);
                return map;
            }
            else if (type == PlacementElementInterstitial.MediaType.video) {
                String urlPath = buildFileName(url, FileType.MEDIA);
                File file = new File(getFileInDir(instance.context, "media"), urlPath);


                String prev = buildFileName(placement.ad.iconUrl, FileType.ICON);

                map.put("video", file.getAbsolutePath());
                map.put("icon", loadBitmapByName(prev));
                map.put("object", placement.ad);
                return map;
            }
        }
        return null;
    }


    /**
     * Resolves to <filesDir>/<directory>. The directory is not created here.
     */
    public static File getFileInDir(Context context, String directory) {

        String path = context.getFilesDir().getPath();
        return new File(path + File.separator + directory);
    }

    /**
     * Requires the separator after the base, so the media folder itself and siblings such as
     * "media2" do not count as inside. Any IOException counts as outside.
     */
    private static boolean isInMediaDir(Context context, File file) {
        try {
            String base = getFileInDir(context, "media").getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A native ad is ready when its icon is on disk. An interstitial is ready when either its
     * portrait or its landscape file is on disk.
     */
    public static boolean isElementReady(PlacementElement e) {
        if(e instanceof NativeAdPlacement) {
            return fileExists(buildFileName(((NativeAdPlacement) e).ad.iconUrl, FileType.ICON));
        }
        else if(e instanceof PlacementElementInterstitial){

            PlacementElementInterstitial ele = (PlacementElementInterstitial)e;

            return (ele.getMedia().portrait != null && fileExists(buildFileName(ele.getMedia().portrait, FileType.MEDIA))) || (ele.getMedia().landscape != null && fileExists(buildFileName(ele.getMedia().landscape, FileType.MEDIA)));
        }

        return false;
    }

    /**
     * The path is relative to filesDir/media. Null returns false.
     */
    public static boolean fileExists(String path) {
        if(path != null) {

            return new File(getFileInDir(instance.context, "media"), path).exists();
        }

        return false;
    }

    /** CREE UN ENSEMBLE DE DOSSIERS IMBRIQUES SUIVANT LA CHAINE FOURNIE **/
    private static void createDirs(Context context, URL url, FileType type) {
        String[] finalPaths = buildFileName(url, type).split("/");
        String currentPath;

        /** ON MAKE UNE BOUCLE SUR LE TABLEAU RETOURNE PAR BUILDFILENAME, SAUF LE NOM DU FICHIER **/
        for (int i = 0; i < finalPaths.length - 1; i++) {

            /** SI L'ELEMENT N'A PAS DE . DEDANS :  C'EST UN DOSSIER **/
            if (!finalPaths[i].contains(".")) {
                currentPath = "";

                for (int j = 0; j <= i; j++) {
                    currentPath += finalPaths[j] + "/";
                }

                File dirPath = new File(getFileInDir(context, "media"), currentPath);

                /** ON CHECK SI LE DOSSIER EXISTE. S'IL EXISTE PAS, ON LE CREE **/
                if (!dirPath.exists()) {
                    dirPath.mkdirs();
                }
            }
        }
    }

    /**
     * PARCOURT RECURSIVEMENT LES FICHIERS DU DOSSIER
     */
    public static void listFilesRecursively(File file, int depth) {

        String tiret = "";
        for (int i = 0; i < depth; i++) {
            tiret += " ";
        }
        if (file.listFiles() != null) {
            if (file.listFiles().length > 0) {
                for (int i = 0; i < file.listFiles().length; i++) {
                    listFilesRecursively(file.listFiles()[i], depth + 1);
                }
            }
        }
    }

    /**
     * Returns true once the ready count reaches minReadyCount. With a minimum of 0 this happens at
     * the first element. An empty list always returns false.
     */
    private static boolean hasEnoughReadyElements(GPCPPlacement p) {
        ArrayList<PlacementElement> elements = PlacementElementManager.PlacementProvider.getPlacementElements(p);
        int count = 0;

        for(PlacementElement e: elements) {
            if(isElementReady(e)) count++;
            if(count >= instance.minReadyCount) return true;
        }
        Log.d("GPLenteurKit", "count: " + count + " / " + instance.minReadyCount);
        return false;
    }

}
