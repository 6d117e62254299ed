/*
 * Drives MainActivity's device list through real activity controllers. It covers the connection
 * results shown in rows, the refresh button, the pull gesture and the background poll, what a
 * click opens by device type and status, and the add, edit and user screens. Each test saves
 * devices first; launch() then waits until the list shows them, and status() waits for a device to
 * reach a value, because connections finish on their own threads.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity;
import hsl.p2pipcam.activity.MainActivity;
import hsl.p2pipcam.activity.MessageListActivity;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.util.DBLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import kean.p2pipcam.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DeviceListTest extends AppTest {
    /**
     * Kept so a test can pause, resume or destroy the same MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = (ListView) main.findViewById(R.id.list_devices);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter has one row more than the manager has devices, so device rows start
                // at position 1.
                return list.getAdapter().getCount() == 1 + manager().getDeviceList().size();
            }
        });
    }

    private void status(final String did, final int status) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Values seen here: 100 online, -1 offline, and 0 right after a click starts a
                // reconnect, before its result arrives.
                return manager().getDevice(did).getStatus() == status;
            }
        });
    }

    @Test
    public void resumeConnectsDevicesAndShowsStatusSnapshotBatteryAndArming() throws Exception {
        // ON has no camera folder yet, so its first connection reports -1; the folder and its
        // files are made only afterwards.
        File dir = device("ON", 0, "pw");
        device("OFF", 0, "pw");
        launch();
        status("ON", -1);
        dir.mkdirs();
        // snapshot.jpg, battery and arming are the marker files a connection reads; battery "80 1"
        // is capacity then status, which the row shows as "Battery 80% (1)".
        Files.copy(new File("stubs/cameras/DEMO-000001/snapshot.jpg").toPath(), new File(dir, "snapshot.jpg").toPath());
        Files.write(new File(dir, "battery").toPath(), "80 1".getBytes());
        Files.write(new File(dir, "arming").toPath(), "2".getBytes());
        // Pausing and resuming must reconnect the saved devices, so that ON now finds its folder
        // and comes online.
        controller.pause().resume();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The row text and the decoded snapshot arrive through separate callbacks, so both
                // are waited for.
                return row(list, 1).equals("Cam ON Online Battery 80% (1) Arming 2") && manager().getDevice("ON").getBitmap() != null;
            }
        });
        // OFF never gets a folder, so its row shows only its name and status, with no battery or
        // arming text.
        assertEquals("Cam OFF Offline", row(list, 2));
    }

    @Test
    public void refreshButtonPullAndPollReconnect() throws Exception {
        // LATE starts offline. SMART is type 1, the kind the 2 s poll covers, and has a folder, so
        // it can come online.
        File dir = device("LATE", 0, "pw");
        device("SMART", 1, "pw", "x");
        launch();
        status("LATE", -1);
        dir.mkdirs();
        // progress is VISIBLE while a refresh runs and GONE when it ends, which is what done waits
        // for.
        final View progress = main.findViewById(R.id.refresh_progress);
        Callable<Boolean> done = new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        };
        main.findViewById(R.id.refresh_btn).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        until(done);
        // A second press within 3 s of the first is ignored; a pull is not throttled.
        main.findViewById(R.id.refresh_btn).performClick();
        // Still GONE right after the click, which shows that no refresh started.
        assertEquals(View.GONE, progress.getVisibility());
        // The first refresh ran after LATE's folder was made, so LATE comes online.
        status("LATE", 100);
        // A 2000 px drag from the top starts a refresh even inside the 3 s window.
        pull(list, 2000);
        assertEquals(View.VISIBLE, progress.getVisibility());
        until(done);
        // Only the 2 s poll gives the smart device its status from the SDK, not the connection's report.
        status("SMART", 100);
        // Forces 0 and reopens. The reopened connection reports 100 after 1.5 s on its own thread,
        // but Thread.sleep does not run the main looper, so the poll cannot fire during the 2 s.
        // Status still at 0 therefore shows that the connection's report was ignored.
        manager().getDevice("SMART").setStatus(0);
        manager().getDevice("SMART").reOpenDevice();
        Thread.sleep(2000);
        assertEquals(0, manager().getDevice("SMART").getStatus());
        // until() runs the looper again, so the poll restores 100.
        status("SMART", 100);
    }

    @Test
    public void opensOnlineDeviceByTypeAndAsksForEmptyPassword() throws Exception {
        // Type 9 opens DoorbellPlayActivity; NOPW has an empty password.
        device("BELL", 9, "pw", "x");
        device("NOPW", 0, "", "x");
        launch();
        status("BELL", 100);
        status("NOPW", 100);
        // Position 1 is BELL, the first device saved.
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(DoorbellPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("BELL", play.getStringExtra("did"));
        // The started intent is fed to a real DoorbellPlayActivity to check that its function
        // button passes the same did on to the message list.
        DoorbellPlayActivity bell = Robolectric.buildActivity(DoorbellPlayActivity.class, play).setup().get();
        bell.findViewById(R.id.function_btn).performClick();
        Intent messages = shadowOf(bell).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals("BELL", messages.getStringExtra("did"));
        list.performItemClick(null, 2, 0);
        // A device with an empty password starts nothing yet; a dialog asks first, and OK leads to
        // SettingUserActivity for that did.
        assertNull(shadowOf(main).getNextStartedActivity());
        confirm();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingUserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("NOPW", user.getStringExtra("did"));
    }

    @Test
    public void offlineClickWakesSleepingBatteryCameraOrReopens() throws Exception {
        // SLEEPY's folder holds the sleep marker, so it reports -1 until woken; for type 8, an
        // offline click wakes the camera rather than only reopening it.
        device("SLEEPY", 8, "pw", "sleep");
        // C360, type 21, has no folder until one is made below, so it stays at -1.
        File dir360 = device("C360", 21, "pw");
        launch();
        status("SLEEPY", -1);
        status("C360", -1);
        list.performItemClick(null, 1, 0);
        // The click sets 0 at once; the wake then lets the reconnect find the camera awake and
        // report 100.
        assertEquals(0, manager().getDevice("SLEEPY").getStatus());
        status("SLEEPY", 100);
        dir360.mkdirs();
        // Clicking the offline type-21 device reopens it, this time finding its folder, and logs a
        // line through DBLog, which the last assertion reads back.
        list.performItemClick(null, 2, 0);
        status("C360", 100);
        assertTrue(new String(Files.readAllBytes(new File(DBLog.LOG_FILE).toPath())).contains("CAMERA_360 click"));
    }

    @Test
    public void addEditAndUserScreensChangeTheList() throws Exception {
        // OLD has an empty password and no folder, so it stays offline throughout.
        device("OLD", 0, "");
        launch();
        main.findViewById(R.id.add_devices).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        DeviceAddActivity adder = Robolectric.buildActivity(DeviceAddActivity.class, add).setup().get();
        // Saving with empty fields adds nothing, so only OLD is listed.
        adder.findViewById(R.id.function_btn).performClick();
        assertEquals(1, manager().getDeviceList().size());
        ((EditText) adder.findViewById(R.id.add_did)).setText("NEW");
        ((EditText) adder.findViewById(R.id.add_name)).setText("Garden");
        adder.findViewById(R.id.function_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(adder).getResultCode());
        // Robolectric does not deliver the result by itself, so it is handed back to MainActivity,
        // after which Garden must appear at position 2.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3 && row(list, 2).startsWith("Garden");
            }
        });

        // SettingUserActivity saves a new password for OLD, and the Device object in the list must
        // show it at once.
        Intent intent = new Intent().putExtra("did", "OLD");
        SettingUserActivity setter = Robolectric.buildActivity(SettingUserActivity.class, intent).setup().get();
        ((EditText) setter.findViewById(R.id.user_pwd)).setText("secret");
        setter.findViewById(R.id.function_btn).performClick();
        Device old = (Device) list.getItemAtPosition(1);
        assertEquals("secret", old.getDeviceModel().getPassword());

        DeviceEditActivity editor = Robolectric.buildActivity(DeviceEditActivity.class).setup().get();
        ListView names = (ListView) editor.findViewById(R.id.edit_list);
        // The first name is OLD, the first device saved; confirming deletes it, leaving Garden as
        // the only device, at list position 1.
        names.performItemClick(null, 0, 0);
        confirm();
        assertEquals(1, names.getAdapter().getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2 && row(list, 1).startsWith("Garden");
            }
        });
        // A closed list stops listening and polling.
        controller.pause().stop().destroy();
        // Saved after the list closed, so nothing should try to connect it.
        device("AFTER", 0, "pw");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s of looper time nothing is scheduled, so neither the poll nor a refresh still
        // posts work.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // The saved password and the deletion outlast a restart of the app.
        resetManager();
        // The new manager reloads Garden and AFTER; OLD stays deleted.
        assertEquals(2, manager().getDeviceList().size());
    }
}
