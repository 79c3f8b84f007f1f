/*
 * Test harness that plays the system's part for services under Robolectric. Service instances live
 * in the services map, keyed by class. Their binders go into HostContextShadow.BINDERS, and
 * intents recorded in HostContextShadow.BOUND are skipped as binds. Tests drive everything through
 * runUntil or settle, which repeatedly deliver queued starts and idle the main looper, and check
 * results with broadcasts and sent.
 */
package com.mivorio.dev540217.app739743;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app's services under Robolectric: one live instance per service
 * class, created on its first start (or by service(), which makes it bindable); started intents go to onStartCommand (an
 * IntentService then works on its own thread); a service that calls stopSelf() while starting is
 * destroyed, as the system does.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * A single counter for all services, so every start gets a distinct, increasing id starting at
     * 1.
     */
    private int startId;

    AndroidHost() {
        // A device has its external storage mounted; Robolectric starts with it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These shadow collections are static and outlive a test, so each new host empties them.
        HostContextShadow.BOUND.clear();
        HostContextShadow.BINDERS.clear();
    }

    /** A bind, not a start: Robolectric lists both among the started services. */
    private static boolean wasBound(Intent intent) {
        synchronized (HostContextShadow.BOUND) {
            for (Intent bound : HostContextShadow.BOUND) {
                if (bound.filterEquals(intent)) {
                    // Removing the match consumes one recorded bind per intent; returning at once
                    // keeps the loop from going on over the changed list.
                    HostContextShadow.BOUND.remove(bound);
                    return true;
                }
            }
        }
        return false;
    }

    /** The live instance of cls, created (and made bindable) when there is none. */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            // Stores onBind's result under the service's component name right after onCreate, once
            // per instance.
            HostContextShadow.BINDERS.put(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        }
        return cls.cast(service);
    }

    /** Delivers every intent the app started with startService. */
    void deliverStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (wasBound(intent)) {
                continue;
            }
            // Intents must name their component explicitly, because the class is loaded from that
            // name.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            // Only a plain stopSelf() during this start stops it; an IntentService's worker calls
            // stopSelf(id) after each intent. Only the IntentServices call stopSelf().
            Object shadow = Shadow.extract(service);
            if (shadow instanceof HostServiceShadow) {
                ((HostServiceShadow) shadow).plainStop = false;
            }
            service.onStartCommand(intent, 0, ++startId);
            if (shadow instanceof HostServiceShadow && ((HostServiceShadow) shadow).plainStop) {
                service.onDestroy();
                // Dropping the service from the map makes the next start or service() call build
                // and bind a fresh instance.
                services.remove(cls);
            }
        }
    }

    /** Runs the main looper and the started services until done is true, for at most 10 s. */
    void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStartedServices();
            // Idling runs the main-thread work queued so far, such as AsyncTask onPostExecute
            // calls.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives IntentService worker threads time to progress between checks.
            // The deadline is tested only after done, so a late success still counts.
            Thread.sleep(10);
        }
    }

    /** Lets the app and its services work for a second: long enough for local work. */
    void settle() throws Exception {
        // 50 rounds with a 20 ms sleep each: about one second, plus the delivery and idle time.
        for (int i = 0; i < 50; i++) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The broadcasts sent so far with that action, oldest first. */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Iterates over a copy because worker threads may broadcast while the list is read.
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Wraps broadcasts(action) as a condition for runUntil, true once at least one such broadcast
     * exists.
     */
    Callable<Boolean> sent(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !broadcasts(action).isEmpty();
            }
        };
    }
}
