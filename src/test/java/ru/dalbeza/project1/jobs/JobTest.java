package ru.dalbeza.project1.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.dalbeza.project1.R;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the jobs' tests: a fresh stand-in server per test, the app pointed at it, and the app
 * driven from its launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /** One server for the whole run: the app reads its URL once (ApiManager.APP_URL). */
    protected static StubServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new StubServer();
            System.setProperty(StubServer.URL_PROPERTY, server.start());
        }
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    @After
    public void finishActivities() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // an activity that finished itself
            }
        }
    }

    /** Runs the main looper (and so what background threads posted to it) until the condition holds; at most 60 s (a slow machine, Robolectric's cold start). */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // the main thread's clock moves on as real time does, so delayed posts come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        StringBuilder threads = new StringBuilder();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            threads.append("\n").append(t.getName());
            for (StackTraceElement e : stack) threads.append("\n    at ").append(e);
        });
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        fail("timed out waiting for " + what + (dialog == null ? "" : "; dialog shown: " + dialogText(dialog)) + threads);
    }

    /** The first view of that class in the tree, or null. */
    protected static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = findView(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts a dialog shows. */
    protected static String dialogText(android.app.Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view instanceof android.widget.TextView) text.append(((android.widget.TextView) view).getText()).append(" | ");
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectTexts(((android.view.ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Starts an activity with the given intent, as the system does for startActivity. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The launcher activity of the manifest. */
    protected Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return start(type, launch);
    }

    /** Waits for the activity that {@code from} (or the app) started next, checks its class and starts it. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent[] intent = new Intent[1];
        // the system's permission dialog, which screens ask for on their way, is passed over
        waitUntil("an activity to start", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent[0].getAction()));
        assertNotNull(intent[0].getComponent());
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return start(type, intent[0]);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in through the welcome and sign-in screens; returns the home screen it opens. */
    protected ru.dalbeza.project1.ui.ObjectList.VehicleListActivity signIn(String login, String password) throws Exception {
        Activity welcome = launch();
        click(welcome, R.id.sign_in);
        Activity signIn = next(ru.dalbeza.project1.ui.account.SignInActivity.class);
        type(signIn, R.id.editTextEmail, login);
        type(signIn, R.id.editTextPassword, password);
        click(signIn, R.id.sign_in_click);
        return next(ru.dalbeza.project1.ui.ObjectList.VehicleListActivity.class);
    }
}
