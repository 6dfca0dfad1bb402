/*
 * A mutable record of one uri's download: status, progress, flag and saved path. A new record
 * starts as READY with progress 0, flag false and an empty path.
 */
package com.ralvovia.songs.fnichelb;

// One entry of an AudioCacheMap. flag is set while the downloaded file belongs to the cache.
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean flag;
    public String path = "";

    // What the cache gives for a uri it does not hold
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
