/*
 * Runs QQ login through the Tencent SDK and reports the outcome through SDKBridge.sendResult under
 * the caller's requestId. A single lazily created instance holds the Tencent object and the id of
 * the one login in progress. initialize builds Tencent from the application context of SDKBridge's
 * Activity and registers the instance for activity results. login stores the requestId and starts
 * authorization on the main thread. The SDK answers through mLoginListener, either directly or
 * through onActivityResult, and every listener path except onWarning ends in finish, which clears
 * the pending id and sends one result.
 */
package com.caltedex.sdk.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caltedex.sdk.bridge.SDKBridge;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ 登录桥接（仅登录，不做支付）。单例，桥接层内部持有。
 * <p>
 * 调用入口:
 * <ol>
 *     <li>{@link #initialize(String, String)} ：用 appId 初始化 Tencent 实例并注册 Activity 结果回调；</li>
 *     <li>{@link #login(String)} ：拉起 QQ 授权，结束后经 SDKBridge 回调。</li>
 * </ol>
 * <p>
 * 回调码：
 * <ul>
 *     <li>{@link #CODE_SUCCESS}: 0</li>
 *     <li>{@link #CODE_CANCEL}:  1</li>
 *     <li>{@link #CODE_FAILED}:  2</li>
 * </ul>
 * success 的 msg 为 {@code {"openId":"...","accessToken":"..."}}（JSON 字符串）。
 */
public class QQBridge implements SDKBridge.IActivityResultHandler {

    private static final String TAG = "QQBridge";

    private static final int CODE_SUCCESS = 0;
    private static final int CODE_CANCEL = 1;
    private static final int CODE_FAILED = 2;

    /**
     * Created on first use by instance() and kept for the rest of the process.
     */
    private static QQBridge sInstance;

    /** QQ 登录 SDK 实例。 */
    private Tencent mTencent;

    /** 当前未完成的登录请求 requestId。 */
    private String mPendingRequestId;

    /**
     * The same listener is given to login and to onActivityResultData, so results reach finish by
     * whichever path the SDK uses.
     */
    private final IUiListener mLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // Anything that is not a JSONObject, including null, is reported as failure
            // "bad_response".
            if (!(response instanceof JSONObject)) {
                finish(CODE_FAILED, "bad_response");
                return;
            }
            JSONObject json = (JSONObject) response;
            // optString returns "" for a missing key, so a response without openid or access_token
            // ends in "empty_token" rather than an exception.
            String openId = json.optString("openid");
            String accessToken = json.optString("access_token");
            String expiresIn = json.optString("expires_in");
            if (openId.isEmpty() || accessToken.isEmpty()) {
                finish(CODE_FAILED, "empty_token");
                return;
            }
            // 把授权结果存入 Tencent 实例
            if (mTencent != null) {
                // Storing the session on the Tencent object lets later SDK calls on this instance
                // use it; this is skipped when mTencent is null.
                mTencent.setOpenId(openId);
                mTencent.setAccessToken(accessToken, expiresIn);
            }
            // Built by concatenation: openid "A1" with token "T9" gives
            // {"openId":"A1","accessToken":"T9"}; expires_in is not included.
            String msg = "{\"openId\":\"" + openId + "\",\"accessToken\":\"" + accessToken + "\"}";
            finish(CODE_SUCCESS, msg);
        }

        @Override
        public void onError(UiError uiError) {
            // The log gets both code and message, but the callback gets only the error code as
            // text, for example "-6"; a null error sends "unknown".
            String msg = uiError == null ? "null" : (uiError.errorCode + " " + uiError.errorMessage);
            Log.e(TAG, "\u767b\u5f55\u5931\u8d25: " + msg);
            finish(CODE_FAILED, uiError == null ? "unknown" : String.valueOf(uiError.errorCode));
        }

        @Override
        public void onCancel() {
            finish(CODE_CANCEL, "user_cancel");
        }

        @Override
        public void onWarning(int code) {
            // Warnings are only logged and do not call finish, so the login stays pending.
            Log.w(TAG, "onWarning: " + code);
        }
    };

    private QQBridge() {
    }

    /**
     * synchronized so that concurrent first calls create a single instance.
     */
    private static synchronized QQBridge instance() {
        if (sInstance == null) {
            sInstance = new QQBridge();
        }
        return sInstance;
    }

    // ------------------------------------------------------------------
    // 静态入口
    // ------------------------------------------------------------------

    /**
     * 初始化 QQ SDK（仅登录）。须在任何 login 之前调用。
     *
     * @param appId       QQ 开放平台 appId
     * @param authorities 传给 Tencent.createInstance 的 FileProvider authorities
     */
    public static void initialize(String appId, String authorities) {
        QQBridge bridge = instance();
        Activity activity = SDKBridge.getActivity();
        // Returning here leaves mTencent null, so a later login reports "not_initialized".
        if (activity == null) {
            Log.e(TAG, "\u521d\u59cb\u5316\u5931\u8d25\uff1aSDKBridge \u672a\u5c31\u7eea");
            return;
        }

        Tencent.setIsPermissionGranted(true);
        // Calling initialize again replaces mTencent, while the handler stays registered once
        // because of the duplicate check in registerActivityResultHandler.
        bridge.mTencent = Tencent.createInstance(appId, activity.getApplicationContext(), authorities);
        SDKBridge.registerActivityResultHandler(bridge);
        Log.i(TAG, "\u521d\u59cb\u5316\u5b8c\u6210, appId=" + appId);
    }

    public static void login(final String requestId) {
        Log.i(TAG, "login() called requestId=" + requestId);
        final QQBridge bridge = instance();
        // Both checks report failure on the calling thread and leave any pending id untouched.
        if (bridge.mTencent == null) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "not_initialized");
            return;
        }
        final Activity activity = SDKBridge.getActivity();
        if (activity == null) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "no_activity");
            return;
        }

        // Only one login can be pending: a new call overwrites the stored id, and the next
        // listener result is reported under the newest id. The id is set before posting so the
        // callback can always find it.
        bridge.mPendingRequestId = requestId;

        // QQ 登录 SDK 在主线程拉起授权页
        SDKBridge.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener receives the outcome later; if this call throws, finish reports
                    // failure and clears the pending id.
                    bridge.mTencent.login(activity, "get_simple_userinfo", bridge.mLoginListener);
                } catch (Throwable t) {
                    Log.e(TAG, "login \u5f02\u5e38", t);
                    bridge.finish(CODE_FAILED, "exception:" + t.getMessage());
                }
            }
        });
    }

    public static void logout() {
        QQBridge bridge = instance();
        // The Activity is used only for its application context; without it or Tencent nothing
        // happens and no result is sent.
        Context context = SDKBridge.getActivity();
        if (bridge.mTencent != null && context != null) {
            bridge.mTencent.logout(context.getApplicationContext());
        }
    }

    // ------------------------------------------------------------------
    // 实现
    // ------------------------------------------------------------------

    private void finish(int code, String msg) {
        // Reading and clearing the id means a repeated callback for the same login finds null and
        // is ignored, so each login gets at most one result from here.
        String requestId = mPendingRequestId;
        mPendingRequestId = null;
        if (requestId == null) {
            Log.w(TAG, "\u6536\u5230\u56de\u8c03\u4f46\u65e0\u5f85\u5b8c\u6210\u8bf7\u6c42\uff0c\u5ffd\u7565");
            return;
        }
        Log.i(TAG, "\u767b\u5f55\u5b8c\u6210 requestId=" + requestId + " code=" + code);
        SDKBridge.sendResult(requestId, code, msg);
    }

    // ------------------------------------------------------------------
    // SDKBridge.IActivityResultHandler 实现
    // ------------------------------------------------------------------

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 交给 Tencent.onActivityResultData 处理登录回调
        return Tencent.onActivityResultData(requestCode, resultCode, data, mLoginListener);
    }
}
