/*
 * Stands in for the Android system around the app in Robolectric tests. It keeps one created
 * controller per service class and registers each bindable service's binder with the shadow
 * application, so bindService connects to that same instance. It launches screens with the
 * launcher intent and drains the shadow application's queue of started services into
 * onStartCommand. Construct one Host per test before any screen starts: the constructor resets the
 * LocalBroadcastManager singleton and registers binders that must exist before an activity binds.
 * All waiting idles the main looper, where worker threads post their results.
 */
package com.albetro.QosidahLengkap;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays on a device and Robolectric leaves to the test: one instance of
 * each service of the manifest, created when first bound or started, bound through its own binder, and
 * handed the intents that the app starts services with.
 */
public final class Host {
    /**
     * Keyed by the class passed to service(), so binding and starting reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Names of classes registered with a null action; deliverStartedServices uses it to tell
     * binding intents apart from real starts.
     */
    private final Set<String> boundWithoutAction = new HashSet<>();
    /**
     * Counts up over every delivery through this Host, so the first onStartCommand gets 1, the
     * next 2, and so on.
     */
    private int startId;
    /**
     * Lets leaveAndReturn find the controller of an activity that start or launch returned.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    public Host() {
        // A new process has a new LocalBroadcastManager; Robolectric keeps the support library's one, with
        // the receivers of the services of earlier tests.
        try {
            // Setting the static field to null makes the next getInstance build a new manager with
            // no receivers; if the field is absent, construction fails with IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Each action is registered separately, and each registration calls onBind once on the one
        // AudioService instance.
        bindable(AudioService.class, "com.albetro.QosidahLengkap.audio.action.START", "com.albetro.QosidahLengkap.audio.action.PLAY");
        // The cast passes an array holding one null, not a null array, so the loop runs once with
        // no action.
        bindable(AudioCacheService.class, (String) null);
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            // Built as the app builds its bind intent, since the shadow hands out the binder only
            // to a matching intent.
            Intent intent = new Intent(action, null, app, cls);
            if (action == null) {
                boundWithoutAction.add(cls.getName());
            }
            // service(cls) creates the service here, so it exists with its binder before any
            // screen binds.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(cls).get().onBind(intent));
        }
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        // Only the first request builds the service, and it is only created (onCreate): neither
        // started nor bound.
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        // The unchecked cast holds because each entry is built from its own key class.
        return (ServiceController<T>) controller;
    }

    /** Starts a screen as the launcher does: created, started, resumed and shown. */
    public <T extends Activity> T launch(Class<T> cls) {
        return start(cls).get();
    }

    /** Like launch; the controller then takes the screen through the rest of its life (leaving it, coming back). */
    public <T extends Activity> ActivityController<T> start(Class<T> cls) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), cls);
        // setup() takes the new activity through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, launcher).setup();
        screens.put(controller.get(), controller);
        // Runs what onCreate and onResume posted, so the caller sees a settled screen.
        idle();
        return controller;
    }

    /** The user leaves a launched screen (Home) and comes back to it: stopped, restarted, shown again. */
    public void leaveAndReturn(Activity activity) {
        // Only activities that start or launch returned are in the map; any other activity gets
        // null here and a NullPointerException.
        screens.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    /** Hands every intent started so far to its service, until none is left. */
    @SuppressWarnings("unchecked")
    public void deliverStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idles first, so work on the main looper that starts services has queued its intents
        // before the drain.
        idle();
        // The queue is read again after each delivery, so intents that a service starts while
        // handling one are delivered in the same call.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            if (intent.getAction() == null && boundWithoutAction.contains(intent.getComponent().getClassName())) {
                continue; // Robolectric lists bindService's intents too; the app starts these services with an action
            }
            try {
                // The service class is loaded from the intent's component name; an unknown class
                // becomes an IllegalStateException.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Flags are 0 and the id is pre-incremented, so a fresh Host's first delivery gets
                // start id 1.
                service(cls).get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Lets the service's posted work run before the next intent is handed over.
            idle();
        }
    }

    /** Waits as waitFor does, handing the services what the app starts meanwhile, as Android does. */
    public void serveUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each poll first delivers anything started since the last one, then tests the condition,
        // all under waitFor's deadline.
        waitFor(() -> {
            deliverStartedServices();
            return condition.getAsBoolean();
        });
    }

    /** Idles the main looper until the condition holds (work of worker threads lands there), or fails. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before idling, so a condition that already holds returns at once.
        // Otherwise it polls every 20 ms for up to 10 s: a condition that becomes true on the
        // third check costs two idles and about 40 ms of sleep.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    public static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
