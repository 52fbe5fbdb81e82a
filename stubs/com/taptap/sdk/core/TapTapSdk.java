// Stand-in for the TapTap SDK's entry point (the SDK is not served to this build). init keeps the
// options; it fails when the client id or token is empty. Init callbacks hear the outcome, at
// once when init has already run.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public final class TapTapSdk {

    public static final int INIT_ERROR_MISSING_CREDENTIALS = 1;

    private static final List<TapInitCallback> sCallbacks = new ArrayList<TapInitCallback>();
    private static TapTapSdkOptions sOptions;
    private static String sInitError;

    private TapTapSdk() {
    }

    public static synchronized void init(Context context, TapTapSdkOptions options) {
        sOptions = options;
        sInitError = isEmpty(options.clientId) || isEmpty(options.clientToken)
                ? "clientId and clientToken are required" : null;
        for (TapInitCallback callback : sCallbacks) {
            report(callback);
        }
    }

    public static synchronized void addInitCallback(TapInitCallback callback) {
        sCallbacks.add(callback);
        if (sOptions != null) {
            report(callback);
        }
    }

    private static void report(TapInitCallback callback) {
        if (sInitError == null) {
            callback.onInitSuccess();
        } else {
            callback.onInitFail(INIT_ERROR_MISSING_CREDENTIALS, sInitError);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
