/*
 * Reads a packed asset track's metadata on TrackInfoTask's background thread. The descriptor's
 * start offset and length go to MediaMetadataRetriever, so only that slice of the shared asset
 * file is parsed. A data source that cannot be set still goes through readMetadata, which then
 * finds nothing.
 */
package com.mivorio.dev137436.app246764;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata through the descriptor it is given, and closes it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        try (AssetFileDescriptor afd = descriptors[0])
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            catch (RuntimeException e)
            {
                // readMetadata finds nothing and releases the retriever
            }
            return readMetadata(retriever);
        }
        catch (IOException e)
        {
            return TrackInfo.empty();
        }
    }
}
