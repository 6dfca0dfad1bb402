/*
 * The calls a client makes on the active cache: set an entry's status, progress or flag, look up
 * an entry, its file path and name, and ask for a uri's file to be queued, downloaded or deleted.
 */
package com.ralvovia.songs.fnichelb;

import android.app.PendingIntent;

// What a bound client reaches through ServiceBinder: the entries of the active cache, keyed by
// the uri each song is downloaded from.
public interface AudioCacheApi
{
    void setItemStatus( String fromUri, CacheItem.Status status );

    void setItemProgress( String fromUri, int progress );

    void setItemStatusWithProgress( String fromUri, int progress, CacheItem.Status status );

    void setItemFlag( String fromUri, boolean flag );

    CacheItem getItem( String fromUri );

    boolean isCached( String fromUri );

    boolean isDownloading( String fromUri );

    String getCacheDirectory();

    String getCachePath( String fromUri );

    String getItemName( String fromUri );

    boolean queueDownload( String fromUri );

    boolean deleteFile( String fromUri );

    boolean download( String fromUri, boolean overwrite, boolean autoplay, PendingIntent toAutoplay );
}
