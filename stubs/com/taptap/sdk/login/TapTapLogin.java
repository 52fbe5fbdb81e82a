// Stand-in for the TapTap SDK's login (the SDK is not served to this build). Sign-in needs the
// TapTap client, which is not here: without one, loginWithScopes fails. Only a test's own call to
// setClient plays that client, which approves with an account, cancels or fails. An approved
// account is the current account until logout.
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public final class TapTapLogin {

    /** The TapTap client's part of a sign-in. */
    public interface Client {
        void authorize(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback);
    }

    private static Client sClient;
    private static volatile TapTapAccount sCurrentAccount;

    private TapTapLogin() {
    }

    public static void setClient(Client client) {
        sClient = client;
    }

    public static TapTapAccount getCurrentTapAccount() {
        return sCurrentAccount;
    }

    public static void loginWithScopes(Activity activity, String[] scopes, final TapTapCallback<TapTapAccount> callback) {
        Client client = sClient;
        // Without a client, this stub fails at once, whereas TapTap's SDK falls back to signing in
        // on a web page.
        if (client == null) {
            callback.onFail(new TapTapException("TapTap client not available"));
            return;
        }
        client.authorize(activity, scopes, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
                sCurrentAccount = account;
                callback.onSuccess(account);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFail(TapTapException exception) {
                callback.onFail(exception);
            }
        });
    }

    public static void logout() {
        sCurrentAccount = null;
    }
}
