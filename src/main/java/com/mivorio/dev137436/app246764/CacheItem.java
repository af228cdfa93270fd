/*
 * Holds what the audio cache knows of one uri: whether and where its file lies, its status, and
 * the track's duration and saved progress.
 */
package com.mivorio.dev137436.app246764;

/**
 * The audio cache's record of one uri.
 */
public class CacheItem
{
    public enum Status
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Every caller of empty() gets this same instance, so a write to its fields shows for all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The downloaded file is on disk at filePath.
     */
    public boolean available;
    public String filePath = "";
    public Status status = Status.NONE;
    public int duration;
    /**
     * Where playback of the track last stood, in milliseconds.
     */
    public int progress;

    /**
     * One shared record with nothing in it, for uris the cache does not hold.
     */
    static CacheItem empty()
    {
        return EMPTY;
    }
}
