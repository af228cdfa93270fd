/*
 * Robolectric tests of the audio cache as the screen and service intents drive it: downloading
 * from a LocalServer, cancelling, deleting, resetting progress, saving and loading the cache file,
 * merging an older cache file, and syncing when the screen reconnects. setUp builds a fresh
 * AppHost and server for every test, and tearDown closes both. A test usually calls start, points
 * a playlist row at the server with track, and chooses a context menu item or starts a service. It
 * then calls host.settle before checking the AudioCacheService, the saved files and the broadcasts
 * gathered with host.record.
 */
package com.mivorio.dev137436.app246764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * actions() strips these prefixes, keeping only what follows the last dot.
     */
    private static final String CACHE = "com.mivorio.dev137436.app246764.AudioCache.";
    private static final String EXTRA = "com.mivorio.dev137436.app246764.extra.";
    private AppHost host;
    private LocalServer server;
    private ActivityController<Radio22798> controller;
    private Radio22798 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        server = new LocalServer();
        // The AudioCacheService instance the host created, the one that binds and starts reach.
        cache = host.cacheService;
    }

    /**
     * Kept out of setUp so a test can prepare files first, as the old-cache test does before the
     * screen starts.
     */
    private void start()
    {
        controller = host.launch();
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        server.close();
        host.shutdown();
    }

    /**
     * Points the playlist's track at the local server.
     */
    private String track(int index, String path)
    {
        // Changes the item in the current playlist in memory, so the screen's menu choice for that
        // row targets the server. It needs start first, because AppHost clears the current
        // playlist.
        String uri = server.url(path);
        Radio22798_PlaylistManager.getCurrentPlaylist().items.get(index).uri = uri;
        return uri;
    }

    private List<String> actions(List<Intent> intents)
    {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
        {
            // A DOWNLOADED broadcast becomes DOWNLOADED, so lists compare by short name.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private static IntentFilter progress()
    {
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246764.FileDownloader.broadcast.PROGRESS");
        // With the default category, the filter also matches broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent download(String uri)
    {
        return new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private static AudioCacheMap readMap(File file) throws Exception
    {
        try (DataInputStream in = new DataInputStream(new java.io.FileInputStream(file)))
        {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void aDownloadLandsInTheCacheAndTheCacheIsSaved() throws Exception
    {
        start();
        final List<String> notificationTexts = new ArrayList<>();
        // Reads the download notification at every progress broadcast, so the text shown during
        // the download is checked, not only the last one.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                notificationTexts.add(shown.extras.getString(Notification.EXTRA_TEXT));
            }
        }, progress());
        List<Intent> events = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE");
        String uri = track(1, "/tracks/evening_news.mp3");
        // Group 12 on row 1 downloads the track.
        AppHost.chooseContextItem(screen, 12, 1);
        host.settle();
        String path = cache.getPath(uri);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions(events));
        // The file must hold exactly the body the server sent for this path.
        assertEquals("audio of /tracks/evening_news.mp3", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // One progress broadcast arrived, and at that moment the notification named the downloaded
        // file.
        assertEquals(List.of(new File(path).getName()), notificationTexts);
        assertEquals("audio/*", server.acceptHeaders.get(0));
        // Read back from disk, so the write itself is checked, not only the map in memory.
        AudioCacheMap saved = readMap(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getPath(uri));

        events.clear();
        // A start for a URI already downloaded is answered from the cache; the unchanged request
        // count below shows the server was not asked again.
        host.app.startService(download(uri));
        host.settle();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions(events));
        assertEquals(1, server.acceptHeaders.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void group11DownloadsThenPlaysTheTrack()
    {
        start();
        String uri = track(1, "/tracks/evening_news.mp3");
        // Group 11 on row 1 downloads, then plays from the cached file rather than the URL.
        AppHost.chooseContextItem(screen, 11, 1);
        host.settle();
        assertTrue(cache.isDownloaded(uri));
        assertTrue(host.audioService.isPlaying());
        assertEquals(uri, host.audioService.getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), host.playerSource());
        // Group 14 on row 0 switches the player to that row's live stream.
        AppHost.chooseContextItem(screen, 14, 0);
        host.settle();
        assertEquals(DataSource.toDataSource("http://radio.example.net:8000/live"), host.playerSource());
    }

    @Test
    public void htmlAnswersAndConnectionFailuresAreErrors() throws Exception
    {
        start();
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        String html = server.url("/login.html");
        // The page is refused by its content type, as the first error message shows.
        host.app.startService(download(html));
        String closed;
        // Port 0 picks a free port, and the socket is closed before use, so nothing listens there
        // and connecting is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/gone.mp3";
        }
        host.app.startService(download(closed));
        // Both downloads are started before settling; the error list indexes rely on them failing
        // in start order.
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(html).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(closed).status);
        assertFalse(cache.isDownloaded(html));
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("Connection refused"));
    }

    /**
     * The screen downloads row 1 from the slow answer; returns once the download runs.
     */
    private String startSlowDownload() throws Exception
    {
        start();
        String uri = track(1, "/slow.mp3");
        AppHost.chooseContextItem(screen, 12, 1);
        // Delivers the start without settling, so the test goes on while the download thread waits
        // on the held-back answer.
        host.deliverStarted();
        // Waits up to 20 seconds for the server to see the request, so the cancel that follows
        // meets a running download.
        assertTrue(server.slowRequested.await(20, TimeUnit.SECONDS));
        return uri;
    }

    /**
     * Hands the cancel requests to the downloader, then lets the slow answer end.
     */
    private void finishSlowDownload()
    {
        // The cancel is handled while the answer is still held back; only then is the answer
        // released and everything settled.
        host.deliverStarted();
        server.slowRelease.countDown();
        host.settle();
    }

    @Test
    public void group13CancelsARunningDownload() throws Exception
    {
        String uri = startSlowDownload();
        List<Intent> events = host.record(CACHE + "broadcast.DOWNLOADED", "com.mivorio.dev137436.app246764.FileDownloader.broadcast.CANCELLED", "com.mivorio.dev137436.app246764.FileDownloader.broadcast.ERROR");
        // Group 13 on row 1 cancels: CANCELLED is the only answer, neither DOWNLOADED nor ERROR,
        // and the partial file is gone.
        AppHost.chooseContextItem(screen, 13, 1);
        finishSlowDownload();
        assertEquals(List.of("CANCELLED"), actions(events));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void aCancelWithoutExtrasCancelsTheRunningDownload() throws Exception
    {
        String uri = startSlowDownload();
        // With no URI or timestamp, the cancel applies to whichever download is running.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        finishSlowDownload();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void anOlderCancelIsIgnored() throws Exception
    {
        String uri = startSlowDownload();
        Intent old = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        // Timestamp 1 is older than the running download, so this cancel is ignored and the full 3
        // MiB answer, 3 << 20 = 3145728 bytes, is kept.
        old.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", 1L);
        host.app.startService(old);
        finishSlowDownload();
        assertTrue(cache.isDownloaded(uri));
        assertEquals(3 << 20, new File(cache.getPath(uri)).length());
    }

    @Test
    public void deletingAndResettingProgress()
    {
        start();
        List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
        String first = track(1, "/tracks/evening_news.mp3");
        String second = server.url("/tracks/other.mp3");
        // Two downloads: row 1 through the menu, and a second URI through a start intent.
        AppHost.chooseContextItem(screen, 12, 1);
        host.app.startService(download(second));
        host.settle();
        String firstPath = cache.getPath(first);
        // Group 19 deletes row 1 from the menu, and a DELETE intent deletes the second; each gives
        // one DELETED broadcast.
        AppHost.chooseContextItem(screen, 19, 1);
        host.app.startService(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", second));
        host.settle();
        assertEquals(2, deleted.size());
        assertFalse(new File(firstPath).exists());
        assertFalse(cache.isDownloaded(first));
        assertFalse(cache.isDownloaded(second));

        // Group 18 resets the stored 5000 to 0; the check runs without settling, so the reset
        // takes effect at once.
        cache.setProgress(first, 5000);
        AppHost.chooseContextItem(screen, 18, 1);
        assertEquals(0, cache.getItem(first).progress);

        // The service is destroyed while the file is deleted in the background.
        AppHost.chooseContextItem(screen, 12, 1);
        host.settle();
        // Kept so the check after onDestroy reads the same map the background delete works on.
        AudioCacheMap map = cache.cache;
        AppHost.chooseContextItem(screen, 19, 1);
        cache.onDestroy();
        host.settle();
        // A third DELETED: the delete finished and broadcast although the service was destroyed
        // meanwhile.
        assertEquals(3, deleted.size());
        assertFalse(map.isDownloaded(first));
    }

    @Test
    public void saveAndLoadCacheIntents() throws Exception
    {
        start();
        // This entry exists only in memory until SAVE_CACHE writes the file read below.
        cache.setStatus("http://a/x.mp3", CacheItem.Status.QUEUED);
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(CacheItem.Status.QUEUED, readMap(host.app.getFileStreamPath("audio_cache.dat")).getStatus("http://a/x.mp3"));

        List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");
        // Added only in memory; after LOAD_CACHE it is still present beside the entry from the
        // file, so loading merges into the map rather than replacing it.
        cache.setStatus("http://a/y.mp3", CacheItem.Status.ERROR);
        host.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(1, loaded.size());
        assertTrue(cache.contains("http://a/x.mp3"));
        assertTrue(cache.contains("http://a/y.mp3"));
    }

    @Test
    public void theScreensOldCacheFileIsMergedOnceAndDeleted() throws Exception
    {
        // Written before the screen starts, as a cache file under the screen's old name holding
        // one downloaded track.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://old/track.mp3", CacheItem.Status.DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath("Radio22798_cache.dat"))))
        {
            old.write(out);
        }
        start();
        // After starting, the service uses audio_cache.dat and holds the old entry. It has also
        // deleted the old file and set a preference marking it as not found, so it is not merged
        // again.
        assertEquals("audio_cache.dat", host.cacheService.currentFile);
        assertEquals(CacheItem.Status.DOWNLOADED, host.cacheService.getItem("http://old/track.mp3").status);
        assertFalse(host.app.getFileStreamPath("Radio22798_cache.dat").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio22798_cache.dat", false));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception
    {
        start();
        String uri = track(1, "/tracks/evening_news.mp3");
        Intent play = new Intent("com.mivorio.dev137436.app246764.audio.action.PLAY", null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1);
        // A direct FileDownloader start that names another cache file, old_cache.dat, sets
        // AUTOPLAY and gives a PLAY of track 1 as the intent to fire once done.
        Intent fetch = new Intent(host.app, FileDownloader.class);
        fetch.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", new File(host.app.getCacheDir(), "news.mp3").getPath());
        fetch.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "old_cache.dat").putExtra(EXTRA + "AUTOPLAY", true);
        fetch.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 7, play, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(fetch);
        host.settle();
        AudioCacheMap other = readMap(host.app.getFileStreamPath("old_cache.dat"));
        assertTrue(other.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
        // The result went only to old_cache.dat, never into the service's own map.
        assertFalse(cache.contains(uri));
        // Playback shows the autoplay intent was sent after the download.
        assertTrue(host.audioService.isPlaying());
        assertEquals(uri, host.audioService.getCurrentItem().uri);
    }

    @Test
    public void syncOnConnectFollowsTheFilesAndThePlayer() throws Exception
    {
        start();
        Playlist playlist = Radio22798_PlaylistManager.getCurrentPlaylist();
        File kept = new File(host.app.getCacheDir(), "kept.mp3");
        // kept.mp3 exists on disk; gone.mp3, used below, does not.
        kept.createNewFile();
        String news = playlist.getUri(1);
        cache.setStatus(news, CacheItem.Status.DOWNLOADED);
        cache.cache.setPath(news, kept.getPath());
        String chime = playlist.getUri(2);
        cache.setDownloaded(chime, true);
        cache.cache.setPath(chime, new File(host.app.getCacheDir(), "gone.mp3").getPath());
        // Clicking row 2 starts it playing, making its entry the current track.
        screen.onItemClick(2);
        host.settle();
        // Stopping and restarting the screen reconnects it to the services, which syncs the cache:
        // the entry whose file exists stays downloaded, and the one whose file is missing is no
        // longer downloaded and shows PLAYING.
        controller.pause().stop();
        controller.restart().resume();
        host.settle();
        assertTrue(cache.isDownloaded(news));
        assertFalse(cache.isDownloaded(chime));
        assertEquals(CacheItem.Status.PLAYING, cache.getItem(chime).status);
    }
}
