/*
 * A single callback receives a source URI string and a CacheItem status.
 */
package com.ralvovia.songs.fnichelb;

public interface StatusListener
{
    void onStatusChanged( String fromUri, CacheItem.Status status );
}
