package com.velvino.lguipankoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Long-running service with a worker thread, that manages read/write operations with playlist files.
 */
public class Audioplayer_1595428780_c57d2372a0_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Every action and broadcast name starts with this prefix, which ends in a dot.
     * STATUS_PREF_NAME is the same text without that dot, so changing the prefix also moves the
     * stored status to another preferences file.
     */
    private static final String ACTION_PREFIX = "com.velvino.lguipankoffln.Audioplayer_1595428780_c57d2372a0.PlaylistManager.";
    /**
     * action to load a playlist
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * action to save a playlist
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * action to expand a playlist
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Cancel is handled in onStartCommand on the main thread, so it takes effect at once, even
     * while the worker thread is busy with an earlier intent.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the shared preferences that contains the last status for readStatus()
     */
    private static final String STATUS_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The value is stored as the enum constant's name and read back with valueOf. Renaming or
     * removing a PlaylistStatus constant makes readStatus throw for a value stored under the old
     * name.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // sent when no playlist could be loaded
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for load, expand, save and cancel failures. Receivers tell them apart by EXTRA_STATUS.
     */
    private static final String PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras use a shorter prefix than the actions. Senders and receivers must use these constants
     * rather than building names from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_HANDLE_ID = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velvino.lguipankoffln.PlaylistManager" + ".extra.STATUS";
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage storage;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current playlist is kept in a static field rather than in the service instance,
     * so that it is not lost when the service stops.
     */
    private static Playlist currentPlaylist;
    // local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * Nothing in this class sets this back to false. Once set, every later load or expand handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1595428780_c57d2372a0_PlaylistManager() {
        super(Audioplayer_1595428780_c57d2372a0_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns an intent that causes PlaylistManager service to load a playlist from disk.
     *
     * @param context
     *        A context for the new intent. It must not be null.
     * @param playlistFileName
     *        The filename of the playlist file from where to load
     * @return
     *        The load intent.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
        // one day (86400000 ms = 24 * 60 * 60 * 1000).
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1595428780_c57d2372a0_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the currently loaded playlist.
     *
     * @return
     *        A playlist object if the client has loaded a playlist previously, null otherwise.
     */
    static Playlist getCurrentPlaylist() {
        // This field is static and shared by all instances. It is read and written here without
        // synchronization.
        return currentPlaylist;
    }

    /**
     * Reads the status of the PlaylistManager from a shared resource. When the service stops, this function
     * will still return the last recorded status from the persistent storage area.
     *
     * @param context
     *        For preference retrieval. It must not be null.
     * @return
     *        An element of PlaylistStatus: the last retrieved element if successful or PlaylistStatus.UNKNOWN otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            // The stored name goes through valueOf, so an unknown name throws instead of yielding
            // UNKNOWN. The getString default is never reached because of the contains check.
            if (sp.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This reads the last persisted status, which can outlive the service instance that wrote it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a cached playlist.
     *
     * @param playlistFileName
     *        The name of the stored file that represents the playlist to be used
     * @param maxAgeMillisecs
     *        The max age in msecs of the stored data to be used, measured from the timestamp of the
     *        loaded storage. A value of zero or less disables the age check.
     * @return
     *        A Playlist object if the operation succeeded. Null if no playlist could be retrieved.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // The storage is assigned to the field before loading so that onStartCommand and onDestroy
        // can mark the running load as cancelled.
        storage = new Playlist.PlaylistStorage();
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis(); // UTC msecs
            storage.load(this, playlistFileName);
            // On cancellation or a FAILED state, null is returned and the status is left as
            // the caller set it (LOADING).
            if (!storage.isCancelled() && storage.state != Playlist.PlaylistStorage.PlaylistFileState.FAILED) {
                long storageAge = now - storage.timestamp;
                // A future timestamp gives a negative age, which is rejected when the check is
                // on. With a max of 86400000, a file written 2 h ago (age 7200000) is fresh;
                // one written 25 h ago is STALE.
                if (maxAgeMillisecs<=0 || storageAge >= 0 && storageAge <= maxAgeMillisecs) {
                    playlist = new Playlist(storage, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent stores the playlist in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595428780_c57d2372a0_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // onDestroy skips cancelling storage while the status is SAVING, so a save in progress is
        // not interrupted.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistStorage(playlist);
        try {
            storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // The status is persisted before the broadcast, so a receiver that calls
            // readStatus sees SAVED.
            broadcastPlaylistSaved(fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit() writes synchronously, so the status is on disk before any broadcast
                // that follows. This runs on the worker thread.
                e.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status first, because it is read here.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_HANDLE_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this, so they only work after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Various service cleanup operations.
     */
    @Override
    public void onDestroy() {
        // cancel storage and expanding operations that are still in progress
        if (status != PlaylistStatus.SAVING
                && storage != null &&
                (storage.state == Playlist.PlaylistStorage.PlaylistFileState.STARTED || storage.state == Playlist.PlaylistStorage.PlaylistFileState.RUNNING))
            storage.state = Playlist.PlaylistStorage.PlaylistFileState.CANCELLED;
        // The expander is cancelled only while it is STARTED or RUNNING. Finished expanders are
        // left alone.
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Executed on a worker thread.
     *
     * @param intent
     *        The intent describing the operation to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAge);
                // Cancellation wins over the result, so even a successfully loaded playlist is
                // discarded. An expander cancelled earlier in this instance also counts.
                if (cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING, and also a FAILED load.
                // In the FAILED case the broadcast status is still LOADING.
                if (p == null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_LOADED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success. A failed load keeps the
                    // previous playlist.
                    currentPlaylist = p;
                    i.putExtra(EXTRA_FILENAME, fileName);
                    i.putExtra(EXTRA_PLAYLIST_HANDLE_ID, p.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // Expanding works on currentPlaylist, so a playlist must have been loaded or set
                // first.
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist p = currentPlaylist;
                    if (p == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String handleId  = p.id;
                        // All four ids must name string-array resources. They default to 0 when
                        // the extra is missing.
                        int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String fileName      = intent.getStringExtra(EXTRA_FILENAME);
                        boolean saveResult = false;
                        // Only an empty name disables saving. A null name still enables it and
                        // then ends in ERROR_SAVING inside savePlaylist.
                        if (!"".equals(fileName))
                            saveResult   = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expandedPlaylist = null;
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, p.id);
                        } else {
                            Resources r = getResources();
                            if (r != null) {
                                // playlist expanding here
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.title = p.title;
                                expander.artist = p.artist;
                                expander.description = p.description;
                                expander.artwork = p.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, handleId);
                        } else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the expanded playlist, and is called
                                // before currentPlaylist is replaced.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_HANDLE_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                                // Saving happens after the EXPANDED broadcast. The status then
                                // moves on to SAVING and then SAVED or ERROR_SAVING.
                                if (saveResult)
                                    savePlaylist(expandedPlaylist, fileName);
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, handleId);
                            }
                        }
                    }

                } else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // cancelling is handled in onStartCommand()
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // super.onStartCommand still queues the cancel intent, and onHandleIntent does nothing
            // with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // mark the running storage operation as cancelled
                if (storage != null)
                    storage.state = Playlist.PlaylistStorage.PlaylistFileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
