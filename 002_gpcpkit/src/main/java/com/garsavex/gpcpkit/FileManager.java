/*
 * Keeps a queue of ad media to fetch, downloads it one file at a time through DownloadService, and
 * serves the stored files back as Bitmaps or video paths. queueDownloads turns placement elements
 * into identifier-to-URL entries in pendingDownloads and starts a chain with downloadAt(0) when
 * the map was empty. Each service result reaches onReceiveResult, which removes finished entries
 * and starts the next index, or starts again from index 0 after a delay that doubles. All files
 * live under getMediaDir(context, "media"), and isInMediaDir keeps written paths inside that
 * directory. init must run first, since the static helpers read instance.context.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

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
import java.util.Map;

/**
 * One shared instance serves as the callback for every DownloadResultReceiver it creates.
 */
class FileManager implements DownloadResultReceiver.Receiver
{
    public enum FileType
    {
        ICON, MEDIA
    }

    public interface NativeCallback
    {
        /**
         * Called after a finished download whenever the placement set by setCallback has enough
         * ready elements.
         */
        void kick();
    }

    private Context context;
    /**
     * Maps each identifier to its URL string. A download index is a position in a snapshot of this
     * map's key set, so an index is only meaningful while the map is unchanged. Synchronized,
     * because downloadMedia removes entries on the service's worker thread.
     */
    private Map<String, String> pendingDownloads = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Replaced in downloadAt for each download; the service answers through the receiver carried
     * in its intent.
     */
    private DownloadResultReceiver resultReceiver;
    /**
     * Delay before the next pass from index 0; queueDownloads resets it to 10, and retryLater
     * doubles it up to 300000 ms.
     */
    private int retryDelayMs = 10;
    /**
     * Stays at -1 until the first pass; startDownloads starts nothing while it equals
     * STATUS_RUNNING, and each service result overwrites it.
     */
    private int downloadStatus = -1;
    /**
     * Eagerly created singleton; DownloadService and the static helpers reach the state through
     * it.
     */
    public static FileManager instance = new FileManager();
    /**
     * Number of ready elements isPlacementReady needs before kick runs.
     */
    private int requiredCount = 0;
    private NativeCallback callback = null;
    private GPCPPlacement placement = null;
    private ArrayList<PlacementElement> placements;

    /**
     * Must run before queueDownloads and the static loaders, which all read context.
     */
    public void init(Context activityContext)
    {
        context = activityContext;
        resultReceiver = new DownloadResultReceiver(new Handler());
        resultReceiver.setReceiver(this);
    }

    public void queueDownloads(ArrayList<PlacementElement> pPlacements)
    {
        placements = pPlacements;
        ArrayList<String> keys = new ArrayList<>();
        retryDelayMs = 10;
        // Taken before any entries are added: if the map already holds entries, the running chain
        // picks up the new ones itself, and no second chain is started.
        final boolean cachedDownloading = pendingDownloads.size() != 0;

        for (PlacementElement placementElement : placements)
        {
            if (placementElement instanceof PlacementElementIcon)
            {
                PlacementElementIcon element = (PlacementElementIcon) placementElement;
                String fileName = buildFileName(element.ad.iconUrl, FileType.ICON);
                final boolean alreadyExists = fileExists(fileName);
                // The identifier is the file name without its extension: "media/img/a.png" gives
                // "media/img/a". replace removes every ".png" occurrence, and with no dot at all
                // lastIndexOf is -1, substring(0) is the whole name, and the identifier equals the
                // file name.
                String identifier = fileName.replace("." + fileName.substring(fileName.lastIndexOf(".") + 1), "");
                // Files already on disk and identifiers already queued are skipped, so each
                // identifier is queued at most once.
                if (!alreadyExists && !pendingDownloads.containsKey(identifier))
                {
                    pendingDownloads.put(identifier, element.ad.iconUrl.toString());
                }
                keys.add(fileName);
            } else if (placementElement instanceof PlacementElementInterstitial)
            {
                PlacementElementInterstitial element = (PlacementElementInterstitial) placementElement;
                // Portrait and landscape are queued separately; a null URL for an orientation adds
                // nothing.
                URL portrait = element.getMedia().getFileUrl(Configuration.ORIENTATION_PORTRAIT);
                if (portrait != null)
                {
                    String fileName = buildFileName(portrait, FileType.MEDIA);
                    final boolean alreadyExists = fileExists(fileName);
                    String identifier = fileName.replace("." + fileName.substring(fileName.lastIndexOf(".") + 1), "");
                    if (!alreadyExists && !pendingDownloads.containsKey(identifier))
                    {
                        pendingDownloads.put(identifier, portrait.toString());
                    }
                    keys.add(fileName);
                }
                URL landscape = element.getMedia().getFileUrl(Configuration.ORIENTATION_LANDSCAPE);
                if (landscape != null)
                {
                    String fileName = buildFileName(landscape, FileType.MEDIA);
                    final boolean alreadyExists = fileExists(fileName);
                    String identifier = fileName.replace("." + fileName.substring(fileName.lastIndexOf(".") + 1), "");
                    if (!alreadyExists && !pendingDownloads.containsKey(identifier))
                    {
                        pendingDownloads.put(identifier, landscape.toString());
                    }
                    keys.add(fileName);
                }
            }
        }

        if (!cachedDownloading)
        {
            startDownloads();
        }
    }

