/*
 * Base for the Robolectric tests. Before each test it points the camera root property at a fresh
 * temporary folder and clears the DeviceManager singleton, so every test starts with a new
 * manager. Subclasses save devices through device(), drive the UI with pull() and confirm(), and
 * read rows as flat text with row() and texts(). until() handles asynchronous work: connections
 * and downloads finish on other threads and post back to the main looper.
 */
package hsl.p2pipcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.DeviceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up: a camera root of its own, a fresh DeviceManager, and UI helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new folder for each test, which the rule deletes afterwards, so camera folders never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder cameras = new TemporaryFolder();

    @Before
    public void resetManager() throws Exception {
        // DeviceSDK looks up camera folders under this property, so it must be set before any
        // device connects.
        System.setProperty("p2pipcam.cameras", cameras.getRoot().getPath());
        // Clears the private static singleton by reflection, so the next manager() call builds a
        // new DeviceManager; a test may call this again mid-way to simulate a restart.
        Field field = DeviceManager.class.getDeclaredField("deviceManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    protected DeviceManager manager() {
        return DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
    }

    /** Saves a device; a non-null files list also makes its camera folder holding those files. */
    protected File device(String did, int type, String pwd, String... files) throws Exception {
        // The display name is "Cam " plus the did, and the user is always admin; this is why rows
        // read, for example, "Cam ON".
        manager().addDevice(new DeviceModel(did, "Cam " + did, "admin", pwd, type));
        File dir = new File(cameras.getRoot(), did);
        // With no files the folder is not made, so the device stays offline until the test creates
        // the folder itself; the File is returned either way.
        if (files.length > 0) {
            dir.mkdirs();
        }
        for (String name : files) {
            // Each file holds its own name as bytes, so it is never empty; for example, b.h264 is
            // 6 bytes.
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        return dir;
    }

    /** Runs the main looper, moving its clock on, until the condition holds (400 rounds at most). */
    protected static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds costs no idling;
        // 400 rounds of 100 ms give 40 s of looper time and about 8 s of real time.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets background threads progress, since idleFor only moves the
            // looper's clock; a connection that sleeps 1.5 s needs about 75 rounds.
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition first met in the last round still
        // passes.
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Presses OK on the latest dialog. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button's handler posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the list down from its top by the given pixels and lets go. */
    protected static void pull(ListView list, int distance) {
        // All three events share the down time t, and the move and up come 50 ms apart at the same
        // x; distance is added to y, so 2000 drags 2000 px down.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }

    /** The texts a list's row shows, joined by spaces. */
    protected static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading the list's children, so it
        // also works for rows not laid out on screen.
        return texts(list.getAdapter().getView(position, null, list)).trim();
    }

    protected static String texts(View view) {
        // Views that are not VISIBLE add nothing, so the text holds only what a user would see.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends with a space; row() trims the last one, so "Cam", "ON" and "Online"
            // join as "Cam ON Online".
            return ((TextView) view).getText() + " ";
        }
        String text = "";
        // Views that are neither text nor groups, such as images, add nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
