/*
 * Resets the app's static state, seeds a user on the stub backend, then launches MainActivity and
 * follows the splash's started intent into BaseActivity by hand. page finds the tab's visible
 * child activity, and the view, text and click helpers all act on it. Server answers come back on
 * other threads, so waiting means alternating short real sleeps with runs of the main looper until
 * a condition holds; each click idles the looper once so posted work settles.
 */
package com.belvalix.digistamp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/**
 * Starts the app as a user does (MainActivity, the splash, then the tab with the top screen)
 * against the replacement server, and drives it through its views.
 */
public class App {

    /**
     * Random per test, so records that other tests leave on the shared server never mix in.
     */
    public final String userId = "test-" + UUID.randomUUID();
    public final BackendServer.User server;
    public ActivityController<MainActivity> splash;
    public BaseActivity base;

    /** A device whose kept user holds these points on the server; the app is not started yet. */
    public App(int points) {
        BackendServer.start();
        // Answers to an earlier test's requests arrive while its activities still stand.
        for (int i = 0; i < 20; i++) {
            sleep();
            idle();
        }
        // The app keeps these across launches in static fields; a new device starts without them.
        ReflectionHelpers.setStaticField(UserModel.class, "instance", null);
        NetworkModel.queue.clear();
        NetworkModel.connected = false;
        NetworkModel.alerted = false;
        NetworkModel.processing = false;
        MainActivity.self = null;
        BaseActivity.self = null;
        BaseActivity.TabInfo = null;
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // commit writes synchronously, so the UserModel constructor finds this ID instead of
        // making a random one.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference", 0).edit().putString("user", userId).commit();
        server = BackendServer.user(userId);
        server.point = points;
        server.earned = points;
    }

    /** Launches MainActivity and waits until the top screen shows the user's points. */
    public static App start(int points) {
        return new App(points).launch();
    }

    public App launch() {
        splash = Robolectric.buildActivity(MainActivity.class).setup();
        // idleFor advances the looper's fake clock, so delayed splash steps run without real
        // waiting.
        idleFor(2000);
        waitFor(() -> "1".equals(splash.get().getSharedPreferences("preference", 0).getString("hasLaunched", "")));
        idleFor(3000);
        // The splash's started intent is only recorded, so BaseActivity is built from it here.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertTrue(splash.get().isFinishing());
        base = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        // The point text fills only once the user's data arrives from the server.
        waitFor(() -> page() instanceof InfoActivity && text(R.id.pointText).length() > 0);
        return this;
    }

    /** The page the tab shows now. */
    public Page page() {
        // The tab's content frame holds the decor view of the child activity now shown; it is
        // matched against each activity the local manager keeps.
        View shown = ((ViewGroup) BaseActivity.TabInfo.findViewById(android.R.id.content)).getChildAt(0);
        ShadowLocalActivityManager pages = Shadow.extract(BaseActivity.TabInfo.getLocalActivityManager());
        for (Activity activity : pages.activities()) {
            if (activity.getWindow().getDecorView() == shown) {
                return (Page) activity;
            }
        }
        // Null when no kept activity's decor is the shown view.
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) page().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public boolean shown(int id) {
        // Checks only this view's own flag; INVISIBLE and GONE both give false.
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the shown page and lets the app answer. */
    public App click(int id) {
        return click(view(id));
    }

    public App click(String label) {
        return click(button(label));
    }

    /** The topmost shown view of the page that takes taps and reads this label (most have no id). */
    public View button(String label) {
        return labelled(page().getWindow().getDecorView(), label);
    }

    /**
     * Searches depth first, skipping non-visible subtrees and matching only clickable text views
     * whose text equals the label exactly.
     */
    public static View labelled(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && view.isClickable() && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        // Children are tried last to first, so views drawn on top win; for a leaf the index starts
        // at -1 and the loop is skipped.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public App click(View view) {
        // performClick returns false when no listener is set, so a tap that does nothing fails the
        // test, as does a null view.
        assertTrue(view != null && view.performClick());
        idle();
        return this;
    }

    /** Taps a row of a list as the list would, with the row view its adapter makes. */
    public App clickRow(ListView list, int position) {
        // The row view is made fresh by the adapter, not taken from the screen, and the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return this;
    }

    /** Opens the side menu from the page header and taps one of its rows. */
    public App menu(int position) {
        click(page().findViewById(R.id.menu));
        assertTrue(BaseActivity.menu.isMenuShowing());
        // The menu list lives in the base activity, not in the page.
        return clickRow((ListView) base.findViewById(R.id.listView1), position);
    }

    /** Runs the action while the replacement server is down, as in an outage. */
    public static void serverDown(Runnable action) {
        HttpServer server = ReflectionHelpers.getStaticField(BackendServer.class, "server");
        // stop(0) closes at once; the field is cleared, and start runs in finally even when the
        // action throws.
        server.stop(0);
        ReflectionHelpers.setStaticField(BackendServer.class, "server", null);
        try {
            action.run();
        } finally {
            BackendServer.start();
        }
    }

    public static void idle() {
        // Runs every task already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, letting answers from the server arrive. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 10 ms, roughly ten seconds of real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            sleep();
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt ends the test as a failure.
            throw new AssertionError(e);
        }
    }
}
