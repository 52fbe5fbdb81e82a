/*
 * Consent gate shown before the game starts. On each start it checks the saved consent version. If
 * it matches, it goes straight to CustomUnityPlayerActivity; otherwise it shows a non-cancelable
 * dialog with two clickable links. Agreeing stores the version in private SharedPreferences and
 * launches the game. Refusing opens a second dialog that either reopens the consent dialog or
 * finishes. launchUnity copies the launch intent onto the game intent and then finishes, so this
 * activity does not stay on the back stack.
 */
package com.caltedex.happycitizen.cn.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Android 启动页：先合规（隐私/服务协议），再拉起 Unity 主 Activity。
 * 通过链接文本提供两个可点击链接：服务协议与隐私政策。
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "LauncherActivity";

    private static final String PREFS_NAME = "privacy_consent";
    private static final String KEY_AGREED_VERSION = "agreed_policy_version_name";

    /**
     * This is compared by exact string equality with the stored value. Changing it makes every
     * earlier agreement stale, so the dialog appears again on the next start.
     */
    private static final String CURRENT_POLICY_VERSION = "1.0.0";

    private static final String SERVICE_TERMS_URL = "https://www.studio.example/terms.html";
    private static final String PRIVACY_URL = "https://studio.example/privacy.html";

    // 链接颜色
    private static final int LINK_COLOR = 0xFF1E88E5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 防重复启动：如果当前 Activity 不是 Task Root，且是从桌面图标重复点击启动的，直接 finish 自己
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                Log.w(TAG, "检测到重复启动（从桌面点击 icon），finish 自己，保留现有任务栈");
                finish();
                return;
            }
        }

        if (hasAgreedCurrentPolicy()) {
            launchUnity();
        } else {
            showPrivacyDialog();
        }
    }

    private boolean hasAgreedCurrentPolicy() {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // This is null on first run, so the equals check returns false and the dialog is shown; a
        // stored "1.0.0" matches and skips it.
        final String agreed = sp.getString(KEY_AGREED_VERSION, null);
        return CURRENT_POLICY_VERSION.equals(agreed);
    }

    // 弹窗：带两个链接与简短说明
    private void showPrivacyDialog() {
        final CharSequence message = buildPrivacyMessage();

        // setCancelable(false) blocks dismissal by Back or by touching outside, so the dialog only
        // closes through one of its two buttons.
        final Dialog dialog = new AlertDialog.Builder(
                this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        )
                .setTitle("服务协议与隐私政策")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "用户已同意隐私政策，版本=" + CURRENT_POLICY_VERSION);
                        // The agreement is saved before launching; apply() writes to disk in the
                        // background but updates the in-memory preferences at once.
                        saveAgreement();
                        launchUnity();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRefuseDialog();
                    }
                })
                .create();

        dialog.show();

        // 让消息文本里的链接真正可点击
        final TextView messageView = dialog.findViewById(android.R.id.message);
        // The message TextView is looked up after show() because that is when the dialog builds
        // it. Without LinkMovementMethod, the ClickableSpans would still be drawn but taps on them
        // would do nothing.
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // 拒绝提示：可再次查看条款或退出
    private void showRefuseDialog() {
        new AlertDialog.Builder(
                this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        )
                .setTitle("温馨提示")
                .setMessage("很抱歉，需要您同意上述条款后才能继续使用本游戏。")
                .setCancelable(false)
                .setPositiveButton("再次查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new consent dialog is built each time; the earlier one was already
                        // dismissed when its button was clicked.
                        showPrivacyDialog();
                    }
                })
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "用户拒绝隐私政策，退出");
                        // Only this activity is finished. No agreement is stored, so the next
                        // start asks again.
                        finish();
                    }
                })
                .show();
    }

    // 构建可点击的消息 SpannableStringBuilder
    private CharSequence buildPrivacyMessage() {
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append("感谢您选择《心动都市》！\n\n");

        sb.append("我们非常重视您的个人信息与隐私保护。在您使用本游戏前，请务必仔细阅读并充分理解");

        // 服务协议链接
        appendLink(sb, "《服务协议》", SERVICE_TERMS_URL);

        sb.append("和");

        // 隐私政策链接
        appendLink(sb, "《隐私政策》", PRIVACY_URL);

        sb.append("的全部条款。\n\n");

        sb.append("为了向您提供游戏服务，我们会在取得您的同意后收集必要的设备信息与日志信息；");
        sb.append("在您同意之前，我们不会收集任何个人信息，也不会向第三方共享。\n\n");

        sb.append("点击「同意并继续」即表示您已阅读并同意上述条款。");

        return sb;
    }

    private void appendLink(final SpannableStringBuilder sb, final String text, final String url) {
        // The span covers the just-appended text from start up to the new length. For example,
        // with 40 chars already in the builder, the six-char title spans 40 to 46.
        // EXCLUSIVE_EXCLUSIVE keeps text appended afterwards out of the link.
        final int start = sb.length();
        sb.append(text);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // This replaces the default link styling with the fixed LINK_COLOR and no
                // underline.
                ds.setColor(LINK_COLOR);
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openUrl(String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "无法打开链接: " + url, e);
        }
    }

    private void saveAgreement() {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        sp.edit().putString(KEY_AGREED_VERSION, CURRENT_POLICY_VERSION).apply();
    }

    private void launchUnity() {
        // The launcher's action, data, type, extras and categories are copied so the game activity
        // sees the same launch request, such as a deep link's URI.
        final Intent unityIntent = new Intent(this, CustomUnityPlayerActivity.class);

        // 同步 action
        final String action = getIntent().getAction();
        if (action != null) {
            unityIntent.setAction(action);
        }

        // 同步 data / type: set together, since setData clears the type and setType clears the data
        unityIntent.setDataAndType(getIntent().getData(), getIntent().getType());

        // extra
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            unityIntent.putExtras(extras);
        }

        // 同步 category
        if (getIntent().getCategories() != null) {
            for (String category : getIntent().getCategories()) {
                unityIntent.addCategory(category);
            }
        }

        startActivity(unityIntent);
        // Finishing removes the consent gate from the back stack, so Back from the game does not
        // return to it.
        finish();
    }
}
