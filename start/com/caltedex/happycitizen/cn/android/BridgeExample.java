/*
 * Builds CustomUnityPlayerActivity under Robolectric and gives SDKBridge a callback that prints
 * every (requestId, code, message) result. It then drives each channel through the bridge in turn.
 * Results come back only through that one callback, matched to calls by the request id strings
 * chosen here. The order matters: SDKBridge is initialized before any channel, and each channel
 * before its login or pay. Alipay's answer is the only one waited for, through a latch that the
 * callback counts down.
 */
package com.caltedex.happycitizen.cn.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltedex.sdk.alipay.AlipayBridge;
import com.caltedex.sdk.bridge.SDKBridge;
import com.caltedex.sdk.qq.QQBridge;
import com.caltedex.sdk.taptap.TapTapBridge;
import com.caltedex.sdk.wechat.WeChatBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game's Unity scripts' part: initializes the bridge on the Unity host, then each channel,
 * and calls each one's login or pay once, printing every result. The WeChat, QQ, TapTap and
 * Alipay apps are not here, so what is printed is what each channel answers without them. Run by
 * the README's example command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    @Test
    public void run() throws Exception {
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // As on a device: starting an app that is not installed fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only results whose id starts with "alipay" count this down, and reaching zero ends the
        // wait loop at the end of the method.
        final CountDownLatch alipay = new CountDownLatch(1);
        SDKBridge.initialize(activity, (requestId, code, message) -> {
            System.out.println(requestId + " -> " + code + " " + message);
            if (requestId.startsWith("alipay")) {
                alipay.countDown();
            }
        });

        WeChatBridge.initialize("wx0123456789abcdef");
        WeChatBridge.login("wechat-login");
        WeChatBridge.pay("wechat-pay", "wx0123456789abcdef", "1900000109", "wx201410272009395522657a690389285100",
                "Sign=WXPay", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "1412000000", "C380BEC2BFD727A4B6845133519F3AD6");

        QQBridge.initialize("1101234567", "com.caltedex.happycitizen.cn.android.fileprovider");
        QQBridge.login("qq-login");

        TapTapBridge.initialize("tap-client-id", "tap-client-token");
        // Runs what TapTap's initialize queued on the main looper, so that work has happened
        // before login is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        TapTapBridge.login("taptap-login", null);
        TapTapBridge.getCurrentAccount("taptap-account");

        AlipayBridge.initEnv(true);
        // Alipay's SDK turns down a pay made within its first moments after boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlipayBridge.pay("alipay-pay", "app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%22example-1%22%7D"
                + "&method=alipay.trade.app.pay&sign=example");
        // Polls 100 ms at a time and runs the main looper between polls so that results posted to
        // it get delivered. After 60 seconds it gives up, and the method returns without failing.
        long until = System.currentTimeMillis() + 60_000;
        while (!alipay.await(100, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
