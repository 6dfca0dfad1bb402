/*
 * Runs a bound and started Android service that downloads audio files into a cache, tracks each
 * item's status in an AudioCacheMap, and has separate worker services save and load that map.
 * Requests arrive as start-command actions or through the AudioCacheApi methods. download starts
 * FileDownloader, counts the job in activeDownloads and shows a foreground notification. The
 * workers answer with local broadcasts caught by the inner receivers, which update item status,
 * send AudioCache broadcasts and call finishDownload; once the count returns to zero,
 * finishDownload removes the notification and saves unsaved changes. Maps pass between steps by
 * filename through a static registry, and savingFile, loadingFile and pendingLoad order the work
 * so that a load requested during a save starts only after the saver replies.
 */
package com.ralvovia.songs.fnichelb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// NOTE: This service keeps one active cache at a time, keyed by the filename of that cache.

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Capacity given to every AudioCacheMap this service creates, whether in the field
     * initializer, in onCreate or in switchCache.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Static, so it is shared by every instance of the service and keeps its maps after the
     * service is destroyed. It stays null until the first registerCache, and getCache treats that
     * as no entry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    
    /**
     * Reports the outcome of a removal made by the cache map: a successful deletion goes out as a
     * DELETED broadcast, and a failed one as an ERROR broadcast carrying the unable_to_delete_file
     * text with the path.
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener()
    {
        @Override public final void onRemoval( String fromUri, String toPath, boolean deleted )
        {
            if( deleted )
            {
                broadcastDeleted( fromUri, toPath );
            }
            else
            {
                broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, toPath ));
            }
        }
    };

    /**
     * Created at construction, so the API methods have a map even before onCreate. This relies on
     * deleteListener being declared above, because field initializers run in textual order and a
     * later declaration would pass null. statusListener is declared further down, so onCreate
     * attaches it instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
    /**
     * Name of the active cache. While it is empty, saves and loads that fall back to it start
     * nothing, and downloads carry an empty cache name.
     */
    String currentFile = "";
    /**
     * savingFile and loadingFile hold the name of the save or load in flight and stay null until
     * onCreate sets them to empty; a worker reply is acted on only when its filename matches.
     * pendingLoad holds one load deferred while a save runs, and a newer request overwrites it.
     */
    private String savingFile, loadingFile, pendingLoad = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock times compared by hasChangedSinceSave. lastChangeTime moves on every status
     * change and on each accepted load; lastSaveTime moves only when the saver reports SAVED. For
     * example, a change at 1000 followed by a save at 1500 leaves nothing unsaved until the next
     * change.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * URIs this service still waits on to finish. The set is null whenever it is empty, so every
     * reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each download call that gets past the duplicate check, and lowered by
     * finishDownload. The foreground notification stays until the count falls back to zero.
     */
    private int activeDownloads;
    private StatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;

    /**
     * True when a status change or load came after the last confirmed save. Both times start at
     * zero, so it is false until something changes.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    @Override public IBinder onBind( Intent intent )
    {
        // Each bind hands out a new ServiceBinder built around this service instance.
        return new ServiceBinder<>( this );
    }

    @Override public boolean onUnbind( Intent intent )
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }
    
    @Override public void onTaskRemoved( final Intent intent )
    {
        super.onTaskRemoved( intent );
    }    
    
    @Override public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
                                      
        // Notification channels exist from Android O on. The id matches the one given to the
        // notification builder, which older versions ignore.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel =
                new NotificationChannel( "audio_cache",
                                         getString( R.string.audio_manager_notification_channel ),
                                         NotificationManager.IMPORTANCE_LOW );
            // Low importance, with no lights, vibration, badge or lock-screen display, keeps the
            // download notification quiet.
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // The field initializer normally supplies the map; this replaces it only when it is
        // missing or is the shared EMPTY map.
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
        {
            cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
        }
        
        // statusListener is declared after cacheMap, so the field initializer could not attach it.
        // Once attached, every status change is broadcast and marks the cache as changed.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate cannot
        // register a second copy; onDestroy unregisters each one and sets its field back to null.
        if( downloaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver( downloaderReceiver, intentFilter );
        }

        if( saverReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.ralvovia.songs.fnichelb.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver( saverReceiver, intentFilter );
            // Starting from an empty name lets startSaver accept the first save.
            savingFile = "";
        }

        if( loaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver( loaderReceiver, intentFilter );
            // Starting from an empty name lets startLoader start the first load.
            loadingFile = "";
        }

        if( updaterReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.ralvovia.songs.fnichelb.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.ralvovia.songs.fnichelb.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver( updaterReceiver, intentFilter );
        }
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override public void onDestroy()
    {
        // Receivers are unregistered first, so no worker reply reaches this instance while it is
        // torn down. As a result, this instance never receives the reply to the save started
        // below.
        if( downloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if( saverReceiver != null )
        {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            // Clearing savingFile also lets saveIfChanged below start a save even when a save
            // under the same name was still running.
            savingFile = "";
        }

        if( loaderReceiver != null )
        {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }

        if( updaterReceiver != null )
        {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // Writes unsaved changes under currentFile; startSaver leaves the map registered under
        // that name.
        saveIfChanged();

        // The map may stay in the static registry after this service is gone, so its listeners,
        // which call back into this instance, are detached.
        if( cacheMap != null )
        {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }

        cacheMap = null;
        
        super.onDestroy();
    }

    @Override public int onStartCommand( final Intent intent, int flags, int startId )
    {
        // Actions are matched by their full string; an action that matches none of them does
        // nothing but return.
        String action = intent.getAction();
        
        if( action.equals( "com.ralvovia.songs.fnichelb.AudioCache.action.START" ))
        {
            // Currently, no action necessary when service first starts
        }
        else if( action.equals( "com.ralvovia.songs.fnichelb.AudioCache.action.SAVE_CACHE" ))
        {
            // A null or empty FILENAME falls back to the active cache name. If both are empty,
            // save gets no usable name and startSaver ignores it.
            String filename = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );
            if( filename == null || filename.length() == 0 )
            {
                if( currentFile != null && currentFile.length() > 0 ) filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only if a status change or load came after
            // the last confirmed save.
            boolean isChangeOnly = intent.getBooleanExtra(
                "com.ralvovia.songs.fnichelb.extra.ONLY_IF_CHANGED", false );

            if( !isChangeOnly || hasChangedSinceSave() )
            {
                save( filename );
            }
        }
        else if( action.equals( "com.ralvovia.songs.fnichelb.AudioCache.action.LOAD_CACHE" ))
        {
            String filename = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );
            if( filename == null || filename.length() == 0 )
            {
                if( currentFile != null && currentFile.length() > 0 ) filename = currentFile;
            }
            
            // The load goes through startLoader, so it waits while a save is in flight.
            // currentFile is not changed here, and unless a LOADED reply is merge-only, the loader
            // receiver switches maps only when the reply names currentFile.
            startLoader( filename );
        }        
        else if( action.equals( "com.ralvovia.songs.fnichelb.AudioCache.action.SET_ITEM" ))
        {
            // No action
        }
        else if( action.equals( "com.ralvovia.songs.fnichelb.AudioCache.action.DOWNLOAD" ))
        {
            String fromUri = intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.ralvovia.songs.fnichelb.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.ralvovia.songs.fnichelb.extra.AUTOPLAY", false );
            PendingIntent toPlay = intent.getParcelableExtra(
                "com.ralvovia.songs.fnichelb.extra.AUTOPLAY_INTENT" );
            // The autoplay PendingIntent, if present, travels with the download, and the
            // downloader receiver fires it when the file arrives.
            download( fromUri, overwrite, autoplay, toPlay );
        }
        else if( action.equals( "com.ralvovia.songs.fnichelb.AudioCache.action.DELETE" ))
        {
            // The boolean result is dropped; any outcome that is reported reaches listeners only
            // through DELETED or ERROR broadcasts.
            deleteFile( intent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" ));
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless start intents are still waiting.
        return START_NOT_STICKY;
    }

    // Cache registration

    public static void registerCache( String filename, AudioCacheMap cache )
    {
        // Null or empty names are ignored. The registry is created on first use, and passing a
        // null map removes the entry for that name.
        if( filename != null && filename.length() > 0 )
        {
            if( cacheRegistry == null )
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if( cache != null ) cacheRegistry.put( filename, cache );
            else cacheRegistry.remove( filename );
        }
    }

    public static AudioCacheMap getCache( String filename )
    {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name; switchCache and activateCache treat null as not loaded.
        return filename != null && filename.length() > 0 && cacheRegistry != null ?
            cacheRegistry.get( filename ) : null;
    }

    private static void markNotFound( Context context, String filename )
    {
        if( filename != null && filename.length() > 0 )
        {
            // Stores true under notfound_ plus the name in the private AudioCacheService
            // preferences. apply updates memory at once but writes to disk asynchronously.
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService",
                                                                    Context.MODE_PRIVATE );
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putBoolean( "notfound_" + filename, true );
                    editor.apply();
                }
            }
        }
    }
    
    // API implementation

    @Override public final void setItemStatus( String fromUri, CacheItem.Status status )
    {
        // Each API method checks cacheMap because onDestroy sets it to null; after that, setters
        // do nothing and getters return an empty item, false or an empty string.
        if( cacheMap != null ) cacheMap.setStatus( fromUri, status );
    }

    @Override public final void setItemProgress( String fromUri, int progress ) 
    {
        if( cacheMap != null ) cacheMap.setProgress( fromUri, progress );
    }

    @Override public final void setItemStatusWithProgress( String fromUri, int progress,
        CacheItem.Status status )
    {
        if( cacheMap != null ) cacheMap.setProgressWithStatus( fromUri, progress, status );
    }

    @Override public final void setItemFlag( String fromUri, boolean flag )
    {
        if( cacheMap != null ) cacheMap.setFlag( fromUri, flag );
    }

    @Override public final CacheItem getItem( String fromUri )
    {
        return cacheMap != null ? cacheMap.getItem( fromUri ) : CacheItem.empty();
    }

    @Override public final boolean isCached( String fromUri )
    {
        return cacheMap != null ? cacheMap.isCached( fromUri ) : false;
    }

    @Override public final boolean isDownloading( String fromUri )
    {
        return cacheMap != null ? cacheMap.isDownloading( fromUri ) : false;
    }

    @Override public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override public final String getCachePath( String fromUri )
    {
        return cacheMap != null ? cacheMap.getPath( fromUri ) : "";
    }

    @Override public final String getItemName( String fromUri )
    {
        return cacheMap != null ? cacheMap.getName( fromUri ) : "";
    }

    @Override public final boolean queueDownload( final String fromUri )
    {
        // A plain queue request with no overwrite, no autoplay and no PendingIntent; see download
        // for the counting and the return value.
        return download( fromUri, false, false, null );
    }

    @Override public final boolean deleteFile( final String fromUri )
    {
        // Only items the map reports as cached are touched, and only while NetworkChecker reports
        // the network as available. Once these checks pass, the method returns true before any
        // deletion has finished, even when the stored path is empty.
        if( cacheMap != null && fromUri != null && fromUri.length() > 0 &&
            NetworkChecker.isAvailable() && cacheMap.isCached( fromUri ))
        {
            String toPath = cacheMap.getPath( fromUri );

            if( toPath != null && toPath.length() > 0 )
            {
                File file = new File( toPath );
                
                if( file.exists() )
                {
                    // Deletion runs through FileDeleter with a callback. On success the item is
                    // unflagged and set READY before DELETED is sent, so listeners get the
                    // STATUS_CHANGE broadcast first.
                    FileDeleter deleter = new FileDeleter( new FileDeleter.DeleteCallback()
                    {
                        @Override public final void onDeleted( boolean success )
                        {
                            if( success )
                            {
                                cacheMap.setFlag( fromUri, false );
                                cacheMap.setStatus( fromUri, CacheItem.Status.READY );
                                
                                broadcastDeleted( fromUri, toPath );
                            }
                            else
                            {
                                broadcastErrorMessage( fromUri,
                                    getString( R.string.unable_to_delete_file, toPath ));
                            }
                        }
                    });

                    deleter.execute( toPath );
                }
                else
                {
                    // A file already gone from disk is treated as deleted, but no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag( fromUri, false );
                    cacheMap.setStatus( fromUri, CacheItem.Status.READY );
                }
            }

            return true;
        }

        return false;
    }

    final void save( final String filename )
    {
        // Saves the active map under the given name, even if it differs from currentFile;
        // startSaver registers the map under that name.
        startSaver( filename, cacheMap );
    }

    /**
     * Used for merge-only loader replies. The name must differ from currentFile, and currentFile
     * itself does not change. Returns false, changing nothing, when the name is empty, is the
     * current one, or has no registered map.
     */
    private boolean activateCache( final String filename )
    {
        // Merges the active cache into the registered cache for "filename", activates it,
        // deletes its saved file and removes it from the registry.

        if( filename != null && filename.length() > 0 && !filename.equals( currentFile ))
        {
            AudioCacheMap newCache = getCache( filename );
            
            if( newCache != null )
            {
                newCache.removalListener = deleteListener;
                newCache.statusListener = statusListener;
                
                // The identity check avoids merging a map into itself when the registered map
                // already is the active one.
                if( newCache != cacheMap && cacheMap != null )
                {
                    newCache.merge( cacheMap );
                }

                cacheMap = newCache;
                // The merged map is registered under currentFile before the entry for filename is
                // removed, so it stays reachable by the active name. If currentFile is empty,
                // registerCache does nothing.
                registerCache( currentFile, cacheMap );

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and its result is not checked.
                File file = getFileStreamPath( filename );
                String cachePath = file.getAbsolutePath();
                boolean exists = file.exists();

                if( exists )
                {
                    FileDeleter deleter = new FileDeleter( new FileDeleter.DeleteCallback()
                    {
                        @Override public final void onDeleted( boolean success )
                        {
                            // Result is ignored
                        }
                    });

                    deleter.execute( cachePath );
                }

                // Flag cache file as not found
                markNotFound( this, filename );
                
                if( cacheRegistry != null ) cacheRegistry.remove( filename );
                
                return true;
            }
        }

        // Not activated
        return false;
    }

    /**
     * Makes filename the active cache. A registered map is adopted, merging the current map into
     * it first when merge is set. With no map registered, a fresh empty map becomes active at
     * once, is registered under the name and a load is requested. When the loader later reports
     * LOADED for this name, the receiver calls back here with merge set and adopts whatever map is
     * then registered, merging in the fresh map unless it is the same object.
     */
    final void switchCache( final String filename, boolean merge )
    {
        AudioCacheMap loadedCacheMap = getCache( filename );

        // If cache not found, create an empty one
        if( loadedCacheMap == null )
        {
            cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
            cacheMap.statusListener = statusListener;
            registerCache( filename, cacheMap );
            startLoader( filename );
        }
        else // Otherwise, update with settings from this service
        {
            loadedCacheMap.removalListener = deleteListener;
            loadedCacheMap.statusListener = statusListener;

            // Merge the active cache into the loaded one when requested
            if( merge && cacheMap != null && loadedCacheMap != cacheMap )
            {
                loadedCacheMap.merge( cacheMap );
            }
            
            cacheMap = loadedCacheMap;
        }

        // Both branches end here, so currentFile names the map just adopted.
        currentFile = filename;
    }

    /**
     * Returns true when the download is already pending, is already on disk, or has been handed to
     * FileDownloader; returns false for a null or empty URI, a missing map or no network. Every
     * call past the pending check raises activeDownloads, and each path either calls
     * finishDownload or leaves the URI pending for a receiver to finish.
     */
    @Override public final boolean download( final String fromUri, boolean overwrite,
        boolean autoplay, final PendingIntent toAutoplay )
    {
        // A repeat request for a URI still in flight returns before the counter is raised, so it
        // needs no matching finishDownload.
        if( isDownloadPending( fromUri ))
        {
            return true;
        }
    
        showForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );
        
        if( cacheMap != null && fromUri != null && fromUri.length() > 0 )
        {
            // A cached entry counts as a hit only if its file still exists; if the file is gone,
            // the entry falls through to a fresh download.
            if( !overwrite && cacheMap.isCached( fromUri ))
            {
                String toPath = cacheMap.getPath( fromUri );
                File newFile = new File( toPath );

                if( newFile.exists() )
                {
                    cacheMap.setStatus( fromUri, CacheItem.Status.READY ); // Ready immediately
                    broadcastAlreadyInCache( fromUri, toPath );
                    finishDownload();
                    return true;
                }
            }

            if( NetworkChecker.isAvailable() )
            {
                // QUEUED is set before the worker starts. The path from createTempPath is stored
                // on the item and passed to the worker as TO_PATH.
                cacheMap.setStatus( fromUri, CacheItem.Status.QUEUED );
                // The mkdirs result is ignored; the call does nothing if the directory already
                // exists.
                new File( cacheMap.getDirectory() ).mkdirs();
                String toPath = cacheMap.createTempPath( fromUri );
                cacheMap.setPath( fromUri, toPath );

                Intent intent = new Intent( this, FileDownloader.class );
                intent.putExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI", fromUri );
                intent.putExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH", cacheMap.getPath( fromUri ));
                intent.putExtra( "com.ralvovia.songs.fnichelb.extra.ACCEPT_HEADER", "audio/*" );
                intent.putExtra( "com.ralvovia.songs.fnichelb.extra.AUTOPLAY", autoplay );
                // FileDownloaderReceiver reads this same extra from each worker broadcast and
                // compares it with currentFile to decide whether the event belongs to the active
                // cache.
                intent.putExtra( "com.ralvovia.songs.fnichelb.extra.AUDIO_CACHE_FILENAME", currentFile );
                intent.putExtra( "com.ralvovia.songs.fnichelb.extra.TIMESTAMP", System.currentTimeMillis() );
                if( toAutoplay != null ) intent.putExtra( "com.ralvovia.songs.fnichelb.extra.AUTOPLAY_INTENT",
                    toAutoplay );
                intent.putExtra( "com.ralvovia.songs.fnichelb.extra.OVERWRITE", false );

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add( "text/html" );
                intent.putStringArrayListExtra( "com.ralvovia.songs.fnichelb.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableTypes );

                startService( intent );
                // The URI is marked pending after the start request, so from here on a second
                // download call for it returns early.
                addPendingDownload( fromUri );
                
                return true;
            }
        }

        finishDownload();
        return false;
    }

    /**
     * Each status change the active map reports moves lastChangeTime, which marks the cache
     * unsaved, and is sent as STATUS_CHANGE with the status name and the URI.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override public final void onStatusChanged( final String fromUri,
            final CacheItem.Status status )
        {
            lastChangeTime = System.currentTimeMillis();

            Intent result = new Intent();
            result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.STATUS_CHANGE" );
            result.addCategory( Intent.CATEGORY_DEFAULT );
            result.putExtra( "com.ralvovia.songs.fnichelb.extra.STATUS", status.name() );
            result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILE", fromUri );
            broadcastManager.sendBroadcast( result );

            if( externalListener != null )
            {
                externalListener.onStatusChanged( fromUri, status );
            }
        }
    };

    private void startSaver( final String filename, final AudioCacheMap cacheMap )
    {
        // Starts AudioCacheSaver unless that same name is already being saved. A different name
        // replaces savingFile, so only the newest save's reply is accepted. The map is registered
        // under the name first because the intent carries only the filename.
        if( filename != null && filename.length() > 0 && cacheMap != null &&
            !filename.equals( savingFile ))
        {
            Intent saverIntent = new Intent( this, AudioCacheSaver.class );
            registerCache( filename, cacheMap );
            saverIntent.putExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME", filename );
            savingFile = filename;
            ContextCompat.startForegroundService( this, saverIntent );
        }
    }

    final void startLoader( final String filename )
    {
        // A name already held in loadingFile is not loaded twice. If the same name was waiting in
        // pendingLoad, it is cleared there so it is not started again after a save. A load asked
        // for while a save runs waits in pendingLoad until the saver's reply.
        if( savingFile != null && savingFile.length() > 0 )
        {
            // A later request during the same save overwrites the parked name, so only the last
            // one runs after the saver replies.
            pendingLoad = filename;
        }
        else if( filename != null && filename.length() > 0 && !filename.equals( loadingFile ))
        {
            Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
            loaderIntent.putExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME", filename );
            loadingFile = filename;
            startService( loaderIntent );

            if( filename.equals( pendingLoad ))
            {
                pendingLoad = "";
            }
        }
    }

    /**
     * Strips directories: "/music/a.mp3" gives "a.mp3". A backslash is used only when the path has
     * no forward slash, so "x\y.mp3" gives "y.mp3". A name with no separator comes back unchanged,
     * and null gives an empty string.
     */
    private static String fileNameOf( String toPath )
    {
        final String result;
        
        if( toPath == null )
        {
            result = "";
        }
        else
        {
            int lastSlash = toPath.lastIndexOf( '/' );
            if( lastSlash < 0 ) lastSlash = toPath.lastIndexOf( '\\' );
            if( lastSlash >= 0 ) toPath = toPath.substring( lastSlash + 1 );
            result = toPath;
        }

        return result;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, with the title, icon and ongoing flag set a single time; later
        // callers change only the content text and progress.
        if( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(),
                "audio_cache" )
                .setContentTitle( getString( R.string.status_downloading ))
                .setCategory( Notification.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false );
        }

        return notificationBuilder;
    }

    private void showForegroundNotification( final Notification notification )
    {
        // Each call counts one download and posts the notification in the foreground under a fixed
        // id, which PROGRESS updates reuse.
        activeDownloads++;
        startForeground( R.id.audio_download_notification, notification );
    }
    
    private void saveIfChanged()
    {
        // Saves only under currentFile; an empty currentFile makes startSaver do nothing.
        if( hasChangedSinceSave() )
        {
            startSaver( currentFile, cacheMap );
        }
    }

    final boolean isDownloadPending( final String fromUri )
    {
        // Handles both a null set and a null URI.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains( fromUri );
    }

    private void addPendingDownload( final String fromUri )
    {
        if( pendingDownloads == null )
        {
            pendingDownloads = new ArraySet<>();
        }

        // Adding a URI that is already present leaves a single entry, so one removal clears it.
        pendingDownloads.add( fromUri );
    }

    private void removePendingDownload( final String fromUri )
    {
        if( pendingDownloads != null )
        {
            pendingDownloads.remove( fromUri );
            // Setting the set back to null when it empties matches its lazy creation in
            // addPendingDownload.
            if( pendingDownloads.isEmpty() ) pendingDownloads = null;
        }
    }

    private void finishDownload()
    {
        // With two downloads counted, the first finish leaves 1 and does nothing else; the second
        // reaches 0, saves if anything changed and removes the notification. A call that goes
        // below zero is clamped back to 0.
        if( --activeDownloads <= 0 )
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground( true /*removeNotification*/ );
        }
    }    

    // Broadcasts of cache events

    final void broadcastCancelled( final String filename )
    {
        // Used by both the saver and loader receivers to report a cancelled save or load of the
        // named cache.
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.CANCELLED" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( result );
    }

    final void broadcastError()
    {
        // Shares its action with broadcastErrorMessage but carries an empty FILE and no
        // ERROR_MESSAGE.
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.ERROR" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILE", "" );
        broadcastManager.sendBroadcast( result );
    }

    final void broadcastErrorMessage( final String fromUri, final String message )
    {
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.ERROR" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.ERROR_MESSAGE", message );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILE", fromUri );
        broadcastManager.sendBroadcast( result );
    }

    final void broadcastDownloaded( final String fromUri, final String toPath )
    {
        // Sent both for downloads into the active cache and for downloads finished through
        // AudioCacheUpdater.
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.DOWNLOADED" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI", fromUri );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH", toPath );
        broadcastManager.sendBroadcast( result );
    }

    private void broadcastAlreadyInCache( final String fromUri, final String toPath )
    {
        // Same extras as DOWNLOADED under its own action, for a request answered by a file already
        // on disk.
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.ALREADY_IN_CACHE" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI", fromUri );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH", toPath );
        broadcastManager.sendBroadcast( result );
    }

    final void broadcastDeleted( final String fromUri, final String toPath )
    {
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.DELETED" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI", fromUri );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH", toPath );
        broadcastManager.sendBroadcast( result );
    }

    final void broadcastLoaded( final String filename )
    {
        Intent result = new Intent();
        result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.LOADED" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( result );
    }
    
    // Downloader event receiver
    
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the download worker's events. A broadcast is acted on when its cache name equals
         * currentFile or when the active map still reports the URI as downloading. A finished
         * download for another cache is also handed to AudioCacheUpdater.
         */
        @Override public void onReceive( Context receiverContext, Intent receivedIntent )
        {
            String intentAction = receivedIntent.getAction();

            // Whether the broadcast belongs to the active cache file
            String cacheFile = receivedIntent.getStringExtra(
                "com.ralvovia.songs.fnichelb.extra.AUDIO_CACHE_FILENAME" );
            // A null cache name never matches; an empty name matches only while currentFile is
            // empty too.
            boolean isActive = cacheFile != null && cacheFile.equals( currentFile );

            if( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.DOWNLOADING".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 &&
                    ( isActive || cacheMap.isDownloading( fromUri )))
                {
                    String toPath =
                        receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH" );

                    cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
                    // Adding a URI that is already pending changes nothing.
                    addPendingDownload( fromUri );

                    Intent result = new Intent();
                    result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.DOWNLOADING" );
                    result.addCategory( Intent.CATEGORY_DEFAULT );
                    result.putExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI", fromUri );
                    result.putExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH", toPath );
                    broadcastManager.sendBroadcast( result );
                }
            }
            
            if( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.DOWNLOADED".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 )
                {
                    if( isActive || cacheMap.isDownloading( fromUri ))
                    {
                        String toPath = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH" );
                        // deleteFile clears this same flag. It is set before the status change, so
                        // STATUS_CHANGE listeners already see it.
                        cacheMap.setFlag( fromUri, true );
                        cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

                        boolean autoplay = receivedIntent.getBooleanExtra(
                           "com.ralvovia.songs.fnichelb.extra.AUTOPLAY", false );

                        if( autoplay )
                        {
                            PendingIntent toAutoplay = receivedIntent.getParcelableExtra(
                                "com.ralvovia.songs.fnichelb.extra.AUTOPLAY_INTENT" );
                            
                            if( toAutoplay != null )
                            {
                                try
                                {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored so the download still completes normally.
                                    toAutoplay.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                     // Ignored
                                }
                            }
                        }

                        // extraDownload is true only for a download outside the active cache that
                        // is not pending here, and such a download skips finishDownload. It is
                        // read before removePendingDownload, which would otherwise make every such
                        // download look extra.
                        boolean extraDownload = !isActive && !isDownloadPending( fromUri );
                        removePendingDownload( fromUri );
                        broadcastDownloaded( fromUri, toPath );
                        if( !extraDownload ) finishDownload();
                    }

                    // A download finished for another cache file is recorded in that file in the
                    // background through AudioCacheUpdater, even when the active map was also
                    // updated above.
                    if( !isActive )
                    {
                        String filename = receivedIntent.getStringExtra(
                            "com.ralvovia.songs.fnichelb.extra.AUDIO_CACHE_FILENAME" );
                        String toPath = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH" );

                        if( filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty() )
                        {
                            Intent cacheUpdateIntent = new Intent(
                                "com.ralvovia.songs.fnichelb.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class );

                            // All worker extras, including the autoplay ones, are copied first;
                            // the puts after it add KEY and PATH.
                            cacheUpdateIntent.putExtras( receivedIntent.getExtras() );

                            cacheUpdateIntent.putExtra( "com.ralvovia.songs.fnichelb.extra.AUDIO_CACHE_FILENAME",
                                filename );
                            cacheUpdateIntent.putExtra( "com.ralvovia.songs.fnichelb.extra.KEY", fromUri );
                            cacheUpdateIntent.putExtra( "com.ralvovia.songs.fnichelb.extra.PATH", toPath );

                            // Cache will be updated in the background
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, cacheUpdateIntent );
                        }
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.PROGRESS".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" );

                if( fromUri != null && fromUri.length() > 0 &&
                    ( isActive || cacheMap.isDownloading( fromUri )))
                {
                    // Byte counts are read as long and narrowed to int for the notification
                    // progress bar; missing extras read as 0.
                    long progressValue =
                        receivedIntent.getLongExtra(
                            "com.ralvovia.songs.fnichelb.extra.PROGRESS_BYTES", 0L );

                    long totalValue =
                        receivedIntent.getLongExtra(
                            "com.ralvovia.songs.fnichelb.extra.TOTAL_BYTES", 0L );

                    String toPath = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.TO_PATH" );
                    // The notification shows only the file-name part of the destination path.
                    String fileName = toPath != null ? fileNameOf( toPath ) : "";

                    Notification notification =
                        getNotificationBuilder().setContentText( fileName )
                            .setProgress( (int)totalValue, (int)progressValue, false ).build();

                    // Notifying under the id used by startForeground replaces the foreground
                    // notification in place rather than adding a second one.
                    notificationManager.notify( R.id.audio_download_notification,
                        notification );
                }
            }
            else if( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.CANCELLED".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" );
                
                if( fromUri != null && fromUri.length() > 0 &&
                    ( isActive || cacheMap.isDownloading( fromUri )))
                {
                    // The status is set whenever the event is accepted, but the counter is lowered
                    // only for active or pending downloads.
                    cacheMap.setStatus( fromUri, CacheItem.Status.CANCELLED );
                    
                    if( isActive || isDownloadPending( fromUri ))
                    {
                        removePendingDownload( fromUri );
                        finishDownload();
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.FileDownloader.broadcast.ERROR".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FROM_URI" );
                
                if( fromUri != null && fromUri.length() > 0 &&
                    ( isActive || cacheMap.isDownloading( fromUri )))
                {
                    cacheMap.setStatus( fromUri, CacheItem.Status.ERROR );
                    String error = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.ERROR_MESSAGE" );

                    // A worker message is forwarded with the URI; without one, a generic error
                    // with an empty FILE goes out instead.
                    if( error != null && error.length() > 0 )
                    {
                        broadcastErrorMessage( fromUri, error );
                    }
                    else // Generic error
                    {
                        broadcastError();
                    }

                    if( isActive || isDownloadPending( fromUri ))
                    {
                        removePendingDownload( fromUri );
                        finishDownload();
                    }
                }
            }
        }
    }

    // Cache updater receiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles replies from AudioCacheUpdater, which identify the item by KEY and PATH. Every
         * branch finishes the download only if it is still pending here, so a download already
         * finished by FileDownloaderReceiver is not counted twice.
         */
        @Override public void onReceive( Context receiverContext, Intent receivedIntent )
        {
            String intentAction = receivedIntent.getAction();

            if( "com.ralvovia.songs.fnichelb.AudioCacheUpdater.broadcast.SAVED".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.KEY" );

                if( fromUri != null && fromUri.length() > 0 )
                {
                    String toPath = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.PATH" );
                    boolean autoplay = receivedIntent.getBooleanExtra(
                        "com.ralvovia.songs.fnichelb.extra.AUTOPLAY", false );

                    // Autoplay here fires from the extras carried on the updater's reply.
                    if( autoplay )
                    {
                        PendingIntent toAutoplay = receivedIntent.getParcelableExtra(
                            "com.ralvovia.songs.fnichelb.extra.AUTOPLAY_INTENT" );

                        if( toAutoplay != null )
                        {
                            try
                            {
                                toAutoplay.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                                // Cancelled...
                            }
                        }
                    }

                    if( isDownloadPending( fromUri ))
                    {
                        removePendingDownload( fromUri );
                        broadcastDownloaded( fromUri, toPath );
                        finishDownload();
                    }
                    else
                    {
                        // DOWNLOADED goes out whether or not the download was still pending.
                        broadcastDownloaded( fromUri, toPath );
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.AudioCacheUpdater.broadcast.CANCELLED".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.KEY" );

                // Cancel and error replies only settle the counter; they send no broadcast of
                // their own.
                if( fromUri != null && fromUri.length() > 0 )
                {
                    if( isDownloadPending( fromUri ))
                    {
                        removePendingDownload( fromUri );
                        finishDownload();
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.AudioCacheUpdater.broadcast.ERROR".equals( intentAction ))
            {
                String fromUri = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.KEY" );

                if( fromUri != null && fromUri.length() > 0 )
                {
                    if( isDownloadPending( fromUri ))
                    {
                        removePendingDownload( fromUri );
                        finishDownload();
                    }
                }
            }
        }
    }
    
    // Cache saver receiver

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheSaver replies. A reply counts only if its filename equals savingFile,
         * so replies for an older or replaced save are dropped. Each accepted reply clears
         * savingFile before starting the parked load, because startLoader would park the name
         * again while savingFile is set.
         */
        @Override public void onReceive( final Context receiverContext, final Intent receivedIntent )
        {
            String intentAction = receivedIntent.getAction();
            
            if( "com.ralvovia.songs.fnichelb.AudioCacheSaver.broadcast.SAVED".equals( intentAction ))
            {
                String savedFilename = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );

                if( savedFilename != null && savedFilename.equals( savingFile ))
                {
                    // Only a successful save moves lastSaveTime; a cancelled or failed save leaves
                    // the cache marked as changed.
                    lastSaveTime = System.currentTimeMillis();

                    Intent result = new Intent();
                    result.setAction( "com.ralvovia.songs.fnichelb.AudioCache.broadcast.SAVED" );
                    result.addCategory( Intent.CATEGORY_DEFAULT );
                    result.putExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME", savedFilename );
                    broadcastManager.sendBroadcast( result );

                    savingFile = "";

                    if( pendingLoad != null && pendingLoad.length() > 0 )
                    {
                        startLoader( pendingLoad );
                        // startLoader already clears the name when it starts the load; this also
                        // drops a parked name that it declined because that same load was already
                        // running.
                        pendingLoad = "";
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.AudioCacheSaver.broadcast.CANCELLED".equals( intentAction ))
            {
                String savedFilename = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );
                
                if( savedFilename != null && savedFilename.equals( savingFile ))
                {
                    broadcastCancelled( savedFilename );
                    savingFile = "";

                    if( pendingLoad != null && pendingLoad.length() > 0 )
                    {
                        startLoader( pendingLoad );
                        pendingLoad = "";
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.AudioCacheSaver.broadcast.ERROR".equals( intentAction ))
            {
                String savedFilename = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );

                if( savedFilename != null && savedFilename.equals( savingFile ))
                {
                    broadcastError();
                    savingFile = "";

                    if( pendingLoad != null && pendingLoad.length() > 0 )
                    {
                        startLoader( pendingLoad );
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    // Cache loader receiver
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader replies. MERGE_AND_DELETE marks a merge-only load, whose data
         * is folded into the active map through activateCache while loadingFile is left as it is.
         * Other LOADED replies are matched against currentFile, and other cancel, not-found and
         * error replies against loadingFile.
         */
        @Override public void onReceive( final Context receiverContext, final Intent receivedIntent )
        {
            String intentAction = receivedIntent.getAction();

            if( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.LOADED".equals( intentAction ))
            {
                String loadedFilename = receivedIntent.getStringExtra( "com.ralvovia.songs.fnichelb.extra.FILENAME" );

                if( loadedFilename != null && loadedFilename.length() > 0 )
                {
                    boolean mergeOnly = receivedIntent.getBooleanExtra(
                        "com.ralvovia.songs.fnichelb.extra.MERGE_AND_DELETE", false );
                    
                    if( mergeOnly )
                    {
                        // lastChangeTime moves only when the merge took place, so the next
                        // save-if-changed writes the merged map; a false return sends nothing.
                        if( activateCache( loadedFilename ))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( loadedFilename );
                        }
                    }
                    else if( loadedFilename.equals( currentFile ))
                    {
                        // A LOADED reply for a name that is no longer currentFile is ignored. For
                        // the current name, the registered map is adopted and whatever the active
                        // map gathered while the load ran is merged in.
                        switchCache( loadedFilename, true /*shouldMerge*/ );

                        if( loadedFilename.equals( pendingLoad ))
                        {
                            pendingLoad = "";
                        }

                        // Marking the cache changed after a load makes the next save-if-changed
                        // write the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded( loadedFilename );
                        loadingFile = "";
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.CANCELLED".equals( intentAction ))
            {
                String loadedFilename = receivedIntent.getStringExtra(
                    "com.ralvovia.songs.fnichelb.extra.FILENAME" );
                
                if( loadedFilename != null && loadedFilename.equals( loadingFile ))
                {
                    broadcastCancelled( loadedFilename );
                    loadingFile = "";
                }
            }
            else if( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( intentAction ))
            {
                String loadedFilename = receivedIntent.getStringExtra(
                    "com.ralvovia.songs.fnichelb.extra.FILENAME" );

                boolean mergeOnly = receivedIntent.getBooleanExtra(
                    "com.ralvovia.songs.fnichelb.extra.MERGE_AND_DELETE", false );

                if( mergeOnly )
                {
                    // For a merge-only load whose file is missing, only the not-found flag is
                    // recorded; no broadcast goes out and loadingFile is left untouched.
                    markNotFound( AudioCacheService.this, loadedFilename );
                }
                else
                {
                    if( loadedFilename != null && loadedFilename.equals( loadingFile ))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if( "com.ralvovia.songs.fnichelb.AudioCacheLoader.broadcast.ERROR".equals( intentAction ))
            {
                String loadedFilename = receivedIntent.getStringExtra(
                    "com.ralvovia.songs.fnichelb.extra.FILENAME" );

                boolean mergeOnly = receivedIntent.getBooleanExtra(
                    "com.ralvovia.songs.fnichelb.extra.MERGE_AND_DELETE", false );

                // Errors from merge-only loads are dropped without a broadcast; others send a
                // generic error only if they match loadingFile.
                if( !mergeOnly )
                {
                    if( loadedFilename != null && loadedFilename.equals( loadingFile ))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
