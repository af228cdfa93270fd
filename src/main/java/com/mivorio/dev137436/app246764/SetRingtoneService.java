/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the track, asset
 * folder and sound type from extras, open supplies the audio stream, and copy writes it into a new
 * media-store entry whose URI becomes the default for that type. Any IOException or
 * RuntimeException switches the answer to ERROR with the exception's message. Either way the
 * answer gets the default category and all of the request's extras, then goes out as a local
 * broadcast.
 */
package com.mivorio.dev137436.app246764;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone (type 1), notification (2) or alarm sound (4): copies its
 * audio, an asset of the playlist's folder or the downloaded file of a URL track, into the public
 * folder for that kind of sound, registers it with the media store as such, and sets it as the
 * default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev137436.app246764.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Only 2 and 4 choose the notification or alarm folder; everything else, the default 1
        // included, uses the ringtones folder, and values outside 1, 2 and 4 set none of the three
        // flags below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        try
        {
            if (item == null || item.type.isLiveStream())
            {
                throw new IOException("Not a file");
            }
            InputStream source = open(item, folder);
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the URI's last path segment as its name, so a track ending in
            // news.mp3 is saved as news.mp3; when that name gives no MIME type, audio/mpeg is
            // used.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The media store places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null)
                {
                    // Closed here because copy, which otherwise owns and closes it, is never
                    // reached.
                    source.close();
                    throw new IOException("The media store refused " + name);
                }
                copy(source, getContentResolver().openOutputStream(sound));
            } else
            {
                // Before Android 10 the bytes go straight into the public folder, which is created
                // if missing, and the entry is registered afterwards with the file's absolute
                // path.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(source, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // Reached only when every step above succeeded; any failure leaves the previous
            // default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        catch (IOException | RuntimeException e)
        {
            // The same intent is reused with a new action, so the category and extras added below
            // go on the error answer as well.
            answer.setAction(PREFIX + "ERROR");
            answer.putExtra("com.mivorio.dev137436.app246764.extra.ERROR_MESSAGE", e.getMessage());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Reads until end of stream; try-with-resources closes both streams even when a read or write
     * throws, so callers hand over both.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException
    {
        try (InputStream in = from; OutputStream out = to)
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * A URL track must be in the audio cache that the screens share.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // With folder tracks and uri a.mp3, the asset tracks/a.mp3 is read; a null or empty
            // folder reads uri from the asset root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String path = AudioCacheService.getDownloadedPath(item.uri);
        if (path == null)
        {
            throw new FileNotFoundException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(path);
    }
}
