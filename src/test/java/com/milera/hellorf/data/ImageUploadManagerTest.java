/*
 * Robolectric tests for the image upload flow: Editor form checks, cover index tracking, status
 * transitions, engine restore after a restart, a refused upload, picker limits and MD5 matching.
 * Several tests drive the real ImageUploadManager singleton and wait on its engine, using helpers
 * from UploadGroupTest and UiTest. The restart test swaps the manager's private engine field by
 * reflection and puts the original back in a finally block, so later tests see the running engine
 * again.
 */
package com.milera.hellorf.data;

import android.graphics.Color;

import com.google.gson.Gson;
import com.milera.hellorf.data.ImageUploadManager.Editor;
import com.milera.hellorf.data.ImageUploadManager.ImageUploadEngine;
import com.milera.hellorf.data.ImageUploadManager.ImageUploadInfo;
import com.milera.hellorf.data.api.entity.ImageUploadResult;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.module.upload.UploadGroupTest;
import com.milera.hellorf.testutil.UiTest;
import com.okandroid.boot.data.StorageManager;
import com.okandroid.imagepicker.ImageInfo;
import com.okandroid.imagepicker.Images;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static com.milera.hellorf.data.ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_COMPLETE;
import static com.milera.hellorf.data.ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_DELETE;
import static com.milera.hellorf.data.ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_ERROR;
import static com.milera.hellorf.data.ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING;
import static com.milera.hellorf.data.ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE;
import static com.milera.hellorf.data.ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_PAUSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploadManagerTest {

    @Test
    public void theGroupFormReportsOnlyTheFirstMissingFieldInOrder() {
        // messageOf yields the editor's first failing message, or null when the form passes; each
        // step below fills exactly the field the previous message asked for.
        Editor editor = new Editor();
        // A time of 0 counts as unset, so once images are chosen the time message comes next.
        editor.time = 0;
        List<String> failures = new ArrayList<>();
        failures.add(UiTest.messageOf(editor));
        editor.setSelectedUploadImages(new ArrayList<>(Arrays.asList("/a.jpg", "/b.jpg")));
        failures.add(UiTest.messageOf(editor));
        editor.time = System.currentTimeMillis();
        failures.add(UiTest.messageOf(editor));
        editor.setAddr(3, "东城区");
        failures.add(UiTest.messageOf(editor));
        editor.setPictureCategory(1, "人物");
        failures.add(UiTest.messageOf(editor));
        // The cover must be one of selectedItems, which setSelectedUploadImages builds from the
        // given paths.
        editor.coverItem = editor.selectedItems.get(1);
        failures.add(UiTest.messageOf(editor));
        editor.title = "标题";
        failures.add(UiTest.messageOf(editor));
        editor.desc = "说明";
        failures.add(UiTest.messageOf(editor));
        // Eight checks give seven messages, one per missing field in the order images, time,
        // address, picture category, cover, title and description, then null once all are filled.
        assertEquals(Arrays.asList("请至少选择一张图片", "请设置拍摄时间", "请设置拍摄地点", "请设置组图分类", "请设置封面图", "请填写标题",
                "请填写说明", null), failures);
    }

    @Test
    public void theCoverIndexFollowsTheCoverItemThroughReselectionAndRemoval() {
        Editor editor = new Editor();
        editor.setSelectedUploadImages(new ArrayList<>(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg")));
        // The cover is the /c.jpg item, at index 2 of three.
        editor.coverItem = editor.selectedItems.get(2);
        // Each Builder gets a copy of the editor, so building never changes the editor used by the
        // later steps.
        assertEquals(2, new ImageUploadInfo.Builder(editor.copy()).build().coverIndex);
        // Reselecting puts /c.jpg first, and the index becomes 0: the cover follows its item, not
        // its old position.
        editor.setSelectedUploadImages(new ArrayList<>(Arrays.asList("/c.jpg", "/a.jpg")));
        assertEquals(0, new ImageUploadInfo.Builder(editor.copy()).build().coverIndex);
        // Removing the cover item also clears coverItem, and a build without a cover reports -1.
        assertTrue(editor.removeItem(editor.selectedItems.get(0)));
        assertNull(editor.coverItem);
        assertEquals(-1, new ImageUploadInfo.Builder(editor.copy()).build().coverIndex);
    }

    @Test
    public void aDeletedUploadKeepsItsStatusAndAnUnknownStatusIsIgnored() {
        // Rows are from, to and expected: a going upload can pause, a complete one can be deleted,
        // a deleted one stays deleted even when sent back to idle, and the unknown status 9 leaves
        // idle unchanged.
        int[][] fromToResult = {
                {LOCAL_UPLOAD_STATUS_GOING, LOCAL_UPLOAD_STATUS_PAUSE, LOCAL_UPLOAD_STATUS_PAUSE},
                {LOCAL_UPLOAD_STATUS_COMPLETE, LOCAL_UPLOAD_STATUS_DELETE, LOCAL_UPLOAD_STATUS_DELETE},
                {LOCAL_UPLOAD_STATUS_DELETE, LOCAL_UPLOAD_STATUS_IDLE, LOCAL_UPLOAD_STATUS_DELETE},
                {LOCAL_UPLOAD_STATUS_IDLE, 9, LOCAL_UPLOAD_STATUS_IDLE},
        };
        for (int[] row : fromToResult) {
            ImageUploadInfo info = new ImageUploadInfo();
            info.localUploadStatus = row[0];
            info.changeUploadStatusTo(row[1]);
            // The message names the failing row as its numeric from and to statuses.
            assertEquals(row[0] + " -> " + row[1], row[2], info.localUploadStatus);
        }
    }

    @Test
    public void aRestartTurnsAGoingUploadIntoAWaitingOneThatResumes() throws Exception {
        // PassedUser supplies the uid that names the cache folder and that pictureCount checks at
        // the end.
        int uid = new PassedUser("上传者").user.uid;
        File image = UploadGroupTest.writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "restart" + uid), "r.jpg", Color.CYAN);
        ImageUploadInfo going = new ImageUploadInfo.Builder(UploadGroupTest.filledEditor("重启", image)).build();
        going.localUploadStatus = LOCAL_UPLOAD_STATUS_GOING;
        ImageUploadInfo deleted = new ImageUploadInfo.Builder(UploadGroupTest.filledEditor("已删", image)).build();
        deleted.localUploadStatus = LOCAL_UPLOAD_STATUS_DELETE;
        // Seeds the storage setting that a new engine restores from, holding one going and one
        // deleted upload.
        StorageManager.getInstance().setSetting("hellorf_image_upload_engine_data", new Gson().toJson(Arrays.asList(going, deleted)));
        // The private constructor is called by reflection so a second engine reads that setting as
        // a fresh process would.
        Constructor<ImageUploadEngine> restart = ImageUploadEngine.class.getDeclaredConstructor();
        restart.setAccessible(true);
        ImageUploadEngine engine = restart.newInstance();

        List<ImageUploadInfo> restored = UploadGroupTest.uploads(engine);
        // Restoring drops the deleted upload and turns the going one into idle while keeping its
        // localId.
        assertEquals(1, restored.size());
        assertEquals(Arrays.asList(going.localId, LOCAL_UPLOAD_STATUS_IDLE),
                Arrays.<Object>asList(restored.get(0).localId, restored.get(0).localUploadStatus));
        Field engineField = ImageUploadManager.class.getDeclaredField("mImageUploadEngine");
        engineField.setAccessible(true);
        Object running = engineField.get(ImageUploadManager.getInstance());
        // Swapped in because the startup thread in HellorfApplication calls notifyChanged on the
        // manager's engine, which must be this one for the restored upload to resume.
        engineField.set(ImageUploadManager.getInstance(), engine);
        try {
            // Reruns the application startup, which starts the sync thread again.
            RuntimeEnvironment.getApplication().onCreate();
            UploadGroupTest.waitStatus(engine, LOCAL_UPLOAD_STATUS_COMPLETE);
        } finally {
            // Restored in finally so a failed wait does not leave other tests using this engine.
            engineField.set(ImageUploadManager.getInstance(), running);
        }
        // Exactly one picture reaches the server for this uid: the resumed upload arrives and the
        // deleted one never does.
        assertEquals(1, UploadGroupTest.pictureCount(uid));
    }

    @Test
    public void aRefusedUploadEndsInErrorWithItsMessage() throws Exception {
        int uid = new PassedUser("上传者").user.uid;
        Editor editor = UploadGroupTest.filledEditor("无处", UploadGroupTest.writeImage(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "refused" + uid), "x.jpg", Color.GRAY));
        // setAddr(2, ...) replaces the address of the filled editor; the upload is still enqueued,
        // and it ends in error instead of being stopped before enqueueing.
        editor.setAddr(2, "北京");
        ImageUploadManager.getInstance().enqueueNewUpload(editor);
        UploadGroupTest.waitStatus(ImageUploadManager.getInstance().getImageUploadEngine(), LOCAL_UPLOAD_STATUS_ERROR);
        // Gives the error toast time to be posted before its text is read.
        UiTest.settle(100);
        assertEquals("请设置拍摄地点", ShadowToast.getTextOfLatestToast());
        // A blank ImageUploadResult fails with its own message, distinct from the refusal toast
        // above.
        assertEquals("服务器返回图片地址为空", UiTest.messageOf(new ImageUploadResult()));
    }

    @Test
    public void thePickerTakesJpegAndPngOfAtMost50MbAndAtMost50Images() {
        ImageUploadManager.getInstance().newEditor();
        ImageUploadManager.ImagePickerImpl picker = new ImageUploadManager.ImagePickerImpl();
        // Rows are mime type, length and expected toast, where null means selectable: a GIF is
        // refused, an uppercase PNG of exactly MAX_FILE_SIZE passes, so the type check ignores
        // case and the size limit is inclusive, and one byte more is refused.
        Object[][] typeLengthToast = {
                {"image/gif", 1L, "暂不支持此图片格式"},
                {"image/PNG", (long) ImageUploadManager.MAX_FILE_SIZE, null},
                {"image/jpeg", ImageUploadManager.MAX_FILE_SIZE + 1L, "图片大小不能超过 50M"},
        };
        List<ImageInfo> infos = new ArrayList<>();
        // 51 images, so one is left over once the limit of 50 is filled.
        for (int i = 0; i < 51; i++) {
            infos.add(imageInfo("image/jpeg", 1));
        }
        Images images = picker.createImages(infos);
        for (Object[] row : typeLengthToast) {
            ShadowToast.reset();
            // Nothing is selected yet in these rows, so only type and size decide the answer.
            assertEquals(row[2] == null, picker.canSelectImage(images, imageInfo((String) row[0], (Long) row[1]), true));
            assertEquals(row[2], ShadowToast.getTextOfLatestToast());
        }
        for (int i = 0; i < 50; i++) {
            images.selectImage(infos.get(i), true);
        }
        // With 50 selected, the 51st image is refused on count alone although its type and size
        // would pass.
        assertFalse(picker.canSelectImage(images, infos.get(50), true));
        assertEquals("最多选择 50 张图片", ShadowToast.getTextOfLatestToast());
        // With false as the last argument the same GIF is accepted, so the checks apply only when
        // that flag is true.
        assertTrue(picker.canSelectImage(images, imageInfo("image/gif", 1), false));
    }

    private static ImageInfo imageInfo(String mimeType, long length) {
        ImageInfo info = new ImageInfo();
        // The path is built from type and length, so the three rows use distinct paths.
        info.filePath = "/" + mimeType + length;
        info.mimeType = mimeType;
        info.fileLength = length;
        return info;
    }

    @Test
    public void anImageIsMarkedOnlyWhileItsMd5IsInTheUploadedList() throws Exception {
        final Editor.Item item = new Editor.Item();
        item.imagePath = UploadGroupTest.writeImage(RuntimeEnvironment.getApplication().getCacheDir(), "md5.png", Color.MAGENTA).getPath();
        final List<Boolean> marks = new ArrayList<>();
        // join waits at most 5000 ms; a worker that hangs leaves the list short and the assertion
        // fails instead of blocking the run.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                item.calculateMd5IfNeed();
                // Three lists: the image's own MD5 in upper case, an unrelated 32-digit hash, and
                // null; the marks show that matching ignores case, that exist is reset on each
                // call, and that null leaves it unmarked.
                for (Collection<String> uploaded : Arrays.asList(Collections.singletonList(item.md5.toUpperCase()),
                        Collections.singletonList("0123456789abcdef0123456789abcdef"), null)) {
                    item.matchExistMd5(uploaded);
                    marks.add(item.exist);
                }
            }
        });
        worker.start();
        worker.join(5000);
        // Reading marks after join is sound because join orders the worker's writes before this
        // read.
        assertEquals(Arrays.asList(true, false, false), marks);
    }
}
