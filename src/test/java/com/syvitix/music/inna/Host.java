/*
 * Sets up the parts of an Android host that a Robolectric test needs around the app's own
 * services. Each Host clears the shared local broadcaster, makes MediaPlayer report durations from
 * the durations map, and registers the screen's service binds, which creates those services at
 * once. Tests call launch, and launch calls idle. idle hands started-service intents to the
 * controllers in the services map, drains the main looper, and waits until worker loopers and
 * AsyncTask threads are quiet. The services map and startId are shared by service, bind and
 * deliver, so each service class has exactly one instance per Host.
 */
package com.syvitix.music.inna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out: it creates each service that the app
 * starts or binds, hands it its intents, and runs the app until it is idle. MediaPlayer stands in
 * for the audio device and is told each data source's duration here.
 */
final class Host {
    /** Duration that MediaPlayer reports for every data source, unless a test sets another. */
    static final int DURATION = 180000;

    /**
     * The current test's application; both test classes reach files, preferences and broadcasts
     * through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The media info provider reads this map each time a source is opened, so a test may add
     * entries after the Host is built, as long as it does so before the track is tapped.
     */
    final Map<DataSource, Integer> durations = new HashMap<>();
    /**
     * Keyed by class name, so service and deliver find the same controller whether the class came
     * from a literal or from Class.forName on an intent's component.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * deliver compares against these with filterEquals, which looks at action, data, type, class
     * and categories but not at extras.
     */
    private final List<Intent> bindOnlyIntents = new ArrayList<>();
    /**
     * Counts onStartCommand calls across all services; because deliver pre-increments it, the
     * first start id is 1.
     */
    private int startId;

    Host() {
        // LocalBroadcastManager keeps one instance per JVM: a new one per Host, so that the receivers of
        // an earlier test's screens hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The provider is a static hook, so each new Host replaces the one installed by an earlier
        // test; a test that installs its own provider afterwards replaces this one, and the
        // durations map is then no longer read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer duration = durations.get(source);
            // The second argument is the preparation delay, zero here; a source with no entry
            // reports 180000 ms, which the screen shows as 3:00.
            return new ShadowMediaPlayer.MediaInfo(duration != null ? duration : DURATION, 0);
        });
        // The screen binds these two, with these intents; the system would create them on the first bind.
        bind(new Intent("com.syvitix.music.inna.audio.action.START", null, app, AudioService.class), true);
        // Same component as the START bind but a different action, so filterEquals tells the two
        // apart; this one is not bind-only, so deliver passes it to onStartCommand when it shows
        // up among the started intents.
        bind(new Intent("com.syvitix.music.inna.audio.action.PLAY", null, app, AudioService.class), false);
        // Has no action; bind relies on that to pick AudioCacheService.
        bind(new Intent(app, AudioCacheService.class), true);
    }

    /**
     * Robolectric lists a bound intent among the started ones; an intent the app only binds with
     * is not handed to onStartCommand.
     */
    private void bind(Intent intent, boolean bindOnly) {
        // The class is inferred from the action: only the cache service is bound without one, so
        // any intent that has an action is treated as an AudioService bind.
        Class<? extends Service> type = intent.getAction() == null ? AudioCacheService.class : AudioService.class;
        // service(type) creates the service here, during Host construction, and its onBind result
        // is what bindService will return for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
        if (bindOnly) {
            bindOnlyIntents.add(intent);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create() runs onCreate once; later calls return the same instance for the whole life of
        // this Host.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Starts the launcher activity as the home screen does, with the given extras. */
    ActivityController<Audio533287> launch(Intent extras) {
        // The launcher intent comes from the manifest; any extras are merged into it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start, resume and visible, and idle then lets
        // the services it started or bound finish before the test looks.
        ActivityController<Audio533287> controller = Robolectric.buildActivity(Audio533287.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Delivers started services' intents and runs the main looper until nothing is left to do: no
     * intent waits, and no service or task thread is working.
     */
    void idle() {
        ShadowApplication shadowApp = shadowOf(app);
        // A 20-second wall-clock cap ends the loop even if some thread never settles; idle then
        // just returns, without failing.
        long deadline = System.currentTimeMillis() + 20000;
        // Three passes in a row with nothing to do are required, because work on one thread may
        // post back to another a moment later.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            // Drains every started intent, including any that delivery itself starts, and marks
            // the pass busy once at least one was handed over.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; busy = true) {
                deliver(intent);
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                // Runs the main-looper tasks that are due now; delayed posts are left for a test
                // to reach by advancing the clock.
                main.idle();
                busy = true;
            }
            // A pass that ran nothing still counts as busy while any background looper or task
            // thread is working.
            busy |= backgroundBusy();
            quiet = busy ? 0 : quiet + 1;
            // Sleeps briefly while busy and longer when quiet, so background threads get time to
            // run before the next check.
            sleep(busy ? 5 : 15);
        }
    }

    /**
     * Robolectric also records bind-only intents as started; these are dropped here, and every
     * other intent goes to its service's onStartCommand.
     */
    private void deliver(Intent intent) {
        for (Intent bound : bindOnlyIntents) {
            if (bound.filterEquals(intent)) {
                return;
            }
        }
        try {
            // The component's class name picks the service; a name that cannot be loaded is turned
            // into an IllegalStateException.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Creates the controller if it is missing, so the lookup on the next line cannot
            // return null.
            service(type);
            ServiceController<? extends Service> controller = services.get(type.getName());
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A service's worker looper or a task thread that is still running or has work queued. */
    private static boolean backgroundBusy() {
        // A non-main looper counts as busy if it has queued work, or if its thread is running or
        // blocked on a lock.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && (!shadowOf(looper).isIdle() || working(looper.getThread()))) {
                return true;
            }
        }
        // AsyncTask pool threads are found by their name prefix; an idle one waits for work and so
        // does not count.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask") && working(thread)) {
                return true;
            }
        }
        return false;
    }

    private static boolean working(Thread thread) {
        Thread.State state = thread.getState();
        // Only RUNNABLE and BLOCKED count as working; WAITING and TIMED_WAITING threads count as
        // idle.
        return state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see it; the sleep only ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
