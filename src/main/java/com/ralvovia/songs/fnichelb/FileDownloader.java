/*
 * Downloads one uri per queued intent over HttpURLConnection and streams the body into a local
 * file. Each request first broadcasts DOWNLOADING, then PROGRESS updates limited to one per
 * interval, and finally DOWNLOADED or ERROR. Every broadcast is built by result, so all of them
 * carry FROM_URI and AUDIO_CACHE_FILENAME. A request rejected on its HTTP status or content type
 * ends before the target file is opened, so no file is created for it.
 */
package com.ralvovia.songs.fnichelb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time, and reports to AudioCacheService's
 * FileDownloaderReceiver. Each broadcast carries AUDIO_CACHE_FILENAME, the cache file that asked.
 */
public class FileDownloader extends IntentService
{
    /**
     * The shortest gap between progress broadcasts, so at most about two go out per second however
     * fast the data arrives.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super( "FileDownloader" );
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Obtained once per service instance and reused for every intent it handles.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override protected void onHandleIntent( Intent intent )
    {
        String fromUri = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" );
        String toPath = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH" );
        String cacheFile = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.AUDIO_CACHE_FILENAME" );
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
            "com.ralvovia.songs.fnichelb.extra.UNACCEPTABLE_MIME_TYPES" );

        // Sent before connecting, so listeners learn the target path even when the connection
        // fails at once.
        Intent downloading = result( "DOWNLOADING", fromUri, cacheFile );
        downloading.putExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH", toPath );
        broadcastManager.sendBroadcast( downloading );

        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection)new URL( fromUri ).openConnection();
            connection.setRequestProperty( "Accept",
                intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.ACCEPT_HEADER" ));

            int responseCode = connection.getResponseCode();

            // Any code of 300 or above ends the request as an error, including a redirect that
            // HttpURLConnection did not follow itself.
            if( responseCode >= 300 )
            {
                broadcastError( fromUri, cacheFile, "HTTP " + responseCode + " " + connection.getResponseMessage() );
                return;
            }

            // The type without parameters, "text/html; charset=utf-8" giving "text/html"
            String contentType = connection.getContentType();
            if( contentType != null ) contentType = contentType.split( ";" )[0].trim();

            // A missing Content-Type stays null and is rejected only when the list itself contains
            // null.
            if( unacceptableTypes != null && unacceptableTypes.contains( contentType ))
            {
                broadcastError( fromUri, cacheFile, "Unacceptable content type " + contentType );
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();

            try( InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream( toPath ))
            {
                byte[] buffer = new byte[65536];
                int count;

                // read returns -1 at end of stream, which ends the loop; each write is at most the
                // 64 KiB buffer.
                while(( count = in.read( buffer )) > 0 )
                {
                    out.write( buffer, 0, count );
                    progressBytes += count;

                    // Example: with chunks arriving every 100 ms, about every fifth chunk triggers
                    // a PROGRESS broadcast.
                    if( System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS )
                    {
                        broadcastProgress( fromUri, toPath, cacheFile, progressBytes, totalBytes );
                        lastProgressTime = System.currentTimeMillis();
                    }
                }
            }

            // A last PROGRESS after the loop reports the full byte count, since the last throttled
            // one can be up to half a second behind.
            broadcastProgress( fromUri, toPath, cacheFile, progressBytes, totalBytes );

            // The request's extras come back, AUTOPLAY and AUTOPLAY_INTENT among them
            Intent downloaded = result( "DOWNLOADED", fromUri, cacheFile );
            // The copied FROM_URI and AUDIO_CACHE_FILENAME come from the same request, so the
            // values set by result stay the same.
            downloaded.putExtras( intent );
            broadcastManager.sendBroadcast( downloaded );
        }
        catch( IOException e )
        {
            // The partial file at TO_PATH is deleted before the error is reported.
            new File( toPath ).delete();
            broadcastError( fromUri, cacheFile, e.toString() );
        }
        finally
        {
            // Runs on every path, the early error returns included, to release the connection.
            if( connection != null ) connection.disconnect();
        }
    }

    private static Intent result( String event, String fromUri, String cacheFile )
    {
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast." + event );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI", fromUri );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.AUDIO_CACHE_FILENAME", cacheFile );
        return result;
    }

    private void broadcastProgress( String fromUri, String toPath, String cacheFile,
        long progressBytes, long totalBytes )
    {
        Intent progress = result( "PROGRESS", fromUri, cacheFile );
        progress.putExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH", toPath );
        progress.putExtra( "com.ralvovia.songs.fnichelb.extra.PROGRESS_BYTES", progressBytes );
        progress.putExtra( "com.ralvovia.songs.fnichelb.extra.TOTAL_BYTES", totalBytes );
        broadcastManager.sendBroadcast( progress );
    }

    private void broadcastError( String fromUri, String cacheFile, String message )
    {
        Intent error = result( "ERROR", fromUri, cacheFile );
        // The message is the HTTP status line, the rejected content type, or the exception's text.
        error.putExtra( "com.ralvovia.songs.fnichelb.extra.ERROR_MESSAGE", message );
        broadcastManager.sendBroadcast( error );
    }
}
