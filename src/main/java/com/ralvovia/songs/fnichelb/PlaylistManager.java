/*
 * Runs playlist work in the background. LOAD reads a saved playlist and checks its age, SAVE
 * writes the current one, and EXPAND builds a new playlist from string-array resources and can
 * save it afterwards. Each step records a PlaylistStatus and ends with a local broadcast whose
 * action starts with BROADCAST_ACTION_PREFIX. The loaded or expanded playlist is kept in a static
 * field that SAVE and EXPAND read, so one of LOAD, EXPAND or setCurrentPlaylist must come first.
 * CANCEL marks the current serializer and expander so that their loops stop early.
 */
package com.ralvovia.songs.fnichelb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ralvovia.songs.fnichelb.PlaylistStatus.*;

/**
 * Handles LOAD, SAVE and EXPAND intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, which is why the fields shared with it are
 * volatile. Status is stored in SharedPreferences so the static queries can read it from any
 * component.
 */
public class PlaylistManager extends IntentService {
    /**
     * Every action name is built on this prefix; getActionPrefix hands it out with a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.ralvovia.songs.fnichelb.Audioplayer_1589559870_a649263daa" + ".PlaylistManager";
    private static final String EXTRA_PREFIX = "com.ralvovia.songs.fnichelb.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + ".broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /**
     * Unlike ERROR and LOADED these names are private, so other classes can only rebuild them from
     * the prefix.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file is named after the action prefix, so status is kept in a file of its
     * own.
     */
    private static final String PREFS_KEY = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. LOAD and a successful EXPAND replace it; SAVE
     * writes whatever it holds when the intent is handled.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds only the most recent job, so CANCEL and onDestroy reach the serializer of the intent
     * now being handled, not those of earlier finished ones.
     */
    private volatile Playlist.Serializer serializer;
    private volatile Playlist.Expander expander;
    /**
     * The in-memory copy of the stored status; broadcastError and the NOT_LOADED broadcast read
     * it, and onDestroy checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds a LOAD for the given file with no age limit, aimed explicitly at this service class.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 turns the age check in loadPlaylist off. When the extra is absent, onHandleIntent uses
        // one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before reading, so a CANCEL that arrives during the read can mark
        // it.
        this.serializer = new Playlist.Serializer();

        try {
            // Taken before reading, so age is measured from when the load began rather than when
            // it ended.
            long loadStartTimeMillis = System.currentTimeMillis();
            serializer.read(this, playlistFilename);

            // A cancelled or FAILED read returns null without changing status, so status stays
            // LOADING. The caller's cancel check and NOT_LOADED broadcast handle that case.
            if (!serializer.isCancelled() && serializer.state != Playlist.Serializer.State.FAILED) {
                long ageMillis = loadStartTimeMillis - serializer.timestampMillis;
                // A negative age means the stored timestamp is later than the load start, and
                // that also counts as stale. Example: max 86,400,000 ms and a file stamped
                // 90,000,000 ms before the start gives STALE and a null playlist.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(STALE);
                } else {
                    playlist = new Playlist(serializer, this /* context */);
                    setStatus(FRESH);

                    // AudioService is told before the LOADED broadcast, and it is told even when
                    // onHandleIntent then reports the load as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Only a missing file gives NOT_FOUND; any other read error gives ERROR_LOADING.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the stored value, so it reflects whichever instance wrote last and outlasts the
     * service; it returns UNKNOWN when nothing is stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                String statusName = prefs.getString(PREF_STATUS, UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Lets other components set the playlist that SAVE and EXPAND use without going through a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist thisPlaylist, final String playlistFilename) {
        // A null or empty filename, or no playlist, reports ERROR_SAVING and broadcasts an error
        // with no playlist id.
        if ((thisPlaylist == null) ||
            (playlistFilename == null) ||
            ("".equals(playlistFilename))) {
            setStatus(ERROR_SAVING);
            broadcastError(playlistFilename, /* playlistId */ null);
        } else {
            // SAVE has already set SAVING; setting it again matters when this runs after EXPAND,
            // where the status was EXPANDED.
            setStatus(SAVING);
            // Replaces any serializer left from an earlier LOAD, so onStartCommand and onDestroy
            // now see this one.
            serializer = new Playlist.Serializer(thisPlaylist);

            try {
                serializer.write(this, playlistFilename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(playlistFilename, /* playlistId */ null);
            }
        }
    }

    /**
     * Updates the field read by the broadcasts and the stored value read by getStatus. Call it
     * before broadcastError, which sends the current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getStatus turns back with valueOf, so renaming a
                // PlaylistStatus constant makes an earlier stored value unreadable.
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value before the next step runs. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and id are attached only when known, so receivers must allow either one to be
        // absent.
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called, in this or any earlier
     * instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks go through getStatus, so they see the stored value of whichever instance
        // wrote last, not this instance's field.
        return (getStatus(context) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == LOADING) || (status == EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == SAVING) || (status == EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A serializer that is saving is left alone. Only a pending or running read is marked
        // cancelled when the service goes away.
        if ((this.status != SAVING) &&
            (serializer != null) &&
            ((serializer.state == Playlist.Serializer.State.PENDING) ||
             (serializer.state == Playlist.Serializer.State.RUNNING))) {
            serializer.state = Playlist.Serializer.State.CANCELLED;
        }

        if ((expander != null) &&
            ((expander.state == Playlist.Expander.State.PENDING) ||
             (expander.state == Playlist.Expander.State.RUNNING))) {
            expander.cancel();
        }

        // super.onDestroy runs last, so the jobs are marked before IntentService shuts down its
        // worker looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent carries no action, so it is ignored and nothing is broadcast.
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before validation so that isLoadingOrExpanding reports true as soon
            // as handling starts.
            setStatus(LOADING);

            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // An empty or absent filename is rejected before any file access; when the filename
            // was null, the error broadcast carries none.
            if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                setStatus(ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

            // The cancelled flag is set from onStartCommand and is never cleared in this instance.
            // Once it is set, every later LOAD on the same instance ends here, even after a
            // successful read.
            if (cancelled ||
                ((serializer != null) && serializer.isCancelled()) ||
                ((expander != null) && expander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Assigned before the broadcast so receivers calling getCurrentPlaylist get
                // the new playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the read
                // failed.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist checks its inputs, so a missing playlist or
            // filename shows SAVING briefly and then ERROR_SAVING.
            setStatus(SAVING);
            // Reads the static field when this intent is handled, not when it was sent, so an
            // EXPAND queued ahead of this SAVE changes what is written.
            final Playlist thisPlaylist = currentPlaylist;
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(thisPlaylist, playlistFilename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);

            final Playlist playlist = currentPlaylist;

            // With no current playlist there is no id either, so this error broadcast carries
            // neither a filename nor an id.
            if (playlist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept in a local so the error broadcasts below can name the playlist even when no
            // expander was made.
            final String playlistId = playlist.id;

            // All four resource ids are needed: 0, the default for a missing extra, is not a valid
            // resource id, and getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);


            // A null filename passes this test. If the flag is set, savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                Resources res = getResources();

                if (res != null) {
                    // Assigned to the field before the arrays are read, so a CANCEL during that
                    // work already reaches this expander.
                    expander = new Playlist.Expander(playlist.id, playlist.name);

                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descs = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // Carries the source playlist's metadata into the expanded one, since the
                    // Expander is given only id and name.
                    expander.title = playlist.title;
                    expander.subtitle = playlist.subtitle;
                    expander.description = playlist.description;
                    expander.artwork = playlist.artwork;

                    expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                }
            }

            // A cancel can arrive while addTracks runs. Checking after build discards that result
            // and leaves currentPlaylist unchanged.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // EXPANDED is stored before AudioService is told and before the broadcast, so
                // anyone who queries status then already sees it.
                setStatus(EXPANDED);

                // The expanded playlist keeps the source's id and name, so receivers see the same
                // id with new tracks.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced before the broadcast so receivers see the expanded playlist.
                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can stop work that a
        // previous intent is still doing. The CANCEL intent itself still reaches onHandleIntent,
        // where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Set first, so an intent that has not yet made its job still sees the cancel at its
            // next check of this flag.
            cancelled = true;

            if (serializer != null) {
                serializer.state = Playlist.Serializer.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id asks for a stop regardless of other started intents, which
            // leads to onDestroy marking any job still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
