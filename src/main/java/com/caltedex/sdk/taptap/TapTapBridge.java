/*
 * Static calls that link the TapTap SDK to SDKBridge. initialize must succeed first: it sets the
 * shared sInitialized flag, and getCurrentAccount, login and logout each check that flag before
 * touching the SDK. Every result goes back through SDKBridge.sendResult under the caller's
 * requestId, as a code of 0, 1 or 2 plus a string that is either account JSON or a short error
 * tag. A cached account and a successful login are both serialized by buildAccountJson, so callers
 * parse one shape.
 */
package com.caltedex.sdk.taptap;

import android.app.Activity;
import android.util.Log;

import com.caltedex.sdk.bridge.SDKBridge;
import com.taptap.sdk.core.TapTapLanguage;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapTap 渠道静态桥：把 TapTap Android SDK 的初始化、登录、登出结果经 {@link SDKBridge#sendResult} 回传。
 *
 * <p>Activity 从 {@link com.caltedex.sdk.bridge.SDKBridge#getActivity()} 获取。
 */
public class TapTapBridge {
    private static final String TAG = "TapTapBridge";

    /** 回传给 SDKBridge 的结果码。 */
    private static final int CODE_SUCCESS = 0;
    /**
     * Used only when the user backs out of login. Errors and missing data use CODE_FAILED.
     */
    private static final int CODE_CANCEL = 1;
    private static final int CODE_FAILED = 2;

    /**
     * Passed unchanged as the last TapTapSdkOptions argument.
     */
    private static final int SCREEN_ORIENTATION_DEFAULT = 1;

    /**
     * Shared by every entry point. It is written by initialize, by its catch block and by the SDK
     * init callback through setInitialized.
     */
    private static boolean sInitialized;

    private TapTapBridge() {}

    /**
     * 命中 SDK 凭证缓存时直接返回账号 JSON（与登录成功时形状相同）。
     */
    public static void getCurrentAccount(String requestId) {
        Log.i(TAG, "getCurrentAccount() called requestId=" + requestId);
        // Without this check, a call before initialize would query the SDK before TapTapSdk.init
        // has run. Here the caller gets "tap_not_initialized" instead.
        if (!sInitialized) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "tap_not_initialized");
            return;
        }
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account == null) {
            Log.i(TAG, "no cached account requestId=" + requestId);
            SDKBridge.sendResult(requestId, CODE_FAILED, "no_cached_account");
            return;
        }
        try {
            JSONObject json = buildAccountJson(account);
            // A null JSON means the account has no AccessToken. That case is reported apart from a
            // serialization exception.
            if (json == null) {
                SDKBridge.sendResult(requestId, CODE_FAILED, "credential_missing");
                return;
            }
            SDKBridge.sendResult(requestId, CODE_SUCCESS, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "getCurrentAccount JSON build failed", e);
            SDKBridge.sendResult(requestId, CODE_FAILED, "json_build_failed");
        }
    }

    /**
     * 初始化 TapTap SDK；已初始化或 SDKBridge 未就绪时直接返回。
     */
    public static void initialize(String clientId, String clientToken) {
        if (sInitialized) {
            Log.i(TAG, "already initialized");
            return;
        }
        Activity act = SDKBridge.getActivity();
        // Nothing is sent back on this path. The flag stays false, so later calls answer
        // "tap_not_initialized".
        if (act == null) {
            Log.e(TAG, "initialize failed: SDKBridge not ready");
            return;
        }
        try {
            TapTapSdkOptions options =
                    new TapTapSdkOptions(
                            clientId,
                            clientToken,
                            0,
                            null,
                            true,
                            TapTapLanguage.AUTO,
                            SCREEN_ORIENTATION_DEFAULT);

            TapTapSdk.init(act.getApplicationContext(), options);
            // The flag is raised right after init returns, so login can proceed before the async
            // callback fires. onInitFail then lowers it again.
            sInitialized = true;
            TapTapSdk.addInitCallback(
                    new TapInitCallback() {
                        @Override
                        public void onInitSuccess() {
                            setInitialized(true);
                            Log.i(TAG, "init success");
                        }

                        @Override
                        public void onInitFail(int code, String error) {
                            setInitialized(false);
                            Log.e(TAG, "init fail code=" + code + " msg=" + error);
                        }
                    });
            Log.i(TAG, "initialize called clientId=" + clientId);
        } catch (Throwable t) {
            Log.e(TAG, "initialize failed", t);
            // Any throw from the options, from init or from adding the callback leaves the bridge
            // uninitialized, so initialize can be retried.
            sInitialized = false;
        }
    }

    /**
     * 发起 TapTap 登录。
     *
     * @param requestId  请求唯一标识，登录结果回调时透传
     * @param scopes     TapTap OAuth scope，逗号分隔；为空时使用 public_profile
     */
    public static void login(String requestId, String scopes) {
        Log.i(TAG, "login() called requestId=" + requestId + " scopes=" + scopes);
        if (!sInitialized) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "tap_not_initialized");
            return;
        }
        Activity act = SDKBridge.getActivity();
        if (act == null) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "bridge_not_initialized");
            return;
        }
        // For example, "public_profile,user_friends" gives two scopes, while null or "" gives just
        // public_profile. split does not trim, so "a, b" keeps the leading space in " b".
        String[] scopeArray =
                (scopes != null && !scopes.isEmpty()) ? scopes.split(",") : new String[] {"public_profile"};

        // requestId is captured, so each callback answers only the request that started it.
        TapTapCallback<TapTapAccount> callback =
                new TapTapCallback<TapTapAccount>() {
                    @Override
                    public void onSuccess(TapTapAccount account) {
                        Log.i(TAG, "login onSuccess requestId=" + requestId);
                        try {
                            JSONObject json = buildLoginAccountJson(account);
                            if (json == null) {
                                SDKBridge.sendResult(requestId, CODE_FAILED, "credential_missing");
                                return;
                            }
                            SDKBridge.sendResult(requestId, CODE_SUCCESS, json.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "login JSON build failed", e);
                            SDKBridge.sendResult(requestId, CODE_FAILED, "json_build_failed");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "login onCancel requestId=" + requestId);
                        SDKBridge.sendResult(requestId, CODE_CANCEL, "user_cancel");
                    }

                    @Override
                    public void onFail(TapTapException error) {
                        // A null error gives "tap_error:", and a null message gives
                        // "tap_error:null" through String.valueOf.
                        String msg = (error != null) ? String.valueOf(error.getMessage()) : "";
                        Log.i(TAG, "login onFail requestId=" + requestId + " reason=" + msg);
                        SDKBridge.sendResult(requestId, CODE_FAILED, "tap_error:" + msg);
                    }
                };

        // The SDK runs the login flow with the bridge Activity. The callback above then delivers
        // exactly one of the success, cancel or fail outcomes.
        TapTapLogin.loginWithScopes(act, scopeArray, callback);
    }

    /**
     * 未初始化时跳过；初始化后清除 SDK 登录状态。
     */
    public static void logout() {
        // Logout sends no result, so a call before initialize is only logged.
        if (!sInitialized) {
            Log.w(TAG, "logout called but not initialized");
            return;
        }
        TapTapLogin.logout();
        Log.i(TAG, "logout done");
    }

    // ==================== 内部：JSON 序列化（登录结果 + 缓存命中共用） ====================

    /**
     * AccessToken 缺失时返回 null，调用方按 CODE_FAILED("credential_missing") 处理。
     */
    private static JSONObject buildAccountJson(TapTapAccount account) throws JSONException {
        AccessToken accessToken = account.getAccessToken();
        // Without a token there is no credential to return, so null lets each caller send
        // "credential_missing".
        if (accessToken == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        // Each null field becomes "", so when a token exists all eight keys are always present. A
        // caller can read them without first checking that they exist.
        json.put("token", accessToken.getMacKey() != null ? accessToken.getMacKey() : "");
        json.put("kid", accessToken.getKid() != null ? accessToken.getKid() : "");
        json.put("mac_algorithm", accessToken.getMacAlgorithm() != null ? accessToken.getMacAlgorithm() : "");
        json.put("token_type", accessToken.getTokenType() != null ? accessToken.getTokenType() : "");
        // The account identity fields follow the four token fields, in the same flat object.
        json.put("openId", account.getOpenId() != null ? account.getOpenId() : "");
        json.put("unionId", account.getUnionId() != null ? account.getUnionId() : "");
        json.put("name", account.getName() != null ? account.getName() : "");
        json.put("avatar", account.getAvatar() != null ? account.getAvatar() : "");
        return json;
    }

    /** 供 SDK 初始化回调更新初始化状态。 */
    static void setInitialized(boolean flag) {
        // Called from the init callbacks. A failure there lowers the flag that initialize raised.
        sInitialized = flag;
    }

    /** 供登录回调构建账号 JSON；序列化异常原样抛给调用方。 */
    static JSONObject buildLoginAccountJson(TapTapAccount account) throws JSONException {
        // Delegates directly, so a login result and a cached account produce the same JSON.
        return buildAccountJson(account);
    }
}
