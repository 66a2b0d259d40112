/*
 * Runs as a JUnit test only to start the app by hand. It brings up the backend, resolves the
 * package's launch intent to an activity class and drives that activity through its lifecycle. It
 * then walks the decor view tree to print the visible texts and renders the same tree into a PNG.
 * Both steps come after the main looper has been drained, so they see the screen as set up rather
 * than a bare window.
 */
package com.velmedex.billfree.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches the manifest's launcher activity under Robolectric, prints the
 * texts that its screen shows and writes a picture of it to target/start.png. Only run on demand
 * (-Dtest=StartApp), never by the plain test run. The stand-in for the app's backend is started
 * first and runs beside the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the activity is built, so requests the launcher sends during its setup
        // have a server to reach.
        BackendServer.ensureStarted();
        System.out.println("The app's backend (stand-in) runs on 127.0.0.1:443, its log (one-time passwords too): "
                + BackendServer.logFile().getAbsolutePath());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the manifest's launcher entry, so this follows whichever
        // activity the manifest names rather than a fixed class.
        String name = launch.getComponent().getClassName();
        Class<? extends Activity> launcher;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity; only a
            // missing class leads to the quiet exit below.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher " + name + " is not in the build yet.");
            // Returning instead of failing keeps the test passing when the launcher class is
            // absent from the build.
            return;
        }
        // setup() runs create, start, post-create, resume and visible, so the window's views exist
        // before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks posted to the main looper during setup, so the texts printed next include
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + " shows:");
        printTexts(root);
        // The decor view may be unmeasured here, with width and height 0; createBitmap throws on a
        // size of 0, so 1080 x 1920 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");
    }

    private void printTexts(View view) {
        // A view that is not VISIBLE hides its children too, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews and print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited in index order, so texts print depth-first in the order of the view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
