/*
 * Handles each SET_DOWNLOADED request on the worker thread. It picks the registered map, or else
 * the file's, or else a new empty one. It sets the KEY record's path, downloaded flag and status,
 * then writes the whole map back through writeMap.
 */
package com.mivorio.dev137436.app246764;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * when that file is not the one in use, answering SAVED, CANCELLED or ERROR with the request's
 * extras. The map registered under that name is taken when there is one, else the file's.
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
    private static final String PREFIX = "com.mivorio.dev137436.app246764.AudioCacheUpdater.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without an answer.
        if (!(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.PATH");
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = readMap(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A cache file not yet written starts from an empty map, so the first finished
                    // download creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath runs first, so a different earlier file for this key is deleted before the
            // record is marked downloaded. setStatus notifies only a map that has a status
            // listener, which a map just read from the file does not.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            answer(PREFIX, writeMap(filename, map) ? "SAVED" : "CANCELLED", intent);
        }
        catch (IOException | IllegalArgumentException e)
        {
            e.printStackTrace();
            answer(PREFIX, "ERROR", intent);
        }
    }
}
