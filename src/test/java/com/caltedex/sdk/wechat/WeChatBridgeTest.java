/*
 * Runs WeChatBridge against the WeChat open SDK while the test plays the WeChat app. setUp clears
 * the bridge's static sApi and the SDK's cached pay entry class name by reflection, so each test
 * starts without either, then gives SDKBridge a Unity host. installWeChat registers a package
 * under WeChat's name whose signature is the SDK's own WX_APP_SIGNATURE value, can declare a pay
 * entry in its metadata, and initializes the bridge. Requests are read back from the intents
 * started toward that package. Replies go through the SDK's MMessageActV2 channel from a context
 * reporting WeChat's package name, and the activity they reach is then built and run. The tests
 * cover login and pay outcomes, replies resolving only their own pending request, and an entry
 * activity started with no API.
 */
package com.caltedex.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.caltedex.happycitizen.cn.android.CustomUnityPlayerActivity;
import com.caltedex.sdk.Results;
import com.caltedex.sdk.bridge.SDKBridge;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The test plays the WeChat app: it is installed with WeChat's signing certificate and replies as WeChat does. */
@RunWith(RobolectricTestRunner.class)
public class WeChatBridgeTest {

    private static final String WECHAT = "com.tencent.mm";

    private final Results results = new Results();
    private Activity activity;

    /**
     * Looks fields up by class name and opens them, so private static state can be read or reset.
     */
    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A new process: no API yet, and no pay entry that the SDK has read from WeChat. */
    @Before
    public void setUp() throws Exception {
        field(WeChatBridge.class.getName(), "sApi").set(null, null);
        // Without this reset, a pay entry name read in one test would stay cached and change what
        // pay does in the next.
        field("com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", "wxappPayEntryClassname").set(null, null);
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        SDKBridge.initialize(activity, results);
    }

