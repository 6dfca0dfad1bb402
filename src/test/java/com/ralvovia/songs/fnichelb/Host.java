/*
 * Static helpers for the Robolectric tests, all working against the Robolectric application and
 * its main looper. Services the app starts wait in the shadow application's queue. nextStarted
 * takes them from that queue, and runNext builds and runs the matching IntentService. runNext then
 * idles the looper so that LocalBroadcastManager delivers what the service sent to any Broadcasts
 * registered earlier through listen. Call forgetReceivers before registering, or receivers from
 * earlier tests are still counted.
 */
package com.ralvovia.songs.fnichelb;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: runs the services that the app starts and delivers the
 * LocalBroadcastManager broadcasts that they send.
 */
final class Host {
    static final String EXTRA = "com.ralvovia.songs.fnichelb.extra.";
    static final String CACHE_BROADCAST = "com.ralvovia.songs.fnichelb.AudioCache.broadcast.";

    private Host() {
    }

    /** Drops the receivers of earlier tests, which the broadcast manager's singleton keeps. */
    static void forgetReceivers() throws Exception {
        // Sets the private static singleton field to null by reflection, so the next getInstance
        // builds a new manager that has no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs everything queued on the main looper, which is where LocalBroadcastManager hands
        // out broadcasts sent from a service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service started for cls, skipping the others started before it; null if none. */
    static Intent nextStarted(Class<?> cls) {
        Intent intent;

        // getNextStartedService removes each intent it returns, so intents skipped here for other
        // classes are gone for later calls too.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));

        return intent;
    }

    /** Runs the IntentService that the app started for cls, then delivers its broadcasts. */
    static <T extends IntentService> T runNext(Class<T> cls) {
        Intent intent = nextStarted(cls);
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        T service = Robolectric.buildIntentService(cls, intent).create().handleIntent().get();
        // Idling after handleIntent means the broadcasts sent while handling have reached the
        // receivers before this returns.
        idle();
        return service;
    }

    static Broadcasts listen(String... actions) {
        return new Broadcasts(actions);
    }

    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Every delivered intent in order of arrival; nothing ever clears it.
         */
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // An intent with no categories matches any filter, and adding CATEGORY_DEFAULT also
            // lets broadcasts that carry that category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The last broadcast of that action, after delivering those that wait. */
        Intent last(String action) {
            idle();
            Intent found = null;
            // The loop runs to the end so the latest matching intent wins; it returns null if none
            // arrived.
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    found = intent;
                }
            }
            return found;
        }
    }
}
