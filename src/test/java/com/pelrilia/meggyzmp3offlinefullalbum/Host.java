/*
 * Stands in for Android when service tests run under Robolectric. start creates each service once
 * per class name, then calls onStartCommand on every start. waitFor pumps the main looper and
 * starts the services requested meanwhile until a condition holds, and await takes matching
 * broadcasts out of the list the receiver fills. A test must close its Host afterwards, since the
 * receiver stays registered with the app-wide LocalBroadcastManager.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service that is asked for, one instance a class
 * as Android keeps it, and collects the local broadcasts of the given actions (after a prefix).
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver; await removes each intent it returns, so the list
     * holds only broadcasts not yet taken.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final String prefix;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Shared by all services and pre-incremented, so start ids run 1, 2, 3 across the whole test.
     */
    private int startId;

    Host(String prefix, String... actions) {
        this.prefix = prefix;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // All of an intent's categories must be in the filter for the intent to match, so this
        // also admits broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Stops every service and stops listening: LocalBroadcastManager outlives a test.
     */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // The intent must name its component explicitly; the class name both keys the map and is
        // loaded by reflection.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // create() runs onCreate only when the class is first started; later starts reuse
                // the instance.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        return (T) service;
    }

    /**
     * Stops a running service, as stopService does.
     */
    void stop(Class<? extends Service> serviceClass) {
        // The class must be running: remove returns null otherwise, and the call throws
        // NullPointerException.
        services.remove(serviceClass.getName()).onDestroy();
    }

    /**
     * Runs the main looper and the services started meanwhile until the condition holds.
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Robolectric only queues the startService calls made during the looper run; draining
            // them here lets one service start another.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the final pass
            // still succeeds; the failure lists the broadcasts collected so far.
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts: " + broadcasts);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Takes the first broadcast of the action, waiting for it.
     */
    Intent await(String action) {
        // A one-slot array, because the lambda may capture only effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : broadcasts) {
                if ((prefix + action).equals(intent.getAction())) {
                    found[0] = intent;
                    // Returning right after the removal leaves the loop before the list changes
                    // under it, and taking the first match gives repeated awaits of one action its
                    // broadcasts in arrival order.
                    return broadcasts.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }
}
