/*
 * Shared upload-test helpers plus one long test that uploads a group of pictures from the main
 * screen. The helpers write one-colour images, build a ready-to-upload editor and read counts and
 * records from the server and the upload engine. They also find list rows by their text, and drive
 * the picker and activity results that Robolectric leaves to the test. The test first uploads
 * d.jpg alone, so the confirm screen flags it when it is picked again. It then replaces d with c
 * and fills date, place, category, cover, title and one image description. Finally it checks the
 * server count and the stored upload record.
 */
package com.milera.hellorf.module.upload;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.milera.hellorf.R;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadGroupTest {

    /**
     * Writes a 40 by 30 bitmap of a single colour: PNG when the name ends in .png, otherwise JPEG
     * at quality 90. The directory is created if missing, an existing file is overwritten, and the
     * stream is closed even if compress throws.
     */
    public static File writeImage(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * A complete group of the given images, the first as cover.
     */
    public static ImageUploadManager.Editor filledEditor(String title, File... images) {
        ImageUploadManager.Editor editor = new ImageUploadManager.Editor();
        ArrayList<String> paths = new ArrayList<>();
        for (File image : images) {
            paths.add(image.getPath());
        }
        // selectedItems is built from these paths, so the cover taken next is the first image, and
        // at least one image must be given.
        editor.setSelectedUploadImages(paths);
        editor.coverItem = editor.selectedItems.get(0);
        // Place and category are fixed id/name pairs, and the title doubles as the description.
        editor.setAddr(3, "东城区");
        editor.setPictureCategory(1, "人物");
        editor.title = title;
        editor.desc = title;
        return editor;
    }

    /**
     * Reads the first page of up to 50 of the user's pictures and returns the total the reply
     * reports, not the size of that page.
     */
    public static int pictureCount(int uid) {
        return ApiServiceManager.getInstance().getHellorfApiService().getPictureListAll(uid, 50, 1).toBlocking().first().data.total;
    }

    /**
     * Same as uploads(engine), using the shared manager's engine.
     */
    public static List<ImageUploadManager.ImageUploadInfo> uploads() throws Exception {
        return uploads(ImageUploadManager.getInstance().getImageUploadEngine());
    }

    /**
     * The session user's uploads known to the engine, newest first.
     */
    public static List<ImageUploadManager.ImageUploadInfo> uploads(ImageUploadManager.ImageUploadEngine engine) throws Exception {
        // queryAll answers through a callback, so the reply goes into a synchronized list that is
        // polled for up to 5000 ms; only the first reply is returned.
        final List<List<ImageUploadManager.ImageUploadInfo>> out = new ArrayList<>();
        engine.queryAll(new ImageUploadManager.ImageUploadEngine.QueryAllCallback() {
            @Override
            public void onQueryCallback(ArrayList<ImageUploadManager.ImageUploadInfo> infos) {
                synchronized (out) {
                    out.add(infos);
                }
            }
        });
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (out) {
                    return !out.isEmpty();
                }
            }
        }, 5000);
        return out.get(0);
    }

    /**
     * Waits until the session user's newest upload has the status.
     */
    public static void waitStatus(final ImageUploadManager.ImageUploadEngine engine, final int status) throws Exception {
        // Every poll runs a new query, and each query may itself wait up to 5000 ms, inside the
        // overall 10000 ms limit.
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return uploads(engine).get(0).localUploadStatus == status;
            }
        }, 10000);
    }

    /**
     * The row of a list or grid that holds the text.
     */
    public static View item(Activity activity, String text) {
        // Climbs from the text view until the parent is a RecyclerView or an AdapterView, so the
        // view returned is the row itself; the text must sit inside such a list.
        View view = UiTest.withText(activity, text);
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Hands the finished activity's result to the one that asked for it, as Android does.
     */
    public static void returnResult(Activity caller, Intent request, Activity finished) {
        // Checks that the finished activity called finish before its result is delivered to the
        // caller.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Starts the picker from the request and checks its title text. When earlier selections are
     * expected, it waits for the "已选 N" count, which shows they were carried in. It then clicks
     * each named cell in turn and presses done; callers hand the returned picker to returnResult.
     */
    public static Activity pick(Intent request, int preselected, String... names) throws Exception {
        Activity picker = UiTest.start(request);
        assertTrue(UiTest.showing(picker).contains("上传图片"));
        if (preselected > 0) {
            UiTest.waitShowing(picker, "已选 " + preselected);
        }
        for (String name : names) {
            UiTest.waitShowing(picker, name);
            View cell = item(picker, name);
            AdapterView<?> grid = (AdapterView<?>) cell.getParent();
            grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        }
        UiTest.withText(picker, "完成").performClick();
        return picker;
    }

    /**
     * Polls up to 5000 ms until the grid has bound a view holder at the position, then returns
     * that holder's row view.
     */
    private static View cell(final RecyclerView grid, final int position) throws Exception {
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.findViewHolderForAdapterPosition(position) != null;
            }
        }, 5000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * month is zero-based as in DatePickerDialog. Idling the main looper lets the date callback
     * and its toast run before the caller checks them.
     */
    private static void pickDate(Activity group, int year, int month, int day) {
        group.findViewById(R.id.info_time).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPassedUserUploadsAGroupFromTheUploadTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // PassedUser supplies the uploading account; only its uid is kept, for the server count at
        // the end.
        int uid = new PassedUser("上传者").user.uid;
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File a = writeImage(pictures, "a.jpg", Color.RED);
        // A GPS location is written into a.jpg's EXIF; the group screen must later show a district
        // before any place is picked by hand.
        ExifInterface exif = new ExifInterface(a.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,55/1,156/10");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,26/1,348/10");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // b is a PNG. c is written now but picked only later, to replace d.
        File b = writeImage(pictures, "b.png", Color.GREEN);
        writeImage(pictures, "c.jpg", Color.BLUE);
        File d = writeImage(pictures, "d.jpg", Color.YELLOW);
        // d is uploaded and waited to completion before the UI starts, so the confirm screen can
        // flag it as already uploaded.
        ImageUploadManager.getInstance().enqueueNewUpload(filledEditor("旧图", d));
        waitStatus(ImageUploadManager.getInstance().getImageUploadEngine(), ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_COMPLETE);

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, MainActivity.startIntent(app)).setup();
        MainActivity main = mainController.get();
        UiTest.waitShowing(main, "选择图片上传");
        UiTest.withText(main, "选择图片上传").performClick();
        Intent pickRequest = shadowOf(main).getNextStartedActivity();
        // d.jpg is picked third, so it lands at grid position 2.
        Activity picker = pick(pickRequest, 0, "a.jpg", "b.png", "d.jpg");
        returnResult(main, pickRequest, picker);

        Activity confirm = UiTest.startNext(main);
        UiTest.waitShowing(confirm, "已选 3 张");
        RecyclerView grid = confirm.findViewById(R.id.recycler);
        // Next is refused while d is selected: the toast counts one already-uploaded image, and
        // only d's cell shows the extra message.
        confirm.findViewById(R.id.app_bar_more).performClick();
        UiTest.waitShowing(confirm, "已上传过");
        assertEquals("有 1 张图片已上传过，请删除后再提交", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.extra_msg).getVisibility());
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.extra_msg).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.extra_msg).getVisibility());
        // Deleting d leaves two images; clicking the cell now at position 2 opens the picker again
        // with those two preselected.
        cell(grid, 2).findViewById(R.id.item_action_delete).performClick();
        UiTest.waitShowing(confirm, "已选 2 张");
        cell(grid, 2).performClick();
        Intent repickRequest = shadowOf(confirm).getNextStartedActivity();
        Activity repicker = pick(repickRequest, 2, "c.jpg");
        returnResult(confirm, repickRequest, repicker);
        UiTest.waitShowing(confirm, "已选 3 张");
        assertTrue(!UiTest.showing(confirm).contains("已上传过"));
        // With no duplicates left, next moves on to the group form.
        confirm.findViewById(R.id.app_bar_more).performClick();
        Intent groupRequest = UiTest.nextStarted(confirm);

        Activity group = UiTest.start(groupRequest);
        UiTest.waitShowing(group, "朝阳区");
        // A date in the coming year is refused with a toast. Since months are zero-based, (2020,
        // 4, 1) then shows as 2020-05-01.
        pickDate(group, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertEquals("拍摄时间不超过当前时间", ShadowToast.getTextOfLatestToast());
        pickDate(group, 2020, 4, 1);
        UiTest.waitShowing(group, "2020-05-01");

        // Place selection has two levels. Entries with a sub-list show an arrow and leaf entries
        // do not.
        group.findViewById(R.id.info_addr).performClick();
        Intent placeRequest = shadowOf(group).getNextStartedActivity();
        Activity places = UiTest.start(placeRequest);
        UiTest.waitShowing(places, "上海");
        assertTrue(UiTest.showing(places).contains("选择地点"));
        assertEquals(View.VISIBLE, item(places, "上海").findViewById(R.id.item_more_arrow).getVisibility());
        item(places, "上海").performClick();
        Intent cityRequest = shadowOf(places).getNextStartedActivity();
        Activity cities = UiTest.start(cityRequest);
        UiTest.waitShowing(cities, "浦东新区");
        assertEquals(View.GONE, item(cities, "浦东新区").findViewById(R.id.item_more_arrow).getVisibility());
        item(cities, "浦东新区").performClick();
        // cities answers places first, then places answers the group form, innermost first as
        // Android unwinds them.
        returnResult(places, cityRequest, cities);
        returnResult(group, placeRequest, places);
        UiTest.waitShowing(group, "浦东新区");

        group.findViewById(R.id.info_category).performClick();
        Intent categoryRequest = shadowOf(group).getNextStartedActivity();
        Activity categories = UiTest.start(categoryRequest);
        UiTest.waitShowing(categories, "风景");
        item(categories, "风景").performClick();
        returnResult(group, categoryRequest, categories);
        UiTest.waitShowing(group, "风景");

        group.findViewById(R.id.info_cover).performClick();
        Intent coverRequest = shadowOf(group).getNextStartedActivity();
        Activity covers = UiTest.start(coverRequest);
        // Confirming with no cover chosen gives a toast. Position 1 is b.png, which the record
        // later shows as the cover.
        UiTest.view(covers, R.id.app_bar_more).performClick();
        assertEquals("请选择一张封面图", ShadowToast.getTextOfLatestToast());
        cell((RecyclerView) covers.findViewById(R.id.recycler), 1).performClick();
        returnResult(group, coverRequest, covers);

        ((EditText) group.findViewById(R.id.info_title_edit)).setText("江边");
        ((EditText) group.findViewById(R.id.info_desc_edit)).setText("傍晚的江边");
        // Next opens the per-image detail screen, titled with the image count of 3.
        group.findViewById(R.id.app_bar_more).performClick();

        Activity detail = UiTest.startNext(group);
        UiTest.waitShowing(detail, "编辑单图信息 (3张)");
        ((EditText) cell((RecyclerView) detail.findViewById(R.id.recycler), 0).findViewById(R.id.item_image_desc)).setText("第一张");
        detail.findViewById(R.id.app_bar_more).performClick();
        // The detail screen ends by starting an intent back to main, which is delivered as a new
        // intent to the existing MainActivity.
        mainController.newIntent(shadowOf(detail).getNextStartedActivity());

        // main then starts the upload list, where the group row's title is the group title with
        // its image count.
        Activity list = UiTest.startNext(main);
        UiTest.waitShowing(list, "江边(3)");
        final View row = item(list, "江边(3)");
        // The show action is polled for up to 20000 ms, so this waits for the group upload to
        // finish.
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row.findViewById(R.id.item_action_show).getVisibility() == View.VISIBLE;
            }
        }, 20000);
        row.findViewById(R.id.item_action_show).performClick();
        // Show routes back to main, which must then have the picture-list tab selected.
        mainController.newIntent(shadowOf(list).getNextStartedActivity());
        assertTrue(main.findViewById(R.id.tab_picture_list).isSelected());
        // 4 is d's earlier single upload plus the three images of this group.
        assertEquals(4, pictureCount(uid));

        // uploads() is newest first, so index 0 is this group; only the first image was given a
        // description.
        ImageUploadManager.ImageUploadInfo uploaded = uploads().get(0);
        assertEquals(Arrays.asList("江边", "傍晚的江边", "第一张"), Arrays.asList(uploaded.title, uploaded.desc, uploaded.images.get(0).desc));
        assertTrue(TextUtils.isEmpty(uploaded.images.get(1).desc) && TextUtils.isEmpty(uploaded.images.get(2).desc));
        // coverIndex points into images, and the cover picked at position 1 must be b.
        assertEquals(b.getPath(), uploaded.images.get(uploaded.coverIndex).path);
        // Place and category are stored as ids, compared here with fixed expected values rather
        // than the names shown.
        assertEquals(Arrays.asList(794, 2), Arrays.asList(uploaded.cityId, uploaded.pictureCategoryId));
    }
}
