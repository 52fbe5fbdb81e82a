/*
 * Drives LauncherActivity and CustomUnityPlayerActivity under Robolectric. The consent dialog
 * shows until the current policy version is stored in the "privacy_consent" preferences. Agreeing
 * forwards the launch intent to the Unity host and finishes the launcher, and refusing goes
 * through a warning before quitting. The two message links open browser pages, and a repeated icon
 * start on another task finishes at once. Helpers build each launcher with its task-root flag
 * already set, read the newest dialog from ShadowAlertDialog, and drain the main looper after
 * every click so posted work has run before the assertions.
 */
package com.caltedex.happycitizen.cn.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.caltedex.sdk.bridge.SDKBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static LauncherActivity launch(Intent intent, boolean taskRoot) {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent);
        // The flag is set on the not-yet-created activity so onCreate already sees whether it is
        // the task root.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        // setup() runs create, start and resume, so any dialog is showing by the time this
        // returns.
        return controller.setup().get();
    }

    private static AlertDialog dialog() {
        // Returns null when no dialog has been shown, which the skip tests rely on.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Button handlers may post dismissals, new dialogs or activity starts, and idling runs
        // them before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // The file and key names must match what LauncherActivity uses, because the tests read and
        // seed the stored version directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("privacy_consent", Context.MODE_PRIVATE);
    }

    private static String storedVersion() {
        return prefs().getString("agreed_policy_version_name", null);
    }

    private static void store(String version) {
        // commit() rather than apply() writes the value synchronously, so the next launch reads
        // it.
        prefs().edit().putString("agreed_policy_version_name", version).commit();
    }

    private static void assertStartedUnity(Activity launcher) {
        // Pops the next recorded start, or returns null when the activity started nothing.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void firstLaunchAsksConsentAndAgreeingStartsUnityWithTheLaunchIntent() {
        // Data, type and an extra are all set so the test can check that each one is carried into
        // the Unity intent.
        Intent launch = launcherIntent().setDataAndType(Uri.parse("https://game.example/invite?c=7"), "text/plain")
                .putExtra("from", "push");
        LauncherActivity activity = launch(launch, true);
        assertEquals("服务协议与隐私政策", shadowOf(dialog()).getTitle());
        // The back press must not dismiss the consent dialog: the test checks that it is still
        // showing.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());

        click(DialogInterface.BUTTON_POSITIVE);
        // Agreeing stores the current policy version, "1.0.0", which later launches compare
        // against.
        assertEquals("1.0.0", storedVersion());
        Intent unity = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, unity.getAction());
        assertEquals(launch.getData(), unity.getData());
        assertEquals("text/plain", unity.getType());
        assertEquals("push", unity.getStringExtra("from"));
        assertTrue(unity.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheCurrentStoredVersionSkipsTheDialog() {
        store("1.0.0");
        LauncherActivity activity = launch(launcherIntent(), true);
        assertNull(dialog());
        assertStartedUnity(activity);

        // Only an exact match with the current version skips the dialog, so an older stored
        // version shows it again.
        store("0.9.0");
        launch(launcherIntent(), true);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void refusingWarnsThenReviewsOrQuitsWithoutStoring() {
        LauncherActivity activity = launch(launcherIntent(), true);
        AlertDialog consent = dialog();
        // Refusing does not quit straight away; it replaces the consent dialog with a warning
        // dialog.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("温馨提示", shadowOf(dialog()).getTitle());

        // Choosing to review from the warning builds a new consent dialog rather than reshowing
        // the old instance.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("服务协议与隐私政策", shadowOf(dialog()).getTitle());
        assertTrue(dialog() != consent);

        // Refusing twice, first on the consent dialog and then on the warning, finishes the
        // launcher without storing a version or starting anything.
        click(DialogInterface.BUTTON_NEGATIVE);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(storedVersion());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheTermsAndPrivacyPagesOrStayWithoutABrowser() {
        LauncherActivity activity = launch(launcherIntent(), true);
        TextView message = dialog().findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        // The message must be a Spanned text with exactly two ClickableSpans, one for the terms
        // page and one for the privacy page.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        List<String> opened = new ArrayList<String>();
        for (ClickableSpan link : links) {
            link.onClick(message);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            opened.add(view.getDataString());
        }
        assertEquals(List.of("https://www.studio.example/terms.html", "https://studio.example/privacy.html"), opened);

        // With activity checking on and no browser installed, the link's start fails; the click
        // must absorb that, leaving the dialog up and the launcher running.
        shadowOf(activity.getApplication()).checkActivities(true);
        links[0].onClick(message);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRepeatedIconStartOnAnotherTaskFinishesButOtherStartsAskConsent() {
        // A MAIN/LAUNCHER start that is not the task root finishes without asking consent.
        LauncherActivity again = launch(launcherIntent(), false);
        assertTrue(again.isFinishing());
        assertNull(dialog());

        // A VIEW intent on a non-root task still gets the dialog, so only icon starts are cut
        // short.
        LauncherActivity link = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/")), false);
        assertFalse(link.isFinishing());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void unityHostHandsEveryActivityResultToTheBridgeHandlers() {
        CustomUnityPlayerActivity unity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        final List<String> seen = new ArrayList<String>();
        // Both lambdas return true from List.add, so each one claims the result, yet the second is
        // still called.
        SDKBridge.IActivityResultHandler first = (requestCode, resultCode, data) -> seen.add("first " + requestCode);
        SDKBridge.IActivityResultHandler second = (requestCode, resultCode, data) -> seen.add("second " + resultCode);
        SDKBridge.registerActivityResultHandler(first);
        SDKBridge.registerActivityResultHandler(second);
        try {
            Intent request = new Intent("qq.login");
            // Request code 42 and RESULT_OK (-1) reach the handlers through the Unity host's
            // onActivityResult.
            unity.startActivityForResult(request, 42);
            shadowOf(unity).receiveResult(request, Activity.RESULT_OK, new Intent());
            assertEquals(List.of("first 42", "second -1"), seen);
        } finally {
            SDKBridge.unregisterActivityResultHandler(first);
            SDKBridge.unregisterActivityResultHandler(second);
        }
    }
}
