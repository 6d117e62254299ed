/*
 * Tests MessageListActivity for device "D" across its tabs. The alarm, local recording and image
 * tabs are fed from message rows in the database; the TF tab is fed from the record files in the
 * camera folder. The tests also cover edit mode with select-all and deletion, and downloads into
 * FileHelper.IMAGE_PATH with their progress. open() saves D, writes its camera files and calls
 * createDevice before launching the activity. store() writes message rows straight through
 * DBHelper. rows() waits, because record files and downloads arrive from other threads.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hsl.p2pipcam.activity.MessageListActivity;
import hsl.p2pipcam.activity.PictureViewActivity;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.util.DBHelper;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import kean.p2pipcam.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MessageTest extends AppTest {
    /**
     * Every picture the tests use is a copy of this file, so it decodes, and a download's size can
     * be compared with its length.
     */
    private static final File JPG = new File("stubs/cameras/DEMO-000001/picture_0.jpg");
    private MessageListActivity activity;
    private File camera;

    /** A connected device "D" whose camera holds the given files, dated today unless "old". */
    private void open(String... files) throws Exception {
        // With no names, no folder is made, so D lists no record files.
        camera = device("D", 0, "pw", files);
        for (String name : files) {
            if (name.endsWith(".jpg")) {
                // device() filled the file with its name; a .jpg is overwritten with the real
                // picture so it decodes.
                Files.copy(JPG.toPath(), new File(camera, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (name.startsWith("old")) {
                // 86400000 ms is one day, so the file dates from yesterday and is listed only when
                // the range reaches the day before.
                new File(camera, name).setLastModified(System.currentTimeMillis() - 86400000L);
            }
        }
        manager().getDevice("D").createDevice();
        activity = Robolectric.buildActivity(MessageListActivity.class, new Intent().putExtra("did", "D")).setup().get();
    }

    /** Stores a message of the given type; a picture message gets a picture file of its own. */
    private File store(int type, String msg, long time, boolean picture) throws Exception {
        // Every message gets a new temp file, so each row has a path; for a message without a
        // picture the file stays empty.
        File file = File.createTempFile("msg", ".jpg");
        if (picture) {
            Files.copy(JPG.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ContentValues values = new ContentValues();
        values.put("did", "D");
        values.put("type", type);
        values.put("msg", msg);
        values.put("time", time);
        values.put("path", file.getPath());
        // Opens its own connection to the app's database and closes it after the single insert.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("message", null, values);
        db.close();
        return file;
    }

    /**
     * Clicks a tab's layout, idles so the page switch runs, and returns that tab's list.
     */
    private ListView tab(int layout, int list) {
        activity.findViewById(layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(list);
    }

    private static void rows(final ListView list, final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Header views are subtracted, so count is the number of messages only.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == count;
            }
        });
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void tabsListStoredMessagesNewestFirst() throws Exception {
        // Two alarms (type 3) at times 1000 and 2000, one recording (type 2) and one image (type
        // 1) with a picture; each tab lists only its own type.
        store(3, "older alarm", 1000, false);
        store(3, "newer alarm", 2000, false);
        store(2, "recording", 1000, false);
        store(1, "image", 1000, true);
        open();
        ListView alarm = (ListView) activity.findViewById(R.id.alarm_msg_item);
        rows(alarm, 2);
        // Newest first: the alarm at time 2000 is row 0, since this list has no header.
        assertTrue(row(alarm, 0).startsWith("newer alarm"));
        assertEquals("Alarm messages", title());
        ListView local = tab(R.id.local_layout, R.id.local_msg_item);
        rows(local, 1);
        assertEquals("Local recordings", title());
        // The local tab is page 1 of the ViewPager, and its tab icon switches to the selected
        // drawable.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vPager)).getCurrentItem());
        ImageView icon = (ImageView) activity.findViewById(R.id.local_item);
        assertEquals(R.drawable.video_local_selected_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        rows(tab(R.id.img_layout, R.id.img_msg_item), 1);
        assertEquals("Images", title());
        // An id that matches no saved device opens empty tabs and closes cleanly.
        Robolectric.buildActivity(MessageListActivity.class, new Intent().putExtra("did", "NONE")).setup().destroy();
    }

    @Test
    public void tfTabListsTodayAndPullReachesTheDayBefore() throws Exception {
        // A copy of a_0.jpg already sits in IMAGE_PATH, so the TF row for it gets that local path
        // and a bitmap without a download.
        new File(FileHelper.IMAGE_PATH).mkdirs();
        Files.copy(JPG.toPath(), new File(FileHelper.IMAGE_PATH + "a_0.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // a_0.jpg and b.h264 are dated today and old.h264 yesterday, so the TF tab first shows 2
        // rows.
        open("a_0.jpg", "b.h264", "old.h264");
        ListView tf = tab(R.id.tf_layout, R.id.tf_msg_item);
        assertEquals("TF card", title());
        rows(tf, 2);
        MessageModel jpg = (MessageModel) tf.getItemAtPosition(1);
        // Folder listing order is not fixed, so the jpg is taken from whichever of rows 1 and 2
        // holds it.
        jpg = jpg.getPath().equals("a_0.jpg") ? jpg : (MessageModel) tf.getItemAtPosition(2);
        assertEquals(FileHelper.IMAGE_PATH + "a_0.jpg", jpg.getLocalPath());
        assertNotNull(jpg.getBitmap());
        // Pulling also asks for the day before, which brings in old.h264 as the third row.
        pull(tf, 2000);
        rows(tf, 3);
    }

    @Test
    public void editModeSelectsAllAndDeletesAfterConfirm() throws Exception {
        File picture = store(3, "alarm", 1000, true);
        store(3, "alarm 2", 2000, false);
        open();
        ListView alarm = (ListView) activity.findViewById(R.id.alarm_msg_item);
        rows(alarm, 2);
        // function_btn enters edit mode, which shows the delete bar.
        activity.findViewById(R.id.function_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_view).getVisibility());
        activity.findViewById(R.id.selected_all_item).performClick();
        // Deleting asks first; only after OK are the rows, the stored picture file and the
        // database rows gone.
        activity.findViewById(R.id.deleted_item).performClick();
        confirm();
        rows(alarm, 0);
        assertFalse(picture.exists());
        assertEquals(0, manager().getDevice("D").queryMessageList(activity, 3).size());
        // An empty list asks nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.findViewById(R.id.deleted_item).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tfDeleteRemovesOnCameraAndLeavingClearsSelection() throws Exception {
        open("a_0.jpg", "b.h264");
        ListView tf = tab(R.id.tf_layout, R.id.tf_msg_item);
        rows(tf, 2);
        activity.findViewById(R.id.function_btn).performClick();
        // In edit mode, clicking a row's view selects its model; row 1 is the first file, after
        // the header.
        tf.getAdapter().getView(1, null, tf).performClick();
        MessageModel first = (MessageModel) tf.getItemAtPosition(1);
        assertTrue(first.isSelected());
        // Moving to another tab leaves edit mode: the selection is cleared and the delete bar
        // hidden.
        tab(R.id.alarm_layout, R.id.alarm_msg_item);
        assertFalse(first.isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_view).getVisibility());
        tab(R.id.tf_layout, R.id.tf_msg_item);
        activity.findViewById(R.id.function_btn).performClick();
        tf.getAdapter().getView(2, null, tf).performClick();
        // Row 2 is selected this time, and its name is kept to check that it is gone from the
        // camera folder.
        String name = ((MessageModel) tf.getItemAtPosition(2)).getPath();
        activity.findViewById(R.id.deleted_item).performClick();
        confirm();
        rows(tf, 1);
        assertFalse(new File(camera, name).exists());
        // Only the other record file remains, since this folder has no marker files.
        assertEquals(1, camera.list().length);
    }

    @Test
    public void downloadCopiesIntoImagePathWithProgress() throws Exception {
        // Removes any c_1.jpg left by an earlier test, so the row starts with its download button
        // rather than a local picture.
        new File(FileHelper.IMAGE_PATH + "c_1.jpg").delete();
        open("c_1.jpg");
        ListView tf = tab(R.id.tf_layout, R.id.tf_msg_item);
        rows(tf, 1);
        MessageModel model = (MessageModel) tf.getItemAtPosition(1);
        // getChildAt reads the laid-out row, unlike getView, so this progress view is the one the
        // download updates.
        View row = tf.getChildAt(1);
        final View progress = row.findViewById(R.id.msg_progress);
        row.findViewById(R.id.msg_download).performClick();
        // Progress shows as soon as the click happens and hides when the copy ends, which until()
        // waits for.
        assertEquals(View.VISIBLE, progress.getVisibility());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        assertNotNull(model.getBitmap());
        // The whole picture arrived: the copy's length equals the source's.
        assertEquals(JPG.length(), new File(FileHelper.IMAGE_PATH + "c_1.jpg").length());
        // The shown row is drawn again, now with the picture in place of the download button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tf.getChildAt(1).findViewById(R.id.msg_download).getVisibility());
    }

    @Test
    public void stalledDownloadsEndOneByOneAndAFailedStartEndsAtOnce() throws Exception {
        open("a.jpg", "b.jpg");
        ListView tf = tab(R.id.tf_layout, R.id.tf_msg_item);
        rows(tf, 2);
        // Sizes beyond the files' own make each transfer stall before its end.
        for (String name : new String[] { "a.jpg", "gone.jpg", "b.jpg" }) {
            // Reports three files with a total count of 3 and a size of 100000 bytes, beyond the
            // picture's own; gone.jpg has no file on the camera.
            activity.recordFileList(manager().getDevice("D").getUserid(), 3, name, "2026-01-01 00:00:00", 100000);
        }
        rows(tf, 3);
        // Each download must end before the next one starts. a.jpg and b.jpg stall short of 100000
        // bytes; gone.jpg cannot start and ends at once. Each must also clear the static
        // isDownloading.
        for (int i = 1; i <= 3; i++) {
            final View row = tf.getAdapter().getView(i, null, tf);
            row.findViewById(R.id.msg_download).performClick();
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return row.findViewById(R.id.msg_progress).getVisibility() == View.GONE && !MessageListActivity.isDownloading;
                }
            });
        }
    }

    @Test
    public void downloadRefusesNameLeavingImagePath() throws Exception {
        open();
        ListView tf = tab(R.id.tf_layout, R.id.tf_msg_item);
        // The name resolves outside IMAGE_PATH, so the download must be refused before any
        // progress shows.
        activity.recordFileList(manager().getDevice("D").getUserid(), 1, "../escape.jpg", "2026-01-01 00:00:00", 10);
        rows(tf, 1);
        View row = tf.getAdapter().getView(1, null, tf);
        // The flag is static: an earlier test's download may have left it set.
        MessageListActivity.isDownloading = false;
        row.findViewById(R.id.msg_download).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.msg_progress).getVisibility());
        assertFalse(MessageListActivity.isDownloading);
    }

    @Test
    public void storedPictureRowOpensPictureView() throws Exception {
        // An image message (type 1) with a picture file of its own.
        File picture = store(1, "image", 1000, true);
        open();
        ListView img = tab(R.id.img_layout, R.id.img_msg_item);
        rows(img, 1);
        // Row 0 is the message, since the image list has no header; its click starts
        // PictureViewActivity with the stored path as filePath.
        img.getAdapter().getView(0, null, img).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture.getPath(), intent.getStringExtra("filePath"));
        // Launching the viewer with that intent must show the decoded picture.
        PictureViewActivity view = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();
        assertNotNull(((ImageView) view.findViewById(R.id.picture)).getDrawable());
    }
}
