/*
 * Holds a playlist's metadata and tracks, plus the two jobs that produce one. Serializer stores a
 * playlist as properties with a timestamp and numbered track keys, and rebuilds it on read.
 * Expander assembles a new one from parallel arrays. Both extend Job, whose advance never moves a
 * job out of CANCELLED, so a cancel made from another thread sticks until the state is assigned
 * directly.
 */
package com.ralvovia.songs.fnichelb;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. Serializer reads and writes it as a properties file in the app's
 * private files; Expander builds a new one from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    /**
     * The list object itself is fixed; the copy constructor and the jobs add into it rather than
     * replacing it.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Private, so outside code gets a Playlist only through the serializer constructor or
     * Expander.build.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that serializer has read.
     */
    Playlist(Serializer serializer, Context context) {
        // Needs a serializer whose playlist is set, either by a finished read or by its
        // constructor; tracks are appended to this object's own list, while the Track objects
        // themselves are shared.
        Playlist read = serializer.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        subtitle = read.subtitle;
        description = read.description;
        artwork = read.artwork;
        tracks.addAll(read.tracks);
    }

    /**
     * Work that the playlist manager may cancel from another thread, hence the volatile state.
     */
    abstract static class Job {
        enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Starts PENDING; advance moves it on until it is CANCELLED, after which only a direct
         * assignment, as PlaylistManager does, can change it.
         */
        volatile State state = State.PENDING;

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Moves a job that was not cancelled on to the given state
        void advance(State next) {
            if (!isCancelled()) {
                state = next;
            }
        }
    }

    public static class Serializer extends Job {
        private Playlist playlist;
        /**
         * Set by read from the file's timestamp key and by write to the time of writing, both in
         * milliseconds since the epoch.
         */
        long timestampMillis;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's file of that name. A file that holds no playlist ends the read in FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            // Uses advance rather than assignment, so a job cancelled before it starts stays
            // CANCELLED, yet the file is still opened and parsed.
            advance(State.RUNNING);
            Properties properties = new Properties();

            // A missing file makes openFileInput throw FileNotFoundException, which callers can
            // tell apart from other IOExceptions.
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(new InputStreamReader(in, "UTF-8"));
            }

            Playlist read = new Playlist();
            read.id = properties.getProperty("id");

            try {
                // A missing timestamp passes null to parseLong, which throws NumberFormatException
                // just as a non-number does; either way the id is cleared and the read fails.
                timestampMillis = Long.parseLong(properties.getProperty("timestamp"));
            } catch (NumberFormatException e) {
                read.id = null;
            }

            if (read.id == null) {
                advance(State.FAILED);
                return;
            }

            read.name = properties.getProperty("name");
            read.title = properties.getProperty("title");
            read.subtitle = properties.getProperty("subtitle");
            read.description = properties.getProperty("description");
            read.artwork = properties.getProperty("artwork");

            // Tracks are read from index 0 up to the first index with no file key, so a gap ends
            // the list: with only track.0 and track.2 present, one track is read.
            for (int i = 0; properties.containsKey("track." + i + ".file"); i++) {
                // Returning here skips the publish below, so playlist keeps its previous value and
                // the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }

                String track = "track." + i + ".";
                read.tracks.add(new Track(properties.getProperty(track + "file"),
                        properties.getProperty(track + "title"),
                        properties.getProperty(track + "description"),
                        properties.getProperty(track + "type")));
            }

            // Published only after every track is read, so a cancelled or failed read never
            // exposes a partial playlist.
            playlist = read;
            advance(State.FINISHED);
        }

        /**
         * Writes the playlist to the app's file of that name, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            advance(State.RUNNING);
            // The stamp is taken before the file is written; a later load compares it with its own
            // start time to judge the file's age.
            timestampMillis = System.currentTimeMillis();

            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestampMillis));
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "title", playlist.title);
            put(properties, "subtitle", playlist.subtitle);
            put(properties, "description", playlist.description);
            put(properties, "artwork", playlist.artwork);

            // Tracks are numbered in list order from 0 with no gaps, which is the sequence read
            // stops at.
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                put(properties, "track." + i + ".file", track.file);
                put(properties, "track." + i + ".title", track.title);
                put(properties, "track." + i + ".description", track.description);
                put(properties, "track." + i + ".type", track.trackType);
            }

            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // store flushes the writer but does not close it; the try block then closes the
                // file stream.
                properties.store(new OutputStreamWriter(out, "UTF-8"), null);
            }

            advance(State.FINISHED);
        }

        // A properties file holds no null: a missing key reads back as null
        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    public static class Expander extends Job {
        /**
         * Created empty and filled step by step; the public metadata fields below are copied in
         * only at build.
         */
        private final Playlist playlist = new Playlist();
        public String title;
        public String subtitle;
        public String description;
        public String artwork;

        public Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Adds one track per index of files, taking the same index of the other arrays.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            advance(State.RUNNING);

            // All four arrays are indexed up to files.length, so each must be at least that long
            // or ArrayIndexOutOfBoundsException is thrown; a cancel stops the loop before the next
            // track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            // Returns this so build can be chained, as PlaylistManager does.
            return this;
        }

        /**
         * The new playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }

            // The public fields are read only here, so they must be assigned before build is
            // called.
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.artwork = artwork;
            advance(State.FINISHED);
            // The same object is returned on every call, so tracks added after build change a
            // playlist already handed out.
            return playlist;
        }
    }
}
