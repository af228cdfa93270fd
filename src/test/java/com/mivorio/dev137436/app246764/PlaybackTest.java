/*
 * Drives the Radio22798 screen under Robolectric and checks that row taps, control buttons,
 * context-menu items and options-menu items reach the AudioService held by AppHost. It also checks
 * that the controls, title, timer and indicators follow the service. Each test starts from a fresh
 * AppHost with a launched activity, and tearDown shuts that host down. The assertions rely on the
 * launched playlist having three rows: row 0 is the live stream, row 1 is "Evening News" and row 2
 * is "Station Chime".
 */
package com.mivorio.dev137436.app246764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Prefix of the app's broadcast actions; tests append STATE_CHANGED or ERROR.
     */
    private static final String BROADCAST = "com.mivorio.dev137436.app246764.broadcast.";
    private AppHost host;
    private ActivityController<Radio22798> controller;
    private Radio22798 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        controller = host.launch();
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        host.shutdown();
    }

    private View view(int id)
    {
        return screen.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView)view(id)).getText().toString();
    }

    /**
     * Does not settle, so callers call host.settle themselves before asserting.
     */
    private void tapRow(int position)
    {
        // The RecyclerView has no child views until it is measured and laid out. rows does that
        // here, and its returned titles are ignored.
        PlaylistTest.rows(screen);
        ((RecyclerView)view(R.id.recycler)).getChildAt(position).performClick();
    }

    private void click(int id)
    {
        view(id).performClick();
        // Settled after every click, so the asserts that follow see what the click set off.
        host.settle();
    }

    private void contextItem(int group, int position)
    {
        AppHost.chooseContextItem(screen, group, position);
        host.settle();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        // Recording starts before the tap, so the first STATE_CHANGED is "Preparing", followed by
        // "Playing".
        List<Intent> states = host.record(BROADCAST + "STATE_CHANGED");
        tapRow(2);
        host.settle();
        assertEquals("Preparing", states.get(0).getStringExtra("com.mivorio.dev137436.app246764.extra.STATE"));
        assertEquals("Playing", states.get(1).getStringExtra("com.mivorio.dev137436.app246764.extra.STATE"));
        assertEquals("Station Chime", text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        host.advance(2100);
        // After 2,100 ms the timer reads "0:02", in whole seconds with the seconds padded to two
        // digits.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the elapsed-time view blinks: it is invisible 500 ms after the pause and
        // visible again 500 ms later.
        host.advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Play resumes the same row: the index stays 2.
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void anotherRowChosenWhilePausedPlaysThatRow()
    {
        tapRow(2);
        host.settle();
        click(R.id.pause);
        tapRow(1);
        host.settle();
        // Picking another row while paused gives the player that row's URL and plays it, rather
        // than resuming the paused row.
        assertEquals(DataSource.toDataSource("http://radio.example.net/tracks/evening_news.mp3"), host.playerSource());
        assertEquals("Evening News", text(R.id.track_title));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void comingBackToTheScreenKeepsThePlayingRow()
    {
        tapRow(1);
        host.settle();
        // pause/stop followed by restart/resume stands for leaving the screen and coming back
        // while the service keeps playing.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        PlaylistTest.rows(screen);
        assertTrue(((RecyclerView)view(R.id.recycler)).getChildAt(1).isActivated());
        // Context group 16 on the playing row pauses it. Next then moves from row 1 to row 2,
        // "Station Chime".
        contextItem(16, 1);
        assertTrue(host.audioService.isPaused());
        click(R.id.next);
        assertEquals("Station Chime", host.audioService.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrOnlyTheScreensCursor()
    {
        tapRow(0);
        host.settle();
        click(R.id.next);
        assertEquals("Evening News", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        // Two prev clicks from index 1 go 1 → 0 → 2, so previous wraps from the first row to the
        // last.
        click(R.id.prev);
        assertEquals("Station Chime", host.audioService.getCurrentItem().title);

        // Once the service holds a different playlist, next leaves that playlist at index 0. The
        // manager's playlist ends at index 0, having moved from 2 and wrapped.
        Playlist other = new Playlist.PlaylistExpander("other/list", "Other").expand(new String[] {"a.wav", "b.wav"}, null, null, null).toPlaylist();
        host.audioService.setPlaylist(other);
        click(R.id.next);
        assertEquals(0, other.getCurrentIndex());
        assertEquals(0, Radio22798_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsTheRowsTrack()
    {
        // Traces one row through the groups: 14 on row 1 makes "Evening News" current, 16 on row 0
        // leaves it playing, 16 on row 1 pauses it, 15 resumes it and 17 stops it.
        contextItem(14, 1);
        assertEquals("Evening News", host.audioService.getCurrentItem().title);
        contextItem(16, 0);
        assertTrue(host.audioService.isPlaying());
        contextItem(16, 1);
        assertTrue(host.audioService.isPaused());
        contextItem(15, 1);
        assertTrue(host.audioService.isPlaying());
        contextItem(17, 1);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleFromTheCurrentMode()
    {
        // Each repeat click advances OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a
        // toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getPlaylist().repeatMode);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // After the menu sets ALL_TRACKS, one indicator click gives OFF. The cycle therefore
        // starts from the playlist's current mode, not from a count of earlier clicks.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndPlaylistModes()
    {
        Playlist playlist = host.audioService.getPlaylist();
        tapRow(1);
        host.settle();
        // The mode is set on the playlist object itself while the track plays, so it takes effect
        // at the next end of track.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Advancing 180,000 ms lets the track end. With ONE_TRACK the index stays at 1 and
        // playback goes on.
        host.advance(180000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(host.audioService.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        host.advance(180000);
        assertEquals(2, playlist.getCurrentIndex());
        // With repeat off, the end of row 2, the last row, stops the service instead of wrapping.
        host.advance(180000);
        assertTrue(host.audioService.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        tapRow(2);
        host.settle();
        // ALL_TRACKS wraps from row 2 to row 0, the live stream, so the service reports streaming.
        host.advance(180000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(host.audioService.isStreaming());

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        host.advance(180000);
        assertTrue(playlist.getCurrentIndex() != 0);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void aSourceThatFailsStopsWithItsMessageAsTheTitle()
    {
        // Makes setting row 0's data source throw. The exception's message becomes the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example.net:8000/live"), new IOException("Connection refused"));
        tapRow(0);
        host.settle();
        assertTrue(host.audioService.isStopped());
        assertEquals("Connection refused", text(R.id.track_title));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForTheManagersLoad()
    {
        Playlist mine = host.audioService.getPlaylist();
        // With no playlist in the service, the play intent carries a track index, the playlist id
        // and a PendingIntent that loads the saved file. The service plays only after that load,
        // and isSameAs confirms it ended on the same playlist.
        host.audioService.setPlaylist(null);
        Intent play = new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.mivorio.dev137436.app246764.extra.TRACK_INDEX", 2);
        play.putExtra("com.mivorio.dev137436.app246764.extra.PLAYLIST_ID", mine.id);
        play.putExtra("com.mivorio.dev137436.app246764.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 1, Radio22798_PlaylistManager.createLoadIntent(host.app, "Radio22798_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Station Chime", host.audioService.getCurrentItem().title);
        assertTrue(mine.isSameAs(host.audioService.getPlaylist()));

        // With no file to load, the screen has the manager expand the playlist, and the track is
        // played from the expanded one.
        host.audioService.setPlaylist(null);
        host.app.deleteFile("Radio22798_playlist.json");
        // putExtra overwrites the track index on the same intent, so this start asks for row 1.
        host.app.startService(play.putExtra("com.mivorio.dev137436.app246764.extra.TRACK_INDEX", 1));
        host.settle();
        assertEquals("Evening News", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void aLaunchWithAutoPlayTrackPlaysItOnceConnected() throws Exception
    {
        // setUp's host is discarded so the activity can be launched with AutoPlayTrack. The
        // manager's playlist is cleared first, so the screen must obtain a playlist before the
        // track plays.
        host.shutdown();
        host = new AppHost();
        Radio22798_PlaylistManager.setCurrentPlaylist(null);
        screen = host.launch(new Intent(host.app, Radio22798.class).putExtra("AutoPlayTrack", 1)).get();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening News", host.audioService.getCurrentItem().title);
    }

    @Test
    public void shareSendsTheNowPlayingTextAndErrorsShowAsTheTitle()
    {
        tapRow(2);
        host.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the current title.
        assertEquals("Listening to Station Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        Intent error = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT);
        // The message extra of an ERROR broadcast replaces the track title on screen.
        error.putExtra("com.mivorio.dev137436.app246764.extra.ERROR_MESSAGE", "Stream ended");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(error);
        host.settle();
        assertEquals("Stream ended", text(R.id.track_title));
    }
}
