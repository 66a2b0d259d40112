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
        assertTrue("view " + activity.getResources().getResourceEntryName(id) + " is shown and enabled", view.isShown() && view.isEnabled());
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

    /**
     * Runs a service the app started (an intent from getNextStartedService, a fired alarm's) as
     * Android would, onCreate then onStartCommand, and idles the main looper until it stops itself.
     */
    public static android.app.Service runService(Intent intent) {
        try {
            Class<? extends android.app.Service> kind = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            android.app.Service service = Robolectric.buildService(kind, intent).create().startCommand(0, 1).get();
            waitFor(kind.getSimpleName() + " to stop", () -> shadowOf(service).isStoppedBySelf());
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls the backend stand-in as another device would (https://sync-server.example/api/<call>,
     * the fields form-encoded) and returns its JSON reply.
     */
    public static org.json.JSONObject serverCall(String call, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(keysAndValues[i], "UTF-8"))
                    .append('=').append(java.net.URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("https://sync-server.example/api/" + call).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new org.json.JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** The screen's options menu as the app builds it. */
    public static android.view.Menu optionsMenu(Activity screen) {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Types the user and password on the login screen and taps Log in. */
    public static LoginActivity logIn(String user, String password) {
        backend();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.loginUserName, user);
        type(login, R.id.loginPassword, password);
        tap(login, R.id.buttonLogin);
        return login;
    }

    /** Logs in through the login screen as a user would and lands on the main screen. */
    public static Activity signIn(String user, String password) {
        LoginActivity login = logIn(user, password);
        Intent main = waitForStart(NavMainActivity.class);
        assertEquals(NavMainActivity.class.getName(), main.getComponent().getClassName());
        return login;
    }

    /**
     * Runs the IntentServices the app started (others are dropped), one after the other, until none
     * is left, as runService does.
     */
    public static void runStartedServices() {
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            try {
                if (android.app.IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
                    runService(intent);   // job services and the like are left alone
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a shown view of the screen has exactly this text, after a frame (lists lay out their rows). */
    public static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** The shown TextView under root with exactly this text, or null. */
    public static android.widget.TextView findText(View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown() && ((android.widget.TextView) root).getText().toString().equals(text)) {
            return (android.widget.TextView) root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.widget.TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text's nearest clickable view (a list row, a tab, a button). */
    public static void tapText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertTrue(text + " is shown", view != null);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Pulls a SwipeRefreshLayout down as a user would: the spinner shows and its listener runs. */
    public static void pull(android.support.v4.widget.SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
