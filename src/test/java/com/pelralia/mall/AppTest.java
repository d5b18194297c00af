/*
 * Shared base for the Robolectric screen tests. Before each test it starts one ShopServer for the
 * whole JVM, sends the app's HTTP through it with the proxy properties, and empties the app's cart
 * list. Screens opened through start or next are recorded, and destroyScreens tears down whatever
 * the test left alive. The main looper runs in paused mode, so click and waitFor idle it
 * themselves. waitFor also polls with short sleeps, so replies posted from network threads get run
 * before the condition is checked.
 */
package com.pelralia.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelralia.mall.util.PreferenceUtils;

import example.shop.server.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the server replacement in this JVM, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    /**
     * Static, so one server serves every test in the JVM; startServer is the only place that
     * assigns it.
     */
    protected static ShopServer server;
    /** Screens started by the test; destroyed after it, so none stays registered for events. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() {
        // The server and the proxy properties are set up on the first test only; later tests reuse
        // both.
        if (server == null) {
            server = ShopServer.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        // The cart list is reached statically, so without this it would carry items from one test
        // into the next.
        MallApplication.getAppCartInfos().clear();
    }

    @After
    public void destroyScreens() {
        for (ActivityController<?> controller : started) {
            // Screens already torn down through destroy() are skipped, so each screen is destroyed
            // once.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void logIn(String shopId) {
        PreferenceUtils.setShopId(context(), shopId);
    }

    /** Runs the main looper until the condition holds (answers come from okhttp's threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Ten-second deadline with a 20 ms poll. Each round idles the looper before checking, so a
        // condition already met after idling returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which is what ends the loop on timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Recorded so destroyScreens can tear the screen down after the test; setup then drives
        // the screen through create, start and resume.
        started.add(controller);
        return controller.setup().get();
    }

    /** What Android does to a finished screen: pause, stop and destroy it. */
    protected static void destroy(Activity activity) {
        for (ActivityController<?> controller : started) {
            // Matches by identity, so only screens opened through start are affected.
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // screen yields the next later start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
        try {
            // The class comes from the intent's component, and the screen is built with the very
            // same intent so it receives the extras.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        // The id must name a TextView or one of its subclasses, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idling runs the work the click posted before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike click there is no idling here, because listeners on the text run inside setText.
     */
    protected static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The first text view under root that shows the text, or null. */
    protected static TextView withText(View root, String text) {
        // Depth-first search that checks root itself first, then each child subtree in order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static void waitForToast(String message) {
        // Only the latest toast is compared, so an earlier toast with this message does not
        // satisfy the wait.
        waitFor("\"" + message + "\"", () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }
}
