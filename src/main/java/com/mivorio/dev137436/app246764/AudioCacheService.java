/*
 * Keeps an in-memory map of cached audio items and drives their downloads, forwarding each URI to
 * a separate downloader service and following its progress through in-process broadcasts. Requests
 * arrive either as intents in onStartCommand or as direct calls on the instance returned from
 * onBind, and outcomes go back out as local broadcasts. Saving and loading the map go through
 * separate saver and loader services, and their results come back to dedicated receivers. A static
 * registry keyed by cache file name lets those services reach a map by name. activeCount and the
 * pending set match started downloads with their end events; when the count drops to zero the
 * service saves a changed map and leaves the foreground. Status changes stamp lastChangeTime and
 * successful saves stamp lastSaveTime, so the map counts as dirty whenever it has changed since it
 * was last saved.
 */
package com.mivorio.dev137436.app246764;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// service that downloads files into a local audio cache
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate and used to post progress updates under the same id the foreground
     * notification uses, so an update replaces that notification instead of adding a second one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted as in flight. download() increments it, and so does a DOWNLOADING event
     * for a URI not yet pending. End events decrement it and clamp it at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeCount;
    /**
     * Created lazily by addPendingDownload and set back to null whenever it empties, so every
     * reader has to treat null as an empty set, as isPending does.
     */
    private Set<String> pendingDownloads; // set of FROM_URI values
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaving drops a
     * repeat for the same name, the saver receiver acts only on results whose FILENAME matches,
     * and releaseCache keeps this name's map registered.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or "". loadCache ignores a second request
     * for it, and loader results clear it only when their FILENAME matches.
     */
    private String loadingFile;

    /**
     * Static, so it outlives any one service instance and can be read by name from outside it. It
     * is created on the first putCache, and getCache returns null until then. ConcurrentHashMap
     * accepts no null keys or values, which is why putCache turns a null cache into a removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the file the current map belongs to, or "" before selectCache runs. download()
     * stamps it into each downloader intent as AUDIO_CACHE_FILENAME, and the receiver compares it
     * against incoming events to tell current-cache events from others.
     */
    String currentFile = "";
    private String nextFile = ""; // cache to load after saving current one

    /**
     * Wall-clock milliseconds compared by isDirty. Both fields start at 0, so a fresh service is
     * clean until its first status change. Example: a change at 1000 and a save at 900 leave it
     * dirty, and a later save at 1200 makes it clean again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Ignores null or empty names. A null cache unregisters the name, and any other cache replaces
     * whatever map was registered under it.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
            if (caches == null) {
                // should never happen
                return;
            }
        }
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Saves the current map under currentFile only when it changed after the last successful save.
     * startSaving still drops the call when currentFile is empty or is already being saved.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            long now = System.currentTimeMillis();
            startSaving(currentFile, cache);
        }
    }

    /**
     * Records a true flag under "notfound_" plus the file name in this service's private
     * preferences. apply() writes it asynchronously, and null or empty names are ignored.
     */
    private static void markNotFound(Context ctx, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Only one save per name is in flight at a time. Starting a save under another name overwrites
     * savingFile, so afterwards only the newer save's result is acted on by the saver receiver.
     */
    private void startSaving(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0 || cache == null) {
            return;
        }
        if (name.equals(this.savingFile)) {
            return;
        }
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts because the intent carries only the file
        // name, so the map has to be reachable by that name when the saver runs.
        AudioCacheService.putCache(name, cache);
        saverIntent.putExtra("com.mivorio.dev137436.app246764.extra.FILENAME", name);
        this.savingFile = name;
        // A service started with startForegroundService must itself call startForeground soon
        // after starting on Android O and later. That duty falls on the started saver, not on this
        // service.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * The file of a track that the screens' shared cache holds as downloaded, or null.
     */
    static String getDownloadedPath(String uri) {
        // Static, so it works without a bound or running instance: it reads only the registry
        // entry for the fixed name "audio_cache.dat" and checks the downloaded flag before
        // returning the stored path.
        final AudioCacheMap cache = getCache("audio_cache.dat");
        return cache != null && cache.isDownloaded(uri) ? cache.getPath(uri) : null;
    }

    /**
     * Strictly greater, so a change and a save stamped in the same millisecond count as clean.
     */
    private boolean isDirty() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update mutates this shared builder. setOnlyAlertOnce
     * keeps repeated updates silent, and the channel id "audio_cache" matches the channel created
     * in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Attached to every map the service adopts. It turns the map's delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
        @Override
        public void onDeleted(final String uri, final String path, final boolean isSuccessful) {
            if (isSuccessful) {
                broadcastDeleted(uri, path);
            } else {
                broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener above is already set here,
     * but statusListener, declared further down, is still null; onCreate attaches it. Moving this
     * line above deleteListener would give the map a null listener.
     */
    AudioCacheMap cache = new AudioCacheMap(this.deleteListener);
    /**
     * Assigned in onCreate; every broadcast helper sends through it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Handles the five downloader actions. An event is acted on only when its AUDIO_CACHE_FILENAME
     * equals currentFile or the current map already knows the URI. A DOWNLOADED event for another
     * cache file is also forwarded to the updater, whether or not the current map knows the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.AUDIO_CACHE_FILENAME");
            // A null or absent file name counts as not current, so such events pass only when the
            // current map already knows the URI.
            final boolean isCurrentAudioCache = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.mivorio.dev137436.app246764.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentAudioCache && !AudioCacheService.this.cache.contains(fromUri)) {
                    // ignore attempts to download to a cache that isn't selected or known
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.TO_PATH");
                // Adds the uri to the pending set even if the download was started elsewhere, and
                // counts it then, so its terminal event later releases the active count.
                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // The pending check comes before the add so a URI already counted by download() is
                // not counted twice. Example: download() sets the count to 1 and adds the URI;
                // DOWNLOADING then finds it pending and leaves the count at 1.
                if (!isPending(fromUri)) {
                    activeCount++;
                }
                addPendingDownload(fromUri);
                AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                return;
            }
            // DOWNLOADED marks the item and releases the count for the current cache, and hands
            // results for other cache files to the updater service.
            if ("com.mivorio.dev137436.app246764.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCache || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status change already finds the item marked as
                        // downloaded.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A cancelled pending intent only means no autoplay, so the exception is
                        // ignored. For another cache file the updater below autoplays once saved.
                        if (isCurrentAudioCache && intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the removal below, because isPending is false once the URI
                        // leaves the set.
                        boolean updateNotification = isCurrentAudioCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Only the current cache broadcasts here; for another cache file, the
                        // DOWNLOADED broadcast comes from the updater receiver once that file has
                        // been updated.
                        if (isCurrentAudioCache) {
                            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        }
                        // For the current cache the count is released even if the URI was never
                        // pending; the clamp below keeps an extra release from driving the count
                        // negative.
                        if (updateNotification) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                // The map is saved before leaving the foreground, while the
                                // finished download's status is still the latest change.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the block above did not, that is, for a URI the current
                    // map does not know, so every DOWNLOADED event for another cache file reaches
                    // its own file.
                    if (!isCurrentAudioCache) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.TO_PATH");
                        // Without the target file name, the URI and the downloaded path the update
                        // has nothing to apply, so the event is dropped.
                        if (audioCacheFilename == null || audioCacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                            return;
                        }
                        // All extras from the downloader event are copied first, including
                        // AUTOPLAY and AUTOPLAY_INTENT, so the autoplay request travels with the
                        // update; the explicit puts that follow then set the updater's own keys.
                        final Intent i = new Intent("com.mivorio.dev137436.app246764.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.mivorio.dev137436.app246764.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        i.putExtra("com.mivorio.dev137436.app246764.extra.KEY", fromUri);
                        i.putExtra("com.mivorio.dev137436.app246764.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
                return;
            }
            // Progress events only refresh the notification; they do not change the map.
            if ("com.mivorio.dev137436.app246764.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentAudioCache && !AudioCacheService.this.cache.contains(fromUri)) {
                    return;
                }
                final long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app246764.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app246764.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.TO_PATH");
                // Shows the last path segment. Example: "/data/x/song.mp3" becomes "song.mp3",
                // "C:\a\b.mp3" becomes "b.mp3", a path with no separator is shown whole, and a
                // null path gives "".
                String displayName = "";
                if (path != null) {
                    int offset = path.lastIndexOf('/');
                    if (offset < 0) {
                        offset = path.lastIndexOf('\\');
                    }
                    if (offset >= 0) {
                        displayName = path.substring(offset + 1);
                    } else {
                        displayName = path;
                    }
                }
                final String progressText = displayName;
                // A determinate bar with totalBytes as its maximum. Both extras default to 0 when
                // absent.
                final Notification notification = getNotificationBuilder()
                        .setContentText(progressText)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            // A cancelled download keeps its map entry with status CANCELLED and releases the
            // count the same way DOWNLOADED does.
            if ("com.mivorio.dev137436.app246764.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentAudioCache && !AudioCacheService.this.cache.contains(fromUri)) {
                    return;
                }
                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                boolean wasPending = isPending(fromUri);
                if (isCurrentAudioCache || wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            // The downloader's message is re-broadcast in the FILE extra, the same extra
            // broadcastError leaves empty; broadcastFileError instead puts its message in
            // ERROR_MESSAGE and the URI in FILE.
            if ("com.mivorio.dev137436.app246764.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentAudioCache && !AudioCacheService.this.cache.contains(fromUri)) {
                    return;
                }
                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev137436.app246764.extra.FILE", errorMessage);
                    broadcaster.sendBroadcast(i);
                } else {
                    broadcastError();
                }
                // The count is released only after the error broadcast has gone out, under the
                // same current-cache-or-pending rule as the other end events.
                boolean wasPending = isPending(fromUri);
                if (isCurrentAudioCache || wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's three outcomes. A result counts only when its FILENAME matches
     * savingFile, so results from a superseded save are ignored. Each matching outcome clears
     * savingFile and then starts loading nextFile if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246764.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save stamps lastSaveTime, so a cancelled or failed save
                    // leaves the map dirty for the next saveIfChanged.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    // Cleared before loading the next file, so releaseCache can drop the saved
                    // name from here on.
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246764.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246764.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results of two kinds. A merge-and-delete load folds another file's map into
     * the current one and removes that file. An ordinary load of currentFile adopts the loaded
     * map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean markFound = false;
                        // Merging a file into itself is skipped, and nothing happens when no map
                        // is registered under the loaded name.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap sourceCache = AudioCacheService.getCache(filename);
                            if (sourceCache != null) {
                                if (sourceCache != null) {
                                    sourceCache.deleteListener = deleteListener;
                                    sourceCache.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes the service's map and is registered under
                                    // currentFile, so later lookups by currentFile find the merged
                                    // result.
                                    if (sourceCache != cache && cache != null) {
                                        sourceCache.merge(cache);
                                    }
                                    cache = sourceCache;
                                    AudioCacheService.putCache(currentFile, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted on a background task whose
                                // result is ignored.
                                final File sourceFile = getFileStreamPath(filename);
                                final String sourcePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                        }
                                    }).execute(sourcePath);
                                }
                                // The source name is flagged as not found and unregistered, so it
                                // no longer points at the map that is now registered under
                                // currentFile.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                markFound = true;
                            }
                        }

                        // Only an adopted map counts as a change: stamping lastChangeTime makes
                        // the next saveIfChanged write the merged map, and LOADED carries the
                        // source file name.
                        if (markFound) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                        return;
                    }
                    // saveDirty is true, so selectCache merges the in-memory map into the
                    // registered one before adopting it; the change stamp then marks the merged
                    // map dirty.
                    if (filename.equals(currentFile)) {
                        selectCache(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // A LOADED event for any other name only clears loadingFile when it
                        // matches, and broadcasts nothing.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles updater results for cache files other than the current one. On SAVED it fires the
     * autoplay intent and broadcasts DOWNLOADED, and any of the three outcomes releases the count
     * if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246764.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.PATH");
                final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY", false);
                // A cancelled PendingIntent only means no autoplay, so the exception is swallowed
                // just as in the downloader receiver.
                if (autoplay) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // DOWNLOADED is broadcast whether or not the key was pending; pending only decides
                // whether the count is released.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.mivorio.dev137436.app246764.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app246764.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Like every helper below, this sends through LocalBroadcastManager, so only receivers
     * registered in this process see it.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app246764.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app246764.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app246764.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Every caller in this class passes a cache file name here, which is why it travels in the
     * FILENAME extra.
     */
    void broadcastCancelled(String uri) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FILENAME", uri);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The generic error carries an empty FILE extra, which is how receivers can tell it from a
     * per-file error.
     */
    void broadcastError() {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FILE", "");
        broadcaster.sendBroadcast(i);
    }

    /**
     * Per-file error: the message goes in ERROR_MESSAGE and the URI in FILE.
     */
    void broadcastFileError(String uri, String errorMessage) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FILE", uri);
        broadcaster.sendBroadcast(i);
    }

    void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    void broadcastLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The status travels as its enum name, so a receiver can turn it back with Status.valueOf.
     */
    void broadcastStatusChanged(String uri, CacheItem.Status status) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app246764.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev137436.app246764.extra.FILE", uri);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Set semantics ignore duplicates, but callers still check isPending first so the count is not
     * incremented twice.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Safe to call with a null URI or before any download has started.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Always saves the current map, whatever map was registered under the given name.
     */
    final void saveCache(String name) {
        startSaving(name, cache);
    }

    /**
     * Like the setters below, this forwards to the current map and does nothing once onDestroy has
     * cleared it.
     */
    public final void setDuration(String uri, int duration) {
        if (cache != null) {
            cache.setDuration(uri, duration);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Stored paths are absolute; a relative one is taken as relative to the cache directory.
     */
    public final String getFilePath(String path) {
        // Example: "song.mp3" with cache directory "/files/audio" resolves to
        // "/files/audio/song.mp3". An absolute path, or any path while no map is set, is returned
        // unchanged.
        final File file = new File(path);
        if (file.isAbsolute() || cache == null) {
            return path;
        }
        return new File(cache.getDirectory(), path).getAbsolutePath();
    }

    /**
     * Drops the map registered under this name. While that file is being saved the saver still
     * reads the map from the registry, so it is left there.
     */
    final void releaseCache(String name) {
        // A null name is ignored. When no save is in flight savingFile is "", so any non-empty
        // name can be released.
        if (name != null && !name.equals(savingFile)) {
            putCache(name, null);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false with no map, an empty URI, or storage that is not
     * writable. With overwrite set, the cached-file check is skipped.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked first so a repeated request neither starts a second downloader job nor counts
        // the URI twice.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isDownloaded(uri)) {
                final String path = cache.getPath(uri);
                final File existingFile = new File(path);
                // A downloaded flag whose file no longer exists falls through to a fresh download.
                if (existingFile.exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev137436.app246764.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", uri);
                    i.putExtra("com.mivorio.dev137436.app246764.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(i);
                    return true;
                }
            }
            if (StorageUtils.isWritable()) {
                // Only a download that starts is counted, so its end releases the count.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                activeCount++;
                // Each call reuses the same notification id, so several downloads share a single
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                final File cacheDirectory = new File(cache.getDirectory());
                cacheDirectory.mkdirs();
                // The generated path is stored in the map first, and TO_PATH is read back from the
                // map, so the downloader and the map agree on the target file.
                final String path = cache.generatePath(uri);
                cache.setPath(uri, path);
                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.TO_PATH", cache.getPath(uri));
                // The downloader gets an audio Accept header and a list naming text/html as an
                // unacceptable MIME type.
                downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY", autoplay);
                // Lets the download events be matched back to this cache file even if another file
                // is selected before they arrive.
                downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.OVERWRITE", false);
                final ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app246764.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloadIntent);
                // The URI joins the pending set right after the start request. Service starts are
                // delivered later on the main thread, so when this runs on the main thread no
                // event for the URI can be handled before it.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * If nothing is registered under the name, a fresh map is registered and a load is requested,
     * and the old map is replaced without a merge. Otherwise the registered map gets this
     * service's listeners and, when saveDirty is set, absorbs the current map. currentFile changes
     * last in both cases.
     */
    final void selectCache(String filename, boolean saveDirty) {
        AudioCacheMap sourceCache = AudioCacheService.getCache(filename);
        if (sourceCache == null) {
            this.cache = new AudioCacheMap(this.deleteListener);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.putCache(filename, cache);
            loadCache(filename);
        } else {
            sourceCache.deleteListener = this.deleteListener;
            sourceCache.statusListener = this.statusListener;
            if (saveDirty && cache != null && sourceCache != cache) {
                sourceCache.merge(cache);
            }
            this.cache = sourceCache;
        }
        currentFile = filename;
    }

    /**
     * Null or empty names and a repeat of the load in flight are ignored; the outcome arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String name) {
        if (name == null || name.length() <= 0 || name.equals(this.loadingFile)) {
            return;
        }
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev137436.app246764.extra.FILENAME", name);
        this.loadingFile = name;
        AudioCacheService.this.startService(loaderIntent);
        // A queued next file is cleared once its load starts, so the saver receiver does not load
        // it a second time.
        if (name.equals(this.nextFile)) {
            this.nextFile = "";
        }
    }

    /**
     * Returns whether the item was marked downloaded, or false with no map, an empty URI or
     * unwritable storage. An existing file is deleted on a background task and reported later. A
     * file that is already gone is reset at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !StorageUtils.isWritable()) {
            return false;
        }
        boolean result = cache.isDownloaded(uri);
        if (result) {
            // The callback resets the item in this map, even if the service has since dropped it.
            final AudioCacheMap map = cache;
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean isSuccessful) {
                            if (isSuccessful) {
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                // A failed deletion leaves the item marked downloaded.
                                broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                // No DELETED broadcast is sent on this path, only the status-change broadcast from
                // the map's listener.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return result;
    }

    /**
     * With no map, an empty item comes back instead of null.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * With no map, "" comes back rather than null.
     */
    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    private AudioCacheApi.StatusListener listener;
    /**
     * Every status change stamps lastChangeTime, which makes the map dirty, broadcasts
     * STATUS_CHANGE, and then calls the optional listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so bound callers call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O on. The id must match the one the
        // builder uses, and low importance keeps the progress notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so setters never write
        // into the shared empty instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attached here because statusListener was still null when the field initializer created
        // the map.
        cache.statusListener = statusListener;
        // Each receiver is created and registered at most once. Registering the saver and loader
        // receivers also resets savingFile and loadingFile to "".
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246764.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app246764.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app246764.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app246764.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app246764.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246764.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app246764.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app246764.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app246764.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246764.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app246764.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app246764.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late event touches the map. The final save runs
     * before the map is cleared, because startSaving needs it; that save's result is no longer
     * received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every action returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        final int result = Service.START_NOT_STICKY;

        String action = intent.getAction();

        if (action.equals("com.mivorio.dev137436.app246764.AudioCache.action.START")) {
            // use this simply to start the service
            return Service.START_NOT_STICKY;
        }

        // An empty name falls back to currentFile. With ONLY_IF_CHANGED set, a clean map is not
        // saved; without it the save always starts.
        if (action.equals("com.mivorio.dev137436.app246764.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
            if ((name == null || name.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                name = this.currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(name);
            }
            return result;
        }

        // An empty name falls back to currentFile, and loadCache ignores a repeat of the load in
        // flight.
        if (action.equals("com.mivorio.dev137436.app246764.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FILENAME");
            if ((name == null || name.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                name = this.currentFile;
            }
            loadCache(name);
            return result;
        }

        if (action.equals("com.mivorio.dev137436.app246764.AudioCache.action.SET_ITEM")) {
            return result;
        }

        // The return value of download() is dropped; callers learn the outcome from the
        // broadcasts.
        if (action.equals("com.mivorio.dev137436.app246764.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
            return result;
        }

        // The delete outcome is reported only through broadcasts.
        if (action.equals("com.mivorio.dev137436.app246764.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.FROM_URI");
            deleteCachedFile(uri);
            return result;
        }

        // Unknown actions are accepted and ignored.
        return result;
    }
}
