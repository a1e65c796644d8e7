/*
 * Exercises the cache bookkeeping of AudioCacheService through the client that ServiceHost binds.
 * It covers item state, size, pin and path, the status broadcasts these changes send, deletion by
 * intent, and eviction once the cache holds more than getCacheSize() entries. Work the service
 * does off the main thread is waited for through its broadcasts.
 */
package com.velvino.lguipankoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheItemsTest {
    /**
     * Loopback URIs that nothing serves here; they only act as cache keys.
     */
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    /**
     * Built per test instance, and ServiceHost resets the broadcast manager and cache registry
     * before it creates the service, so nothing carries over between tests.
     */
    private final ServiceHost host = new ServiceHost();

    /**
     * Gives an item a real, empty file. The current cache chooses the path, and the assertion
     * fails if a file already exists there. The item is pinned, and the returned file lets a test
     * check later whether the service removed it.
     */
    private File cachedFile(String uri) throws IOException {
        String path = host.service.currentCache.createItemPath(uri);
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        host.service.currentCache.setItemPath(uri, path);
        host.client.setItemPinned(uri, true);
        return new File(path);
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        host.client.setItemState(A, CacheItem.CacheState.DOWNLOADED);
        host.client.setItemPinned(A, true);
        host.client.setItemSize(A, 42);
        host.client.setItemSizeAndState(B, 7, CacheItem.CacheState.QUEUED);
        // Delivers the status broadcasts, which the local broadcast manager posts to the main
        // looper instead of handing them over at once.
        host.idle();

        CacheItem a = host.client.getItem(A);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(42, a.size);
        // A counts as cached although no path was ever set for it; B, only queued, does not.
        assertTrue(host.client.isCached(A));
        assertEquals(CacheItem.CacheState.QUEUED, host.client.getItem(B).state);
        assertEquals(7, host.client.getItem(B).size);
        assertFalse(host.client.isCached(B));
        assertEquals("", host.client.getItemPath(B));
        assertFalse(host.client.hasItem("http://127.0.0.1/none.mp3"));

        List<Intent> changes = host.received(AudioCacheService.BROADCAST_STATUS_CHANGED);
        // Four calls give two broadcasts: only the two calls that set a state report a change, in
        // call order.
        assertEquals(2, changes.size());
        assertEquals(A, changes.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADED", changes.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("QUEUED", changes.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));

        // The status extra arrives as text and is expected to map onto the enum constant of that
        // name.
        host.send(new Intent(AudioCacheService.SET_ITEM).putExtra(AudioCacheService.EXTRA_FROM_URI, B)
                .putExtra(AudioCacheService.EXTRA_STATUS, "ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, host.client.getItem(B).state);
        assertEquals("ERROR", host.received(AudioCacheService.BROADCAST_STATUS_CHANGED).get(2)
                .getStringExtra(AudioCacheService.EXTRA_STATUS));

        // After destroy the cache no longer holds A, yet getItem still answers, with an item in
        // state READY.
        host.controller.destroy();
        assertEquals(CacheItem.CacheState.READY, host.client.getItem(A).state);
        assertFalse(host.client.hasItem(A));
    }

    @Test
    public void deleteRemovesTheFileOfACachedItemOnly() throws Exception {
        final File file = cachedFile(A);
        host.client.setItemState(A, CacheItem.CacheState.DOWNLOADED);

        // Deletion finishes off the main thread, so the test waits for its broadcast before
        // checking the file.
        host.send(new Intent(AudioCacheService.DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, A));
        host.await(() -> !host.received(AudioCacheService.BROADCAST_DELETED).isEmpty());

        assertFalse(file.exists());
        assertFalse(host.client.isCached(A));
        assertEquals(CacheItem.CacheState.READY, host.client.getItem(A).state);
        Intent deleted = host.received(AudioCacheService.BROADCAST_DELETED).get(0);
        assertEquals(A, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // Neither an item never added nor one already deleted can be deleted.
        assertFalse(host.client.deleteItem(B));
        assertFalse(host.client.deleteItem(A));
    }

    @Test
    public void pastTheCacheSizeTheLeastRecentlyUsedItemIsDropped() throws Exception {
        File first = cachedFile(A);
        File second = cachedFile(B);
        // Reading A marks it as used after B, leaving B as the least recently used entry.
        host.client.getItem(A);
        // Fills the cache exactly: if getCacheSize() were 10, i runs from 2 to 9 and adds 8
        // entries to A and B, 10 in all, so nothing is dropped yet.
        for (int i = 2; i < AudioCacheService.getCacheSize(); i++) {
            host.client.setItemState("http://127.0.0.1/" + i + ".mp3", CacheItem.CacheState.READY);
        }
        assertTrue(host.client.hasItem(B));

        // One entry past the size drops B and deletes its file in the background, hence the wait.
        host.client.setItemState("http://127.0.0.1/last.mp3", CacheItem.CacheState.READY);
        host.await(() -> !host.received(AudioCacheService.BROADCAST_DELETED).isEmpty());

        assertFalse(host.client.hasItem(B));
        assertFalse(second.exists());
        assertTrue(host.client.hasItem(A));
        assertTrue(first.exists());
        Intent deleted = host.received(AudioCacheService.BROADCAST_DELETED).get(0);
        assertEquals(B, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(second.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
