/*
 * Opens HTTP GET connections, checks the answer's media type against a list, and streams a body
 * into a file. connect() comes first, and its connection then goes to isUnacceptableContentType()
 * and download(); download() disconnects it in every case. The ProgressCallback is given the total
 * size once and asked for a chunk size after each report. It can stop the transfer by returning
 * true from onProgress.
 */
package com.mivorio.dev137436.app246764;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP GET downloads into a file.
 */
final class HttpDownloader
{
    interface ProgressCallback
    {
        /**
         * How many bytes to take between two progress reports.
         */
        int getChunkSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader()
    {
    }

    /**
     * Sends the GET and waits for the answer's status; anything but 2xx throws IOException.
     */
    static HttpURLConnection connect(String uri, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        HttpURLConnection cnx = (HttpURLConnection)new URL(uri).openConnection();
        cnx.setConnectTimeout(connectTimeoutMs);
        cnx.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
        {
            cnx.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null)
        {
            // These are set after Accept, so an Accept entry in headers replaces acceptHeader.
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                cnx.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode() sends the request and blocks until the status line arrives, within the
        // two timeouts.
        int code = cnx.getResponseCode();
        if (code < 200 || code > 299)
        {
            cnx.disconnect();
            throw new IOException("HTTP " + code + " " + cnx.getResponseMessage());
        }
        return cnx;
    }

    /**
     * Compares the answer's media type, without parameters such as charset, ignoring case.
     */
    static boolean isUnacceptableContentType(HttpURLConnection cnx, Collection<String> types)
    {
        String type = cnx.getContentType();
        if (type == null)
        {
            return false;
        }
        // For example "audio/mpeg; charset=utf-8" becomes "audio/mpeg". A match with any entry of
        // types returns true, so types lists what is refused.
        String mediaType = type.split(";")[0].trim();
        for (String t : types)
        {
            if (t.equalsIgnoreCase(mediaType))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body beside the target and moves it into place once whole, so a failed or
     * stopped download leaves no file behind. Progress is reported after each chunk and at the end.
     */
    static void download(HttpURLConnection cnx, File target, ProgressCallback callback) throws IOException
    {
        // For a target "a.mp3" the body goes to "a.mp3.part".
        File part = new File(target.getPath() + ".part");
        boolean stopped = false;
        long done = 0;
        // An unknown length (-1) is reported as 0.
        callback.setTotalBytes(Math.max(cnx.getContentLengthLong(), 0));
        try (InputStream in = cnx.getInputStream(); OutputStream out = new FileOutputStream(part))
        {
            byte[] buffer = new byte[8192];
            // With a chunk size of 65536 and 8192-byte reads, the first report comes once done
            // reaches 65536. The next comes once it passes that done plus another 65536.
            long nextReport = callback.getChunkSize();
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
                done += n;
                if (done >= nextReport)
                {
                    if (callback.onProgress(done))
                    {
                        stopped = true;
                        break;
                    }
                    nextReport = done + callback.getChunkSize();
                }
            }
        }
        catch (IOException e)
        {
            part.delete();
            throw e;
        }
        finally
        {
            cnx.disconnect();
        }
        // A stopped download gets no final report. The streams are already closed here, so the
        // part file can be deleted.
        if (stopped)
        {
            part.delete();
            return;
        }
        if (!part.renameTo(target))
        {
            part.delete();
            throw new IOException("Unable to write " + target);
        }
        // The answer to this final report is ignored, since the file is already in place.
        callback.onProgress(done);
    }
}
