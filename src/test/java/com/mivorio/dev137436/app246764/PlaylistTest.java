/*
 * Exercises Radio22798_PlaylistManager through intents and the broadcasts it sends under the
 * MANAGER prefix, and checks the rows the screen shows as a result. A first start finds no file,
 * expands the playlist from resources and saves Radio22798_playlist.json, and a later start loads
 * that file. A stale file is expanded again. Intents with missing extras end in error statuses,
 * and CANCEL ends a load or an expansion. Offline, a fixed playlist is built. The refresh spinner
 * and the row context menu are also covered, and rows is shared with PlaybackTest.
 */
package com.mivorio.dev137436.app246764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Prefix for the manager's actions and broadcasts; EXTRA is the prefix for its intent extras.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev137436.app246764.PlaylistManager.extra.";
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.shutdown();
    }

    /**
     * Static so PlaybackTest can lay out the list the same way. Children exist only after a layout
     * pass, so it measures at an exact width of 1080 and a height of at most 4000, which is room
     * for every row. It then returns each row's text1 in order.
     */
    static List<String> rows(Radio22798 activity)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView)list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private PlaylistStatus status()
    {
        return Radio22798_PlaylistManager.getStatus(host.app);
    }

    /**
     * The class is set explicitly to target the manager, and the settle lets status be read after
     * the intent has been handled.
     */
    private void send(Intent intent)
    {
        intent.setClass(host.app, Radio22798_PlaylistManager.class);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void firstStartExpandsAndSavesAndALaterStartLoadsTheFile()
    {
        List<Intent> results = host.record(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_LOADED");
        ActivityController<Radio22798> first = host.launch();
        assertEquals("Evening Radio", ((Toolbar)first.get().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of("Evening Radio Live", "Evening News", "Station Chime"), rows(first.get()));
        // A first start reports PLAYLIST_NOT_LOADED with status NOT_FOUND, then PLAYLIST_EXPANDED.
        // The status ends SAVED and the file exists.
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", results.get(0).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), results.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", results.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("Radio22798_playlist.json").exists());
        first.pause().stop().destroy();
        host.settle();

        results.clear();
        ActivityController<Radio22798> second = host.launch();
        // The second start sends a single PLAYLIST_LOADED and no expansion, because the file saved
        // by the first run is read.
        assertEquals(1, results.size());
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", results.get(0).getAction());
        assertEquals(List.of("Evening Radio Live", "Evening News", "Station Chime"), rows(second.get()));
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception
    {
        try (FileOutputStream out = host.app.openFileOutput("Radio22798_playlist.json", Context.MODE_PRIVATE))
        {
            // A well-formed file whose timestamp is 1 is reported STALE, and the rows come from a
            // fresh expansion instead of its "Old track".
            out.write("{\"timestamp\":1,\"id\":\"old\",\"items\":[{\"title\":\"Old track\",\"uri\":\"old.wav\"}]}".getBytes(StandardCharsets.UTF_8));
        }
        List<Intent> results = host.record(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        ActivityController<Radio22798> screen = host.launch();
        assertEquals(PlaylistStatus.STALE.name(), results.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of("Evening Radio Live", "Evening News", "Station Chime"), rows(screen.get()));
    }

    @Test
    public void loadWithoutFilenameAndSaveWithoutPlaylistAreErrors()
    {
        List<Intent> errors = host.record(MANAGER + "broadcast.ERROR");
        // No screen was launched and no playlist was loaded in this test. Each of the three
        // intents therefore lacks what it needs: LOAD has no FILENAME, SAVE has no playlist and
        // EXPAND has no resource ids. Their ERROR broadcasts arrive in that order.
        send(new Intent(MANAGER + "action.LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        Intent save = new Intent(MANAGER + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "Radio22798_playlist.json");
        send(save);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        send(new Intent(MANAGER + "action.EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(List.of("ERROR_LOADING", "ERROR_SAVING", "ERROR_EXPANDING"),
                List.of(errors.get(0).getStringExtra(EXTRA + "STATUS"), errors.get(1).getStringExtra(EXTRA + "STATUS"), errors.get(2).getStringExtra(EXTRA + "STATUS")));
        // None of the failed intents leaves a file behind.
        assertFalse(host.app.getFileStreamPath("Radio22798_playlist.json").exists());
    }

    /**
     * The manager's thread is held while the job and the CANCEL arrive, as when CANCEL comes
     * during a long job.
     */
    private void cancelDuring(Intent job) throws Exception
    {
        // Reads IntentService's private worker-looper field by reflection, so this helper depends
        // on that framework field name.
        Field field = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        // host.create instantiates the service, so its looper exists before it is paused.
        Looper worker = (Looper)field.get(host.create(Radio22798_PlaylistManager.class));
        shadowOf(worker).pause();
        host.app.startService(job.setClass(host.app, Radio22798_PlaylistManager.class));
        host.app.startService(new Intent(MANAGER + "action.CANCEL").setClass(host.app, Radio22798_PlaylistManager.class));
        // Both starts reach the service while the worker looper is paused, so the job has not
        // begun when CANCEL arrives. Unpausing then lets the worker run.
        host.deliverStarted();
        shadowOf(worker).unPause();
        host.settle();
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception
    {
        // Launching once leaves a saved playlist file for the LOAD job to read.
        host.launch().pause().stop().destroy();
        host.settle();
        cancelDuring(Radio22798_PlaylistManager.createLoadIntent(host.app, "Radio22798_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // EXPAND needs a current playlist in the manager, so one is set before the job.
        Radio22798_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio22798/radio_playlist_246764_137436_22798", "Radio").build());
        Intent expand = new Intent(MANAGER + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio22798_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio22798_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio22798_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio22798_track_types);
        List<Intent> results = host.record(MANAGER + "broadcast.ERROR", MANAGER + "broadcast.PLAYLIST_EXPANDED");
        cancelDuring(expand);
        // A cancel that comes before the expansion starts ends it there, reported once.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), results.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Only one broadcast: no PLAYLIST_EXPANDED follows the cancellation.
        assertEquals(1, results.size());
    }

    @Test
    public void offlineTheFixedPlaylistIsBuiltFromTheAssets()
    {
        ConnectivityManager connectivity = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. The screen shows two rows and nothing is saved to
        // the file.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<Radio22798> screen = host.launch();
        assertEquals(List.of("Evening Radio Live", "Station Chime"), rows(screen.get()));
        assertFalse(host.app.getFileStreamPath("Radio22798_playlist.json").exists());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheExpansionArrives()
    {
        ActivityController<Radio22798> screen = host.launch();
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        screen.get().onOptionsItemSelected(refresh);
        // The spinner is expanded as soon as refresh is chosen and collapses once the expansion
        // result has been handled.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aLongPressOpensTheTracksContextMenu()
    {
        ActivityController<Radio22798> screen = host.launch();
        // Lays out the list first so that child 2 exists to be long-pressed.
        rows(screen.get());
        View row = ((RecyclerView)screen.get().findViewById(R.id.recycler)).getChildAt(2);
        assertTrue(row.performLongClick());
        // The context menu appears as an AlertDialog titled with the track, holding one item,
        // "Track info".
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Station Chime", shadowOf(menu).getTitle().toString());
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("Track info", ((MenuItem)menu.getListView().getAdapter().getItem(0)).getTitle().toString());
    }
}
