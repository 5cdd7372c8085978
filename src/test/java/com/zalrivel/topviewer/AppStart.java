/*
 * Launches the app from its launcher activity under Robolectric with native graphics and follows
 * it screen by screen, saving a PNG of each one. start keeps one activity at a time: it lets the
 * main looper and real time run until that activity or the application asks to start another,
 * draws it with shot, then moves on through Host.next until that returns null. shot draws the
 * activity's window and then any window that shares its token, such as a dialog, so the image
 * shows what a user would see.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.zalrivel.topviewer.google.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does, writes each screen it reaches to target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.prepareDevice();
        Activity activity = Host.launch(LaunchActivity.class, new Intent());
        // n numbers the screens from 1 and becomes the file-name prefix, e.g.
        // 1-LaunchActivity.png, so the files record the order the screens were reached.
        for (int n = 1; activity != null; n++) {
            final Activity from = activity;
            // Waits at most 250 rounds, that is 10 s of looper clock (250 × 40 ms) and about 5 s
            // of real sleep; a screen that never starts another is still shot after that.
            for (int i = 0; i < 250 && shadowOf(from).peekNextStartedActivity() == null
                    && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                // The real sleep gives work on other threads time to finish and post back to the
                // main looper.
                Thread.sleep(20);
            }
            shot(from, n);
            activity = Host.next(from);
            // A null from Host.next ends the loop, and the last screen reached is printed.
            if (activity == null) {
                System.out.println("Ended on " + from.getClass().getName());
            }
        }
    }

    private static void shot(Activity activity, int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The qualifiers give 360×640 dp at xhdpi (2×), so a full-screen decor yields a 720×1280
        // pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // A dialog lives in a window of its own, so each other root whose layout token equals the
        // decor's is drawn over it, in the order WindowManagerGlobal lists them.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != decor && params.token == ((WindowManager.LayoutParams) decor.getLayoutParams()).token) {
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // Dims everything drawn so far with black at the window's dimAmount, e.g. 0.6
                    // gives alpha 153 (0.6 × 255, truncated).
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                canvas.save();
                // Centres the smaller window in the bitmap: a 600×400 dialog on 720×1280 is drawn
                // from (60, 440).
                canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        File dir = new File("target/screens");
        // Creates the folder on first use; mkdirs returns false when it already exists, and that
        // result is not checked.
        dir.mkdirs();
        // The path is relative to the working directory; a later run with the same n and class
        // overwrites the file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
