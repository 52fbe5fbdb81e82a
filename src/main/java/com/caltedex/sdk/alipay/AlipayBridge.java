/*
 * Starts Alipay payments with PayTask.payV2 on a background thread and reports each outcome
 * through SDKBridge.sendResult under the caller's requestId. initEnv chooses the sandbox or online
 * environment and affects every PayTask created after it. Before any worker thread starts, pay
 * checks that SDKBridge holds an Activity and that the order string is non-empty, and reports code
 * 2 at once if not. The worker maps the SDK's resultStatus to a small code and sends
 * "resultStatus|memo", and any throwable becomes code 2, so every path through pay ends in one
 * sendResult call.
 */
package com.caltedex.sdk.alipay;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.caltedex.sdk.bridge.SDKBridge;

import java.util.Map;

/**
 * 支付宝支付桥接。
 * <p>
 * 调用入口:
 * <ol>
 *     <li>{@link #initEnv(boolean)} ：按 bIsSandbox 切换沙箱环境；</li>
 *     <li>{@link #pay(String, String)} ：在后台线程执行 PayTask.payV2，结果经 SDKBridge 回调。</li>
 * </ol>
 * 返回码映射规则:
 * <ul>
 *     <li>{@link #CODE_SUCCESS} (0)：resultStatus = 9000 (支付成功)</li>
 *     <li>{@link #CODE_CANCEL}  (1)：resultStatus = 6001 (用户取消)</li>
 *     <li>{@link #CODE_FAILED}  (2)：其它失败 / 未知状态</li>
 *     <li>{@link #CODE_PROCESSING} (3)：resultStatus = 8000 (订单处理中)</li>
 * </ul>
 * <p>
 * payV2 返回后 msg 为 {@code resultStatus|memo} 形式，业务侧按 '|' 切分即可。
 */
public class AlipayBridge {

    private static final String TAG = "AlipayBridge";

    /**
     * Codes handed to the callback; mapStatus turns each resultStatus string into exactly one of
     * them.
     */
    private static final int CODE_SUCCESS    = 0;
    private static final int CODE_CANCEL     = 1;
    private static final int CODE_FAILED     = 2;
    private static final int CODE_PROCESSING = 3;

    /**
     * The only resultStatus values with a code of their own; every other value, null included,
     * maps to CODE_FAILED.
     */
    private static final String ST_SUCCESS    = "9000";
    private static final String ST_CANCEL     = "6001";
    private static final String ST_PROCESSING = "8000";

    private AlipayBridge() {
    }

    /**
     * 切换支付宝环境。bIsSandbox=true 走 sandbox 环境。
     */
    public static void initEnv(boolean bIsSandbox) {
        // This sets a global SDK setting, not one tied to a single payment, so it applies to all
        // later payV2 calls.
        EnvUtils.setEnv(bIsSandbox ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
        Log.i(TAG, "initEnv bIsSandbox=" + bIsSandbox);
    }

    /**
     * The constant is the receiver of equals, so a null resultStatus cannot throw and falls
     * through to CODE_FAILED; for example "8000" gives 3 and "4000" gives 2.
     */
    private static int mapStatus(String resultStatus) {
        if (ST_SUCCESS.equals(resultStatus)) {
            return CODE_SUCCESS;
        }
        if (ST_CANCEL.equals(resultStatus)) {
            return CODE_CANCEL;
        }
        if (ST_PROCESSING.equals(resultStatus)) {
            return CODE_PROCESSING;
        }
        return CODE_FAILED;
    }

    /**
     * 发起支付宝支付。
     *
     * @param requestId   原样透传给回调
     * @param orderString 业务方拼装好的 orderString
     */
    public static void pay(final String requestId, final String orderString) {
        Log.i(TAG, "pay() called requestId=" + requestId);
        final Activity activity = SDKBridge.getActivity();
        // PayTask needs an Activity, so without one the request fails on the calling thread and no
        // worker is started.
        if (activity == null) {
            Log.e(TAG, "Activity \u4e3a\u7a7a\uff0cSDKBridge \u672a\u521d\u59cb\u5316");
            SDKBridge.sendResult(requestId, CODE_FAILED, "bridge_not_initialized");
            return;
        }
        if (orderString == null || orderString.isEmpty()) {
            Log.e(TAG, "orderString \u4e3a\u7a7a");
            SDKBridge.sendResult(requestId, CODE_FAILED, "empty_order_string");
            return;
        }

        // payV2 blocks until the Alipay flow ends, which is why it runs off the caller's thread;
        // the callback is then invoked on this worker thread.
        SDKBridge.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PayTask task = new PayTask(activity);
                    Map<String, String> result = task.payV2(orderString, true);
                    // A missing key yields null, which later maps to code 2; a null map throws
                    // here and is reported by the catch below.
                    String resultStatus = result.get("resultStatus");
                    String memo = result.get("memo");
                    Log.i(TAG, "payV2 resultStatus=" + resultStatus);
                    // 完整 result 只写日志，不回传给 native（message）。
                    if (!ST_SUCCESS.equals(resultStatus)) {
                        Log.i(TAG, "payV2 raw result=" + result.toString());
                    }
                    int code = mapStatus(resultStatus);
                    // For example, status "6001" with a null memo gives code 1 and message
                    // "6001|"; a null status is appended as the text "null".
                    StringBuilder sb = new StringBuilder();
                    sb.append(resultStatus);
                    sb.append('|');
                    sb.append(memo == null ? "" : memo);
                    SDKBridge.sendResult(requestId, code, sb.toString());
                } catch (Throwable t) {
                    Log.e(TAG, "payV2 \u5f02\u5e38", t);
                    // Any SDK error becomes code 2; a throwable without a message gives
                    // "exception:null".
                    SDKBridge.sendResult(requestId, CODE_FAILED, "exception:" + t.getMessage());
                }
            }
        });
    }
}
