/*
 * Runs PlaylistManager as an IntentService to test its save, load, expand and cancel actions,
 * judging each by the broadcasts and status it leaves. Before each test the receivers are reset
 * and a two-track playlist becomes the current one, so every test starts from the same state.
 * handle runs one intent on the test thread, and last reads a string extra from the newest
 * broadcast of a given kind. Playlists go to the app's private files, so a save earlier in a test
 * is what a later load reads back.
 */
package com.ralvovia.songs.fnichelb;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import static com.ralvovia.songs.fnichelb.PlaylistManager.ACTION_CANCEL;
import static com.ralvovia.songs.fnichelb.PlaylistManager.ACTION_EXPAND;
import static com.ralvovia.songs.fnichelb.PlaylistManager.ACTION_SAVE;
import static com.ralvovia.songs.fnichelb.PlaylistManager.BROADCAST_ACTION_PREFIX;
import static com.ralvovia.songs.fnichelb.PlaylistManager.EXTRA_FILENAME;
import static com.ralvovia.songs.fnichelb.PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static com.ralvovia.songs.fnichelb.PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.ralvovia.songs.fnichelb.PlaylistManager.EXTRA_STATUS;
import static com.ralvovia.songs.fnichelb.PlaylistManager.createLoadIntent;
import static com.ralvovia.songs.fnichelb.PlaylistManager.getCurrentPlaylist;
import static com.ralvovia.songs.fnichelb.PlaylistManager.getStatus;
import static com.ralvovia.songs.fnichelb.PlaylistManager.setCurrentPlaylist;
import static com.ralvovia.songs.fnichelb.Host.app;
import static com.ralvovia.songs.fnichelb.Host.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Host.Broadcasts broadcasts;

    @Before
    public void startWithTwoTracks() throws Exception {
        // Must run before listen, so that the receiver is registered on a fresh manager and
        // broadcasts left from earlier tests are not seen.
        Host.forgetReceivers();
        broadcasts = listen(BROADCAST_ACTION_PREFIX + "ERROR", BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
                BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED", BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
                BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
        Playlist.Expander expander = new Playlist.Expander("trip", "Road trip");
        expander.title = "On the road";
        expander.description = "Songs for driving";
        // The four arrays are parallel, one entry per track. The load test reads file b.mp3 and
        // description Second back from index 1.
        setCurrentPlaylist(expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"First", "Second"}, new String[] {"audio", "audio"}).build());
    }

    private static void handle(Intent intent) {
        // handleIntent runs onHandleIntent synchronously, but the broadcasts it sends stay queued
        // until last idles the looper.
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent();
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    private String last(String broadcast, String extra) {
        // If no such broadcast arrived, last returns null and the call on it throws, so a missing
        // broadcast fails the test.
        return broadcasts.last(BROADCAST_ACTION_PREFIX + broadcast).getStringExtra(extra);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsErrorSaving() {
        handle(intent(ACTION_SAVE, "trip.playlist"));
        assertEquals("trip.playlist", last("PLAYLIST_SAVED", EXTRA_FILENAME));
        assertTrue(app().getFileStreamPath("trip.playlist").exists());
        assertEquals(PlaylistStatus.SAVED, getStatus(app()));

        // An empty filename must end in an ERROR broadcast whose status is ERROR_SAVING.
        handle(intent(ACTION_SAVE, ""));
        assertEquals("ERROR_SAVING", last("ERROR", EXTRA_STATUS));

        // With no current playlist, a save must set the status to ERROR_SAVING and write no file.
        setCurrentPlaylist(null);
        handle(intent(ACTION_SAVE, "none.playlist"));
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app()));
        assertFalse(app().getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void loadReadsWhatSaveWroteOrSaysWhyNot() throws Exception {
        handle(intent(ACTION_SAVE, "trip.playlist"));
        // Clearing the current playlist means that whatever is current after the next step was put
        // there by the load.
        setCurrentPlaylist(null);

        handle(createLoadIntent(app(), "trip.playlist"));
        assertEquals("trip", last("PLAYLIST_LOADED", EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app()));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Road trip", loaded.name);
        assertEquals("On the road", loaded.title);
        // The expander never set subtitle, so it must come back null from the saved file.
        assertNull(loaded.subtitle);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertEquals("Second", loaded.tracks.get(1).description);

        handle(createLoadIntent(app(), "missing.playlist"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED", EXTRA_STATUS));

        // After 5 ms the saved file is older than the 1 ms maximum age given below, so the load
        // must refuse it as STALE.
        Thread.sleep(5);
        // Built by hand instead of with createLoadIntent so that the maximum-age extra can be
        // added.
        handle(intent(PlaylistManager.ACTION_LOAD, "trip.playlist")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED", EXTRA_STATUS));

        // A file that holds no playlist leaves the status at LOADING
        try (FileOutputStream out = app().openFileOutput("notes.txt", 0)) {
            out.write("shopping=list\n".getBytes("UTF-8"));
        }
        handle(createLoadIntent(app(), "notes.txt"));
        assertEquals("LOADING", last("PLAYLIST_NOT_LOADED", EXTRA_STATUS));

        // An empty filename must give ERROR_LOADING, and none of the failed loads may replace the
        // playlist that the first load set.
        handle(createLoadIntent(app(), ""));
        assertEquals("ERROR_LOADING", last("ERROR", EXTRA_STATUS));
        assertEquals("Road trip", getCurrentPlaylist().name);
    }

    @Test
    public void expandReplacesTheCurrentPlaylistWithTheArraysTracks() {
        // Expansion builds its tracks from the four array resources, and the save flag together
        // with the filename makes it also write the result and broadcast PLAYLIST_SAVED.
        handle(new Intent(ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.playlist"));

        // The expanded playlist keeps the id, title and description of the current playlist from
        // setup; only its tracks come from the arrays.
        assertEquals("trip", last("PLAYLIST_EXPANDED", EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("On the road", expanded.title);
        assertEquals("Songs for driving", expanded.description);
        String[] titles = app().getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);
        // The audio service must hold this same object, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.playlist", last("PLAYLIST_SAVED", EXTRA_FILENAME));

        setCurrentPlaylist(null);
        // With no current playlist and no array ids, expanding must fail with ERROR_EXPANDING.
        handle(new Intent(ACTION_EXPAND));
        assertEquals("ERROR_EXPANDING", last("ERROR", EXTRA_STATUS));
    }

    @Test
    public void loadAfterCancelEndsCancelled() {
        handle(intent(ACTION_SAVE, "trip.playlist"));
        // Created but not handled, so the test can choose the order of calls itself: the cancel
        // reaches onStartCommand before the load runs in onHandleIntent.
        PlaylistManager manager =
                Robolectric.buildIntentService(PlaylistManager.class).create().get();

        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(createLoadIntent(app(), "trip.playlist"));

        // A load that runs after the cancel must report CANCELLED_LOADING, keep that status, and
        // leave the manager no longer loading or expanding.
        assertEquals("CANCELLED_LOADING", last("ERROR", EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app()));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app()));
    }
}
