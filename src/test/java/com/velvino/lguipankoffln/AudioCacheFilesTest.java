package com.velvino.lguipankoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";
    private static final String MERGE_AND_DELETE = "com.velvino.lguipankoffln.extra.MERGE_AND_DELETE";

    private final ServiceHost host = new ServiceHost();

    private AudioCacheMap read(String fileName) throws IOException {
        return AudioCacheMap.readFrom(host.app.getFileStreamPath(fileName), AudioCacheService.getCacheSize());
    }

    private void write(String fileName, String uri, CacheItem.CacheState state) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        map.setItemState(uri, state);
        map.writeTo(host.app.getFileStreamPath(fileName));
    }

    private void switchTo(String fileName) throws Exception {
        ((AudioCacheService) host.client).switchCache(fileName, false);
        host.runStartedServices();
    }

    @Test
    public void saveWritesTheCacheOnlyWhenAskedOrChanged() throws Exception {
        switchTo("saved.cache");
        host.client.setItemState(A, CacheItem.CacheState.DOWNLOADED);
        host.client.setItemSizeAndState(B, 3, CacheItem.CacheState.READY);

        host.send(new Intent(AudioCacheService.SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache"));
        assertEquals(1, host.runStartedServices());
        AudioCacheMap saved = read("saved.cache");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(A).state);
        assertEquals(3, saved.getItem(B).size);
        assertEquals("saved.cache", host.received(AudioCacheService.BROADCAST_SAVED).get(0)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));

        host.send(new Intent(AudioCacheService.SAVE_CACHE)
                .putExtra("com.velvino.lguipankoffln.extra.ONLY_IF_CHANGED", true));
        assertEquals(0, host.runStartedServices());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        host.client.setItemState(B, CacheItem.CacheState.ERROR);
        host.controller.destroy();
        assertEquals(1, host.runStartedServices());
        assertEquals(CacheItem.CacheState.ERROR, read("saved.cache").getItem(B).state);
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        switchTo("saved.cache");
        host.client.setItemState(A, CacheItem.CacheState.DOWNLOADED);
        host.send(new Intent(AudioCacheService.SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(host.app).getNextStartedService()).create().handleIntent();
        host.client.setItemState(A, CacheItem.CacheState.ERROR);
        host.idle();
        assertEquals(1, host.received(AudioCacheService.BROADCAST_SAVED).size());

        host.send(new Intent(AudioCacheService.SAVE_CACHE)
                .putExtra("com.velvino.lguipankoffln.extra.ONLY_IF_CHANGED", true));
        assertEquals(1, host.runStartedServices());
        assertEquals(CacheItem.CacheState.ERROR, read("saved.cache").getItem(A).state);
    }

    @Test
    public void switchCacheOpensTheSavedFile() throws Exception {
        write("opened.cache", A, CacheItem.CacheState.DOWNLOADED);

        switchTo("opened.cache");

        assertEquals(CacheItem.CacheState.DOWNLOADED, host.client.getItem(A).state);
        assertEquals("opened.cache", host.received(AudioCacheService.BROADCAST_LOADED).get(0)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(host.received(AudioCacheService.BROADCAST_ERROR).isEmpty());

        host.send(new Intent(AudioCacheService.LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "missing.cache"));
        host.runStartedServices();
        assertEquals(1, host.received(AudioCacheService.BROADCAST_ERROR).size());

        host.app.getFileStreamPath("broken.cache").createNewFile();
        host.send(new Intent(AudioCacheService.LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "broken.cache"));
        host.runStartedServices();
        assertEquals(2, host.received(AudioCacheService.BROADCAST_ERROR).size());
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.client.getItem(A).state);
    }

    @Test
    public void loaderMergesAnotherFileAndDeletesIt() throws Exception {
        switchTo("current.cache");
        host.client.setItemState(A, CacheItem.CacheState.DOWNLOADED);
        write("other.cache", B, CacheItem.CacheState.DOWNLOADED);
        final File other = host.app.getFileStreamPath("other.cache");

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.cache").putExtra(MERGE_AND_DELETE, true));
        host.runStartedServices();
        host.await(() -> !other.exists());

        assertTrue(host.client.hasItem(A));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.client.getItem(B).state);
        assertEquals("other.cache", host.received(AudioCacheService.BROADCAST_LOADED).get(0)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertNull(AudioCacheService.getCache("other.cache"));
        assertTrue(AudioCacheService.getCache("current.cache").hasItem(B));
    }
}
