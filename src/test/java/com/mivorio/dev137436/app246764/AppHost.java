/*
 * The constructor clears the app's statics, routes AsyncTasks through a counting single-thread
 * executor, and creates AudioService and AudioCacheService with their binders registered. Tests
 * then drive the app and call settle, which repeats a round until one finds nothing to do: run the
 * main looper, deliver started intents, run other live loopers and wait for tasks. The running map
 * ties it together: deliverStarted reuses its instances, settle removes intent services that
 * stopped themselves, and shutdown destroys what remains.
 */
package com.mivorio.dev137436.app246764;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does Android's part for the app under Robolectric: started intents run through the app's real
 * service classes, binds are answered with the real services' binders, and loopers and
 * background tasks are run until the app is idle. External storage is mounted, and every media
 * source plays for three minutes unless a test registers otherwise.
 */
public class AppHost
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    public final AudioCacheService cacheService;
    /**
     * One live instance per service class; deliverStarted hands later starts to it, settle removes
     * stopped intent services, and shutdown destroys the rest.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Pre-incremented on each delivery, so start ids are distinct and begin at 1.
     */
    private int startId;
    /**
     * AsyncTasks run one at a time, as Android's default executor runs them, counted so that
     * settle knows when they are done.
     */
    private final AtomicInteger tasksRunning = new AtomicInteger();
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    public AppHost() throws Exception
    {
        // The app's own statics outlive a test in Robolectric's class loader.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        Radio22798_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each task is counted before queuing and uncounted in finally, so settle's wait also ends
        // when a task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRunning.incrementAndGet();
            tasks.execute(() -> {
                try
                {
                    task.run();
                }
                finally
                {
                    tasksRunning.decrementAndGet();
                }
            });
        });
        // The second argument is the preparation delay, 0, so preparing completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        audioService = bindable(AudioService.class, new Intent("com.mivorio.dev137436.app246764.audio.action.START", null, app, AudioService.class));
        // Also answers binds by component alone, whatever the intent's action, with a binder from
        // a second onBind call.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        cacheService = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Builds and creates the service, then registers what its onBind returns for exactly
     * bindIntent, so bindService with that intent connects to this instance; the instance is
     * recorded as running.
     */
    private <S extends Service> S bindable(Class<S> cls, Intent bindIntent)
    {
        S service = Robolectric.buildService(cls, bindIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, cls), service.onBind(bindIntent));
        running.put(cls, service);
        return service;
    }

    /**
     * Every local broadcast of these actions from now on, in order.
     */
    public List<Intent> record(String... actions)
    {
        // The receiver is never unregistered, so the list keeps growing until the test ends;
        // LocalBroadcastManager delivers through the main looper, so read the list after settle.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // Needed because the app's answers carry the default category, and a filter must list
        // every category an intent has in order to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    public ActivityController<Radio22798> launch(Intent intent)
    {
        ActivityController<Radio22798> controller = Robolectric.buildActivity(Radio22798.class, intent).setup();
        // setup takes the screen through create, start and resume; settle then finishes whatever
        // those started.
        settle();
        return controller;
    }

    public ActivityController<Radio22798> launch()
    {
        return launch(new Intent(app, Radio22798.class));
    }

    /**
     * Selects the screen's context menu item of this group for the row at position.
     */
    public static void chooseContextItem(Radio22798 screen, int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * What the playback service's player was last given to play.
     */
    public DataSource playerSource()
    {
        // Reads the service's private player field by reflection and asks its shadow for the last
        // data source set.
        return shadowOf((MediaPlayer)ReflectionHelpers.getField(audioService, "player")).getDataSource();
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> cls)
    {
        return (S)running.get(cls);
    }

    /**
     * Creates the service as its first start would.
     */
    public <S extends Service> S create(Class<S> cls)
    {
        S service = Robolectric.buildService(cls).create().get();
        running.put(cls, service);
        return service;
    }

    /**
     * Hands every intent started so far to its service: the running instance, or a new one.
     */
    public void deliverStarted()
    {
        Intent intent;
        // Each call removes the intent it returns, so the loop also drains starts made by services
        // while they handle earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            try
            {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                Service service = running.get(cls);
                // Robolectric lists binds among the started intents; the app binds without action.
                if (intent.getAction() == null && (service == audioService || service == cacheService))
                {
                    continue;
                }
                if (service == null)
                {
                    // A class that is not running yet, or an intent service that settle destroyed
                    // after it stopped itself, gets a new instance.
                    service = create(cls.asSubclass(Service.class));
                }
                // Flags 0 marks a normal delivery rather than a redelivery or retry.
                service.onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper, the started services, the services' own threads and AsyncTasks until
     * nothing is left to do now. Intent services that stopped themselves are destroyed.
     */
    public void settle()
    {
        // The 200-round bound turns work that keeps rescheduling itself into a test failure
        // instead of a hang.
        for (int round = 0; round < 200; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // Peeked before deliverStarted empties the queue, so a round that delivered anything
            // counts as busy.
            boolean busy = shadowOf(app).peekNextStartedService() != null;
            deliverStarted();
            // A looper's idle() waits for the message it is running too; isIdle() does not.
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // Loopers of threads that have ended are skipped, since nothing will run their
                // messages.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                {
                    shadowOf(looper).idle();
                }
            }
            // Polls every 5 ms until the executor has run every queued task; any waiting marks the
            // round busy, because tasks post their results back to the main looper.
            while (tasksRunning.get() > 0)
            {
                busy = true;
                pause(5);
            }
            for (Map.Entry<Class<?>, Service> entry : new HashMap<>(running).entrySet())
            {
                if (entry.getValue() instanceof IntentService && shadowOf(entry.getValue()).isStoppedBySelf())
                {
                    busy = true;
                    running.remove(entry.getKey());
                    // Destroyed as Android would after stopSelf; the next start for the class
                    // creates a new instance.
                    entry.getValue().onDestroy();
                }
            }
            // Ends only after a round that delivered, waited for and destroyed nothing and left no
            // due message on the main looper.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
            {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Lets the clock run on, as playback and blinking need.
     */
    public void advance(long millis)
    {
        // Moves the main looper's clock forward, running the messages that fall due, then settles
        // whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the thread's owner still sees it; the sleep is just
            // cut short.
            Thread.currentThread().interrupt();
        }
    }

    public void shutdown()
    {
        // Interrupts a running task and drops queued ones; the executor accepts no tasks
        // afterwards, so the host cannot run further AsyncTasks.
        tasks.shutdownNow();
        for (Service service : running.values())
        {
            service.onDestroy();
        }
        running.clear();
    }
}