    public static String buildFileName(URL url, FileType type)
    {
        if (url != null)
        {
            final String fullPath = url.getFile();
            return (type == FileType.ICON ? "logo_" : "media") + fullPath;
        } else
        {
            return null;
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        switch (resultCode)
        {
            case DownloadService.STATUS_RUNNING:
                downloadStatus = DownloadService.STATUS_RUNNING;
                break;
            case DownloadService.STATUS_FINISHED:
                downloadStatus = DownloadService.STATUS_FINISHED;
                // The index is the position used when this download started; the entry is removed
                // before the new snapshot, so keys holds only what is still pending.
                final int index = resultData.getInt("index");
                final String identifier = resultData.getString("identifier");
                pendingDownloads.remove(identifier);

                final ArrayList<String> keys = new ArrayList<>(pendingDownloads.keySet());
                // Runs on every finished download while the placement has enough ready elements,
                // so kick can be called more than once.
                if (placement != null && callback != null && isPlacementReady(placement))
                {
                    callback.kick();
                }
                // Compares the old index with the reduced key count: with 3 entries, finishing
                // index 1 leaves 2 keys and 1 == 1, so the next pass waits through retryLater;
                // finishing index 0 also leaves 2 keys, and downloadAt(0) starts the next download
                // at once.
                if (index == keys.size() - 1)
                {

                    if (pendingDownloads.size() > 0)
                    {
                        retryLater();
                    } else
                    {
                        GPCPLogs.log("Finish to download files", GPCPLogs.LogLevel.HIGH);
                    }
                } else
                {
                    if (pendingDownloads.size() > 0)
                    {
                        downloadAt(0);
                    }
                }
                break;
            case DownloadService.STATUS_ERROR:
                downloadStatus = DownloadService.STATUS_ERROR;
                // Senders that pass Bundle.EMPTY yield 0 here, so the chain resumes at index 1.
                // After the last entry fails, the next pass from index 0 waits retryDelayMs, as
                // after the last one finishes.
                final int finalIndex = resultData.getInt("index");
                // Failed entries stay in the map, so a later pass tries them again; with 3
                // entries, a failure at index 1 starts index 2, and a failure at index 2 calls
                // retryLater.
                if (finalIndex + 1 < pendingDownloads.size())
                {
                    downloadAt(finalIndex + 1);
                } else
                {
                    retryLater();
                }
                break;
        }
    }

    /**
     * Starts the next pass from index 0 after retryDelayMs.
     */
    private void retryLater()
    {
        // The task is posted to the main looper of context, so the retry runs on the main thread
        // whichever thread called retryLater.
        new Handler(context.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                downloadAt(0);
            }
        }, retryDelayMs);
        // The delay doubles after each post: the waits run 10, 20, 40 ms and so on, and stay at
        // 300000 ms from the sixteenth call on.
        retryDelayMs = Math.min(retryDelayMs * 2, 300 * 1000);
    }

    /**
     * Runs on the DownloadService worker thread and calls its callbacks there, before the service
     * returns. Both callbacks are optional, and a file already on disk runs neither.
     */
    public void downloadMedia(URL url, String identifier, int index, Runnable onCompletion, Runnable onError)
    {
        HttpURLConnection urlConnection;
        try
        {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Connection failures land in the outer catch, which runs onError.
            urlConnection.connect();

            File newFile = new File(getMediaDir(context, "media"), buildFileName(url, FileType.MEDIA));
            // Rejects URL paths whose canonical form leaves the media directory, such as paths
            // with ".." segments.
            if (!isInMediaDir(context, newFile))
            {
                throw new IOException("Invalid file name: " + url);
            }

            // Parent directories must exist before FileOutputStream can create the file.
            createDirs(context, url, FileType.MEDIA);

            if (!newFile.exists())
            {
                try
                {
                    // The file is created before the response is read, so any later failure
                    // reaches the inner catch, which deletes the file.
                    FileOutputStream fileOutput = new FileOutputStream(newFile);
                    // For an HTTP status of 400 or above, getInputStream throws, and the inner
                    // catch handles it.
                    urlConnection.getResponseCode();
                    InputStream inputStream = urlConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int bufferLength;

                    while ((bufferLength = inputStream.read(buffer)) != -1)
                    {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.close();
                    inputStream.close();
                    GPCPLogs.log("File downloaded : " + url, GPCPLogs.LogLevel.HIGH);
                    // The later remove in onReceiveResult then finds nothing left to remove.
                    pendingDownloads.remove(identifier);

                    if (onCompletion != null)
                    {
                        onCompletion.run();
                    }
                } catch (final Exception e)
                {
                    e.printStackTrace();
                    // A partial file would count as ready and block the next try.
                    newFile.delete();
                    GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
                    if (onError != null)
                    {
                        onError.run();
                    }
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
            // The error result advances the chain.
            if (onError != null)
            {
                onError.run();
            }
        }
    }

    /**
     * Builds the same path that saveBitmap writes to; decodeFile returns null when the file is
     * missing or not an image.
     */
    public static Bitmap loadBitmapFile(URL url, FileType fileType)
    {
        final File imgFile = new File(getMediaDir(instance.context, "media"), buildFileName(url, fileType));
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
    }

    /**
     * Takes a path relative to the media directory, as buildFileName returns it, not a
     * pendingDownloads identifier, which has no extension.
     */
    public static Bitmap loadBitmap(String identifier)
    {
        final File imgFile = new File(getMediaDir(instance.context, "media"), identifier);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
    }

    /**
     * Always writes PNG; the quality value of 100 has no effect for PNG. A null bitmap makes
     * compress throw, which is caught: the file is removed and onError runs. An existing file runs
     * neither callback.
     */
    public void saveBitmap(URL url, Bitmap bitmap, FileType fileType, Runnable onCompletion, Runnable onError)
    {
        final File file = new File(getMediaDir(context, "media"), buildFileName(url, fileType));
        // Uses the same directory check as downloadMedia; a rejected path runs onError at once.
        if (!isInMediaDir(context, file))
        {
            GPCPLogs.log("Failed to save file " + url, GPCPLogs.LogLevel.HIGH);
            if (onError != null)
            {
                onError.run();
            }
            return;
        }
        createDirs(context, url, fileType);
        if (!file.exists())
        {
            try
            {
                final FileOutputStream fos = new FileOutputStream(file);
                try
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally
                {
                    fos.close();
                }
                if (onCompletion != null)
                {
                    onCompletion.run();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // An empty file would count as ready and block the next try.
                file.delete();
                if (onError != null)
                {
                    onError.run();
                }
            }
        }
    }

    private void startDownloads()
    {
        // Elapsed times in DownloadService logs are measured from this moment.
        DownloadService.originTime = System.currentTimeMillis();
        // Only one chain runs at a time: while the last recorded status is STATUS_RUNNING, no new
        // chain starts.
        if (downloadStatus == DownloadService.STATUS_RUNNING)
        {
            return;
        }
        downloadStatus = DownloadService.STATUS_RUNNING;
        downloadAt(0);
    }

    /**
     * Snapshots the keys in HashMap iteration order, which is not insertion order, and starts
     * DownloadService for the entry at index. An index at or past the end returns without starting
     * anything, so no result follows, and the chain waits for the next call.
     */
    private void downloadAt(int index)
    {
        if (pendingDownloads.size() == 0)
        {
            return;
        }
        ArrayList<String> keys = new ArrayList<>(pendingDownloads.keySet());
        if (keys.size() <= index)
        {
            return;
        }
        final String identifier = keys.get(index);
        final String urlPath = pendingDownloads.get(identifier);
        final URL url;
        try
        {
            url = new URL(urlPath);
            GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);
            GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);
            GPCPLogs.log("Try to download: " + identifier + " - " + pendingDownloads.get(identifier), GPCPLogs.LogLevel.HIGH);
            // A new receiver is made for each download; Handler() binds it to the looper of the
            // thread calling downloadAt, so onReceiveResult runs on that thread.
            resultReceiver = new DownloadResultReceiver(new Handler());
            resultReceiver.setReceiver(this);
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, DownloadService.class);
            intent.putExtra("url", urlPath);
            intent.putExtra("receiver", resultReceiver);
            intent.putExtra("index", index);
            intent.putExtra("identifier", identifier);
            // IntentService queues this intent and handles intents one at a time.
            context.startService(intent);
        } catch (MalformedURLException e)
        {
            // The exception is only logged: no service starts and no result follows.
            e.printStackTrace();
        }
    }

    /**
     * Returns the absolute path String for an mp4 file and otherwise a decoded Bitmap, which is
     * null if decoding fails; callers must check the returned type.
     */
    public static Object getMediaObject(PlacementElementInterstitial placement, int orientation)
    {
        URL url = placement.getMedia().getFileUrl(orientation);
        final Object media;
        final File imgFile = new File(getMediaDir(instance.context, "media"), buildFileName(url, FileType.MEDIA));
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        FileManager.printTree(new File(getMediaDir(instance.context, "media"), "media/"), 0);

        if (imgFile.getName().endsWith("mp4"))
        {
            media = imgFile.getAbsolutePath();
        } else
        {
            media = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        }

        return media;
    }

    /**
     * Image media fills "image" and "object"; video media fills "video" with an absolute path,
     * "icon" from the ad's logo file, and "object". A null URL or any other media type returns
     * null rather than an empty map.
     */
    public static HashMap<String, Object> getMediaMap(PlacementElementInterstitial placement, int orientation)
    {
        final PlacementElementInterstitial.MediaType mediaType = placement.getMedia().mediaTypeFor(orientation);
        final URL url = placement.getMedia().getFileUrl(orientation);

        final HashMap<String, Object> mapData = new HashMap<>();

        if (url != null)
        {
            if (mediaType == PlacementElementInterstitial.MediaType.image)
            {
                mapData.put("image", loadBitmap(buildFileName(url, FileType.MEDIA)));
                mapData.put("object", placement.ad);

                return mapData;
            } else if (mediaType == PlacementElementInterstitial.MediaType.video)
            {
                final String videoName = buildFileName(url, FileType.MEDIA);
                final File videoFile = new File(getMediaDir(FileManager.instance.context, "media"), videoName);
                final String iconName = buildFileName(placement.ad.iconUrl, FileType.ICON);

                mapData.put("video", videoFile.getAbsolutePath());
                mapData.put("icon", loadBitmap(iconName));
                mapData.put("object", placement.ad);

                return mapData;
            }
        }

        return null;
    }

    /**
     * All callers pass "media", so MEDIA files end up under files/media/media/ and icons under
     * files/media/logo_/.
     */
    public static File getMediaDir(Context mContext, String album)
    {
        String internalDir = mContext.getFilesDir().getPath();

        return new File(internalDir + File.separator + album);
    }

    /**
     * An icon is ready when its logo file exists, and an interstitial when either its portrait
     * file or its landscape file exists, so one orientation is enough. Other element types are
     * never ready.
     */
    public static boolean isReady(PlacementElement placement)
    {
        if (placement instanceof PlacementElementIcon)
        {
            final PlacementElementIcon iconPlacement = (PlacementElementIcon) placement;
            return fileExists(buildFileName(iconPlacement.ad.iconUrl, FileType.ICON));
        } else if (placement instanceof PlacementElementInterstitial)
        {
            final PlacementElementInterstitial interstitialPlacement = (PlacementElementInterstitial) placement;
            return (interstitialPlacement.getMedia().portrait != null && fileExists(buildFileName(interstitialPlacement.getMedia().portrait, FileType.MEDIA)))
                    || (interstitialPlacement.getMedia().landscape != null && fileExists(buildFileName(interstitialPlacement.getMedia().landscape, FileType.MEDIA)));
        }
        return false;
    }

    /**
     * Resolves the name against the media directory; a null name gives false.
     */
    public static boolean fileExists(String fileName)
    {
        if (fileName != null)
        {
            final File imgFile = new File(getMediaDir(instance.context, "media"), fileName);
            if (imgFile.exists())
            {
                return true;
            }
        }
        return false;
    }

    private static void createDirs(Context context, URL url, FileType fileType)
    {
        // Example: "media/img/a.png" creates "media/" and then "media/img/". The last segment is
        // the file name, and any segment containing a dot is skipped too.
        final String[] tree = buildFileName(url, fileType).split("/");
        for (int i = 0; i < tree.length - 1; i++)
        {
            if (!tree[i].contains("."))
            {
                String path = "";
                for (int j = 0; j <= i; j++)
                {
                    path += tree[j] + "/";
                }
                final File file = new File(getMediaDir(context, "media"), path);
                // Each prefix is checked with isInMediaDir before mkdirs, so no directory outside
                // the media directory is created.
                if (!file.exists() && isInMediaDir(context, file))
                {
                    file.mkdirs();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator makes a sibling such
     * as "media2" fail, and the base directory itself fails too. A failed canonicalisation counts
     * as outside.
     */
    private static boolean isInMediaDir(Context context, File file)
    {
        try
        {
            final String basePath = getMediaDir(context, "media").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e)
        {
            return false;
        }
    }

    // Walks the directory tree recursively; nothing is printed.
    public static void printTree(File dir, int level)
    {
        String indentation = "";
        for (int i = 0; i < level; i++)
        {
            indentation += " ";
        }
        // listFiles returns null for plain files, which ends the recursion.
        if (dir.listFiles() != null && dir.listFiles().length > 0)
        {
            for (int j = 0; j < dir.listFiles().length; j++)
            {
                printTree(dir.listFiles()[j], level + 1);
            }
        }
    }

    /**
     * Overwrites any earlier callback, so one placement is watched at a time.
     */
    public void setCallback(NativeCallback mCallback, int pRequiredCount, GPCPPlacement pPlacement)
    {
        requiredCount = pRequiredCount;
        callback = mCallback;
        placement = pPlacement;
    }

    /**
     * Stops counting as soon as requiredCount ready elements are seen. The check follows the
     * increment, so even a requiredCount of 0 needs at least one element, and an empty list gives
     * false.
     */
    private static boolean isPlacementReady(GPCPPlacement placement)
    {
        ArrayList<PlacementElement> elements = PlacementElements.instance.getElements(placement);

        int downloaded = 0;
        for (PlacementElement element : elements)
        {
            if (isReady(element))
            {
                downloaded++;
            }
            if (downloaded >= instance.requiredCount)
            {
                return true;
            }
        }
        return false;
    }

}
