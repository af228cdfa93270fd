/*
 * Fetches a remote track's metadata in the background. The retriever is pointed at the uri and
 * then handed to readMetadata, which builds the result.
 */
package com.mivorio.dev137436.app246764;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's metadata from its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String>
{
    public RemoteTrackInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An empty header map selects the network form of setDataSource. Only the first uri is
            // used.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        }
        catch (RuntimeException e)
        {
            // readMetadata finds nothing and releases the retriever
        }
        return readMetadata(retriever);
    }
}
