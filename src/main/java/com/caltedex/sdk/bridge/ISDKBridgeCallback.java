package com.caltedex.sdk.bridge;

/**
 * 桥接层异步结果回调。需要异步返回结果的动作（支付、登录等），
 * 业务方在初始化时传入此回调，桥接层在执行完成后调用它。
 * <p>
 * <b>调用约定：</b>
 * <ul>
 *     <li>{@link #onResult(String, int, String)} 可能在任意线程被调用（主线程/后台线程等），
 *         业务侧若有线程要求请自行切换。</li>
 *     <li>{@code code} 的含义取决于接口：
 *         <ul>
 *             <li>0 通常表示"成功"；</li>
 *             <li>1 通常表示"用户取消"；</li>
 *             <li>2 表示失败/异常；其它值见各接口。</li>
 *         </ul></li>
 *     <li>{@code message} 可承载支付宝返回的 resultStatus + memo、
 *         或 QQ 的 openId + accessToken 等（格式由各接口决定）。</li>
 * </ul>
 */
public interface ISDKBridgeCallback {

    /**
     * 一个 API 调用完成后由桥接层回调一次。
     *
     * @param requestId 与 API 调用时传入的 requestId 对应，业务层用于自行匹配上下文
     * @param code      结果码（0 成功，1 取消，2 失败；具体见各接口）
     * @param message   详细结果描述
     */
    void onResult(String requestId, int code, String message);
}
