/*
 * Declares the audio cache's operations, each keyed by a track's uri string, and the callback
 * through which changes of an item's status are reported.
 */
package com.mivorio.dev137436.app246764;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean startDownload(String uri);

    boolean deleteCachedFile(String uri);

    boolean contains(String uri);

    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    String getPath(String uri);
}
