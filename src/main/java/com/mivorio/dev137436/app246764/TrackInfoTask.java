/*
 * Subclasses implement doInBackground; AsyncTask runs onPostExecute on the main thread, so the
 * listener is always called there. readMetadata is a shared helper for subclasses that read a
 * file's tags.
 */
package com.mivorio.dev137436.app246764;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the listener, unless cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
    public interface Listener
    {
        void onTrackInfo(TrackInfo trackInfo);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }

    /**
     * The title and bitrate in the metadata of the retriever's source, or TrackInfo.empty() when
     * it has neither or cannot be read. The retriever is released either way.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever)
    {
        try
        {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Either value alone makes a result; the missing one stays empty or 0.
            if (title == null && bitrate == null)
            {
                return TrackInfo.empty();
            }
            TrackInfo info = new TrackInfo();
            info.songTitle = title != null ? title : "";
            // The retriever reports bits per second, which integer division turns into kbit/s:
            // 128000 gives 128. A non-numeric value throws and ends up as empty below.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
            return info;
        }
        catch (RuntimeException e)
        {
            return TrackInfo.empty();
        }
        finally
        {
            // Guarded so that a failure while freeing cannot replace the result already being
            // returned.
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                // nothing more to free
            }
        }
    }
}
