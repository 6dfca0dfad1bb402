/*
 * Keeps one cache's entries in an access-ordered LinkedHashMap, so every get or put moves an entry
 * to the tail and the bounded map evicts from the head. Setters create entries on demand through
 * itemOf, while getters fall back to a fresh blank CacheItem without storing it, so lookups never
 * grow the map. read and write share a tab-separated text format with the loader, saver and
 * updater services. merge copies in another map's missing entries.
 */
package com.ralvovia.songs.fnichelb;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the uri each song is downloaded from. The least recently
 * used entry goes first once there are more than maxEntries, and its file is deleted with it.
 * Saver, loader and updater threads share a map with the service, so each access is synchronized.
 */
public class AudioCacheMap
{
    /**
     * Called during eviction; deleted is true when the file was already absent or its delete
     * succeeded.
     */
    public interface RemovalListener
    {
        void onRemoval( String fromUri, String toPath, boolean deleted );
    }

    /**
     * With a limit of 0, any entry a setter adds is evicted as soon as it is put, so this map
     * stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

    /**
     * Told only when setStatus changes an entry's status; while null, no one is told.
     */
    StatusListener statusListener;
    RemovalListener removalListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap( final int maxEntries, RemovalListener removalListener )
    {
        this.removalListener = removalListener;
        // accessOrder true makes get and put move the entry to the tail, so the head is always the
        // least recently used entry.
        this.items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true /*accessOrder*/ )
        {
            @Override protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest )
            {
                // Runs after each put that adds a key. Example: with maxEntries 3, a fourth new
                // uri makes the size 4, so the head entry is dropped and its file deleted; at size
                // 3 or below nothing goes.
                if( size() <= maxEntries )
                {
                    return false;
                }

                File file = new File( eldest.getValue().path );
                // A missing file counts as deleted, so the listener gets false only when an
                // existing file could not be removed.
                boolean deleted = !file.exists() || file.delete();

                if( AudioCacheMap.this.removalListener != null )
                {
                    AudioCacheMap.this.removalListener.onRemoval( eldest.getKey(), file.getPath(), deleted );
                }

                return true;
            }
        };
    }

    // The entry for fromUri, added when missing
    private CacheItem itemOf( String fromUri )
    {
        CacheItem item = items.get( fromUri );

        if( item == null )
        {
            // A new entry starts READY with progress 0 and flag false, and the put that stores it
            // may evict the least recently used entry.
            item = new CacheItem();
            items.put( fromUri, item );
        }

        return item;
    }

    public synchronized void setStatus( String fromUri, CacheItem.Status status )
    {
        CacheItem item = itemOf( fromUri );

        // Setting the same status again does nothing, so the listener hears only real changes.
        if( item.status != status )
        {
            item.status = status;
            if( statusListener != null ) statusListener.onStatusChanged( fromUri, status );
        }
    }

    public synchronized void setProgress( String fromUri, int progress )
    {
        itemOf( fromUri ).progress = progress;
    }

    public synchronized void setProgressWithStatus( String fromUri, int progress, CacheItem.Status status )
    {
        // Both calls take this object's monitor again, which Java's reentrant locks allow, so
        // other threads see the pair as one step.
        setProgress( fromUri, progress );
        setStatus( fromUri, status );
    }

    public synchronized void setFlag( String fromUri, boolean flag )
    {
        itemOf( fromUri ).flag = flag;
    }

    public synchronized CacheItem getItem( String fromUri )
    {
        CacheItem item = items.get( fromUri );
        // A missing uri yields a new item that is not stored, so changing its fields has no effect
        // on the map; use the setters instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached( String fromUri )
    {
        // Answers from the flag alone and does not check that the file is still on disk.
        return getItem( fromUri ).flag;
    }

    public synchronized boolean isDownloading( String fromUri )
    {
        CacheItem.Status status = getItem( fromUri ).status;
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    // The folder that downloads go to: this app's folder in the shared Music folder
    public String getDirectory()
    {
        return new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC ),
                         "fnichelb" ).getAbsolutePath();
    }

    public synchronized String getPath( String fromUri )
    {
        return getItem( fromUri ).path;
    }

    public synchronized void setPath( String fromUri, String toPath )
    {
        itemOf( fromUri ).path = toPath;
    }

    public synchronized String getName( String fromUri )
    {
        return new File( getPath( fromUri )).getName();
    }

    // A path in the cache folder that no file has yet, named after the last segment of fromUri
    public String createTempPath( String fromUri )
    {
        String name = Uri.parse( fromUri ).getLastPathSegment();
        // A uri with no path, such as a bare host, has no last segment, so the name falls back to
        // download.
        if( name == null ) name = "download";

        File directory = new File( getDirectory() );
        File file = new File( directory, name );

        // Tries name, then 1-name, 2-name and so on. Example: with song.mp3 and 1-song.mp3 already
        // present, the result ends in 2-song.mp3. The path is only chosen here; no file is
        // created.
        for( int i = 1; file.exists(); i++ )
        {
            file = new File( directory, i + "-" + name );
        }

        return file.getAbsolutePath();
    }

    // Adds the entries of other that this map lacks
    public void merge( AudioCacheMap other )
    {
        Map<String, CacheItem> otherItems;

        // Copies other under its own lock and only then locks this, so the two monitors are never
        // held at once and two maps merging into each other cannot deadlock.
        synchronized( other )
        {
            otherItems = new LinkedHashMap<>( other.items );
        }

        synchronized( this )
        {
            for( Map.Entry<String, CacheItem> entry : otherItems.entrySet() )
            {
                // Existing keys keep this map's item. Copied CacheItem objects are shared rather
                // than cloned, so a later change through either map shows in both, and each put
                // may evict.
                if( !items.containsKey( entry.getKey() )) items.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    // The file format that saver, loader and updater share: one line per entry, least recently
    // used first, of uri, status, progress, flag and path separated by tabs.

    static AudioCacheMap read( InputStream in ) throws IOException
    {
        // Lines are added in file order through itemOf, so the last line becomes the most recently
        // used, matching write's order.
        AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
        BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ));
        String line;

        while(( line = reader.readLine() ) != null )
        {
            // The limit of -1 keeps trailing empty fields, so a line ending in a tab before an
            // empty path still yields five fields.
            String[] fields = line.split( "\t", -1 );

            try
            {
                CacheItem item = map.itemOf( fields[0] );
                item.status = CacheItem.Status.valueOf( fields[1] );
                item.progress = Integer.parseInt( fields[2] );
                item.flag = Boolean.parseBoolean( fields[3] );
                item.path = fields[4];
            }
            catch( IllegalArgumentException | IndexOutOfBoundsException e )
            {
                // Any bad field stops the whole read, and callers see a single IOException type
                // that carries the offending line.
                throw new IOException( "Not a cache line: " + line, e );
            }
        }

        return map;
    }

    synchronized void write( OutputStream out ) throws IOException
    {
        Writer writer = new OutputStreamWriter( out, "UTF-8" );

        // Iterating the entry set does not count as access, so writing leaves the eviction order
        // unchanged.
        for( Map.Entry<String, CacheItem> entry : items.entrySet() )
        {
            CacheItem item = entry.getValue();
            writer.write( entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t" +
                          item.flag + "\t" + item.path + "\n" );
        }

        // Flushes the encoder but leaves closing the stream to the caller, which opened it.
        writer.flush();
    }
}
