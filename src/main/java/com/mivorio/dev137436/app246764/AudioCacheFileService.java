/*
 * Base for the IntentServices that load, save and update the audio cache files. Each one handles
 * one intent at a time on a worker thread while in the foreground. It reads and writes
 * AudioCacheMap files in the app's private storage and answers through local broadcasts. writeMap
 * goes through a ".part" file and a rename, and it checks the cancelled flag that onDestroy sets.
 */
package com.mivorio.dev137436.app246764;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * What the loader, saver and updater share: audio cache files in the app's files, one intent at a
 * time in the foreground, and answers as local broadcasts that carry the request's extras.
 */
abstract class AudioCacheFileService extends IntentService
{
    private static final int NOTIFICATION_ID = 2;
    /**
     * Set when the service is destroyed while an intent is still being handled.
     */
    volatile boolean cancelled;

    AudioCacheFileService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // AudioCacheService starts the saver and the updater with startForegroundService, and
        // created the "audio_cache" channel before.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.app_name)).build());
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy, so a worker still inside onHandleIntent sees it at its next
        // check. Being volatile makes the write visible to that thread.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends the broadcast "<prefix>broadcast.<result>" with every extra of the request.
     */
    void answer(String prefix, String result, Intent request)
    {
        // Example: the prefix "com.mivorio.dev137436.app246764.AudioCacheLoader." and the result
        // LOADED give the action
        // "com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.LOADED".
        Intent intent = new Intent(prefix + "broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets back FILENAME and every other extra it sent with the request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            return AudioCacheMap.read(in);
        }
    }

    /**
     * Writes beside the file and replaces it once the write is whole; returns false, leaving the
     * file as it was, when the service was stopped meanwhile.
     */
    boolean writeMap(String filename, AudioCacheMap map) throws IOException
    {
        // The partial file sits in the same private files directory as the target, so the rename
        // stays inside one directory.
        File part = getFileStreamPath(filename + ".part");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(part.getName(), Context.MODE_PRIVATE))))
        {
            map.write(out);
        }
        // Checked only after the whole map is written. A stopped service deletes its partial copy
        // and leaves the existing file unchanged.
        if (cancelled)
        {
            part.delete();
            return false;
        }
        // A failed rename leaves the ".part" file behind and is reported as IOException, which the
        // subclasses answer with ERROR.
        if (!part.renameTo(getFileStreamPath(filename)))
        {
            throw new IOException("Unable to write " + filename);
        }
        return true;
    }
}
