/*
 * Launches the app the way the device would and reports its first screen without asserting
 * anything. It resolves the launcher activity from the package manager's launch intent, runs it
 * through setup and lets pending work finish. It then prints the title, each visible button and
 * any dialog still showing, and draws the decor view into a PNG file.
 */
package org.zenvovel.iqtests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: does the host's part of a launch (the manifest's launcher activity
 * through create, start and resume), prints what shows and saves target/start.png.
 * Run with: ./test.sh -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The class is taken from the launch intent, so the manifest decides which activity
        // starts; getLaunchIntentForPackage returns null when no launcher is declared, and the
        // next line would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The real sleep gives work on other threads time to post its results, and idle then runs
        // whatever has reached the main looper.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        printButtons(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return a dialog that was already dismissed, so only one still
        // showing is reported.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            System.out.println("Dialog button: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target directory must
        // exist there for the write to succeed.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printButtons(View view) {
        // INVISIBLE and GONE views are skipped together with everything under them; a Button is a
        // TextView rather than a ViewGroup, so it is printed and not descended into.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) System.out.println("Button: " + ((Button) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i));
        }
    }
}
