/*
 * Receives callbacks from the WeChat Open SDK. Each incoming intent is passed to the shared IWXAPI
 * from WeChatBridge with this activity as the handler, and the SDK then calls onReq or onResp.
 * Login responses pass their error code and auth code to WeChatBridge, while payment responses
 * pass only their error code; the activity then finishes.
 */
package com.caltedex.happycitizen.cn.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.caltedex.sdk.wechat.WeChatBridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WXEntryActivity must implement IWXAPIEventHandler to receive callbacks.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This keeps getIntent() in step with the intent being handled, for any later lookup.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = WeChatBridge.getApi();
        // The API is null until WeChatBridge has created it; in that case the callback is dropped
        // and the activity closes.
        if (api == null) {
            Log.e(TAG, "WeChatBridge 未初始化，无法处理回调");
            finish();
            return;
        }
        try {
            api.handleIntent(intent, this);
        } catch (Throwable t) {
            Log.e(TAG, "handleIntent 异常", t);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信发起的请求，直接结束
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp type=" + resp.getType() + " errCode=" + resp.errCode);
        // Other response types are only logged; in every branch the activity closes afterwards.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp r = (SendAuth.Resp) resp;
            WeChatBridge.onAuthResult(r.errCode, r.code);
        } else if (resp instanceof PayResp) {
            WeChatBridge.onPayResult(resp.errCode);
        } else {
            Log.w(TAG, "收到未处理的响应类型: " + resp.getType());
        }
        finish();
    }
}
