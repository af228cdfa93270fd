package com.mivorio.dev137436.app246764;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        try
        {
            if (item == null || item.type.isLiveStream())
            {
                throw new IOException("Not a file");
            }
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            File target = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            }
            String path = target.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(target.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is registered again, not twice.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri sound = getContentResolver().insert(table, values);
            if (sound == null)
            {
                throw new IOException("The media store refused " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        catch (IOException | RuntimeException e)
        {
            answer.setAction(PREFIX + "ERROR");
            answer.putExtra("com.mivorio.dev137436.app246764.extra.ERROR_MESSAGE", e.getMessage());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * A URL track must be in the audio cache that the screens share.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isDownloaded(item.uri))
        {
            throw new FileNotFoundException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(cache.getPath(item.uri));
    }
}
