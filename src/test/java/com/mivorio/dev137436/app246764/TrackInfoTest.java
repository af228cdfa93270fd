/*
 * Tests the track info dialog opened from a row's context menu: live stream statistics served by a
 * LocalServer, a stream server that cannot be reached, an asset track, a remote file whose
 * metadata comes from Robolectric's shadow retriever, and cancelling the pending fetch. Each test
 * gets a new host, server and launched Radio22798, and tearDown closes the server before shutting
 * the host down.
 */
package com.mivorio.dev137436.app246764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private AppHost host;
    private LocalServer server;
    private Radio22798 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        server = new LocalServer();
        screen = host.launch().get();
    }

    @After
    public void tearDown()
    {
        server.close();
        host.shutdown();
    }

    private Dialog trackInfo(int position)
    {
        // Picks context item 6 on the given row, then settles so the info dialog is the latest
        // dialog instead of the progress dialog.
        AppHost.chooseContextItem(screen, 6, position);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that a section's heading, line and text share one visibility, then reports whether
     * the section is visible.
     */
    private static boolean shown(Dialog dialog, int heading, int line, int text)
    {
        int visible = dialog.findViewById(heading).getVisibility();
        assertEquals(visible, dialog.findViewById(line).getVisibility());
        assertEquals(visible, dialog.findViewById(text).getVisibility());
        return visible == View.VISIBLE;
    }

    @Test
    public void aLiveStreamShowsItsServersStatistics()
    {
        // Row 0 is pointed at the local server's /live path, so the statistics shown come from
        // that server.
        Radio22798_PlaylistManager.getCurrentPlaylist().items.get(0).uri = server.url("/live");
        Dialog dialog = trackInfo(0);
        // Multi-line text uses the platform separator; the title joins the station name, a blank
        // line and the current song.
        String nl = System.getProperty("line.separator");
        assertEquals("Evening Radio Live" + nl + nl + "Night Owls - Late Show, Part 2", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertFalse(shown(dialog, R.id.year_heading, R.id.year_line, R.id.year_text));
    }

    @Test
    public void aStreamServerWithoutStatisticsGivesEmptyInfo() throws Exception
    {
        // Port 0 picks a free loopback port, and the socket is closed at the end of the try, so
        // nothing listens when the fetch runs.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            Radio22798_PlaylistManager.getCurrentPlaylist().items.get(0).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        }
        // parse is called directly: text that is not comma-separated numbers, or a line with a
        // non-number in its fourth field, yields TrackInfo.empty().
        assertEquals(TrackInfo.empty(), ShoutcastInfoTask.parse("<html>not audio</html>"));
        assertEquals(TrackInfo.empty(), ShoutcastInfoTask.parse("12,1,40,x,9,128,Song"));
        Dialog dialog = trackInfo(0);
        // With no statistics the title is the station name alone and the statistics section stays
        // hidden.
        assertEquals("Evening Radio Live", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
    }

    @Test
    public void anAssetTrackShowsItsTitleAndDescription()
    {
        Dialog dialog = trackInfo(2);
        assertEquals("Station Chime", text(dialog, R.id.title_text));
        assertEquals("The chime played between shows", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.album_heading, R.id.album_line, R.id.album_text));
    }

    @Test
    public void aRemoteFileShowsItsOwnMetadataTitle()
    {
        String uri = Radio22798_PlaylistManager.getCurrentPlaylist().getUri(1);
        // The shadow retriever only returns metadata for an equal DataSource, so it is built from
        // the same row URI with empty headers.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bulletin at Nine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        Dialog dialog = trackInfo(1);
        String nl = System.getProperty("line.separator");
        // The title joins the playlist name with the title read from the file's metadata.
        assertEquals("Evening News" + nl + nl + "Bulletin at Nine", text(dialog, R.id.title_text));
        assertEquals("Tonight's news bulletin", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch()
    {
        Radio22798_PlaylistManager.getCurrentPlaylist().items.get(0).uri = server.url("/live");
        // The statistics reply is held back until slowRelease is counted down, so the progress
        // dialog stays up.
        server.holdStatistics = true;
        AppHost.chooseContextItem(screen, 6, 0);
        // Without settling first, the latest dialog is still the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Idling the main looper runs the cancel handling before the server is released.
        shadowOf(Looper.getMainLooper()).idle();
        server.slowRelease.countDown();
        host.settle();
        // After the late reply the task reference is cleared, the showing flag is off and no new
        // dialog has appeared.
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
