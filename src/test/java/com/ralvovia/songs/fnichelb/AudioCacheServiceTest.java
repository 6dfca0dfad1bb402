/*
 * The tests cover AudioCacheService without network access. They check item state and status
 * broadcasts through the bound API, deletion of the file for an entry pushed out past the default
 * size, saving, loading, a load that waits for a running save, and a merge-and-delete load. Cache
 * files are written into the app's private storage as tab-separated lines of URI, status,
 * progress, flag and path. Worker services such as AudioCacheSaver and AudioCacheLoader are
 * started by the service and then run by hand through Host.runNext, or built directly with
 * Robolectric.
 */
package com.ralvovia.songs.fnichelb;

import android.content.Intent;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.ralvovia.songs.fnichelb.Host.CACHE_BROADCAST;
import static com.ralvovia.songs.fnichelb.Host.EXTRA;
import static com.ralvovia.songs.fnichelb.Host.app;
import static com.ralvovia.songs.fnichelb.Host.listen;
import static com.ralvovia.songs.fnichelb.Host.nextStarted;
import static com.ralvovia.songs.fnichelb.Host.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These URLs are only used as map keys, and no test here fetches them.
     */
    private static final String SONG = "http://music.example/songs/first.mp3";
    private static final String OTHER_SONG = "http://music.example/songs/second.mp3";

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void createService() throws Exception {
        Host.forgetReceivers();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /**
     * Actions share the service's action prefix, so only the final word changes between tests.
     */
    private static Intent action(String name) {
        return new Intent("com.ralvovia.songs.fnichelb.AudioCache.action." + name);
    }

    /**
     * Mode 0 opens the file privately and overwrites any earlier contents.
     */
    private static void writeCacheFile(String filename, String lines) throws IOException {
        try (FileOutputStream out = app().openFileOutput(filename, 0)) {
            out.write(lines.getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundApiSetsItemsAndBroadcastsEachStatusChange() {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "STATUS_CHANGE");
        // The unchecked cast relies on onBind returning a ServiceBinder whose service implements
        // AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();

        api.setItemStatus(SONG, CacheItem.Status.QUEUED);
        api.setItemStatus(SONG, CacheItem.Status.QUEUED);
        api.setItemStatusWithProgress(SONG, 40, CacheItem.Status.DOWNLOADING);
        // The progress update changes item.progress from 40 to 60 but adds no STATUS_CHANGE
        // broadcast.
        api.setItemProgress(SONG, 60);
        api.setItemFlag(SONG, true);
        service.cacheMap.setPath(SONG, "/music/first.mp3");

        CacheItem item = api.getItem(SONG);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(60, item.progress);
        assertTrue(api.isCached(SONG));
        assertTrue(api.isDownloading(SONG));
        assertEquals("/music/first.mp3", api.getCachePath(SONG));
        assertEquals("first.mp3", api.getItemName(SONG));
        assertFalse(api.isCached(OTHER_SONG));
        // An unknown URI yields an item with READY status rather than null.
        assertEquals(CacheItem.Status.READY, api.getItem(OTHER_SONG).status);

        // The repeated QUEUED changes nothing, so two changes are broadcast
        Intent last = broadcasts.last(CACHE_BROADCAST + "STATUS_CHANGE");
        // Only QUEUED and DOWNLOADING are broadcast, because the progress and flag updates add no
        // status change.
        assertEquals(2, broadcasts.received.size());
        assertEquals("DOWNLOADING", last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, last.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void entryPushedOutPastTheSizeHasItsFileDeleted() throws IOException {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "DELETED");
        File file = temporaryFolder.newFile("oldest.mp3");
        service.setItemFlag(SONG, true);
        // SONG is flagged first, so it is the oldest flagged entry.
        service.cacheMap.setPath(SONG, file.getPath());

        // The loop flags as many further keys as the default size, such as the SONG URL followed
        // by 0, which pushes SONG out.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemFlag(SONG + i, true);
        }

        // The eviction deleted the backing file and broadcast DELETED with both the URI and the
        // path.
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
        Intent deleted = broadcasts.last(CACHE_BROADCAST + "DELETED");
        assertEquals(SONG, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveCacheWritesTheFileOnlyIfChangedWhenAsked() throws IOException {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "SAVED");
        service.setItemStatus(SONG, CacheItem.Status.DOWNLOADED);
        service.setItemStatus(OTHER_SONG, CacheItem.Status.ERROR);

        // Both items, DOWNLOADED and ERROR, are written, each as its URI followed by a tab and the
        // status name.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 1);
        runNext(AudioCacheSaver.class);

        assertEquals("saved.cache", broadcasts.last(CACHE_BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        String saved = new String(Files.readAllBytes(app().getFileStreamPath("saved.cache").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains(SONG + "\tDOWNLOADED"));
        assertTrue(saved.contains(OTHER_SONG + "\tERROR"));

        // Nothing changed since the previous save, so ONLY_IF_CHANGED starts no saver at all.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(nextStarted(AudioCacheSaver.class));
    }

    @Test
    public void switchCacheLoadsTheFileAndMakesItActive() throws IOException {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "LOADED", CACHE_BROADCAST + "ERROR");
        // The single line gives URI, status, progress 100, cached flag true and path.
        writeCacheFile("loaded.cache", SONG + "\tDOWNLOADED\t100\ttrue\t/music/first.mp3\n");

        // switchCache only starts AudioCacheLoader, and the entries appear once that loader runs.
        service.switchCache("loaded.cache", false);
        runNext(AudioCacheLoader.class);

        assertEquals("loaded.cache", broadcasts.last(CACHE_BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(SONG));
        assertEquals("/music/first.mp3", service.getCachePath(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(SONG).status);

        // A file that does not exist makes the loader broadcast ERROR.
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 1);
        runNext(AudioCacheLoader.class);
        assertNotNull(broadcasts.last(CACHE_BROADCAST + "ERROR"));
    }

    @Test
    public void loadWaitsForARunningSave() throws IOException {
        writeCacheFile("later.cache", SONG + "\tDOWNLOADED\t100\ttrue\t/music/first.mp3\n");
        // The save is started but not run, so the saver is still pending when the load arrives.
        service.save("current.cache");

        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "later.cache"), 0, 1);
        Intent saver = nextStarted(AudioCacheSaver.class);
        // The load is held back, and no loader starts while the save is pending.
        assertNull(nextStarted(AudioCacheLoader.class));

        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        // After the saver finishes and the main looper is idled, the deferred loader starts with
        // the requested file name.
        Host.idle();
        assertEquals("later.cache", nextStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteLoadFoldsTheFileIntoTheActiveMap() throws Exception {
        Host.Broadcasts broadcasts = listen(CACHE_BROADCAST + "LOADED");
        service.setItemFlag(SONG, true);
        writeCacheFile("other.cache", OTHER_SONG + "\tDOWNLOADED\t100\ttrue\t/music/second.mp3\n");

        // The loader is started directly and not through the service, with MERGE_AND_DELETE set.
        app().startService(new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runNext(AudioCacheLoader.class);

        assertNotNull(broadcasts.last(CACHE_BROADCAST + "LOADED"));
        // The existing SONG entry survives, and the loaded OTHER_SONG entry is added to the active
        // map.
        assertTrue(service.isCached(SONG));
        assertTrue(service.isCached(OTHER_SONG));
        assertNull(AudioCacheService.getCache("other.cache"));

        File file = app().getFileStreamPath("other.cache");
        // The file is removed off the main thread, so this polls for up to about two seconds
        // before asserting it is gone.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(file.exists());
    }
}