    private void installWeChat(boolean namesPayEntry) throws Exception {
        Field certificate = field("com.tencent.mm.opensdk.openapi.WXApiImplComm", "WX_APP_SIGNATURE");
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        // A Signature built from the SDK's own expected value makes the installed package look
        // like genuine WeChat.
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        // The pay entry is declared only on request; without it, pay answers "send_req_failed".
        if (namesPayEntry) {
            info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT + ".pay.EntryUI");
        }
        shadowOf(activity.getPackageManager()).installPackage(info);
        WeChatBridge.initialize("wx0123456789abcdef");
    }

    /** What the app sent to WeChat, as a bundle. */
    private Bundle sentToWeChat() {
        // Each request leaves as an activity start aimed at WeChat's package, and its extras hold
        // the serialized request.
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WECHAT, sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    /** WeChat's reply: the SDK's own channel, from WeChat's package, to the given activity name. */
    private Activity reply(BaseResp resp, String activityName) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        // The target class is the app's package plus the given suffix, for example
        // ".wxapi.WXEntryActivity".
        args.targetClassName = activity.getPackageName() + activityName;
        args.bundle = bundle;
        // Only the reported package name is overridden, so the message appears to come from
        // WeChat.
        Context weChat = new ContextWrapper(activity.getApplication()) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        };
        assertTrue(MMessageActV2.send(weChat, args));
        // The message-token extra is added to the delivered intent before the receiving activity
        // is built from it.
        Intent delivered = shadowOf(activity.getApplication()).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        ActivityInfo target = activity.getPackageManager().getActivityInfo(delivered.getComponent(), 0);
        // For an activity-alias, targetActivity names the real class; otherwise the entry's own
        // name is used.
        String className = target.targetActivity != null ? target.targetActivity : target.name;
        // Builds and runs the receiving activity with the delivered intent, so it handles the
        // reply as it would in the app.
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), delivered).setup().get();
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void loginNeedsWeChatThenAnswersTheCodeItReturns() throws Exception {
        // Initialized while WeChat is not installed, login answers code 2 with
        // "wechat_not_installed".
        WeChatBridge.initialize("wx0123456789abcdef");
        WeChatBridge.login("l1");
        assertEquals("l1 2 wechat_not_installed", results.last());

        installWeChat(false);
        WeChatBridge.login("l2");
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sentToWeChat());
        // Login asks for the "snsapi_userinfo" scope.
        assertEquals("snsapi_userinfo", req.scope);
        // The entry activity finishes after handing the reply on, and the code is answered wrapped
        // in JSON.
        assertTrue(reply(auth(BaseResp.ErrCode.ERR_OK, "CODE2"), ".wxapi.WXEntryActivity").isFinishing());
        assertEquals("l2 0 {\"code\":\"CODE2\"}", results.last());
    }

    @Test
    public void loginCancelDenialAndEmptyCodeAnswers() throws Exception {
        installWeChat(false);
        WeChatBridge.login("l3");
        reply(auth(BaseResp.ErrCode.ERR_USER_CANCEL, null), ".wxapi.WXEntryActivity");
        WeChatBridge.login("l4");
        reply(auth(BaseResp.ErrCode.ERR_AUTH_DENIED, null), ".wxapi.WXEntryActivity");
        WeChatBridge.login("l5");
        reply(auth(BaseResp.ErrCode.ERR_OK, ""), ".wxapi.WXEntryActivity");
        // Cancel (-2) and denial (-4) both answer code 1 with the errCode appended, and an empty
        // code answers code 2.
        assertEquals("l3 1 user_cancel:-2", results.all.get(0));
        assertEquals("l4 1 user_cancel:-4", results.all.get(1));
        assertEquals("l5 2 empty_code", results.all.get(2));
    }

    @Test
    public void payGoesOnlyToAWeChatThatNamesItsPayEntry() throws Exception {
        installWeChat(false);
        WeChatBridge.pay("p1", "wx0123456789abcdef", "1900000109", "prepay1", "Sign=WXPay", "nonce", "1412000000", "sign");
        assertEquals("p1 2 send_req_failed", results.last());

        installWeChat(true);
        WeChatBridge.pay("p2", "wx0123456789abcdef", "1900000109", "prepay2", "Sign=WXPay", "nonce", "1412000000", "sign");
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        // Every PayReq field passed to pay is sent to WeChat unchanged.
        assertEquals("1900000109 prepay2 Sign=WXPay nonce 1412000000 sign",
                req.partnerId + " " + req.prepayId + " " + req.packageValue + " " + req.nonceStr + " " + req.timeStamp + " " + req.sign);
    }

    @Test
    public void payAndLoginRepliesAnswerOnlyTheirOwnRequests() throws Exception {
        installWeChat(true);
        // Login and pay are both pending, so each reply must reach only the request of its own
        // kind.
        WeChatBridge.login("l6");
        WeChatBridge.pay("p3", "wx0123456789abcdef", "1900000109", "prepay3", "Sign=WXPay", "nonce", "1412000000", "sign");
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        reply(paid, ".wxapi.WXPayEntryActivity");
        assertEquals("p3 0 {\"errCode\":0}", results.last());
        reply(auth(BaseResp.ErrCode.ERR_OK, "CODE6"), ".wxapi.WXEntryActivity");
        assertEquals("l6 0 {\"code\":\"CODE6\"}", results.last());
        // A second pay reply adds nothing, because p3 has already been answered.
        reply(paid, ".wxapi.WXPayEntryActivity");
        assertEquals(2, results.all.size());
    }

    @Test
    public void entryActivityFinishesWhenTheApiIsNotInitialized() {
        // setUp cleared the API, so WXEntryActivity must finish instead of handling an intent.
        assertNull(WeChatBridge.getApi());
        assertTrue(Robolectric.buildActivity(com.caltedex.happycitizen.cn.android.wxapi.WXEntryActivity.class).setup().get().isFinishing());
    }
}
