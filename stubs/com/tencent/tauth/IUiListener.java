// Stand-in for the QQ login SDK's listener (the SDK is not served to this build).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
