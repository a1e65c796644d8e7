/*
 * Runs downloads through AudioCacheService against a local HTTP server and checks where they land.
 * DOWNLOAD intents make the service start a download service, which runStartedServices runs in
 * order. The tests then read paths, file bytes, states and broadcasts back through the client, and
 * the request counter shows whether the network was used. A second test switches cache files while
 * a download is still pending and checks that the result is written to the cache it was requested
 * for.
 */
package com.velvino.lguipankoffln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Incremented on the server's threads rather than the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free loopback port; uri() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The body names the path, e.g. "/a.mp3" gives "body of /a.mp3", so each cached file
            // can be matched to its request.
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            // Only paths ending in .html are served as HTML, and the test expects the download of
            // such a page to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return new Intent(AudioCacheService.DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    @Test
    public void downloadsLandInTheCache() throws Exception {
        String a = uri("/a.mp3");
        String b = uri("/b.mp3");
        // Only the download of a carries this, and exactly one "play" broadcast is expected
        // afterwards.
        PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.send(download(a).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay));
        host.send(download(b));
        // Each DOWNLOAD started one service; running them in order is why a's DOWNLOADING
        // broadcast is at index 0 and b's DOWNLOADED at index 1.
        assertEquals(2, host.runStartedServices());

        for (String served : new String[] {"/a.mp3", "/b.mp3"}) {
            String uri = uri(served);
            String path = host.client.getItemPath(uri);
            assertEquals(host.client.getCacheDirectory(), new File(path).getParent());
            assertTrue(path.endsWith(".mp3"));
            assertArrayEquals(("body of " + served).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path).toPath()));
            assertTrue(host.client.isCached(uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, host.client.getItem(uri).state);
        }
        assertNotEquals(host.client.getItemPath(a), host.client.getItemPath(b));
        Intent downloading = host.received(AudioCacheService.BROADCAST_DOWNLOADING).get(0);
        assertEquals(a, downloading.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(host.client.getItemPath(a), downloading.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        Intent downloaded = host.received(AudioCacheService.BROADCAST_DOWNLOADED).get(1);
        assertEquals(b, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(host.client.getItemPath(b), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // A repeat request for a cached item starts no service and makes no HTTP request, so the
        // count stays at the 2 from before.
        host.send(download(a));
        assertEquals(0, host.runStartedServices());
        assertEquals(a, host.received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(2, requests.get());

        String page = uri("/page.html");
        host.send(download(page));
        host.runStartedServices();
        assertEquals(1, host.received(AudioCacheService.BROADCAST_ERROR).size());
        assertEquals(CacheItem.CacheState.ERROR, host.client.getItem(page).state);
        // No file is left at the path the failed item was given.
        assertFalse(new File(host.client.getItemPath(page)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = (AudioCacheService) host.client;
        service.switchCache("first.cache", false);
        host.runStartedServices();
        String a = uri("/a.mp3");
        host.send(download(a));
        // Takes the started download request without running it, so it is still pending when the
        // cache is switched.
        Intent request = shadowOf(host.app).getNextStartedService();
        service.switchCache("second.cache", false);
        host.runStartedServices();

        // Replays the captured request after the switch.
        host.app.startService(request);
        host.runStartedServices();

        // Reads first.cache straight from disk, since the client now shows second.cache, where a
        // is absent.
        AudioCacheMap first = AudioCacheMap.readFrom(host.app.getFileStreamPath("first.cache"), AudioCacheService.getCacheSize());
        assertTrue(first.isCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(a).state);
        assertTrue(new File(first.getItemPath(a)).exists());
        assertEquals(a, host.received(AudioCacheService.BROADCAST_DOWNLOADED).get(0)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(host.client.hasItem(a));
    }
}
