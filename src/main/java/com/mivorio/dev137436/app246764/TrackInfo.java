/*
 * Plain holder that ShoutcastInfoTask.parse and TrackInfoTask.readMetadata fill field by field;
 * unset numbers stay 0 and the title stays empty.
 */
package com.mivorio.dev137436.app246764;

/**
 * What a track info fetch found: a stream server's statistics and the song it plays, or a file's
 * title and bitrate.
 */
public class TrackInfo
{
    /**
     * Shared and mutable: writing to it would change what every caller of empty() receives, so
     * real results are always new objects.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /**
     * 1 while the stream is online, 0 otherwise.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    String songTitle = "";

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * The one result that means nothing was found; callers compare with it by reference.
     */
    public static TrackInfo empty()
    {
        return EMPTY;
    }
}
