/*
 * Drives QQBridge login and logout with the Tencent SDK while the test answers for the QQ app.
 * Each test clears QQBridge's private static sInstance by reflection, builds a
 * CustomUnityPlayerActivity and gives it to SDKBridge. Login starts an activity for result. The
 * helper checks the app id and scope on that request, then feeds an answer back through the Unity
 * host, which passes it to the registered handlers. The outcome reaches Results as the request id,
 * a code and a message.
 */
package com.caltedex.sdk.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.caltedex.happycitizen.cn.android.CustomUnityPlayerActivity;
import com.caltedex.sdk.Results;
import com.caltedex.sdk.bridge.SDKBridge;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** The test plays the QQ app: it answers the authorization request with an activity result. */
@RunWith(RobolectricTestRunner.class)
public class QQBridgeTest {

    private final Results results = new Results();
    private CustomUnityPlayerActivity activity;
    private Field instance;

    @Before
    public void setUp() throws Exception {
        // Resetting the singleton means initialize() must run again in each test, and the
        // not-initialized path can be tested.
        instance = QQBridge.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The Unity host is needed because its onActivityResult is what passes QQ's answer on.
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        SDKBridge.initialize(activity, results);
    }

    /** Logs in, checks what QQ was asked, and gives QQ's result to the Unity host. */
    private void loginAndAnswer(String requestId, int resultCode, Intent answer) {
        QQBridge.login(requestId);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("1101234567", asked.intent.getStringExtra(Tencent.EXTRA_APP_ID));
        assertEquals("get_simple_userinfo", asked.intent.getStringExtra(Tencent.EXTRA_SCOPE));
        // Answering with the same request intent lets Robolectric match the original request code.
        shadowOf(activity).receiveResult(asked.intent, resultCode, answer);
    }

    private static Intent response(String json) {
        return new Intent().putExtra(Tencent.EXTRA_RESPONSE, json);
    }

    @Test
    public void loginAnswersWhatQQReturnsThroughTheUnityHostAndLogoutEndsTheSession() throws Exception {
        // Before initialize, login answers code 2 with "not_initialized" instead of starting QQ.
        QQBridge.login("q0");
        assertEquals("q0 2 not_initialized", results.last());

        QQBridge.initialize("1101234567", "com.caltedex.happycitizen.cn.android.fileprovider");
        loginAndAnswer("q1", Activity.RESULT_OK, response("{\"openid\":\"OPEN1\",\"access_token\":\"TOKEN1\",\"expires_in\":\"7776000\"}"));
        // QQ's openid and access_token are renamed to openId and accessToken, and expires_in is
        // left out of the message.
        assertEquals("q1 0 {\"openId\":\"OPEN1\",\"accessToken\":\"TOKEN1\"}", results.last());

        // Reads the private mTencent field off the singleton to confirm that login set a session
        // and logout cleared it.
        Field tencentField = QQBridge.class.getDeclaredField("mTencent");
        tencentField.setAccessible(true);
        Tencent tencent = (Tencent) tencentField.get(instance.get(null));
        assertTrue(tencent.isSessionValid());
        QQBridge.logout();
        assertFalse(tencent.isSessionValid());
    }

    @Test
    public void cancelMissingTokenAndErrorAnswers() {
        QQBridge.initialize("1101234567", "com.caltedex.happycitizen.cn.android.fileprovider");
        // A cancelled result with no data answers code 1 with "user_cancel".
        loginAndAnswer("q2", Activity.RESULT_CANCELED, null);
        // A response without access_token answers code 2 with "empty_token".
        loginAndAnswer("q3", Activity.RESULT_OK, response("{\"openid\":\"OPEN3\"}"));
        // An error reply answers code 2 with the error code as its message; the error text is not
        // included.
        loginAndAnswer("q4", Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_ERROR_CODE, 110405)
                .putExtra(Tencent.EXTRA_ERROR_MESSAGE, "denied"));
        assertEquals("q2 1 user_cancel", results.all.get(0));
        assertEquals("q3 2 empty_token", results.all.get(1));
        assertEquals("q4 2 110405", results.all.get(2));
    }
}
