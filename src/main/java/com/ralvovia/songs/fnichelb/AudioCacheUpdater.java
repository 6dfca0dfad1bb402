/*
 * Marks one uri as downloaded in a named cache file and stores the result. The map comes from
 * AudioCacheService.getCache when it is registered and is otherwise read from disk. The entry's
 * path, flag and DOWNLOADED status are then set, the whole map is written back, and SAVED or ERROR
 * is broadcast along with the request's extras.
 */
package com.ralvovia.songs.fnichelb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Answers SET_DOWNLOADED: records in a cache file other than the active one that KEY was
// downloaded to PATH.
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override protected void onHandleIntent( Intent intent )
    {
        AudioCacheSaver.startForeground( this );

        String filename = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.AUDIO_CACHE_FILENAME" );
        String fromUri = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.KEY" );
        String event = "ERROR";

        try
        {
            AudioCacheMap cache = AudioCacheService.getCache( filename );

            if( cache == null )
            {
                try( InputStream in = openFileInput( filename ))
                {
                    // A map read here is never registered, so it lives only for this one update
                    // and write.
                    cache = AudioCacheMap.read( in );
                }
            }

            // Path and flag are set before the status, so a statusListener on a registered map
            // sees the finished entry when DOWNLOADED arrives.
            cache.setPath( fromUri, intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.PATH" ));
            cache.setFlag( fromUri, true );
            cache.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

            // The whole map is written again, not just this entry, so any unsaved changes to a
            // registered map are stored too.
            try( OutputStream out = openFileOutput( filename, MODE_PRIVATE ))
            {
                cache.write( out );
            }

            event = "SAVED";
        }
        catch( IOException e )
        {
            // Answered with ERROR
        }

        // The request's extras come back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        Intent result = new Intent();
        result.putExtras( intent );
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCacheUpdater.broadcast." + event );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
