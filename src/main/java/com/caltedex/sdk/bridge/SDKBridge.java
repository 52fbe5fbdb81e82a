/*
 * Holds the shared state the sub-bridges depend on: the current Activity and a single result
 * callback, both set by initialize, plus a list of registered activity-result handlers.
 * Sub-bridges read the Activity through getActivity, report outcomes through sendResult, and
 * choose a thread with runOnUiThread or runOnWorkerThread. The host Activity forwards
 * onActivityResult to dispatchActivityResult, which passes each result to every registered
 * handler. Until initialize has run, getActivity returns null and sendResult logs and drops
 * results.
 */
package com.caltedex.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Java 层桥接统一入口。
 * <p>
 * <b>设计要点：</b>
 * <ul>
 *     <li>对外 API 均为 {@code public static}；</li>
 *     <li>所有异步动作结果统一通过 {@link ISDKBridgeCallback#onResult(String, int, String)} 回调；</li>
 *     <li>调用 {@link #initialize(Activity, ISDKBridgeCallback)} 后，
 *         各子 SDK 才能开始工作。</li>
 * </ul>
 */
public class SDKBridge {

    private static final String TAG = "SDKBridge";

    /**
     * Bound to the main looper when the class loads, so posted tasks run on the main thread no
     * matter which thread first touches this class.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * volatile so that worker threads calling sendResult or getActivity see values written by
     * initialize on another thread.
     */
    private static volatile Activity sActivity;
    private static volatile ISDKBridgeCallback sCallback;

    /** 子 SDK 注册的 Activity 结果回调；保持强引用。 */
    public interface IActivityResultHandler {
        /**
         * @return true 表示已处理本次结果；无论返回何值，结果都会分发给所有 handler
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Every access below synchronizes on this list itself.
     */
    private static final List<IActivityResultHandler> sActivityResultHandlers = new ArrayList<IActivityResultHandler>();

    private SDKBridge() {
        // 工具类，禁止实例化
    }

    // ------------------------------------------------------------------
    // 初始化
    // ------------------------------------------------------------------

    /**
     * 初始化桥接层。
     */
    public static void initialize(Activity activity, ISDKBridgeCallback callback) {
        // A second call replaces both values; passing null clears them, so isInitialized becomes
        // false.
        sActivity = activity;
        sCallback = callback;
        Log.i(TAG, "initialized");
    }

    public static boolean isInitialized() {
        return sActivity != null && sCallback != null;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /** 子 SDK 注册其 Activity 结果回调。 */
    public static void registerActivityResultHandler(IActivityResultHandler handler) {
        if (handler == null) {
            return;
        }
        synchronized (sActivityResultHandlers) {
            // contains compares with equals, so registering the same handler twice still
            // dispatches to it only once.
            if (!sActivityResultHandlers.contains(handler)) {
                sActivityResultHandlers.add(handler);
                Log.i(TAG, "registerActivityResultHandler: " + handler.getClass().getName());
            }
        }
    }

    public static void unregisterActivityResultHandler(IActivityResultHandler handler) {
        synchronized (sActivityResultHandlers) {
            sActivityResultHandlers.remove(handler);
        }
    }

    /** 由应用 Activity 的 onActivityResult 转发；供各子 SDK 注册处理。 */
    public static boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "dispatchActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        List<IActivityResultHandler> snapshot;
        synchronized (sActivityResultHandlers) {
            if (sActivityResultHandlers.isEmpty()) {
                return false;
            }
            // Handlers are copied under the lock and called outside it, so a handler may register
            // or unregister during dispatch without a ConcurrentModificationException.
            snapshot = new ArrayList<IActivityResultHandler>(sActivityResultHandlers);
        }
        // Every handler is called even after one returns true, and one that throws is logged and
        // skipped; for example, handlers returning false, true and then throwing give true.
        boolean handled = false;
        for (int i = 0; i < snapshot.size(); i++) {
            try {
                if (snapshot.get(i).onActivityResult(requestCode, resultCode, data)) {
                    handled = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "dispatchActivityResult \u5f02\u5e38: " + snapshot.get(i).getClass().getName(), t);
            }
        }
        return handled;
    }

    // ------------------------------------------------------------------
    // 内部工具方法（供各子 SDK 使用）
    // ------------------------------------------------------------------

    /**
     * 通过已设置的回调上报结果。
     * 所有子 SDK 完成动作后都调用此方法上报结果。
     */
    public static void sendResult(String requestId, int code, String message) {
        // Reading the volatile once means a concurrent initialize cannot swap the callback between
        // the null check and the call.
        ISDKBridgeCallback callback = sCallback;
        if (callback == null) {
            Log.e(TAG, "sendResult \u65f6 callback \u5c1a\u672a\u8bbe\u7f6e, requestId=" + requestId);
            return;
        }
        try {
            Log.i(TAG, "sendResult requestId=" + requestId + " code=" + code);
            // A null message is sent as "", and an exception from the callback is logged here
            // instead of reaching the sub-bridge.
            callback.onResult(requestId, code, message == null ? "" : message);
        } catch (Throwable t) {
            Log.e(TAG, "sendResult \u5f02\u5e38, requestId=" + requestId, t);
        }
    }

    /** 在主线程执行任务的帮手（已在主线程则直接执行）。 */
    public static void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // On the main thread the task runs before this method returns; otherwise it is queued and
        // the method returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    /** 后台线程执行任务帮手（支付宝走这里）。 */
    public static void runOnWorkerThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // A new thread is started for each call, with no pool and no limit on how many run at
        // once.
        Thread t = new Thread(runnable, "SDKBridgeWorker");
        t.start();
    }
}
