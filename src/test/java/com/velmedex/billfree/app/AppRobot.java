package com.velmedex.billfree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velmedex.billfree.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * What the tests do as a user would: open screens, type, tap, wait for the backend stand-in's
 * replies (delivered on the paused main looper) and follow the activities the app starts.
 */
public final class AppRobot {

    private AppRobot() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the backend stand-in once for the test JVM. */
    public static void backend() {
        BackendServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("view " + activity.getResources().getResourceEntryName(id) + " is shown", view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app started (any context), or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits until the app starts the given screen and returns the intent that starts it. */
    public static Intent waitForStart(Class<? extends Activity> screen) {
        final Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName() + " to start", () -> {
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /** The dialog shown last, once one with this text in its message or title is up. */
    public static Dialog waitForDialog(String text) {
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog saying " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialogText(dialog).contains(text)) {
                found[0] = dialog;
                return true;
            }
            return false;
        });
        return found[0];
    }

    public static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Logs in through the login screen as a user would and lands on the main screen. */
    public static Activity signIn(String user, String password) {
        backend();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.loginUserName, user);
        type(login, R.id.loginPassword, password);
        tap(login, R.id.buttonLogin);
        Intent main = waitForStart(NavMainActivity.class);
        assertEquals(NavMainActivity.class.getName(), main.getComponent().getClassName());
        return login;
    }
}
