/*
 * Holds one track's text fields, uri and type, and converts it to and from JSON for playlist files
 * and to and from a Parcel for intents. The uri decides where it is played from, and the type
 * decides whether it counts as a live stream. All fields are public and mutable.
 */
package com.mivorio.dev137436.app246764;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. A uri starting with http:// or https:// is played from the network;
 * any other is a file in the playlist's asset folder.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        STREAM,
        FILE;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * The names used in the track type arrays and playlist files: "stream" is a live stream,
         * anything else a file.
         */
        static Type fromName(String name)
        {
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    /**
     * One instance is returned by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String uri;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String uri, String description, Type type)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isUrl()
    {
        String u = uri == null ? "" : uri.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset()
    {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    /**
     * Only network files can be fetched into the audio cache.
     */
    public boolean isDownloadable()
    {
        return isUrl();
    }

    /**
     * Trimmed, without a trailing slash; null gives "".
     */
    static String normalizeUri(String uri)
    {
        if (uri == null)
        {
            return "";
        }
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The same item, or items whose normalized uris match ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b)
    {
        return a != null && b != null && (a.equals(b) || normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    JSONObject toJson() throws JSONException
    {
        // The type is written in lower case, "stream" or "file", which fromName reads back.
        return new JSONObject().put("title", title).put("uri", uri).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name().toLowerCase());
    }

    static AudioItem fromJson(JSONObject json)
    {
        // optString gives "" for a missing key, so a track without a type becomes FILE and missing
        // text fields become "".
        AudioItem item = new AudioItem(json.optString("title"), json.optString("uri"), json.optString("description"), Type.fromName(json.optString("type")));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of the writes must match the order of the reads in createFromParcel.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The type is passed as null here and filled in last, because it was the last value
            // written to the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
