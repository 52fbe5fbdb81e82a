/*
 * Exercises SDKBridge's static game callback, its activity-result registry and its thread helpers.
 * Results reach the callback only after initialize receives an activity, and a throwing callback
 * does not escape sendResult. Each registered handler sees a result exactly once, even after a
 * duplicate registration or a throwing handler. Dispatch reports whether any handler claimed the
 * result. The @After method unregisters every handler a test added, because the registry is
 * reached through static calls shared by all tests.
 */
package com.caltedex.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.caltedex.sdk.Results;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SDKBridgeTest {

    /**
     * Holds every handler created through register() so that unregister() can remove it after each
     * test.
     */
    private final List<SDKBridge.IActivityResultHandler> registered = new ArrayList<SDKBridge.IActivityResultHandler>();

    @After
    public void unregister() {
        for (SDKBridge.IActivityResultHandler handler : registered) {
            SDKBridge.unregisterActivityResultHandler(handler);
        }
    }

    private SDKBridge.IActivityResultHandler register(final List<String> seen, final String name, final boolean claims) {
        // Each handler records its name, throws when the name starts with "throws", and otherwise
        // returns its claims flag.
        SDKBridge.IActivityResultHandler handler = (requestCode, resultCode, data) -> {
            seen.add(name);
            if (name.startsWith("throws")) {
                throw new IllegalStateException(name);
            }
            return claims;
        };
        registered.add(handler);
        SDKBridge.registerActivityResultHandler(handler);
        return handler;
    }

    @Test
    public void resultsReachTheCallbackOnlyOnceInitialized() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no activity and no callback the bridge stays uninitialized, and sendResult drops
        // the result without failing.
        SDKBridge.initialize(null, null);
        SDKBridge.sendResult("dropped", 0, "x");
        assertFalse(SDKBridge.isInitialized());

        Results results = new Results();
        SDKBridge.initialize(activity, results);
        assertTrue(SDKBridge.isInitialized());
        SDKBridge.sendResult("r1", 2, null);
        // A null message arrives as an empty string, giving "r1 2 " rather than "r1 2 null".
        assertEquals(List.of("r1 2 "), results.all);

        // The test passes only if sendResult keeps this callback's exception from propagating.
        SDKBridge.initialize(activity, (requestId, code, message) -> {
            throw new IllegalStateException("game side failed");
        });
        SDKBridge.sendResult("r2", 0, "ok");
    }

    @Test
    public void dispatchReachesEveryHandlerOnceAndSaysWhetherAnyClaimed() {
        List<String> seen = new ArrayList<String>();
        SDKBridge.IActivityResultHandler first = register(seen, "first", true);
        // Registering the same handler a second time must not make it run twice, as the expected
        // list shows.
        SDKBridge.registerActivityResultHandler(first);
        register(seen, "throws", false);
        register(seen, "last", false);

        // Returns true because "first" claims, yet "throws" and "last" still run, so dispatch does
        // not stop at a claim or at an exception.
        assertTrue(SDKBridge.dispatchActivityResult(1, Activity.RESULT_OK, new Intent()));
        assertEquals(List.of("first", "throws", "last"), seen);

        SDKBridge.unregisterActivityResultHandler(first);
        seen.clear();
        // With the claiming handler removed, nobody claims the result, so dispatch returns false;
        // null data is accepted.
        assertFalse(SDKBridge.dispatchActivityResult(1, Activity.RESULT_OK, null));
        assertEquals(List.of("throws", "last"), seen);
    }

    @Test
    public void tasksRunOnTheMainThreadOrOnAWorker() throws Exception {
        final List<Thread> ran = new CopyOnWriteArrayList<Thread>();
        // Called from the main thread, the task has already run by the time runOnUiThread returns.
        SDKBridge.runOnUiThread(() -> ran.add(Thread.currentThread()));
        assertEquals(List.of(Thread.currentThread()), ran);

        final CountDownLatch done = new CountDownLatch(1);
        SDKBridge.runOnWorkerThread(() -> {
            ran.add(Thread.currentThread());
            SDKBridge.runOnUiThread(() -> {
                ran.add(Thread.currentThread());
                done.countDown();
            });
        });
        // The worker's post back to the UI thread runs only when the test thread drains the main
        // looper, so the wait alternates 20 ms waits with idling.
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Entry 1 was added on the worker thread and entry 2 on the main thread.
        assertNotEquals(Thread.currentThread(), ran.get(1));
        assertEquals(Thread.currentThread(), ran.get(2));
    }
}
