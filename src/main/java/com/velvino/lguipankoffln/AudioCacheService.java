/*
 * Keeps one current AudioCacheMap for the cache file named by currentFileName. Work is handed to
 * separate services (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) through
 * intents, and their results come back as local broadcasts to four inner receivers registered in
 * onCreate. Each download started through startDownload adds one to activeDownloads and its uri
 * goes into pendingUrls. Terminal results take the count back down, and at zero the cache is saved
 * if it changed and the foreground notification is removed. savingFile and loadingFile hold the
 * one save and the one load in progress. A static registry maps file names to cache maps:
 * startSaver registers the map before starting the saver, and the loader receiver looks loaded
 * maps up there by file name.
 */
package com.velvino.lguipankoffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages audio downloads and the persistence of the audio cache.
 */

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Command actions matched with equals in onStartCommand. START matches no work and only gets
     * the service running.
     */
    public static final String START
            = "com.velvino.lguipankoffln.AudioCache.action.START";
    public static final String SAVE_CACHE
            = "com.velvino.lguipankoffln.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE
            = "com.velvino.lguipankoffln.AudioCache.action.LOAD_CACHE";
    public static final String SET_ITEM
            = "com.velvino.lguipankoffln.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD
            = "com.velvino.lguipankoffln.AudioCache.action.DOWNLOAD";
    public static final String DELETE
            = "com.velvino.lguipankoffln.AudioCache.action.DELETE";

    /**
     * Every outgoing action below except BROADCAST_ERROR is this prefix plus a suffix.
     */
    private static final String AUDIO_CACHE_BROADCAST = "com.velvino.lguipankoffln.AudioCache.broadcast";
    public static final String BROADCAST_ERROR
            = "com.velvino.lguipankoffln.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED
            = AUDIO_CACHE_BROADCAST + ".SAVED";
    public static final String BROADCAST_CANCELLED
            = AUDIO_CACHE_BROADCAST + ".CANCELLED";
    public static final String BROADCAST_DOWNLOADING
            = AUDIO_CACHE_BROADCAST + ".DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED
            = AUDIO_CACHE_BROADCAST + ".DOWNLOADED";
    public static final String BROADCAST_LOADED
            = AUDIO_CACHE_BROADCAST + ".LOADED";
    public static final String BROADCAST_STATUS_CHANGED
            = AUDIO_CACHE_BROADCAST + ".STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE
            = AUDIO_CACHE_BROADCAST + ".ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED
            = AUDIO_CACHE_BROADCAST + ".DELETED";

    /**
     * Extra keys shared by incoming commands, the intents sent to the worker services and the
     * broadcasts this service sends.
     */
    public static final String EXTRA_KEY = "com.velvino.lguipankoffln.extra.KEY";
    public static final String EXTRA_FILENAME = "com.velvino.lguipankoffln.extra.FILENAME";
    public static final String EXTRA_FILE = "com.velvino.lguipankoffln.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.velvino.lguipankoffln.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.velvino.lguipankoffln.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.velvino.lguipankoffln.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.velvino.lguipankoffln.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT
            = "com.velvino.lguipankoffln.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ACCEPT_HEADER = "com.velvino.lguipankoffln.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velvino.lguipankoffln.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * EXTRA_STATUS carries the name() of a CacheState. SET_ITEM turns it back with valueOf, which
     * throws on an unknown or missing name.
     */
    public static final String EXTRA_STATUS = "com.velvino.lguipankoffln.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.velvino.lguipankoffln.extra.ERROR_MESSAGE";
    /**
     * Tags each download with the cache file it was started for, so FileDownloaderReceiver can
     * tell whether a result belongs to the current cache file.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velvino.lguipankoffln.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheService() {}

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. Every decrement site clamps it at
     * zero before stopping foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastSaveTime is the start stamp of the last save whose SAVED broadcast matched savingFile.
     * lastChangeTime is stamped by every status change and by each load or merge.
     * isChangedSinceSave compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the file currentCache belongs to, set by switchCache. While it is empty,
     * saveIfChanged does nothing, because startSaver rejects empty names.
     */
    String currentFileName = "";
    /**
     * Fixed value passed as the first constructor argument of every AudioCacheMap created here.
     */
    static int getCacheSize() {
        return 1024;
    }

    private StatusListener externalListener;
    /**
     * Attached to every map that becomes currentCache. Each change marks the cache unsaved by
     * stamping lastChangeTime, then broadcasts BROADCAST_STATUS_CHANGED, then forwards to
     * externalListener when one is set.
     */
    private StatusListener internalListener = new StatusListener() {
        public final void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, cacheState);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**
     * Saves currentCache under the given name, which may differ from currentFileName. startSaver
     * also registers currentCache under that name.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Millisecond timestamps decide this. lastSaveTime is the time the last completed save was
     * started, so a change stamped in that same millisecond counts as already saved.
     */
    private boolean isChangedSinceSave() {
        // Example: a save started at 5000 and a change stamped at 5000 gives false; a change at
        // 5001 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs whenever activeDownloads reaches zero, and from onDestroy. It always saves under
     * currentFileName.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Created lazily by registerCache. ConcurrentHashMap rejects null keys and values, which is
     * why registerCache filters both.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty name is ignored. A null cache removes the name's entry, so
     * registerCache("a", null) drops "a".
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(fileName, cache);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }
    /**
     * Returns null for an empty name, before any registration, or when the name has no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * loadingFile is the name whose load is in flight, "" when idle, and stops a second load of
     * the same name. pendingLoadFile names a load to start once the current save finishes; it is
     * cleared when that load starts.
     */
    private String loadingFile;
    private String pendingLoadFile = "";

    /**
     * Sets the boolean "notfound_" + name to true in the private preferences file
     * "AudioCacheService". apply() writes in the background. The callers in this class pass cache
     * file names. An empty name writes nothing.
     */
    private static void markNotFound(Context context, String uri) {
        if (uri == null || uri.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit == null) {
            return;
        }
        String key = "notfound_" + uri;
        prefsEdit.putBoolean(key, true);
        prefsEdit.apply();
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns early for an empty name or one already loading. loadingFile is set before
     * startService, so repeated LOAD_CACHE commands for the same name are dropped until the loader
     * reports back.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile)) {
            return;
        }
        Intent msgIntent = new Intent(this, AudioCacheLoader.class);
        msgIntent.putExtra(EXTRA_FILENAME, fileName);
        loadingFile = fileName;
        startService(msgIntent);
        if (fileName.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    /**
     * Refuses an empty name, a null map, or a second save of the name already saving. The map is
     * registered under the name before the saver starts. TIMESTAMP records the start time, and the
     * saver's SAVED broadcast hands it back to become lastSaveTime. savingFile holds only one
     * name, so starting a save for another name replaces it, and the receiver then ignores results
     * for the first name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFile)) {
            return;
        }
        Intent msgIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cacheMap);
        msgIntent.putExtra(EXTRA_FILENAME, fileName);
        msgIntent.putExtra("com.velvino.lguipankoffln.extra.TIMESTAMP", System.currentTimeMillis());
        savingFile = fileName;
        ContextCompat.startForegroundService(this, msgIntent);
    }

    /**
     * Applies downloader results to currentCache when the result is tagged with currentFileName,
     * or when its uri is already an item of currentCache. activeDownloads and pendingUrls change
     * only for current-file results or for uris still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A missing cache-file extra makes isCurrentFile false, so only the hasItem test can
            // admit the result.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.velvino.lguipankoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    currentCache.setItemState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Only a download for the current cache file is counted in activeDownloads.
                    if (isCurrentFile) {
                        // startDownload normally added the uri already; the set ignores the
                        // duplicate.
                        addPendingUrl(uri);
                    }
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.velvino.lguipankoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean decrement = true;
                    if (isCurrentFile || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Marking the item cached, then DOWNLOADED, fires internalListener twice.
                        // Each call stamps lastChangeTime, so the save at zero downloads sees a
                        // change.
                        currentCache.setCached(uri, true);
                        currentCache.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        // The caller's PendingIntent is fired only when autoplay was requested. A
                        // cancelled PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Example: a download tagged "a" finishes after the current file switched
                        // to "b", whose map also holds the uri. isCurrentFile is false, so the
                        // count drops only if the uri is still pending. Removing it from
                        // pendingUrls here keeps AudioCacheUpdaterReceiver from decrementing a
                        // second time for the same uri.
                        decrement = isCurrentFile || isPending(uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (decrement) {
                            --activeDownloads;
                            // With the last tracked download finished, unsaved changes are written
                            // and stopForeground(true) removes the download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (fileName != null && fileName.length() > 0
                                && path != null && path.length() > 0) {
                            // Carries all the original extras plus file name, key and path. The
                            // updater's SAVED, CANCELLED or ERROR broadcast returns to
                            // AudioCacheUpdaterReceiver. A result whose uri is also in
                            // currentCache updates both the current map above and the other file
                            // here.
                            Intent updateIntent = new Intent("com.velvino.lguipankoffln.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updateIntent.putExtra(EXTRA_KEY, uri);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            // Progress only refreshes the notification; cache state and counters are untouched.
            if ("com.velvino.lguipankoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0 || !(isCurrentFile || currentCache.hasItem(uri))) {
                    return;
                }
                // Missing byte counts read as 0.
                long progressBytes = intent.getLongExtra("com.velvino.lguipankoffln.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.velvino.lguipankoffln.extra.TOTAL_BYTES", 0);

                // The notification text is the last path segment. "/a/b/song.mp3" becomes
                // "song.mp3", a path with only backslashes splits on those instead, a path with no
                // separator stays whole, and a null path gives "".
                String fileStatus = "";
                String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                if (path != null) {
                    fileStatus = path;
                    int slashIndex = fileStatus.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = fileStatus.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        fileStatus = fileStatus.substring(slashIndex+1);
                    }
                }

                // The shared builder is modified in place, so this text and progress stay on it
                // until later calls overwrite them.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileStatus)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so this updates the foreground notification
                // in place rather than adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            // A cancelled item gets state CANCELLED, and the count drops under the same rule as
            // for DOWNLOADED.
            if ("com.velvino.lguipankoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || currentCache.hasItem(uri))) {
                    currentCache.setItemState(uri, CacheItem.CacheState.CANCELLED);
                    boolean decrement = isCurrentFile || isPending(uri);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // An error sets state ERROR. A non-empty message goes out through the one-argument
            // broadcastError, which puts it in EXTRA_FILE; otherwise EXTRA_FILE is empty. The
            // count then drops as for DOWNLOADED.
            if ("com.velvino.lguipankoffln.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || currentCache.hasItem(uri))) {
                    currentCache.setItemState(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean decrement = isCurrentFile || isPending(uri);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFile. Each outcome clears savingFile and then
     * starts any pending load. Only SAVED moves lastSaveTime, so after a cancel or an error the
     * cache still counts as changed, and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvino.lguipankoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is the time the save was started, so a change made while the
                    // saver was writing still counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.velvino.lguipankoffln.extra.TIMESTAMP", 0);
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // startLoader clears pendingLoadFile itself when it starts it. Clearing it
                        // again here also drops the request when startLoader refused it because
                        // that name was already loading.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
                return;
            }
            if ("com.velvino.lguipankoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
                return;
            }
            if ("com.velvino.lguipankoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED result flagged MERGE_AND_DELETE folds another file's map
     * into the current one and discards that file. A plain LOADED result is applied only when it
     * is for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velvino.lguipankoffln.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop its file and registry entry
                        boolean mergeComplete = false;
                        // A merge load of the current file itself changes nothing and sends no
                        // LOADED broadcast.
                        if (!fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the registry by its file name. If no
                            // map is registered there, nothing changes and no broadcast is sent.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = internalListener;
                                if (cache != currentCache && currentCache != null) {
                                    // merge is called on the loaded map with the previous current
                                    // map as argument. The loaded map then becomes currentCache
                                    // and is registered under currentFileName. If currentFileName
                                    // is empty, registerCache ignores that call.
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                registerCache(currentFileName, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a task and its result is
                                // ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public final void onResult(boolean deleted) {
                                        }
                                    }).execute(filePath);
                                }

                                // The merged file is recorded as not found in preferences and
                                // removed from the registry, so only currentFileName now maps to
                                // the merged content.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                mergeComplete = true;
                            }
                        }
                        if (mergeComplete) {
                            // Stamping a change makes the merged content count as unsaved for the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // switchCache with merge true adopts the map registered for this name
                            // and merges the previous current map into it when they differ. If
                            // none is registered, it creates an empty map and calls startLoader,
                            // which returns at once because loadingFile still holds this name.
                            switchCache(fileName,true);
                            if (fileName.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // loadingFile is cleared only after switchCache, which is what blocks
                            // that nested startLoader call.
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            // Only a cancel for the file currently loading is reported; it also frees loadingFile
            // for a retry.
            if ("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }
            if ("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.velvino.lguipankoffln.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded in preferences. For a normal
                // load, it is reported as an error if it is the file loading.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.velvino.lguipankoffln.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Key for the stored path of an item, used on intents to and from AudioCacheUpdater.
     */
    public static final String EXTRA_PATH = "com.velvino.lguipankoffln.extra.PATH";

    /**
     * Receives results from AudioCacheUpdater, which was started for downloads tagged with a cache
     * file other than the current one. The key is the item's uri. Example: a download starts for
     * "a", the current file switches to "b" whose map lacks the uri, then the file arrives.
     * FileDownloaderReceiver skips the count because its admission test fails, so the SAVED result
     * here removes the pending uri and drops the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvino.lguipankoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // Autoplay is fired here for downloads handed to the updater, just as
                // FileDownloaderReceiver does for current-file downloads.
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; only a still-pending key also drops
                // activeDownloads.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            // Cancel and error results only release the count and the pending entry; no status or
            // error broadcast is sent.
            if ("com.velvino.lguipankoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.velvino.lguipankoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Uris with a download in flight. It is null when empty: every removal site resets it to null
     * once it is empty, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Returns false for a null uri or when no downloads are pending.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }
    private void addPendingUrl(String uri)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Name of the file whose save is in flight, "" when none. It is set to "" in onCreate and
     * onDestroy. A null value never equals a name, so no result matches before onCreate.
     */
    private String savingFile;

    /**
     * Reports item deletions done through AudioCacheMap. Success broadcasts DELETED; failure
     * broadcasts an error carrying the formatted unable_to_delete_file message for the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built during construction, before onCreate. It relies on deleteListener being
     * declared above it, because field initializers run in source order and a later declaration
     * would still be null here. The status listener is attached only in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteListener);

    /**
     * Makes fileName the current cache file. If a map is registered for it, that map takes over
     * the listeners and becomes current; with merge true, the previous current map is merged into
     * it first. The previous map keeps whatever listeners it had. If no map is registered, an
     * empty map is registered and a load is started, so until LOADED arrives the current cache has
     * no items from the file.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheSize(),deleteListener);
            currentCache.statusListener = internalListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = internalListener;
            if (merge) {
                if (currentCache != null && cache != currentCache) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        // A plain LOADED result is applied only when its name equals currentFileName, which is set
        // here.
        currentFileName = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" matches the one used by getNotificationBuilder. It has low
        // importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",name,importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map. It is replaced only if it is null or the
        // shared AudioCacheMap.EMPTY instance, so internalListener is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
        }
        currentCache.statusListener = internalListener;

        // Each receiver is created and registered once, through LocalBroadcastManager, so only
        // broadcasts sent inside this process reach them. onDestroy unregisters each one and sets
        // it back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguipankoffln.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velvino.lguipankoffln.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velvino.lguipankoffln.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velvino.lguipankoffln.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguipankoffln.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguipankoffln.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velvino.lguipankoffln.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguipankoffln.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // A save or load record left over from an earlier instance is reset when its receiver
            // is registered.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguipankoffln.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguipankoffln.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.velvino.lguipankoffln.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguipankoffln.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Each call adds one to activeDownloads. Terminal DOWNLOADED, CANCELLED and ERROR results for
     * tracked uris take it back off, and startDownload does so at once when it starts no download.
     */
    private void startForegroundNotification(Notification notification) {
        // The count rises before startForeground. Repeated calls reuse one notification id, so
        // they replace the same notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,notification);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command intent must carry an action; the action is compared without a null check.
        String action = intent.getAction();
        if (action.equals(START)) {
            // nothing to do
        } else if (action.equals(SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to currentFileName. With ONLY_IF_CHANGED
            // set, the save is skipped unless a change was stamped after the last save start.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvino.lguipankoffln.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals(LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // A plain load is applied on LOADED only when its name is currentFileName, so loading
            // another name leaves currentCache unchanged.
            startLoader(fileName);
        } else if (action.equals(SET_ITEM)) {
            // Sets the state on currentCache, which reports it through internalListener like any
            // other change.
            setItemState(intent.getStringExtra(EXTRA_FROM_URI),
                    CacheItem.CacheState.valueOf(intent.getStringExtra(EXTRA_STATUS)));
        } else if (action.equals(DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }

        // START_NOT_STICKY: after the system kills the process, the service is not restarted
        // unless new commands arrive.
        return Service.START_NOT_STICKY;
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean requestDownload(final String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false for no cache, an empty uri, no network, or an item not marked cached.
     * Otherwise it returns true, even when the stored path is empty and nothing changes. An
     * existing file is deleted by a task whose callback resets the item to uncached and READY and
     * broadcasts DELETED, or broadcasts an error. A file already gone is reset at once, with no
     * DELETED broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0 || !NetworkUtil.isAvailable() ||
                !currentCache.isCached(uri)) {
            return false;
        }
        final String path = currentCache.getItemPath(uri);
        if (path != null && path.length() > 0) {
            File cacheFile = new File(path);
            if (cacheFile.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    public final void onResult(boolean deleted) {
                        if (deleted) {
                            currentCache.setCached(uri, false);
                            currentCache.setItemState(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,path));
                        }
                    }
                }).execute(path);
            } else {
                currentCache.setCached(uri, false);
                currentCache.setItemState(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Returns true when the uri is already pending, when a cached file already exists and
     * overwrite is off, or when a download was started. Example: a cached uri with its file
     * present raises the count, sets READY, broadcasts ALREADY_IN_CACHE, then gives the count back
     * below and returns true. With no network it returns false and ends foreground if nothing else
     * is running.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returning before startForegroundNotification keeps a duplicate request from raising the
        // count.
        if (isPending(uri)) {
            //already downloading (in progress or queued).
            return true;
        }

        // Foreground starts before any check. Each path that leaves the uri unpending undoes this
        // at the end of the method.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());

        boolean startDownload = false;
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                boolean cacheIt = true;
                if (!overwrite) {
                    // Without overwrite, a cached item counts as present only if its file still
                    // exists. A missing file falls through to a new download.
                    if (currentCache.isCached(uri)) {
                        String path = currentCache.getItemPath(uri);
                        File cacheFile = new File(path);
                        if (cacheFile.exists()) {
                            cacheIt = false;
                            startDownload = true;
                            currentCache.setItemState(uri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(uri, path);
                        }
                    }
                }
                if (cacheIt) {
                    if (NetworkUtil.isAvailable()) {
                        // The item is queued, and the cache directory is created if needed (the
                        // result of mkdirs is ignored). A new item path is stored, and that stored
                        // path is what the downloader is told to write.
                        currentCache.setItemState(uri, CacheItem.CacheState.QUEUED);
                        File cacheDir = new File(currentCache.getCacheDirectory());
                        cacheDir.mkdirs();
                        String fileName = currentCache.createItemPath(uri);
                        currentCache.setItemPath(uri, fileName);
                        startDownload = true;
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI,uri);
                        downloadIntent.putExtra(EXTRA_TO_PATH,currentCache.getItemPath(uri));
                        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        // The tag lets results be matched to this cache file even if the current
                        // file changes before the download ends.
                        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        downloadIntent.putExtra("com.velvino.lguipankoffln.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                        }

                        // The downloader is always sent overwrite false. The caller's overwrite
                        // flag only decides, above, whether an existing cached file is skipped.
                        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                unacceptableMimeTypes);
                        startService(downloadIntent);
                        // The uri becomes pending, so the check below keeps the count raised until
                        // a terminal result brings it down.
                        addPendingUrl(uri);
                    }
                }
            }
        }
        if (!isPending(uri)) {
            // No download was started, so the count and the notification taken above are given back.
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return startDownload;
    }

    /**
     * Built once and shared by all notification updates. It uses the "audio_cache" channel, is
     * ongoing, and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Receivers are unregistered before saveIfChanged, so the result of that final save no longer
     * reaches this instance. Listeners are then detached from the map, and currentCache is set to
     * null, after which the delegating methods below return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each of these delegates to currentCache. Once onDestroy has set it to null, they return
     * false, "" or CacheItem.empty(), or do nothing.
     */
    public final boolean hasItem(String path) {
        if (currentCache != null) {
            return currentCache.hasItem(path);
        }
        return false;
    }

    public final boolean isCached(String path) {
        if (currentCache != null) {
            return currentCache.isCached(path);
        }
        return false;
    }

    public final String getItemPath(String path) {
        if (currentCache != null) {
            return currentCache.getItemPath(path);
        }
        return "";
    }

    public final String getItemDirectory(String path) {
        if (currentCache != null) {
            return currentCache.getItemDirectory(path);
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final void setItemSize(String uri ,int itemSize) {
        if (currentCache != null) {
            currentCache.setItemSize(uri,itemSize);
        }
    }

    public final void setItemState(String uri, CacheItem.CacheState cacheState) {
        if (currentCache != null) {
            currentCache.setItemState(uri,cacheState);
        }
    }

    public final void setItemSizeAndState(String uri, int itemSize, CacheItem.CacheState cacheState) {
        if (currentCache != null) {
            currentCache.setItemSizeAndState(uri, itemSize, cacheState);
        }
    }

    /**
     * Pinning is stored as the item's cached flag.
     */
    public final void setItemPinned(String uri, boolean pin) {
        if (currentCache != null) {
            currentCache.setCached(uri, pin);
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    private void broadcastSaved(final String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the state as its enum name under EXTRA_STATUS, matching what SET_ITEM parses, with the
     * uri under EXTRA_FILE.
     */
    private void broadcastStatusChanged(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,uri);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,uri);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The only error broadcast that fills EXTRA_ERROR_MESSAGE. It puts the uri in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners the file already exists at path, so no download was started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,uri);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,uri);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }
}
