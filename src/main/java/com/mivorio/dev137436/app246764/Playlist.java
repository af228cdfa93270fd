/*
 * Models a playlist: its tracks, a cursor, and the modes that choose the next track.
 * PlaylistExpander builds a new playlist from an asset definition or from resource arrays.
 * PlaylistFile writes a playlist out as JSON and loads it back, and the Playlist(PlaylistFile,
 * Context) constructor turns a loaded file into a playlist again. The cursor may point outside the
 * list, so readers go through isValidIndex and get -1 or null instead of an exception.
 */
package com.mivorio.dev137436.app246764;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor and the modes that decide which track follows. Its id is
 * the asset path of its definition, and asset tracks lie in that path's folder.
 */
public class Playlist
{
    public enum PlaylistMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum SourceType
    {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; AUTOMATIC follows the end of a track and obeys the repeat mode.
     */
    public enum AdvanceMode
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by all playlists and created lazily by init(), which next() calls before each
     * shuffle.
     */
    private static Random random;

    public String id;
    public String name;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    public String folder;
    public SourceType source = SourceType.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public String sortMode = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public boolean autoPlay;
    public List<AudioItem> items = new ArrayList<>();
    public String activityClassName;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * setCurrentIndex() does not keep this in range; every reader checks it with isValidIndex.
     */
    private int currentIndex;

    private Playlist()
    {
    }

