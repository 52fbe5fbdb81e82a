/*
 * Tests TapTapBridge with TapTapLogin's client replaced by a lambda. The lambda records the scopes
 * it is asked for and answers with an account, a cancel or a failure. setUp clears the bridge's
 * initialized flag and gives SDKBridge a Unity host. tearDown removes the client and logs out,
 * because both are static calls. Initialization goes through the main looper, so the helper idles
 * it before any call. The tests cover scope parsing, the JSON an account becomes, caching until
 * logout, the failure codes, and how a failed initialize blocks later calls.
 */
package com.caltedex.sdk.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltedex.happycitizen.cn.android.CustomUnityPlayerActivity;
import com.caltedex.sdk.Results;
import com.caltedex.sdk.bridge.SDKBridge;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The test plays the TapTap client through TapTapLogin.setClient. */
@RunWith(RobolectricTestRunner.class)
public class TapTapBridgeTest {

    /**
     * Every field gets a distinct value, so the JSON assertion shows which account field feeds
     * which key.
     */
    private static final TapTapAccount ACCOUNT = new TapTapAccount(
            new AccessToken("KID", "MACKEY", "hmac-sha-1", "mac"), "OPEN", "UNION", "Tap Player", "https://img.example/a.png");

    private final Results results = new Results();
    private final List<String> scopesAsked = new ArrayList<String>();

    @Before
    public void setUp() {
        // Clears the flag so each test's initialize call decides whether the bridge is ready.
        TapTapBridge.setInitialized(false);
        SDKBridge.initialize(Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get(), results);
    }

    @After
    public void tearDown() {
        TapTapLogin.setClient(null);
        TapTapLogin.logout();
    }

    /** A TapTap client that approves with the account, cancels (null) or fails with the exception. */
    private void client(final Object answer) {
        TapTapLogin.setClient((activity, scopes, callback) -> {
            // Arrays.toString records the exact array, keeping any spaces left inside each scope.
            scopesAsked.add(Arrays.toString(scopes));
            if (answer instanceof TapTapAccount) {
                callback.onSuccess((TapTapAccount) answer);
            } else if (answer == null) {
                callback.onCancel();
            } else {
                callback.onFail((TapTapException) answer);
            }
        });
    }

    private void initialize(String clientToken) {
        TapTapBridge.initialize("CLIENT", clientToken);
        // Runs the main-thread work queued by initialize, so the next bridge call sees its
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginAnswersTheAccountWhichStaysCurrentUntilLogout() throws Exception {
        initialize("TOKEN");
        TapTapBridge.getCurrentAccount("a0");
        assertEquals("a0 2 no_cached_account", results.last());

        client(ACCOUNT);
        // A null scope string becomes the single scope [public_profile].
        TapTapBridge.login("t1", null);
        // The string is split on commas without trimming, so " user_friends" keeps its space and
        // prints as "public_profile,  user_friends".
        TapTapBridge.login("t2", "public_profile, user_friends");
        assertEquals(List.of("[public_profile]", "[public_profile,  user_friends]"), scopesAsked);
        // Strips the "t2 0 " prefix, leaving only the account JSON.
        String json = results.last().substring("t2 0 ".length());
        JSONObject account = new JSONObject(json);
        // The token's second argument becomes "token", its first "kid", and the open id, union id,
        // name and avatar map across unchanged.
        assertEquals("MACKEY KID hmac-sha-1 mac OPEN UNION Tap Player https://img.example/a.png",
                account.getString("token") + " " + account.getString("kid") + " " + account.getString("mac_algorithm")
                        + " " + account.getString("token_type") + " " + account.getString("openId") + " "
                        + account.getString("unionId") + " " + account.getString("name") + " " + account.getString("avatar"));

        TapTapBridge.getCurrentAccount("a1");
        // The account from the last login stays cached and comes back as the same JSON.
        assertEquals("a1 0 " + json, results.last());
        TapTapBridge.logout();
        TapTapBridge.getCurrentAccount("a2");
        assertEquals("a2 2 no_cached_account", results.last());
    }

    @Test
    public void missingCredentialCancelAndFailureAnswers() {
        initialize("TOKEN");
        // An account with a null access token answers code 2 with "credential_missing".
        client(new TapTapAccount(null, "OPEN", null, null, null));
        TapTapBridge.login("t3", "");
        client(null);
        TapTapBridge.login("t4", "");
        client(new TapTapException("network down"));
        TapTapBridge.login("t5", "");
        // A cancel answers code 1, and a failure answers code 2 with its message after
        // "tap_error:".
        assertEquals(List.of("t3 2 credential_missing", "t4 1 user_cancel", "t5 2 tap_error:network down"), results.all);
    }

    @Test
    public void afterAFailedInitEveryCallStopsAtTheInitializedCheck() {
        initialize("TOKEN");
        client(ACCOUNT);
        TapTapBridge.login("t6", null);
        TapTapBridge.setInitialized(false);
        // With its flag cleared and an empty client token, the bridge stays uninitialized.
        initialize("");
        TapTapBridge.login("t7", null);
        TapTapBridge.getCurrentAccount("a3");
        TapTapBridge.logout();
        // Index 0 holds t6's successful login; logout adds no answer of its own.
        assertEquals(List.of("t7 2 tap_not_initialized", "a3 2 tap_not_initialized"), results.all.subList(1, 3));
        // The earlier account is still current, so the blocked logout never reached TapTapLogin.
        assertNotNull(TapTapLogin.getCurrentTapAccount());
    }
}
