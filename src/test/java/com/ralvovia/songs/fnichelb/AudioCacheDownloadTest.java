/*
 * Each test starts an HttpServer on a free loopback port and creates an AudioCacheService under
 * Robolectric. It then drives the service through onStartCommand with DOWNLOAD or DELETE intents,
 * or through its direct methods. Host helpers collect broadcasts, report which worker services
 * were started, and run queued FileDownloader or AudioCacheUpdater starts on demand. Nothing
 * downloads until runNext is called, so a test can check queued state first. The tests then check
 * the cached bytes on disk, item status, broadcast extras, the download notification and the
 * follow-up save.
 */
package com.ralvovia.songs.fnichelb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.ralvovia.songs.fnichelb.Host.CACHE_BROADCAST;
import static com.ralvovia.songs.fnichelb.Host.EXTRA;
import static com.ralvovia.songs.fnichelb.Host.app;
import static com.ralvovia.songs.fnichelb.Host.listen;
import static com.ralvovia.songs.fnichelb.Host.nextStarted;
import static com.ralvovia.songs.fnichelb.Host.runNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads through AudioCacheService and FileDownloader from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * The two bodies differ, so assertArrayEquals shows which song's bytes landed in which cache
     * file.
     */
    private static final byte[] FIRST = "first song's bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SECOND = "the second song".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and base is built later from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // first.mp3 and second.mp3 return audio bytes, page.mp3 returns HTML, and any other
            // path gets a null body, which becomes a 404.
            byte[] body = path.endsWith("first.mp3") ? FIRST : path.endsWith("second.mp3") ? SECOND
                    : path.endsWith("page.mp3") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : null;
            // The wrong content type on page.mp3 is what the error test expects the downloader to
            // reject, even with a 200 status.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer to send no body, and a positive length sends a
            // fixed-length body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response stream ends the exchange, including for the 404 case that
            // writes nothing.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Every song URI is base plus a file name, so the server's path checks see names such as
        // /songs/first.mp3.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/";

        // This runs before the service is created, so it cannot clear anything the new service
        // registers.
        Host.forgetReceivers();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        // The service is destroyed first and the server stopped afterwards, with no delay.
        controller.destroy();
        server.stop(0);
    }

    /**
     * The FROM_URI extra carries the full URL, and the service uses the same string as its cache
     * key.
     */
    private Intent download(String song) {
        return new Intent("com.ralvovia.songs.fnichelb.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", base + song);
    }

    /**
     * This reads whatever file the service reports as the cache path for the URL, so it fails if
     * nothing was written there.
     */
    private byte[] cached(String song) throws IOException {
        return Files.readAllBytes(Paths.get(service.getCachePath(base + song)));
    }

    @Test
    public void downloadsTwoSongsShowsProgressAutoplaysAndSavesAfterTheLast() throws IOException {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "DOWNLOADING", CACHE_BROADCAST + "DOWNLOADED");
        NotificationManager notifications =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCache("songs.cache", false);

        // The start IDs 1 and 2 separate the two commands, and only the first asks for autoplay
        // with the play PendingIntent.
        service.onStartCommand(download("first.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        service.onStartCommand(download("second.mp3"), 0, 2);
        // Both commands have only been queued, because FileDownloader has not run yet.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(base + "first.mp3").status);

        // The first run fetches first.mp3, broadcasts DOWNLOADING for it and fires the autoplay
        // intent.
        runNext(FileDownloader.class);
        assertEquals(base + "first.mp3",
                broadcasts.last(CACHE_BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // The second download still runs, so the notification shows the first one's progress
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // Maximum and current progress are both 18, the byte length of FIRST, so the notification
        // shows a complete first download.
        assertEquals(FIRST.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(FIRST.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // The second run fetches second.mp3, after which both files must hold their exact server
        // bodies.
        runNext(FileDownloader.class);
        assertArrayEquals(FIRST, cached("first.mp3"));
        assertArrayEquals(SECOND, cached("second.mp3"));
        assertTrue(service.isCached(base + "second.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "second.mp3").status);
        Intent downloaded = broadcasts.last(CACHE_BROADCAST + "DOWNLOADED");
        assertEquals(base + "second.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getCachePath(base + "second.mp3"), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // A count of one shows that no further app-wide broadcast followed the autoplay intent,
        // since the second song had no AUTOPLAY extra.
        assertEquals(1, shadowOf(app()).getBroadcastIntents().size());

        // Once the last queued download finishes, the progress notification is removed and a save
        // of the active cache file is started.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("songs.cache", nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cachedSongWhoseFileExistsIsAlreadyInCache() throws IOException {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        File file = temporaryFolder.newFile("first.mp3");
        service.setItemFlag(base + "first.mp3", true);
        service.cacheMap.setPath(base + "first.mp3", file.getPath());

        service.onStartCommand(download("first.mp3"), 0, 1);

        assertEquals(file.getPath(), broadcasts.last(CACHE_BROADCAST + "ALREADY_IN_CACHE")
                .getStringExtra(EXTRA + "TO_PATH"));
        assertNull(nextStarted(FileDownloader.class));
        NotificationManager notifications =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedFetchesSetErrorAndBroadcastIt() {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "ERROR");

        service.onStartCommand(download("missing.mp3"), 0, 1);
        runNext(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "missing.mp3").status);
        Intent error = broadcasts.last(CACHE_BROADCAST + "ERROR");
        assertEquals(base + "missing.mp3", error.getStringExtra(EXTRA + "FILE"));
        // The error message must carry the HTTP status so that the broadcast explains the failure.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        service.onStartCommand(download("page.mp3"), 0, 2);
        runNext(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.mp3").status);
        assertTrue(broadcasts.last(CACHE_BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE")
                .contains("text/html"));
        // After the HTML response the item stays uncached and no file is left at its cache path.
        assertFalse(service.isCached(base + "page.mp3"));
        assertFalse(new File(service.getCachePath(base + "page.mp3")).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "DOWNLOADED");
        service.switchCache("before.cache", false);
        service.onStartCommand(download("first.mp3"), 0, 1);
        service.switchCache("after.cache", false);

        runNext(FileDownloader.class);
        // AudioCacheUpdater has to run so that the result is written into before.cache.
        runNext(AudioCacheUpdater.class);

        assertEquals(base + "first.mp3", broadcasts.last(CACHE_BROADCAST + "DOWNLOADED")
                .getStringExtra(EXTRA + "FROM_URI"));
        // The active map, now after.cache, does not list the song.
        assertFalse(service.isCached(base + "first.mp3"));
        try (FileInputStream in = app().openFileInput("before.cache")) {
            // Reading before.cache back from private storage shows the entry flagged, DOWNLOADED,
            // and pointing at a file with FIRST's bytes.
            AudioCacheMap before = AudioCacheMap.read(in);
            assertTrue(before.isCached(base + "first.mp3"));
            assertEquals(CacheItem.Status.DOWNLOADED, before.getItem(base + "first.mp3").status);
            assertArrayEquals(FIRST, Files.readAllBytes(Paths.get(before.getPath(base + "first.mp3"))));
        }
    }

    @Test
    public void deleteRemovesTheCachedFileOrBroadcastsWhyNot() throws Exception {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "DELETED", CACHE_BROADCAST + "ERROR");
        File file = temporaryFolder.newFile("first.mp3");
        service.setItemStatus(base + "first.mp3", CacheItem.Status.DOWNLOADED);
        service.setItemFlag(base + "first.mp3", true);
        service.cacheMap.setPath(base + "first.mp3", file.getPath());

        service.onStartCommand(new Intent("com.ralvovia.songs.fnichelb.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", base + "first.mp3"), 0, 1);
        // await is used here because the DELETED broadcast arrives asynchronously.
        Intent deleted = await(broadcasts, CACHE_BROADCAST + "DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(base + "first.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem(base + "first.mp3").status);

        // A folder that holds a file cannot be deleted
        File folder = temporaryFolder.newFolder("second");
        new File(folder, "part").createNewFile();
        service.setItemFlag(base + "second.mp3", true);
        service.cacheMap.setPath(base + "second.mp3", folder.getPath());
        // deleteFile is called directly instead of through an intent, and the ERROR broadcast
        // still arrives asynchronously.
        service.deleteFile(base + "second.mp3");
        assertEquals(app().getString(R.string.unable_to_delete_file, folder.getPath()),
                await(broadcasts, CACHE_BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    // FileDeleter works on a background thread and answers on the main one
    private static Intent await(Host.Broadcasts broadcasts, String action) throws InterruptedException {
        // This polls up to 100 times at 20 ms intervals, about two seconds, and stops as soon as a
        // matching broadcast is recorded.
        for (int i = 0; i < 100 && broadcasts.last(action) == null; i++) {
            Thread.sleep(20);
        }
        // The action name is the failure message, so a timeout says which broadcast never came.
        assertNotNull(action, broadcasts.last(action));
        return broadcasts.last(action);
    }
}
