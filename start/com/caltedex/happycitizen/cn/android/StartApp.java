/*
 * Launches LauncherActivity from a launcher-style intent and reports on the latest AlertDialog:
 * its title, its message and the texts of its negative and positive buttons. If no dialog is
 * showing, it prints the next started activity instead and stops. Otherwise it paints the
 * activity's window, a dark veil and the dialog's window centered on top into one bitmap, and
 * saves that as a PNG. Native graphics mode is what lets the views really draw into the bitmap.
 */
package com.caltedex.happycitizen.cn.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android's launcher does, prints what the screen shows and
 * writes it to target/start-screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.caltedex.happycitizen.cn.android", LauncherActivity.class.getName());
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("No dialog; next activity: " + shadowOf(activity).getNextStartedActivity());
            return;
        }
        System.out.println("== " + shadowOf(dialog).getTitle());
        System.out.println(shadowOf(dialog).getMessage());
        System.out.println("[" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");

        View screen = activity.getWindow().getDecorView();
        View window = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Alpha 0x99 is 153 of 255, so the screen underneath shows through at about 40%.
        canvas.drawARGB(0x99, 0, 0, 0);
        // Centers the dialog: a 480 px wide screen and a 400 px wide dialog give an x offset of
        // 40.
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        File png = new File("target/start-screen.png");
        // The path is relative to the working directory, so opening the stream throws if the
        // target folder does not exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
