/*
 * Bridges WeChat login and payment to the SDK's result channel. initialize creates and registers
 * one shared IWXAPI. login and pay check that API and the installed app, store the caller's
 * request id in a static slot, then send the request. WeChat's reply comes back through
 * onAuthResult or onPayResult, which map its error code to success, cancel or failure and pass it
 * to finish or finishPay. Those consume the stored id once, and a reply with nothing pending is
 * dropped. Login and payment keep separate slots, and a second call of the same kind before its
 * reply overwrites the earlier id.
 */
package com.caltedex.sdk.wechat;

import android.content.Context;
import android.util.Log;

import com.caltedex.sdk.bridge.SDKBridge;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatBridge {

    private static final String TAG = "WeChatBridge";

    private static final String SCOPE_USERINFO = "snsapi_userinfo";

    /**
     * Result codes sent through SDKBridge.sendResult, for every outcome reported by this class.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_CANCEL = 1;
    private static final int CODE_FAILED = 2;

    private static IWXAPI sApi;
    private static String sAppId;
    private static String sPendingRequestId;
    private static String sPendingPayRequestId;

    private WeChatBridge() {}

    public static IWXAPI getApi() {
        return sApi;
    }

    public static void initialize(String appId) {
        // Registration is skipped only when the same appId is already set up, and a different
        // appId builds a fresh API. appId must not be null, since equals is called on it.
        if (sApi != null && appId.equals(sAppId)) {
            Log.i(TAG, "已初始化，跳过重复注册 appId=" + appId);
            return;
        }
        // Without an activity nothing changes, so if this is the first call, later login or pay
        // calls report not_initialized.
        Context context = SDKBridge.getActivity();
        if (context == null) {
            Log.e(TAG, "初始化失败：SDKBridge 未就绪");
            return;
        }
        sAppId = appId;
        sApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        boolean registered = sApi.registerApp(appId);
        Log.i(TAG, "初始化完成, appId=" + appId + ", registered=" + registered);
    }

    public static boolean isWXAppInstalled() {
        return sApi != null && sApi.isWXAppInstalled();
    }

    public static void login(String requestId) {
        Log.i(TAG, "login() called requestId=" + requestId);
        if (sApi == null) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "not_initialized");
            return;
        }
        if (!sApi.isWXAppInstalled()) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "wechat_not_installed");
            return;
        }
        // The id is stored before sending, so a failed sendReq can still report through finish and
        // clear the slot.
        sPendingRequestId = requestId;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = SCOPE_USERINFO;
        req.state = "kiwi_" + System.currentTimeMillis();
        boolean sent = sApi.sendReq(req);
        if (!sent) {
            Log.e(TAG, "sendReq 失败");
            finish(CODE_FAILED, "send_req_failed");
        }
    }

    public static void onAuthResult(int errCode, String code) {
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            // A successful response without a code is reported as a failure, not a success.
            if (code == null || code.isEmpty()) {
                finish(CODE_FAILED, "empty_code");
                return;
            }
            // The code is placed into the JSON without escaping: for example, code abc gives
            // {"code":"abc"}.
            String payload = "{\"code\":\"" + code + "\"}";
            finish(CODE_SUCCESS, payload);
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                || errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            // Login counts both user cancel and auth denied as cancel and puts the raw errCode
            // after the prefix.
            finish(CODE_CANCEL, "user_cancel:" + errCode);
        } else {
            finish(CODE_FAILED, "errCode:" + errCode);
        }
    }

    public static void pay(String requestId,
                           String appId,
                           String partnerId,
                           String prepayId,
                           String packageValue,
                           String nonceStr,
                           String timeStamp,
                           String sign) {
        Log.i(TAG, "pay() called requestId=" + requestId);
        if (sApi == null) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "not_initialized");
            return;
        }
        if (!sApi.isWXAppInstalled()) {
            SDKBridge.sendResult(requestId, CODE_FAILED, "wechat_not_installed");
            return;
        }
        // Payment uses its own pending slot, so a login in flight does not interfere with it.
        sPendingPayRequestId = requestId;

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        boolean sent = sApi.sendReq(req);
        if (!sent) {
            Log.e(TAG, "sendReq(pay) 失败");
            finishPay(CODE_FAILED, "send_req_failed");
        }
    }

    public static void onPayResult(int errCode) {
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            finishPay(CODE_SUCCESS, "{\"errCode\":0}");
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            // Unlike login, only user cancel counts as cancel here, and auth denied falls through
            // to failure.
            finishPay(CODE_CANCEL, "user_cancel:" + errCode);
        } else {
            finishPay(CODE_FAILED, "errCode:" + errCode);
        }
    }

    private static void finishPay(int code, String msg) {
        String requestId = sPendingPayRequestId;
        // The slot is cleared before the null check, so each stored request id receives at most
        // one result.
        sPendingPayRequestId = null;
        if (requestId == null) {
            Log.w(TAG, "收到支付回调但无待完成请求，忽略");
            return;
        }
        Log.i(TAG, "支付完成 requestId=" + requestId + " code=" + code);
        SDKBridge.sendResult(requestId, code, msg);
    }

    private static void finish(int code, String msg) {
        String requestId = sPendingRequestId;
        sPendingRequestId = null;
        if (requestId == null) {
            Log.w(TAG, "收到回调但无待完成请求，忽略");
            return;
        }
        Log.i(TAG, "登录完成 requestId=" + requestId + " code=" + code);
        SDKBridge.sendResult(requestId, code, msg);
    }
}
