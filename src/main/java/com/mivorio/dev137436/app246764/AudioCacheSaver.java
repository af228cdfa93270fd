/*
 * Handles each request on the worker thread. It looks up the in-memory map that AudioCacheService
 * registered under the FILENAME extra and writes it through writeMap, so the file is replaced only
 * by a complete copy.
 */
package com.mivorio.dev137436.app246764;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME into that file, answering
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
    private static final String PREFIX = "com.mivorio.dev137436.app246764.AudioCacheSaver.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // With no registered map for the name, the answer is ERROR and the file stays as it was.
        if (map == null)
        {
            answer(PREFIX, "ERROR", intent);
            return;
        }
        try
        {
            answer(PREFIX, writeMap(filename, map) ? "SAVED" : "CANCELLED", intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            answer(PREFIX, "ERROR", intent);
        }
    }
}