    /**
     * Rebuilds the playlist that the file held when it was written.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        // Expects a file whose load() ended SAVED, because json is set only then.
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        artist = json.optString("artist", null);
        album = json.optString("album", null);
        genre = json.optString("genre", null);
        artwork = json.optString("artwork", null);
        folder = json.optString("folder", null);
        activityClassName = json.optString("activityClassName", null);
        // Enum fields are stored by name. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        source = SourceType.valueOf(json.optString("source", SourceType.AUTOMATIC.name()));
        playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        sortMode = json.optString("sortMode", "");
        autoPlay = json.optBoolean("autoPlay");
        items = readItems(json);
        // Restored as written, even when it lies outside the items read back.
        currentIndex = json.optInt("currentIndex", 0);
    }

    /**
     * Makes sure the random source for shuffling exists.
     */
    static void init()
    {
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * A playlist is expanded from its track lists only while the network is up, since its stream
     * and downloadable tracks need it. Offline the fixed playlist in the assets is used.
     */
    static boolean isExpandable(Context context)
    {
        // Handing the context over here lets the check work before any MivorioActivity has run.
        NetworkUtil.init(context);
        return NetworkUtil.isConnected();
    }

    public int size()
    {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when the list is empty.
     */
    public int getCurrentIndex()
    {
        // Example: an empty list, or a cursor of 5 in a 3-track list, both give -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index)
    {
        // Any value is accepted, -1 included; it matters only once it is read through the range
        // checks.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // An out-of-range cursor matches no row, so no track is marked current.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the track that follows and returns its index. Shuffle picks any other
     * track. At the end of the list, an AUTOMATIC advance with repeat OFF stops there and returns
     * -1; otherwise the list wraps. An AUTOMATIC advance with ONE_TRACK stays on the track.
     */
    public int next(AdvanceMode mode)
    {
        int size = size();
        if (size == 0)
        {
            return -1;
        }
        // The cursor stays where it is. A manual next ignores ONE_TRACK and moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return currentIndex;
        }
        int index;
        if (playlistMode == PlaylistMode.SHUFFLE && size > 1)
        {
            init();
            // The offset runs from 1 to size - 1, so a track other than the current one is picked.
            // With 4 tracks and the cursor on 2, offsets 1, 2 and 3 give 3, 0 and 1. A cursor of
            // -1 counts as 0.
            index = (Math.max(currentIndex, 0) + 1 + random.nextInt(size - 1)) % size;
        } else
        {
            index = currentIndex + 1;
            if (index >= size)
            {
                // The cursor is left unchanged here.
                if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
                {
                    return -1;
                }
                // Every other case, a manual next included, wraps to the first track.
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves the cursor back one track, from the first to the last.
     */
    public int previous()
    {
        int size = size();
        if (size == 0)
        {
            return -1;
        }
        // A cursor at 0, negative or past the end goes to the last track. With 4 tracks, 0 gives 3
        // and 2 gives 1.
        currentIndex = currentIndex <= 0 || currentIndex > size ? size - 1 : currentIndex - 1;
        return currentIndex;
    }

    /**
     * The same playlist, though perhaps another copy of it: the ids match.
     */
    public boolean isSameAs(Playlist other)
    {
        // Two playlists without ids count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    private static List<AudioItem> readItems(JSONObject json)
    {
        List<AudioItem> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            // A missing or non-object entry reaches AudioItem.fromJson as null.
            list.add(AudioItem.fromJson(array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * The playlist file's form of a playlist: one JSON object, written by the playlist manager
     * into the app's files and read back on a later start.
     */
    public static class PlaylistFile
    {
        public enum PlaylistFileState
        {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            STOPPED
        }

        /**
         * Set to STOPPED from another thread to cancel a load.
         */
        public volatile PlaylistFileState state;
        /**
         * When the file was written, in wall-clock milliseconds.
         */
        public long timestamp;
        /**
         * Set only by a load() that parses; write() reads the playlist field instead.
         */
        private JSONObject json;
        /**
         * Set only by the playlist constructor; write() needs it.
         */
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a playlist
         * leaves the state FAILED; a load stopped meanwhile leaves it STOPPED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Set before the read starts, so an earlier STOPPED is overwritten. A cancel counts
            // only while this load runs.
            state = PlaylistFileState.LOADING;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel flag is checked before each read, so a stop takes effect within one
                // 8192-byte buffer.
                while (!isCancelled() && (n = in.read(buffer)) > 0)
                {
                    data.write(buffer, 0, n);
                }
            }
            if (isCancelled())
            {
                return;
            }
            try
            {
                json = new JSONObject(data.toString("UTF-8"));
                // A file without a timestamp fails here and ends FAILED.
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.SAVED;
            }
            catch (JSONException e)
            {
                state = PlaylistFileState.FAILED;
            }
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.STOPPED;
        }

        public void write(DataOutputStream stream) throws IOException
        {
            // The stored timestamp and this object's field hold the same value.
            timestamp = System.currentTimeMillis();
            try
            {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    array.put(item.toJson());
                }
                // The keys match the ones load() and the Playlist(PlaylistFile, Context)
                // constructor read, so a file written here loads back into the same playlist. The
                // private currentIndex is reachable because this class is nested.
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("artist", playlist.artist).put("album", playlist.album).put("genre", playlist.genre)
                        .put("artwork", playlist.artwork).put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                        .put("source", playlist.source.name()).put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("sortMode", playlist.sortMode)
                        .put("autoPlay", playlist.autoPlay).put("currentIndex", playlist.currentIndex).put("items", array);
                // JSONObject.put leaves out null values, and the constructor's optString(...,
                // null) turns the missing keys back into null.
                stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                // JSON failures surface as IOException, so callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds playlists: from the definition at path in the assets (loadFrom), or from the track
     * lists of an activity's resources (expand).
     */
    public static class PlaylistExpander
    {
        public enum PlaylistExpanderState
        {
            CALLING_SERVER,
            PARSING_RESPONSE
        }

        public String path;
        public String id;
        public String name;
        public String artist;
        public String album;
        public String genre;
        public String artwork;
        public String activityClassName;
        public SourceType source = SourceType.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Null while no work runs.
         */
        public volatile PlaylistExpanderState state;
        /**
         * Set from another thread by cancel(); only expand() checks it.
         */
        private volatile boolean cancelled;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The playlist takes the activity's title as its name.
         */
        public PlaylistExpander(Context context)
        {
            if (context instanceof Activity)
            {
                // String.valueOf turns a null title into the text "null".
                name = String.valueOf(((Activity)context).getTitle());
            }
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Reads the definition at path: a JSON object with an optional name and its items. An
         * unreadable definition leaves the list empty.
         */
        public PlaylistExpander loadFrom(Context context)
        {
            // path must be set before this call.
            state = PlaylistExpanderState.CALLING_SERVER;
            try (InputStream in = context.getAssets().open(path))
            {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    data.write(buffer, 0, n);
                }
                state = PlaylistExpanderState.PARSING_RESPONSE;
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                // The definition's name replaces one set earlier; the earlier name stays when the
                // definition has none.
                name = json.optString("name", name);
                items.clear();
                items.addAll(readItems(json));
            }
            catch (IOException | JSONException e)
            {
                // Every failure is swallowed here; the caller sees only what items hold
                // afterwards.
                e.printStackTrace();
            }
            // Reset on both paths, so a non-null state means work is still running.
            state = null;
            return this;
        }

        /**
         * One track a row of the four arrays; a missing title, description or type is empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = PlaylistExpanderState.PARSING_RESPONSE;
            items.clear();
            // The length of files sets the track count. A cancel stops the loop early and keeps
            // only the tracks added so far.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), AudioItem.Type.fromName(at(trackTypes, i))));
            }
            state = null;
            return this;
        }

        private static String at(String[] array, int index)
        {
            // Example: with three titles, the fourth row and later ones get an empty title. A null
            // array gives empty values for every row.
            return array != null && index < array.length ? array[index] : "";
        }

        public Playlist toPlaylist()
        {
            return build();
        }

        /**
         * Without an id the playlist takes its path as one.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            // Example: the path "lists/jazz/playlist.json" gives the folder "lists/jazz". An id
            // without a slash, or one whose only slash is its first character, gives no folder.
            playlist.id = id != null ? id : path;
            int slash = playlist.id != null ? playlist.id.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? playlist.id.substring(0, slash) : null;
            playlist.name = name;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // A copy, so a later loadFrom() or expand() on this builder leaves the built playlist
            // as it was.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }
}
