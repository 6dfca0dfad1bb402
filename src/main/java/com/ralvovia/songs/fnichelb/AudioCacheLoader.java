/*
 * Loads a saved cache file on the IntentService worker thread and reports the outcome by local
 * broadcast. The file named by the FILENAME extra is parsed by AudioCacheMap.read and handed to
 * AudioCacheService.registerCache. The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR.
 * It carries the filename and the request's MERGE_AND_DELETE flag, which defaults to false, so the
 * receiver knows what to do next.
 */
package com.ralvovia.songs.fnichelb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the app's file FILENAME into a new map and registers it under that name.
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );
        String event;

        try( InputStream in = openFileInput( filename ))
        {
            AudioCacheService.registerCache( filename, AudioCacheMap.read( in ));
            event = "LOADED";
        }
        catch( FileNotFoundException e )
        {
            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // a missing file would be reported as ERROR; a malformed line also lands in ERROR,
            // since read wraps parse failures in IOException.
            event = "FILE_NOT_FOUND";
        }
        catch( IOException e )
        {
            event = "ERROR";
        }

        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast." + event );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME", filename );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
            "com.ralvovia.songs.fnichelb.extra.MERGE_AND_DELETE", false ));
        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
