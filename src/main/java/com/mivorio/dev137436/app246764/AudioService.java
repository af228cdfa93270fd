/*
 * A started and bound service that plays one playlist at a time on the main thread. onStartCommand
 * turns action intents into play, pause, stop, next and previous. A PLAY for a playlist not yet
 * loaded is parked in the pending fields, and the static handOver methods post back through the
 * running instance once the playlist manager supplies it. Every track gets a fresh MediaPlayer
 * that prepares asynchronously, and onPrepared starts it. Each state change is broadcast and
 * copied into the playlist's playerState.
 */
package com.mivorio.dev137436.app246764;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it and send it the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions; it reports through local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    public enum State
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.mivorio.dev137436.app246764.audio.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app246764.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app246764.broadcast.";

    /**
     * The running instance, which the playlist manager's hand-overs reach.
     */
    private static volatile AudioService running;

    /**
     * Kept from the last PLAY that carried PLAYER_TYPE and echoed in every STATE_CHANGED.
     */
    int playerType;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoResume;
    /**
     * Armed only by a transient focus loss while auto-resume is on, and cleared at the next focus
     * gain.
     */
    private boolean resumeOnFocusGain;
    /**
     * Hold a PLAY that waits for its playlist to be loaded. A null id means nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The main looper, so hand-overs change the playlist on the same thread as onStartCommand
        // and the player callbacks of players created there.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // A newer instance may already have replaced this one, so only this instance's own
        // registration is cleared.
        if (running == this)
        {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            handlePlay(intent);
        } else if (getPauseAction().equals(action))
        {
            pause();
        } else if (getStopAction().equals(action))
        {
            stop();
        } else if (getNextAction().equals(action) && playlist != null)
        {
            // NEXT and PREVIOUS are ignored without a playlist. The playlist picks the index, and
            // play returns early when that index is not valid.
            play(playlist.next(Playlist.AdvanceMode.MANUAL));
        } else if (getPreviousAction().equals(action) && playlist != null)
        {
            play(playlist.previous());
        }
        // After being killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for another playlist than this one asks the playlist manager to load it and plays the
     * track once the manager hands the playlist over. A PLAY of the paused track resumes it.
     */
    private void handlePlay(Intent intent)
    {
        // Without TRACK_INDEX, the loaded playlist's current index is used, or 0 when none is
        // loaded.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID always plays from the playlist already loaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            // The given title is shown while the playlist loads.
            setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try
            {
                // With no load intent, the request simply waits for a hand-over.
                if (load != null)
                {
                    load.send();
                }
            }
            catch (PendingIntent.CanceledException e)
            {
                fail(e.toString());
            }
            return;
        }
        // Resumes only when the paused track is still the one at that index. Any other PLAY
        // restarts the track from the beginning on a new player.
        if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index) && AudioItem.isSame(playlist.getItem(index), currentItem))
        {
            resume();
        } else
        {
            play(index);
        }
    }

    static void onPlaylistLoaded(Playlist loaded)
    {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        handOver(expanded);
    }

    /**
     * Called on the playlist manager's thread; the playlist is taken on the main thread, and only
     * when a PLAY waits for it.
     */
    private static void handOver(final Playlist p)
    {
        // Read once so the check and the post use the same instance.
        final AudioService service = running;
        if (service != null && p != null)
        {
            service.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // A playlist with another id, or without the pending track, is ignored and the
                    // request keeps waiting.
                    if (p.id != null && p.id.equals(service.pendingPlaylistId) && p.isValidIndex(service.pendingTrack))
                    {
                        // Cleared first, so a later hand-over of the same id, such as an expansion
                        // after the load, does not restart the track.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(p);
                        service.play(service.pendingTrack);
                    }
                }
            });
        }
    }

    /**
     * URL tracks play from their downloaded file in the audio cache, or else from the network; the
     * others from the playlist's folder in the assets. A track that cannot be opened stops playback
     * with an ERROR.
     */
    private void play(int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        // The index is set before opening, so next and previous count from this track even if
        // opening fails.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Releasing the old player also abandons audio focus, which resume requests again.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(currentItem.title);
        // Sent before the data source is set, so listeners hear of the new track even when opening
        // it fails.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        try
        {
            if (currentItem.isUrl())
            {
                String path = AudioCacheService.getDownloadedPath(currentItem.uri);
                // A cached path is used only while its file still exists; otherwise the uri is
                // streamed.
                player.setDataSource(path != null && new File(path).exists() ? path : currentItem.uri);
            } else
            {
                String folder = playlist.folder;
                // Example: folder "jazz" and uri "a.mp3" open the asset "jazz/a.mp3", while an
                // empty folder opens "a.mp3". A failed open ends in fail.
                try (AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            setState(State.Preparing);
            // onPrepared starts playback once preparation ends, and onError reports a failure
            // during it.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException covers the IllegalStateException and IllegalArgumentException that
            // setDataSource can throw.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        resume();
    }

    /**
     * The next track follows the playlist's repeat and playlist modes; none left stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // -1 means no track follows, whether from next or because there is no playlist.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1)
        {
            stop();
        } else
        {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * With auto-resume set, a track paused for a short loss of audio focus plays on when the focus
     * comes back.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            if (resumeOnFocusGain && state == State.Paused)
            {
                resume();
            }
            // Cleared on every gain, so one loss leads to at most one automatic resume.
            resumeOnFocusGain = false;
        } else if (state == State.Playing)
        {
            pause();
            resumeOnFocusGain = autoResume && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    private void resume()
    {
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The player must be prepared; this is reached only from onPrepared and from a paused
        // track.
        player.start();
        setState(State.Playing);
    }

    private void pause()
    {
        // A PAUSE while preparing or stopped does nothing.
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop()
    {
        // Stopped is broadcast even when nothing was playing.
        releasePlayer();
        setState(State.Stopped);
    }

    private void fail(String message)
    {
        // Stops first, so listeners get STATE_CHANGED Stopped before the ERROR broadcast.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
            ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Copied into the playlist, so the playlist object carries the player's state too.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public State getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        // SEQUENTIAL when no playlist is loaded.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getPosition()
    {
        // Only a prepared player has a position to report; while preparing or stopped this gives
        // -1.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public void resetPosition()
    {
        // Only a playing or paused track is rewound, and POSITION_CHANGED then carries 0.
        if (player != null && (state == State.Playing || state == State.Paused))
        {
            player.seekTo(0);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", 0);
            send(intent);
        }
    }

    public boolean isActive()
    {
        return state != State.Stopped;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /**
     * A live stream is being played or prepared.
     */
    public boolean isStreaming()
    {
        // Also true while the stream is still preparing, since isActive covers Preparing.
        return isActive() && currentItem != null && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }
}
