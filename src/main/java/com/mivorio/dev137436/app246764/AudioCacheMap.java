/*
 * Keeps the cache records in a HashMap keyed by uri. Every access to it is guarded by the map's
 * own lock. Setters create a record on first use, while getters return CacheItem.empty() for an
 * unknown uri and store nothing. The status and delete listeners are read once into locals and
 * called after the lock is released, and a replaced file is deleted outside the lock too. write
 * and read use a versioned binary layout that must stay field for field in the same order.
 */
package com.mivorio.dev137436.app246764;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's records by uri: status, file path, downloaded flag, duration and progress.
 * The cache services read and write it on their own threads, so every access takes its lock;
 * listeners are called outside it.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean isSuccessful);
    }

    private static final int VERSION = 1;
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so that a listener set from another thread is seen without taking the map's lock.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's records; where both hold a uri, the other's record wins.
     */
    synchronized void merge(AudioCacheMap other)
    {
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // Each record is copied, so later changes to the other map's records do not show
                // up here.
                items.put(entry.getKey(), copy(entry.getValue()));
            }
        }
    }

    private static CacheItem copy(CacheItem item)
    {
        CacheItem c = new CacheItem();
        c.available = item.available;
        c.filePath = item.filePath;
        c.status = item.status;
        c.duration = item.duration;
        c.progress = item.progress;
        return c;
    }

    /**
     * Stores a blank record for a new uri, so every setter works on uris never seen before.
     * Callers must already hold the lock, since the HashMap is changed here.
     */
    private CacheItem record(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * The record itself, or CacheItem.empty() for an unknown uri.
     */
    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // Returns the stored record itself, so changing its fields alters the map without the
        // lock.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    /**
     * The status listener hears of every change, not of a status set again.
     */
    void setStatus(String uri, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = record(uri);
            // Setting DOWNLOADED twice notifies the listener once. The compare and the set happen
            // under the lock, and the call happens after it is released, so a listener may call
            // back into the map.
            changed = item.status != status;
            item.status = status;
        }
        // Read once so the null check and the call use the same listener even if it is replaced
        // meanwhile.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized boolean isDownloaded(String uri)
    {
        return getItem(uri).available;
    }

    synchronized void setDownloaded(String uri, boolean downloaded)
    {
        record(uri).available = downloaded;
    }

    synchronized String getPath(String uri)
    {
        return getItem(uri).filePath;
    }

    /**
     * A new path replaces the old file: one still on disk is deleted, and the delete listener is
     * told how that went.
     */
    void setPath(String uri, String path)
    {
        String old;
        synchronized (this)
        {
            CacheItem item = record(uri);
            old = item.filePath;
            item.filePath = path;
        }
        // Example: a record holding "/x/a.mp3" given "/x/b.mp3" deletes a.mp3 if it exists. The
        // same path, a null old path or an empty one deletes nothing, and no listener is told.
        if (old != null && old.length() > 0 && !old.equals(path) && new File(old).exists())
        {
            boolean deleted = new File(old).delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
            {
                listener.onDeleted(uri, old, deleted);
            }
        }
    }

    synchronized void setDuration(String uri, int duration)
    {
        record(uri).duration = duration;
    }

    synchronized void setProgress(String uri, int progress)
    {
        record(uri).progress = progress;
    }

    /**
     * Downloads go to external storage, in the folder AudioCache.
     */
    String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The file name the server's path suggests, behind a hash of the uri so that equal names from
     * different uris do not collide.
     */
    String generatePath(String uri)
    {
        // A negative hashCode gives eight hex digits, for example -1 gives "ffffffff", and the
        // name guessFileName derives from the uri follows the underscore.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    synchronized void write(DataOutputStream out) throws IOException
    {
        // Layout: version, record count, then for each record the uri, path, downloaded flag,
        // status name, duration and progress. read must take them in exactly this order.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null path is written as "", so after a read it comes back as "" rather than null.
            // setPath treats both as no old file.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeBoolean(item.available);
            out.writeUTF(item.status.name());
            out.writeInt(item.duration);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        // A file with any other version number is rejected before any record is read.
        if (in.readInt() != VERSION)
        {
            throw new IOException("Unknown audio cache format");
        }
        // The new map has no listeners and is not yet visible to other threads, so filling it
        // without its lock is fine.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--)
        {
            // A uri repeated in the stream reuses its record, so the later fields overwrite the
            // earlier ones.
            CacheItem item = map.record(in.readUTF());
            item.filePath = in.readUTF();
            item.available = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.duration = in.readInt();
            item.progress = in.readInt();
        }
        return map;
    }
}
