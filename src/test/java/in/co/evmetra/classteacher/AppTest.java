package in.co.evmetra.classteacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * What the screen tests share: the app's permissions granted, the preferences that sign-in leaves,
 * and waiting for the portal stand-in's reply as the main looper delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The screen on view; starting another one pauses it, as the device would. */
    private static ActivityController<?> shown;
    /** Requests to the portal of this test still under way. */
    private static AtomicInteger requests;
    /** Requests wait for it before they go to the portal. */
    private static volatile CountDownLatch held;

    static {
        // The tests' network refuses cleartext: whatever the app sends over plain http fails.
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("cleartext refused: " + url);
            }
        });
    }

    @Before
    public void freshApp() {
        // The support library keeps one LocalBroadcastManager for the process, bound to the first
        // test's application; each test gets its own, as each run of the app would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shown = null;
        held = new CountDownLatch(0);
        AtomicInteger running = new AtomicInteger();
        requests = running;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            CountDownLatch gate = held;
            new Thread(() -> {
                try {
                    gate.await();
                    task.run();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    running.decrementAndGet();
                }
            }).start();
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The preferences sign-in and childAtten leave for a chosen student. */
    static void signedIn(String scode, String user, String regno, String name) {
        prefs().edit().putString("SCODE", scode).putString("AUSER", user)
                .putString("UNAME", regno).putString("SNAME", name).commit();
    }

    /** Runs the main looper, its clock going as real time does, until done or 30 s have passed. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                // What the finished request posted after the last run is handled too.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the portal has answered every request made and the screen has handled it. */
    static void awaitReply() {
        waitFor(() -> requests.get() == 0);
    }

    /** Runs the action and returns the text of the toast the screen then shows. */
    static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static void assertToast(String expected, Runnable action) {
        assertEquals(expected, toastAfter(action));
    }

    /**
     * Opens a screen and leaves it before the portal answers its request; returns to it once the
     * reply has come.
     */
    static <T extends Activity> T leftWhileAsking(Supplier<T> opens) {
        held = new CountDownLatch(1);
        T screen = opens.get();
        shown.pause();
        held.countDown();
        awaitReply();
        shown.resume();
        awaitReply();
        return screen;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        if (shown != null) shown.pause();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        shown = controller;
        return controller.setup().get();
    }

    /**
     * Signs in as the staff member of the class and section, presses the panel's button and
     * returns the screen it opens.
     */
    static <T extends Activity> T fromPanel(Class<? extends Activity> panelClass, String scode, String staff,
                                            String clas, String sect, int button, Class<T> screen) {
        signedIn(scode, staff, "", "");
        Activity panel = start(panelClass, extras(panelClass, "clas", clas, "sect", sect, "staff_no", staff));
        click(panel, button);
        return next(panel, screen);
    }

    /** The screen that the given one started, started in turn. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static Intent extras(Class<?> screen, String... kv) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < kv.length; i += 2) intent.putExtra(kv[i], kv[i + 1]);
        return intent;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Picks the spinner's item whose text starts with the given one. */
    static void pick(Activity activity, int id, String prefix) {
        AdapterView<?> spinner = (AdapterView<?>) activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().startsWith(prefix)) {
                spinner.setSelection(i);
                // The selection reaches the listener with the next layout frame.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no item " + prefix);
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the list screen's reply and returns its rows, each row's three texts joined. */
    static String rows(Activity list) {
        awaitReply();
        ListView lv = (ListView) list.findViewById(R.id.holi_list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            for (int id : new int[]{R.id.row_text1, R.id.row_text2, R.id.row_text3}) {
                all.append(((TextView) row.findViewById(id)).getText()).append('|');
            }
            all.append('\n');
        }
        return all.toString();
    }
}
