/*
 * Runs a radio playlist screen that plays tracks through a bound AudioService, tracks cached
 * copies through a bound AudioCacheService, and gets its Playlist built, loaded, expanded and
 * saved by Radio22798_PlaylistManager. User actions become intents started on the service's play,
 * pause, stop, next and previous actions, or calls on the service, after the activity's playlist
 * is handed over with setPlaylist. Playback state, position and now-playing text come back as
 * local broadcasts that AudioServiceReceiver turns into button, title, time-label and seek-bar
 * updates, while PlaylistManagerReceiver swaps in each newly loaded or expanded playlist. The
 * fields playlist, audioService and audioCacheService are shared by the click handlers, the
 * receivers, both service connections and the background CacheSyncTask. Services are bound and
 * receivers registered in onStart, then unbound and unregistered in onStop, so the
 * broadcast-driven updates arrive only between those two calls.
 */
package com.mivorio.dev137436.app246764;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio22798 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Position of this class's name in R.array.activity_000_classes, found once in onCreate; stays
     * -1 if the name is absent. Share texts use it to look up the activity title through
     * ActivityTitles.
     */
    int activityIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView, captured in
     * onSaveInstanceState and re-applied in onPrepareDialog so a recreated dialog opens at the
     * same place.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched for the track info dialog; non-null means a fetch
     * is pending, so onCreate treats a restored value as an active track-info session.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the Shoutcast request and gets empty info at
     * once; kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private AudioCacheApi cacheLoadTask;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask syncTask;
    /**
     * Sound request waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, matching
     * the context menu group ids. -1 in either field means nothing is pending.
     */
    private int pendingRequestType;
    /**
     * Playlist index of the track the pending sound request applies to, read back by
     * onActivityResult and onRequestPermissionsResult once permission arrives.
     */
    private int pendingRequestArg;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Tint for the play, pause and stop icons and the title and time texts; applyThemeColor
     * overwrites it, deriving it from the toolbar theme when given -1.
     */
    private int themeColor;
    /**
     * themeColor adjusted for contrast against the toolbar theme, or themeColor itself when no
     * toolbar theme attribute resolves.
     */
    private int resolvedThemeColor;
    private int swatchColor;
    private PlayerType playerType;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop's unbind, so
     * it tells whether playbackConnection is live.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called and cleared on unbind in onStop; with serviceBound it keeps
     * onStart from binding twice while a bind is pending.
     */
    private boolean bindRequested;
    private ServiceConnection playbackConnection;
    private Playlist playlist;
    /**
     * The four allow flags gate which context menu entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the menu and is pinned to
     * the toolbar.
     */
    private boolean shareVisible;
    /**
     * Last text put on the track title, saved under "StatusText" and re-applied in onCreate so the
     * title survives recreation.
     */
    private String statusText;
    private BlinkHelper blinkHelper;
    /**
     * Which visibility the next blink toggle applies to currentTimeView; flipped after each
     * toggle.
     */
    private boolean blinkVisible;
    private final Handler handler;
    /**
     * Self-rescheduling poll that refreshes the time label and seek bar once a second while the
     * service reports it is playing.
     */
    private Runnable progressRunnable;
    private int rotation;
    /**
     * True when the refresh spinner should be running but the menu item does not exist yet;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service and playlist are both ready; consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever gets there first.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; takes precedence
     * over autoPlayFirst and is cleared once handled.
     */
    private int autoPlayTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * True while the track info dialog (id 2) should be shown; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast;

    /**
     * Fills in the defaults every lifecycle method relies on, with -1 marking "none" for indices
     * and pending requests, and builds the two service connections, the blink toggle and the
     * progress poller so they exist before onCreate runs.
     */
    public Radio22798()
    {
        activityIndex = -1;
        pendingRequestType = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        themeColor = 0xdfffffff;
        resolvedThemeColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        shareVisible = false;
        blinkVisible = false;
        // Created on the thread that builds the activity, so the runnables posted to it later run
        // on that thread.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Connection for AudioService: on connect it reconciles the service's playlist with this
        // screen's and carries out any pending auto-play request.
        playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder carries a reference to the service instance; get() unwraps it before
                // the cast.
                audioService = (AudioService)((ServiceBinder)service).service.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service that is paused on this screen's playlist resumes the blinking time
                // label, as a Paused broadcast would.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
                {
                    startBlinking();
                }
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three outcomes: the service holds a non-empty playlist equal to ours, a
                    // non-empty different one, or none. Only the first and last hand anything
                    // over; a different playlist is left playing untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // Adopting the service's own Playlist object keeps the current index
                            // and player state shared between screen and service, and the adapter
                            // is pointed at the same object.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistadapter != null)
                            {
                                playlistadapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else
                    {
                        // The service has no usable playlist, so this screen's playlist becomes
                        // the service's.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }
                    // An explicit track from the launching intent wins over autoPlayFirst; both
                    // requests are cleared so a later reconnect does not replay them.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                        return;
                    }
                    if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                serviceBound = false;
            }
        };
        // Connection for AudioCacheService: on connect it points the service at the shared cache
        // file, queues a merge of this activity's own cache file, and starts CacheSyncTask.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
                cacheServiceBound = true;
                // switch the cache service over to this app's shared cache file
                AudioCacheService cacheService = audioCacheService;
                int length = "audio_cache.dat".length();
                boolean notFound = false;
                // The cache switch has three cases: no cache loaded selects "audio_cache.dat" with
                // false; a cache loaded from no named file selects it with true; a cache from
                // another named file is saved and released before selecting with false.
                if (length > 0)
                {
                    if (cacheService.cache != null)
                    {
                        if (!"audio_cache.dat".equals(cacheService.currentFile))
                        {
                            if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                            {
                                cacheService.selectCache("audio_cache.dat", true);
                            } else
                            {
                                cacheService.saveCache(cacheService.currentFile);
                                cacheService.releaseCache(cacheService.currentFile);
                                cacheService.selectCache("audio_cache.dat", false);
                            }
                        }
                    } else
                    {
                        cacheService.selectCache("audio_cache.dat", false);
                    }
                }
                // merge the activity's own cache file into it, unless it is known to be missing
                AudioCacheService mergeService = audioCacheService;
                if ("Radio22798_cache.dat".length() > 0)
                {
                    if ("Radio22798_cache.dat".length() > 0)
                    {
                        SharedPreferences sharedpreferences = mergeService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                        if (sharedpreferences != null)
                        {
                            // A "notfound_" flag in the service's "AudioCacheService" preferences
                            // marks the per-activity cache file as known to be missing, so no
                            // loader is started for it.
                            notFound = sharedpreferences.getBoolean(new StringBuilder("notfound_").append("Radio22798_cache.dat").toString(), false);
                        }
                    }
                    if (!notFound && !"Radio22798_cache.dat".equals(mergeService.currentFile))
                    {
                        // AudioCacheLoader receives the file name and MERGE_AND_DELETE=true,
                        // unless the service is already using that file as its current cache.
                        Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev137436.app246764.extra.FILENAME", "Radio22798_cache.dat");
                        intent.putExtra("com.mivorio.dev137436.app246764.extra.MERGE_AND_DELETE", true);
                        mergeService.startService(intent);
                    }
                }
                // The sync task reads audioCacheService, so it can start only once this connection
                // has delivered the service; onStop cancels it.
                syncTask = new CacheSyncTask();
                syncTask.owner = Radio22798.this;
                syncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                cacheServiceBound = false;
                // Dropping cacheLoadTask along with the bound flag leaves no reference to work
                // tied to the lost connection.
                cacheLoadTask = null;
            }
        };
        // Each run shows or hides currentTimeView according to blinkVisible and then flips the
        // flag, so successive runs alternate; startBlinking and stopBlinking schedule and cancel
        // it through BlinkHelper.
        blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressRunnable = new Runnable() {
            @Override
            public void run()
            {
                // Without a service there is nothing to read and the poll stops without
                // rescheduling.
                if (audioService != null)
                {
                    // The two branches do the same work; with a seek bar the progress is set and
                    // the next poll is posted on the seek bar, otherwise only the label updates
                    // and the poll is posted on currentTimeView.
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // A position of -1 shows "0:00" on the label; the seek bar still receives
                        // -1.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Rescheduling only while playing means a pause or stop ends the loop;
                        // refreshPlaybackUi posts it again when playback is active.
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                        return;
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(formatTime(position));
                    } else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view, or records the wish
     * when the menu has not been created yet.
     */
    private void startRefreshSpinner()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            // no menu item yet; start the spinner once the options menu is created
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Collapses the refresh item's action view when it exists and clears any deferred start, so a
     * later onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the title, time label, progress poll and play/pause buttons in line with the service,
     * but only when the service is playing this screen's playlist; otherwise the controls are left
     * as they are.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // trackTitleView is null after onStop or playTrack, which is when the title needs
                // filling from the service; while it is cached the title comes from broadcasts.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                if (i != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    setCurrentTimeText("0:00");
                }
                // Restarts the once-a-second poll; currentTimeView may still be null when
                // setCurrentTimeText found no view, in which case nothing is posted.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Picks the playlist mode in this order: the "PLAYLIST_MODE" preference, the screen's
     * playlist, the service's mode, then SEQUENTIAL. A stored name that matches no enum constant
     * makes valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.playlistMode;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Below Android M apps may write system settings without the special grant, so true is
     * returned; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean flag = Settings.System.canWrite(this);
            return flag;
        } else
        {
            return true;
        }
    }

    /**
     * True when the service exists and its playlist is the same as this screen's by
     * Playlist.isSameAs; false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if (audioService != null && playlist != null)
        {
            return playlist.isSameAs(audioService.getPlaylist());
        } else
        {
            return false;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused Toast gets the new text and
     * is shown.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * With -1 the tint comes from the control color of a context themed with R.attr.toolbar_theme;
     * if that attribute does not resolve, themeColor keeps its previous value. Any other value is
     * used as is.
     */
    private void applyThemeColor(int color)
    {
        int themeResId;
        if (color == -1)
        {
            themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else
        {
            themeColor = color;
        }
        // resolvedThemeColor starts as themeColor and becomes a contrast color only when the
        // toolbar theme resolves.
        resolvedThemeColor = themeColor;
        themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            resolvedThemeColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, themeResId), themeColor);
        }
        // Each view is looked up fresh and skipped when absent, so layouts missing a control still
        // get the rest tinted.
        ImageView imageview = findViewById(R.id.play);
        if (imageview != null)
        {
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = findViewById(R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(themeColor);
        }
        textview = findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(themeColor);
        }
        imageview = findViewById(R.id.stop);
        if (imageview != null)
        {
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions are ignored; any other position starts playback of that playlist index.
     */
    @Override
    public void onItemClick(int i)
    {
        if (i < 0)
        {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row's playlist index as its item
     * id and a group id naming the action, which onContextItemSelected decodes: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        // Indices outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the allow flag and a phone radio, since setAsSound refuses
            // ringtones on devices without one.
            if (ringtoneAllowed && hasPhoneRadio())
            {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio22798_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the manage-write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present the stored request continues
     * into the storage check; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both parts must still be set, since a dialog cancel may have cleared them while
                // the settings screen was open.
                if (pendingRequestType != -1 && pendingRequestArg != -1)
                {
                    checkPermissionAndSetSound(pendingRequestType, pendingRequestArg);
                }
            } else
            {
                pendingRequestType = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat and shuffle indicators. Next, previous and play
     * go to the service only when it is playing this playlist or for play whenever it exists;
     * otherwise next and previous just move the local cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.indicator_repeat:
            {
                // The stored repeat mode, default OFF, steps one place in the cycle OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF; for example a stored ALL_TRACKS becomes
                // OFF with the "repeat is off" toast.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
                }
                break;
            }

            case R.id.indicator_shuffle:
                // Shuffle toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other
                // mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;

            case R.id.next:
                if (isCurrentPlaylistPlaying())
                {
                    // The service chooses the next track itself, so only its action is sent,
                    // addressed to the service's own class.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null)
                {
                    // With no active service the cursor moves as a manual advance and the list is
                    // redrawn to show the new current row.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;

            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                break;

            case R.id.play:
                if (audioService != null)
                {
                    // The service is given this screen's playlist before play so the TRACK_INDEX
                    // extra refers to it; with no playlist the index falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    } else
                    {
                        index = 0;
                    }
                    intent.putExtra("com.mivorio.dev137436.app246764.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev137436.app246764.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                break;
            }
        }
    }

    /**
     * The item id carries the playlist index and the group id the action. A -1 id goes to the
     * superclass, unknown groups go to the superclass, and every handled group returns true even
     * when its conditions failed and nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if (i == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog for id 3
        // starts the actual fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                if (item != null)
                {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
        // Sound groups 1 to 3 first need the write-settings grant; when it is missing the request
        // is parked and the user is sent to grant it.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetSound(1, i);
                    return true;
                }
                requestWriteSettingsPermission(1, i);
                return true;
            }
            break;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetSound(2, i);
                    return true;
                }
                requestWriteSettingsPermission(2, i);
                return true;
            }
            break;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    checkPermissionAndSetSound(3, i);
                    return true;
                }
                requestWriteSettingsPermission(3, i);
                return true;
            }
            break;

        case 4:
            if (shareAllowed)
            {
                // The share text comes from describeTrack, falling back to "listening to" plus the
                // activity title when that text is empty.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        String text = describeTrack(item);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Group 11 downloads a track and plays it when done. The play request is wrapped in a
        // PendingIntent that names the playlist, the manager prefix, the title and a second
        // PendingIntent that reloads the saved playlist file, so playback can start even without
        // this screen.
        case 11:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                // Only downloadable items that are not live streams qualify, in groups 11 and 12
                // alike.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh request code from RequestCodes.next, because
                    // PendingIntents with equal intents and equal codes are matched to the same
                    // token regardless of extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev137436.app246764.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app246764.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.mivorio.dev137436.app246764.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev137436.app246764.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev137436.app246764.extra.PLAYLIST_MANAGER_PREFIX", Radio22798_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev137436.app246764.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio22798_PlaylistManager.createLoadIntent(this, "Radio22798_playlist.json");
                    playIntent.putExtra("com.mivorio.dev137436.app246764.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingintent != null)
                    {
                        // A bound cache service is called directly; otherwise the download request
                        // goes out as an intent with the same uri and the autoplay PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app246764.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        // Group 12 downloads without playing, either directly through the bound service or via a
        // DOWNLOAD intent with AUTOPLAY=false.
        case 12:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(item.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app246764.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev137436.app246764.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        // Cancellation is sent to FileDownloader only when the cache reports the uri as QUEUED or
        // DOWNLOADING, with a timestamp and the cache file name in use.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(i);
                if (item != null)
                {
                    AudioCacheService cacheService = audioCacheService;
                    String uri = item.uri;
                    if (cacheService.cache != null && uri != null && uri.length() > 0)
                    {
                        CacheItem.Status status = cacheService.cache.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                        {
                            Intent cancelIntent = new Intent("com.mivorio.dev137436.app246764.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.mivorio.dev137436.app246764.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.mivorio.dev137436.app246764.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                            cacheService.startService(cancelIntent);
                            return true;
                        }
                    }
                }
            }
            break;

        case 14:
        case 15:
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop (groups 16 and 17) act only when the row is the current track of the
        // playlist the service is playing.
        case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;

        // Group 18 rewinds: for the service's current track it resets the live position and the
        // cached progress, for any other row only the cached progress; the list is redrawn when
        // anything was reset.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean reset = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(i), 0);
                    }
                    reset = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(i), 0);
                    reset = true;
                }
                if (reset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Group 19 deletes the cached file, directly through the bound service or by a DELETE
        // intent carrying the uri.
        case 19:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                if (item != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(item.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app246764.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app246764.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons, finds this class's index,
     * restores saved state, and picks how the playlist is obtained. Views must be found before
     * restoring, since a restored title goes straight into the title view.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio22798_activity_title);
        ViewStub viewstub = findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // With no inflated id, the inflated controls keep the id set in radio_controls.
            // onToolbarSwatchReady later looks them up by R.id.music_controls.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Marks the list's size as independent of its contents, letting RecyclerView skip relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1)
        {
            String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = 0;
            // Scans the class-name array for an entry that, with the package name and a dot in
            // front, equals this class's full name; for entries {"X", "Radio22798"} the result is
            // 1, and no match leaves -1.
            do
            {
                if (index >= classNames.length)
                {
                    activityIndex = -1;
                    break;
                }
                if (className.equals(prefix + classNames[index]))
                {
                    activityIndex = index;
                    break;
                }
                index++;
            } while (true);
        }
        boolean trackInfoActive;
        if (bundle != null)
        {
            // trackInfoActive is true when the dialog was showing or a fetch was pending; it
            // decides the cache age limit below.
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The saved spinner flag is restored here and acted on in onCreateOptionsMenu, the
            // first point at which the refresh item exists.
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the playlist manager has not started yet, an expandable playlist is loaded
        // asynchronously from the saved file, while a fixed one is built synchronously from the
        // asset path and shown at once.
        if (!Radio22798_PlaylistManager.hasStarted(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // A track-info session passes 0 as the maximum age instead of one day.
                if (!showingTrackInfo && !trackInfoActive)
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else
                {
                    maxAge = 0L;
                }
                loadPlaylistFromCache(maxAge);
            } else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Radio22798/radio_playlist_246764_137436_22798";
                Playlist.PlaylistExpander loadedExpander = playlistexpander.loadFrom(this);
                loadedExpander.source = Playlist.SourceType.AUTOMATIC;
                loadedExpander.playlistMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.activityClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            // The manager already runs; a fresh start recomputes the flags, whereas a restore
            // keeps the values just read from the bundle, and a load still in progress shows the
            // spinner.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Radio22798_PlaylistManager.isLoadingOrExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Records the display rotation; -1 remains when no display is available.
            rotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme; onToolbarSwatchReady may tint them again
        // later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows fetched track details and dialog 3 is an indeterminate progress dialog during
     * the fetch. Both are managed dialogs, so onPrepareDialog fills dialog 2 and starts the fetch
     * for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog cancels the running fetch and drops dialog 3
                    // so the next request builds it again; with no task running nothing is
                    // cleared.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then drops the share item unless shareVisible and the refresh
     * item unless needRefreshAction. A spinner deferred by startRefreshSpinner is started now that
     * the refresh item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch so its listener does not open dialogs on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; shuffle items return false after changing the mode, so they still
     * reach the superclass along with unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch (menuitem.getItemId())
        {
        case R.id.refresh:
            // The list position and player state are saved before expanding, so the refreshed list
            // can scroll back to the same row.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            flag = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            flag = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            flag = true;
            break;

        // The share text prefers what the service is playing: "listening to" plus now-playing text
        // unless that is the "no track" text, then the item's uri for URL items. With no active
        // service the current row is described; an empty result falls back to the activity title.
        case R.id.share:
        {
            String text = "";
            if (audioService != null && audioService.isActive())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            flag = true;
            break;
        }

        default:
            flag = false;
            break;
        }

        if (!flag)
        {
            if (super.onOptionsItemSelected(menuitem))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving on every pause keeps the list position and current track when the activity is left or
     * recreated.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For dialog 2 it copies the stored track details into the view; for dialog 3 it starts the
     * fetch that will replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each detail section has a heading, a divider line and a text; all three are shown
            // when the value is non-empty and hidden otherwise, so empty fields leave no gaps.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    // An empty or missing title is replaced by the "track has no title" string.
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                view2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view3 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                view2 = trackInfoView.findViewById(R.id.description_heading);
                view3 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the new text has not been laid out yet;
                        // posting waits until after layout so the saved offset is reachable.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        if (id == 3)
        {
            // Copied into a final local so the listeners created below refer to this item even if
            // trackInfoItem changes later.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // Live streams ask the stream for Shoutcast data unless the uri equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (differsFromLastBad(trackItem.uri))
                    {
                        trackInfoItem = trackItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackinfo)
                            {
                                showTrackInfo(trackItem, trackinfo);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo.empty());
                    return;
                }
                trackInfoItem = trackItem;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackinfo)
                    {
                        showTrackInfo(trackItem, trackinfo);
                    }
                };
                // Bundled asset tracks are opened from the app's assets; any other item is fetched
                // by uri with RemoteTrackInfoTask.
                if (trackItem.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = trackItem.uri;
                        String folder = playlist.folder;
                        // An asset path is the playlist folder, a slash and the uri, or the bare
                        // uri when the folder is null or empty; folder "music" with uri "a.mp3"
                        // opens "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Removal of the progress dialog is posted so it runs after
                        // onPrepareDialog returns rather than while the dialog is being shown.
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {trackItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is posted for removal instead of staying
            // up.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions, so each grant sets
     * the matching sound for the parked track index. The pending request is cleared whatever the
     * answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        pendingRequestType = -1;
        pendingRequestArg = -1;
    }

    /**
     * Coming back to an expandable playlist: an EXPANDED status expands again, while SAVED reloads
     * the file with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Radio22798_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being torn down for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info session and screen flags under the keys onCreate reads back. The
     * dialog's scroll offset is captured only while it is showing; otherwise the stored value from
     * before is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so repeated starts
     * do not bind or register twice, then syncs the controls with whatever the service already
     * does.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first is pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app246764.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app246764.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates AudioService if needed; the START action and PLAYER_TYPE
            // extra travel with the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev137436.app246764.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev137436.app246764.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev137436.app246764.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist that is not yet stored, cancels the cache sync, unbinds both
     * services, unregisters all receivers, and forgets the cached title and seek bar views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio22798_PlaylistManager.isSaved(this))
        {
            savePlaylistToFile();
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
    {
        // -1 means no swatch color and leaves the controls background as is. controlColor always
        // goes to applyThemeColor, where -1 derives the color from the theme.
        if (backgroundColor != -1)
        {
            swatchColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to playlist manager results: LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loaded)
            {
                // Whether to push the new playlist to the service is decided before the swap: only
                // a service with no playlist or with the old one, compared by isSameAs, gets it.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio22798_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Repeat is reset to OFF and the mode taken from getPlaylistMode, then the
                    // service's current track and state are copied in before the list is redrawn.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is written back to the file right away, which refreshes
                    // the saved copy.
                    savePlaylistToFile();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is built anew from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio22798_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Unlike a load, an expansion is not saved here; expandPlaylist asked the
                    // manager to save after expanding.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR reads the status, and a status name that
            // matches no PlaylistStatus constant makes valueOf throw.
            if (!"com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist. For each playlist item already
     * in the cache it corrects the downloaded flag against the file on storage, starts queued
     * downloads when online, marks stale playing entries STOPPED, and records the current item's
     * playing, streaming or paused state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio22798 owner;

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // Storage counts as readable when mounted read-write or read-only; any other state
                // treats every cached file as missing.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable;
                if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                {
                    storageReadable = false;
                } else
                {
                    storageReadable = true;
                }
                boolean connected = NetworkUtil.isConnected();
                if (owner.audioService != null)
                {
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrent)
                    {
                        currentItem = owner.audioService.getCurrentItem();
                    } else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int size = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so onStop's cancel ends the walk
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem audioitem = owner.playlist.getItem(index);
                        if (audioitem == null)
                        {
                            continue;
                        }
                        String uri = audioitem.uri;
                        boolean isPlayingItem;
                        if (currentItem != null && audioitem.uri != null && currentItem.uri != null)
                        {
                            // An item is the playing one when both uris normalize to the same
                            // string ignoring case.
                            isPlayingItem = AudioItem.normalizeUri(audioitem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else
                        {
                            isPlayingItem = false;
                        }
                        if (owner.audioCacheService.contains(uri))
                        {
                            CacheItem cacheitem = owner.audioCacheService.getItem(uri);
                            if (cacheitem.available)
                            {
                                // An entry marked available whose file is missing or unreadable is
                                // demoted; for example a deleted file makes setDownloaded(uri,
                                // false) and later a redraw.
                                if (!(storageReadable && owner.fileExists(cacheitem.filePath)))
                                {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else
                            if (cacheitem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (storageReadable && owner.fileExists(cacheitem.filePath))
                                {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheitem.status;
                            // Queued entries start downloading only while connected and only for
                            // downloadable, non-live items.
                            if (connected && status == CacheItem.Status.QUEUED)
                            {
                                if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                {
                                    owner.audioCacheService.startDownload(audioitem.uri);
                                }
                            } else
                            if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrent || !isPlayingItem))
                            {
                                owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and is left alone in any other state.
                        if (isCurrent && isPlayingItem)
                        {
                            AudioCacheService service;
                            CacheItem.Status newStatus;
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    service = owner.audioCacheService;
                                    newStatus = CacheItem.Status.STREAMING;
                                } else
                                {
                                    service = owner.audioCacheService;
                                    newStatus = CacheItem.Status.PLAYING;
                                }
                            } else
                            {
                                if (!owner.audioService.isPaused())
                                {
                                    continue;
                                }
                                service = owner.audioCacheService;
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            service.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else
                {
                    int size = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem audioitem = owner.playlist.getItem(index);
                        if (audioitem == null)
                        {
                            continue;
                        }
                        String uri = audioitem.uri;
                        if (owner.audioCacheService.contains(uri))
                        {
                            CacheItem cacheitem = owner.audioCacheService.getItem(uri);
                            if (cacheitem.available)
                            {
                                if (storageReadable && owner.fileExists(cacheitem.filePath))
                                {
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(uri, false);
                            } else
                            {
                                if (cacheitem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageReadable && owner.fileExists(cacheitem.filePath))
                                {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else
            if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A completed, uncancelled run that changed something redraws the list so row badges match
         * the new cache state.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, then stores it under
     * "PLAYLIST_MODE", which getPlaylistMode reads first; commit writes it synchronously. A null
     * or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
        }
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the local playlist
     * field is set, and "REPEAT_MODE" is stored for the indicator cycle in onClick.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * back-press dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancellistener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(builder.getContext().getText(android.R.string.cancel), listener);
        builder.setOnCancelListener(cancellistener).create().show();
    }

    /**
     * Parks the request first so an asynchronous permission answer can find it, then either asks
     * for WRITE_EXTERNAL_STORAGE or sets the sound right away. The request code sent with
     * requestPermissions is the sound type, which onRequestPermissionsResult switches on.
     */
    private void checkPermissionAndSetSound(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal the system recommends a rationale, so the user confirms
            // before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i)
                    {
                        // Anything other than the positive button drops the request.
                        switch (i)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestArg = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestType is read at click time, matching the type stored
                            // when this method began.
                            ActivityCompat.requestPermissions(Radio22798.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestType);
                            return;

                        default:
                            pendingRequestType = -1;
                            pendingRequestArg = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestType);
            return;
        }
        // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets nothing
        // but still clears the pending request.
        switch (requestType)
        {
        case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestType = -1;
        pendingRequestArg = -1;
    }

    /**
     * Parks the request and, on OK, opens the system write-settings screen for this package with
     * request code 50 so onActivityResult can continue it; Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingRequestArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i)
            {
                switch (i)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingRequestArg = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev137436.app246764"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestType = -1;
                    pendingRequestArg = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestType = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Clears the fetch state first, since the task is done, then on the handler's thread replaces
     * the progress dialog with the filled detail dialog, starting at the top of its scroll.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackinfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, trackinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real info the title gets the stream's song title after two line breaks and the
     * Shoutcast section lists status, listener counts and bitrate; with null or the shared empty
     * instance only the item title is used. Artist, album and year are always blanked, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackinfo)
    {
        String stats;
        // empty() is compared by identity, so only that exact instance counts as no data.
        if (trackinfo != null && trackinfo != TrackInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackinfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackinfo.getSongTitle() : item.title;
            stats = new StringBuilder()
                    .append(getString(trackinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackinfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackinfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackinfo.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            stats = "";
        }
        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Adopts the service's playlist state (current track, player state) into a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.init() runs before the field comparison below.
                Playlist.init();
                Playlist current = playlist;
                boolean same = true;
                // same stays true when the screen's current playlist is the service's object or
                // matches it field by field on source, id, name, folder, modes, autoPlay, items
                // and class name.
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        Playlist other = current;
                        if (!ObjectUtils.equal(servicePlaylist.source, other.source) || !ObjectUtils.equal(servicePlaylist.id, other.id)
                                || !ObjectUtils.equal(servicePlaylist.name, other.name) || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, other.playlistMode) || !ObjectUtils.equal(servicePlaylist.sortMode, other.sortMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode) || !ObjectUtils.equal(servicePlaylist.autoPlay, other.autoPlay)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items) || !ObjectUtils.equal(servicePlaylist.activityClassName, other.activityClassName))
                        {
                            same = false;
                        }
                    } else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // When the service plays some other playlist, the new one is neither given an
                    // index nor handed to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // says is current; otherwise that item is searched in the new list, first by
                    // equals and then by uri ignoring case, so "Track.MP3" matches "track.mp3".
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and is not applied, leaving the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state and then replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A path counts only when non-empty and the file at the cache service's resolved location
     * exists; with no cache service it is false.
     */
    private boolean fileExists(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    private static String formatTime(int i)
    {
        return TimeFormatter.format(i);
    }

    /**
     * The running flag stops a second start from posting a second toggle chain; the first toggle
     * runs after the helper's interval.
     */
    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            BlinkHelper helper = blinkHelper;
            if (!helper.running)
            {
                helper.handler.postDelayed(helper.runnable, helper.interval);
                helper.running = true;
            }
        }
    }

    /**
     * Cancels pending toggles and forces the label visible so it never stays hidden mid-blink;
     * nothing happens while currentTimeView is unknown.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            BlinkHelper helper = blinkHelper;
            helper.handler.removeCallbacks(helper.runnable);
            helper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only while playing this screen's playlist; in every other case play
     * shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isCurrentPlaylistPlaying())
        {
            showPause = true;
        } else
        {
            showPause = false;
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri counts as not
     * differing.
     */
    private boolean differsFromLastBad(String uri)
    {
        boolean differs;
        if (uri != null && !uri.equals(lastBadHtml))
        {
            differs = true;
        } else
        {
            differs = false;
        }
        return differs;
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Checks run in order: storage must be mounted, the index must resolve to an item, live
     * streams are refused, and ringtones need a phone radio. SetRingtoneService then gets the
     * item, the playlist folder and the type; its RINGTONE_SET or ERROR result comes back as a
     * broadcast.
     */
    private void setAsSound(int position, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                audioitem = playlist.getItem(position);
            }
            if (audioitem != null)
            {
                if (audioitem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else
                if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app246764.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev137436.app246764.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app246764.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylistFromCache(long maxAge)
    {
        // maxAge goes out as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.LOAD", null, this, Radio22798_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", "Radio22798_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the share text. A titled item becomes title plus a bracket of whichever of artist,
     * album and year are present, joined by ", ", and URL items then get a space and the uri. An
     * untitled item uses its uri. The result always passes through the "listening to" string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            } else
            {
                String description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                } else
                {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                } else
                {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                } else
                {
                    hasYear = false;
                }
                // For title "Song", artist "A", no album and year "1999" this gives "Song (A,
                // 1999)"; with none of the three, the title stays bare with no brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    StringBuilder builder = (new StringBuilder()).append(description).append(" (");
                    String upToAlbum;
                    String unclosed;
                    String upToYear;
                    if (hasArtist)
                    {
                        StringBuilder withArtist = (new StringBuilder()).append(builder.toString()).append(artist);
                        if (hasAlbum)
                        {
                            upToAlbum = (new StringBuilder()).append(withArtist.toString()).append(", ").append(album).toString();
                        } else
                        {
                            upToAlbum = withArtist.toString();
                        }
                        if (hasYear)
                        {
                            unclosed = (new StringBuilder()).append(upToAlbum).append(", ").append(year).toString();
                        } else
                        {
                            unclosed = upToAlbum;
                        }
                    } else
                    if (hasAlbum)
                    {
                        StringBuilder withAlbum = (new StringBuilder()).append(builder.toString()).append(album);
                        if (hasYear)
                        {
                            upToYear = (new StringBuilder()).append(withAlbum.toString()).append(", ").append(year).toString();
                        } else
                        {
                            upToYear = withAlbum.toString();
                        }
                        unclosed = upToYear;
                    } else
                    if (hasYear)
                    {
                        unclosed = (new StringBuilder()).append(builder.toString()).append(year).toString();
                    } else
                    {
                        unclosed = builder.toString();
                    }
                    description = (new StringBuilder()).append(unclosed).append(")").toString();
                }
                String prefix;
                if (item.isUrl())
                {
                    prefix = description;
                    if (prefix.length() > 0)
                    {
                        prefix = (new StringBuilder()).append(prefix).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(prefix).append(item.uri).toString();
                } else
                {
                    text = description;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Creates the list adapter on first use or points the existing one at the current playlist,
     * scrolls to the row saved by savePlaybackState, then settles any pending auto-play request
     * once both playlist and service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null)
        {
            return;
        }
        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play fires only if the service is stopped, or paused on a different playlist;
            // for autoPlayTrack 4 with the service paused on this playlist nothing plays, but the
            // request is still cleared to -1.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else
        {
            if (!autoPlayFirst)
            {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    /**
     * Publishes a skeleton playlist to the manager and asks it to fill it from the track file,
     * title, description and type arrays, then save. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio22798_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio22798/radio_playlist_246764_137436_22798";
        playlistexpander.source = Playlist.SourceType.AUTOMATIC;
        playlistexpander.playlistMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.activityClassName = getClass().getName();
        Radio22798_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILES_RES_ID", R.array.Radio22798_track_files);
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio22798_track_titles);
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio22798_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio22798_track_types);
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", "Radio22798_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the player state name and current
     * index when a playlist exists, in this activity's private preferences; refreshPlaylistAdapter
     * scrolls back to listIndex.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        } else
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored.
            if (i == RecyclerView.NO_POSITION)
            {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is set as current before
     * the SAVE request is sent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.SAVE", null, this, Radio22798_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", "Radio22798_playlist.json");
        Radio22798_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preference file shared by the repeat and shuffle settings, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev137436.app246764.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns "radio_event", the lowercased type with an "_event" suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText even when no title view exists, so it is still saved and
     * restored with the activity.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Moves the cursor, then starts the service only when the adapter's playlist has an item at
     * that index and the service reference exists. The title view is forgotten so the next refresh
     * re-reads the now-playing text.
     */
    private void playTrack(int i)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null && playlistadapter.playlist != null)
        {
            audioitem = playlistadapter.playlist.getItem(i);
        }
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app246764.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            // The reference can outlive the binding after onServiceDisconnected; binding again
            // with the play intent restores the connection, and onServiceConnected then refreshes
            // the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Turns service broadcasts into UI updates, ignoring every broadcast while the service plays a
     * playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.mivorio.dev137436.app246764.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app246764.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw. Preparing shows the pause
                // button with the new title and zero progress, Stopped resets progress and blanks
                // a real title, Playing refreshes everything, Paused shows play and blinks the
                // time label.
                switch (AudioService.State.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app246764.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app246764.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                } else
                {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app246764.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
            }
            if ("com.mivorio.dev137436.app246764.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" string; while stopped with a real title showing,
                // new text blanks the title instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; only ERROR shows its message, and a missing
            // message leaves the title as is.
            if (!"com.mivorio.dev137436.app246764.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app246764.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev137436.app246764.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app246764.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev137436.app246764.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio.
        if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        } else
        {
            return true;
        }
    }
}
