/*
 * Checks AlipayBridge against the Alipay SDK under Robolectric. initEnv switches the SDK's sandbox
 * flag, and pay refuses to run before the bridge has an activity or when the order string is
 * empty. A real pay call runs off the main thread and answers with the SDK's own status and memo.
 * Every answer is read back from the Results recorder given to SDKBridge.initialize.
 */
package com.caltedex.sdk.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alipay.sdk.app.EnvUtils;
import com.caltedex.sdk.Results;
import com.caltedex.sdk.bridge.SDKBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlipayBridgeTest {

    @Test
    public void initEnvSwitchesTheSdkBetweenSandboxAndOnline() {
        AlipayBridge.initEnv(true);
        assertTrue(EnvUtils.isSandBox());
        AlipayBridge.initEnv(false);
        assertFalse(EnvUtils.isSandBox());
    }

    @Test
    public void payChecksTheBridgeAndTheOrderFirst() {
        Results results = new Results();
        // A null activity leaves SDKBridge uninitialized, so pay answers code 2 with
        // "bridge_not_initialized" while the callback still receives it.
        SDKBridge.initialize(null, results);
        AlipayBridge.pay("p1", "app_id=1");
        assertEquals("p1 2 bridge_not_initialized", results.last());

        SDKBridge.initialize(Robolectric.buildActivity(Activity.class).setup().get(), results);
        AlipayBridge.pay("p2", "");
        assertEquals("p2 2 empty_order_string", results.last());
    }

    @Test
    public void payRunsTheSdkOnAWorkerAndAnswersItsStatusAndMemo() throws Exception {
        Results results = new Results();
        SDKBridge.initialize(Robolectric.buildActivity(Activity.class).setup().get(), results);
        AlipayBridge.initEnv(true);
        // Advances the main looper clock ten seconds and runs everything that falls due before the
        // pay call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlipayBridge.pay("p3", "app_id=2021000000000000&method=alipay.trade.app.pay&sign=test");
        // Polls for up to 600 × 50 ms = 30 s, idling the main looper each round so an answer
        // posted back from the worker gets delivered.
        for (int i = 0; i < 600 && results.all.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Alipay's servers can't be reached from here: the SDK's own failure status comes back.
        assertTrue(results.last(), results.last().matches("p3 2 [0-9]{4}\\|.+"));
    }
}
