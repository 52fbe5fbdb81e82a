// Stand-in for the QQ login SDK's entry point (the SDK is not served to this build). login asks
// the QQ app for authorization with startActivityForResult; whatever that app sets in its result
// is what onActivityResultData hands to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final int REQUEST_LOGIN = 0x5151;
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_SCOPE = "scope";
    /** The result's JSON response, e.g. {"openid":"...","access_token":"...","expires_in":"..."}. */
    public static final String EXTRA_RESPONSE = "response";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_ERROR_DETAIL = "error_detail";

    private static boolean sPermissionGranted;

    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static void setIsPermissionGranted(boolean granted) {
        sPermissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (!sPermissionGranted) {
            listener.onError(new UiError(-1, "permission_not_granted", null));
            return -1;
        }
        Intent intent = new Intent(ACTION_LOGIN)
                .setPackage(QQ_PACKAGE)
                .putExtra(EXTRA_APP_ID, mAppId)
                .putExtra(EXTRA_SCOPE, scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        mOpenId = null;
        mAccessToken = null;
    }

    public boolean isSessionValid() {
        return mOpenId != null && mAccessToken != null;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    /**
     * expiresIn is ignored here, so isSessionValid never turns false as the token ages. The QQ SDK
     * keeps the expiry and checks it.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
        } else if (data.hasExtra(EXTRA_ERROR_CODE)) {
            listener.onError(new UiError(data.getIntExtra(EXTRA_ERROR_CODE, -1),
                    data.getStringExtra(EXTRA_ERROR_MESSAGE), data.getStringExtra(EXTRA_ERROR_DETAIL)));
        } else {
            String response = data.getStringExtra(EXTRA_RESPONSE);
            try {
                listener.onComplete(new JSONObject(response == null ? "" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad_response", response));
            }
        }
        return true;
    }
}
