/*
 * Drives one two-image upload group through the upload list screen. The second image is a named
 * pipe whose writer thread holds that image's upload until the test releases it. While held, the
 * row shows partial progress with cancel and delete, and declining delete keeps it running. Cancel
 * pauses it with retry offered. Retry completes it while keeping the first image's server path.
 * New leads through the picker to a confirm screen, and delete empties the list and the engine.
 */
package com.milera.hellorf.module.uploadimagelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.milera.hellorf.R;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.module.upload.UploadGroupTest;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadImageListTest {

    /**
     * Every action a row can show, in the order waitRow collects the visible ones for comparison.
     */
    private static final int[] ACTIONS = {R.id.item_action_retry, R.id.item_action_cancel, R.id.item_action_delete,
            R.id.item_action_new, R.id.item_action_show};

    /**
     * Polls up to 10000 ms until the group row shows exactly the given actions, in ACTIONS order.
     * Its progress bar must also hold the given value, read from the field mProgress by
     * reflection.
     */
    private static void waitRow(final Activity list, final int progress, final int... actions) throws Exception {
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = UploadGroupTest.item(list, "湖畔(2)");
                List<Integer> shown = new ArrayList<>();
                for (int action : ACTIONS) {
                    if (row.findViewById(action).getVisibility() == View.VISIBLE) {
                        shown.add(action);
                    }
                }
                int drawn = ReflectionHelpers.getField(row.findViewById(R.id.item_progress), "mProgress");
                return drawn == progress && shown.equals(toList(actions));
            }
        }, 10000);
    }

    /**
     * Boxes the ints so they compare equal with the List<Integer> of visible actions.
     */
    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * Presses delete on the group row and checks the confirmation text, which differs while the
     * upload is running and after it is done.
     */
    private static AlertDialog askDelete(Activity list, String message) {
        UploadGroupTest.item(list, "湖畔(2)").findViewById(R.id.item_action_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Idling the main looper lets the button's handler, and anything it posts, run before the test
     * goes on.
     */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUploadShowsProgressPausesResumesOnRetryAndIsDeleted() throws Exception {
        int uid = new PassedUser("上传者").user.uid;
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list" + uid);
        // writeImage creates the per-uid cache directory that mkfifo then needs for the second
        // image.
        File first = UploadGroupTest.writeImage(dir, "first.jpg", Color.RED);
        final File second = new File(dir, "second.jpg");
        // A pipe in place of the second image holds its upload until the test lets it go.
        assertEquals(0, new ProcessBuilder("mkfifo", second.getPath()).start().waitFor());
        // Opening a FIFO for writing blocks until a reader opens it, so reading counts down only
        // once the upload has started reading the second image. release lets the writer close the
        // pipe.
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream out = new FileOutputStream(second);
                    reading.countDown();
                    release.await();
                    out.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Daemon, so a writer still blocked does not keep the JVM from exiting.
        writer.setDaemon(true);
        writer.start();
        ImageUploadManager.getInstance().enqueueNewUpload(UploadGroupTest.filledEditor("湖畔", first, second));

        Activity list = UiTest.start(UploadImageListActivity.startIntent(RuntimeEnvironment.getApplication()));
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // While the second image is held, the row must show progress 33 with cancel and delete.
        waitRow(list, 33, R.id.item_action_cancel, R.id.item_action_delete);
        // The negative button keeps the upload, so cancel must still be offered afterwards.
        press(askDelete(list, "是否终止上传，并清除此组图的上传记录？"), DialogInterface.BUTTON_NEGATIVE);
        UploadGroupTest.item(list, "湖畔(2)").findViewById(R.id.item_action_cancel).performClick();
        waitRow(list, 33, R.id.item_action_retry, R.id.item_action_delete);
        // Releasing and joining the writer closes the pipe; it is then replaced by a real JPEG so
        // the retry has a readable file.
        release.countDown();
        writer.join(10000);
        assertTrue(second.delete());
        UploadGroupTest.writeImage(dir, "second.jpg", Color.BLUE);
        // After 1500 ms the record must be paused, with no server path for the second image.
        UiTest.settle(1500);
        ImageUploadManager.ImageUploadInfo paused = UploadGroupTest.uploads().get(0);
        assertEquals(Arrays.asList(ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_PAUSE, null),
                Arrays.asList(paused.localUploadStatus, paused.images.get(1).serverPath));

        // Retry must complete the group with delete, new and show offered. The server must hold
        // two pictures, and the first image must keep the server path it got before the pause.
        UploadGroupTest.item(list, "湖畔(2)").findViewById(R.id.item_action_retry).performClick();
        waitRow(list, 100, R.id.item_action_delete, R.id.item_action_new, R.id.item_action_show);
        assertEquals(2, UploadGroupTest.pictureCount(uid));
        assertEquals(paused.images.get(0).serverPath, UploadGroupTest.uploads().get(0).images.get(0).serverPath);

        UploadGroupTest.writeImage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "new.jpg", Color.GRAY);
        // The new action opens the picker; picking new.jpg leads to a confirm screen holding one
        // image.
        UploadGroupTest.item(list, "湖畔(2)").findViewById(R.id.item_action_new).performClick();
        Intent pickRequest = shadowOf(list).getNextStartedActivity();
        UploadGroupTest.returnResult(list, pickRequest, UploadGroupTest.pick(pickRequest, 0, "new.jpg"));
        UiTest.waitShowing(UiTest.startNext(list), "已选 1 张");

        // Once the upload is done the prompt only asks to clear the record; confirming must empty
        // both the list and the engine's records.
        press(askDelete(list, "是否清除此组图的上传记录？"), DialogInterface.BUTTON_POSITIVE);
        UiTest.waitShowing(list, "暂无上传记录");
        assertTrue(UploadGroupTest.uploads().isEmpty());
    }
}
