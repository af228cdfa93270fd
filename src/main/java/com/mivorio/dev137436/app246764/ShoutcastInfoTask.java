/*
 * doInBackground fetches the statistics page from the stream's host, reads a bounded amount of it
 * and passes the text to parse, which fills a TrackInfo from the fields. Any network or format
 * failure yields TrackInfo.empty(). The listener gets the result through TrackInfoTask.
 */
package com.mivorio.dev137436.app246764;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast statistics page, 7.html, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, separated by commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String>
{
    public ShoutcastInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        try
        {
            URL stream = new URL(uris[0]);
            // The absolute path keeps the stream URL's scheme, host and port and replaces its
            // path, so a stream at /live on port 8000 is asked for /7.html on port 8000.
            HttpURLConnection cnx = (HttpURLConnection)new URL(stream, "/7.html").openConnection();
            cnx.setConnectTimeout(15000);
            cnx.setReadTimeout(15000);
            // Shoutcast servers answer browsers with the page, other clients with the stream.
            cnx.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = cnx.getInputStream())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The 65536-byte cap is checked before each read, so the body can pass it by at
                // most one 4096-byte buffer; cancelling stops reading and parses what has arrived.
                while (!isCancelled() && body.size() < 65536 && (n = in.read(buffer)) > 0)
                {
                    body.write(buffer, 0, n);
                }
                return parse(body.toString("UTF-8"));
            }
            finally
            {
                cnx.disconnect();
            }
        }
        catch (IOException e)
        {
            return TrackInfo.empty();
        }
    }

    /**
     * The line without its HTML tags; a song title may hold commas itself. Anything else gives
     * TrackInfo.empty().
     */
    static TrackInfo parse(String html)
    {
        // Splitting with limit 7 keeps commas in the title inside the last field:
        // 5,1,9,100,4,128,A, B gives the title A, B, while an empty or short body gives fewer than
        // 7 fields.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            return TrackInfo.empty();
        }
        try
        {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e)
        {
            return TrackInfo.empty();
        }
    }
}
