/*
 * Each intent is handled on the worker thread. The FILENAME extra is checked first, then the map
 * is read through readMap. The map is registered only if the service was not destroyed during the
 * read, so a cancelled load leaves AudioCacheService's registered maps as they were.
 */
package com.mivorio.dev137436.app246764;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file that FILENAME names and registers its map with AudioCacheService
 * under that name, answering LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
    private static final String PREFIX = "com.mivorio.dev137436.app246764.AudioCacheLoader.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
        // A missing or empty name answers ERROR before any file is opened.
        if (filename == null || filename.length() == 0)
        {
            answer(PREFIX, "ERROR", intent);
            return;
        }
        try
        {
            AudioCacheMap map = readMap(this, filename);
            if (cancelled)
            {
                answer(PREFIX, "CANCELLED", intent);
                return;
            }
            AudioCacheService.putCache(filename, map);
            answer(PREFIX, "LOADED", intent);
        }
        catch (FileNotFoundException e)
        {
            answer(PREFIX, "FILE_NOT_FOUND", intent);
        }
        catch (IOException | IllegalArgumentException e)
        {
            e.printStackTrace();
            answer(PREFIX, "ERROR", intent);
        }
    }
}
