/*
 * Saves an in-memory cache to private storage on a worker thread. It looks the map up by the
 * FILENAME extra through AudioCacheService.getCache and writes it with AudioCacheMap.write. It
 * then broadcasts SAVED or ERROR with the filename; a name with no registered map also gives
 * ERROR, and in that case the file is left untouched.
 */
package com.ralvovia.songs.fnichelb;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the map registered under FILENAME to the app's file of that name.
public class AudioCacheSaver extends IntentService
{
    /**
     * AudioCacheUpdater goes through the same startForeground, so both services post under this
     * one notification id.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    // Services started with startForegroundService must go to the foreground. The channel
    // "audio_cache" is the one AudioCacheService creates.
    static void startForeground( Service service )
    {
        service.startForeground( NOTIFICATION_ID,
            new NotificationCompat.Builder( service, "audio_cache" )
                .setCategory( Notification.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_notify_sync )
                .build() );
    }

    @Override protected void onHandleIntent( Intent intent )
    {
        // Called before any file work, so the service is in the foreground for the whole of the
        // handling.
        startForeground( this );

        String filename = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );
        AudioCacheMap cache = AudioCacheService.getCache( filename );
        String event = "ERROR";

        if( cache != null )
        {
            // MODE_PRIVATE truncates the old content, so after a successful write the file holds
            // exactly the map's current lines.
            try( OutputStream out = openFileOutput( filename, MODE_PRIVATE ))
            {
                cache.write( out );
                event = "SAVED";
            }
            catch( IOException e )
            {
                // Answered with ERROR
            }
        }

        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCacheSaver.broadcast." + event );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME", filename );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
