/*
 * Tests the playlist service by calling its onHandleIntent directly and reading the last local
 * broadcast it sent. SAVE writes the current playlist to a file, and LOAD reads one back and
 * installs it both as the current playlist and on AudioService. EXPAND appends tracks from
 * string-array resources, and CANCEL makes a later load of the same instance end cancelled.
 * Actions record a status that readStatus gets from the app context, so it can be checked after
 * the service is gone. Failures come back as a NOT_LOADED or ERROR broadcast with a status extra
 * naming the cause.
 */
package com.velvino.lguipankoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus "action." and broadcasts PREFIX plus "broadcast."; extras use the
     * fixed EXTRA prefix.
     */
    private static final String PREFIX = Audioplayer_1595428780_c57d2372a0_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.velvino.lguipankoffln.PlaylistManager.extra.";

    {
        ServiceHost.newProcess();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = ServiceHost.record(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    /**
     * An explicit intent aimed at the service class.
     */
    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, RuntimeEnvironment.getApplication(),
                Audioplayer_1595428780_c57d2372a0_PlaylistManager.class);
    }

    /** Handles the intent as the service's worker thread would; returns the last broadcast. */
    private Intent handle(IntentServiceController<Audioplayer_1595428780_c57d2372a0_PlaylistManager> service, Intent intent) {
        // Runs on the test thread, and idling then delivers the broadcasts. The intent must have
        // caused at least one broadcast, or reading the last one fails.
        service.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent handle(Intent intent) {
        // A newly created service for each call, so state such as a cancel does not carry over.
        return handle(Robolectric.buildIntentService(Audioplayer_1595428780_c57d2372a0_PlaylistManager.class).create(), intent);
    }

    private static Playlist twoTracks() {
        // Parallel arrays with one entry per track: files, titles, descriptions and track types.
        Playlist playlist = new Playlist.PlaylistExpander("p1", "Mix")
                .expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first", "second"},
                        new String[] {"audio", "audio"}).build();
        // Set after build so the tests can check that the title survives saving, loading and
        // expanding.
        playlist.title = "Evening";
        return playlist;
    }

    private Intent save(String fileName) {
        Audioplayer_1595428780_c57d2372a0_PlaylistManager.setCurrentPlaylist(twoTracks());
        return handle(action("SAVE").putExtra(EXTRA + "FILENAME", fileName));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // The broadcast echoes the file name, the file lands in the app's files directory, and the
        // status becomes SAVED.
        Intent saved = save("mix.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("mix.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("mix.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1595428780_c57d2372a0_PlaylistManager.readStatus(app));

        // With no current playlist there is nothing to save, and the result is an ERROR with
        // ERROR_SAVING.
        Audioplayer_1595428780_c57d2372a0_PlaylistManager.setCurrentPlaylist(null);
        Intent error = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReadsASavedPlaylistWhileFresh() throws InterruptedException {
        save("mix.json");
        // Cleared so the load has to come from the file.
        Audioplayer_1595428780_c57d2372a0_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audioplayer_1595428780_c57d2372a0_PlaylistManager.createLoadIntent(app, "mix.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1595428780_c57d2372a0_PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", current.title);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals("second", current.tracks.get(1).description);
        // Loading also hands the same playlist object to AudioService.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1595428780_c57d2372a0_PlaylistManager.readStatus(app));

        // A file that was never written reports NOT_FOUND.
        Intent missing = handle(Audioplayer_1595428780_c57d2372a0_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // The file is now at least 5 ms old, more than the 2 ms max age, so it is STALE and the
        // current playlist stays as it was.
        Thread.sleep(5);
        Intent stale = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertSame(current, Audioplayer_1595428780_c57d2372a0_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheTracksOfTheArrays() {
        // Expanding needs a current playlist; without one the status is ERROR_EXPANDING.
        Audioplayer_1595428780_c57d2372a0_PlaylistManager.setCurrentPlaylist(null);
        Intent expand = action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        assertEquals("ERROR_EXPANDING", handle(expand).getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1595428780_c57d2372a0_PlaylistManager.setCurrentPlaylist(twoTracks());
        // With SAVE_AFTER_EXPANDING the service sends EXPANDED and then SAVED, so SAVED is last
        // and EXPANDED second to last.
        Intent expanded = handle(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expanded.getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals("p1", broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1595428780_c57d2372a0_PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", current.title);
        // The expanded playlist keeps its id and title and holds three tracks, the third carrying
        // the values from the resource arrays.
        assertEquals(3, current.tracks.size());
        assertEquals("track3.mp3", current.tracks.get(2).file);
        assertEquals("Track three", current.tracks.get(2).title);
        assertEquals("The third track", current.tracks.get(2).description);
        assertEquals("audio", current.tracks.get(2).trackType);
        assertSame(current, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded.json").exists());

        // Arrays of unequal length, two files but one title, make build return null.
        assertNull(new Playlist.PlaylistExpander("p2", "Odd").expand(new String[] {"a.mp3", "b.mp3"},
                new String[] {"A"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build());
    }

    @Test
    public void afterCancelLoadsOfThatInstanceEndCancelled() {
        save("mix.json");
        IntentServiceController<Audioplayer_1595428780_c57d2372a0_PlaylistManager> service =
                Robolectric.buildIntentService(Audioplayer_1595428780_c57d2372a0_PlaylistManager.class).create();
        // The cancel reaches this instance through onStartCommand; the load it handles afterwards
        // is expected to end with CANCELLED_LOADING.
        service.get().onStartCommand(action("CANCEL"), 0, 1);

        Intent cancelled = handle(service, Audioplayer_1595428780_c57d2372a0_PlaylistManager.createLoadIntent(app, "mix.json"));
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theLastStatusOutlivesTheService() throws Exception {
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // JSON cut off after its first key, so it cannot be parsed.
            out.write("{\"id\":".getBytes());
        }
        IntentServiceController<Audioplayer_1595428780_c57d2372a0_PlaylistManager> service =
                Robolectric.buildIntentService(Audioplayer_1595428780_c57d2372a0_PlaylistManager.class).create();
        Intent notLoaded = handle(service, Audioplayer_1595428780_c57d2372a0_PlaylistManager.createLoadIntent(app, "broken.json"));
        // Read after destroy: the failed load left the status at LOADING, which counts as
        // loading-or-expanding but neither as saving nor as expanding.
        service.destroy();

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals(PlaylistStatus.LOADING, Audioplayer_1595428780_c57d2372a0_PlaylistManager.readStatus(app));
        assertTrue(Audioplayer_1595428780_c57d2372a0_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1595428780_c57d2372a0_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audioplayer_1595428780_c57d2372a0_PlaylistManager.isExpanding(app));
    }
}
