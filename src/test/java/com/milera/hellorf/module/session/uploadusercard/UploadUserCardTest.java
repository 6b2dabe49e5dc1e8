/*
 * Covers the user-card screen: picking front and back photos, the camera path's failure cases, and
 * the image picker's rules. In the first test, both photos are picked through the real picker,
 * which enables submit. Submitting sends the user to WaitUserPassActivity, and the server then
 * returns byte-identical copies of both photos. A second test replays a permission result three
 * times to reach three different camera toasts. The third checks the picker's path, format and
 * size limits and its single selection without any activity.
 */
package com.milera.hellorf.module.session.uploadusercard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.milera.hellorf.R;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.api.HellorfApiServiceHelper;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.session.waituserpass.WaitUserPassActivity;
import com.milera.hellorf.module.upload.UploadGroupTest;
import com.milera.hellorf.testutil.UiTest;
import com.okandroid.imagepicker.ImageInfo;
import com.okandroid.imagepicker.Images;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadUserCardTest {

    @Test
    public void pickedCardPhotosAreUploadedAndTheUserWaitsForReview() throws Exception {
        // Name and type are set through the user-info API before sign-in, blocking on the single
        // reply, so the card screen opens for a user who already has them.
        int uid = ProfileUsers.signup(ProfileUsers.newPhone());
        HellorfApiServiceHelper.updateAndGetUserInfo(ApiServiceManager.getInstance().getHellorfApiService(), uid,
                new HellorfApiServiceHelper.UpdateUserInfoParamsBuilder().setName("张三").setType(1).build(), false)
                .toBlocking().single().validateOrThrow();
        ProfileUsers.signIn(uid);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // File names include the uid so each account gets its own files, and the two colours give
        // front and back different bytes, so a swapped upload fails the byte comparison below.
        File front = UploadGroupTest.writeImage(pictures, "front-" + uid + ".jpg", Color.RED);
        File back = UploadGroupTest.writeImage(pictures, "back-" + uid + ".jpg", Color.BLUE);
        Activity activity = UiTest.start(UploadUserCardActivity.startIntent(RuntimeEnvironment.getApplication()));
        UiTest.view(activity, R.id.upload_card_front);
        View submit = activity.findViewById(R.id.app_bar_more);
        pick(activity, R.id.upload_card_front, front);
        // Submit stays disabled while only the front has a photo and turns on once the back is
        // picked too.
        assertFalse(submit.isEnabled());
        pick(activity, R.id.upload_card_back, back);
        assertTrue(submit.isEnabled());
        submit.performClick();

        // After submit finishes the activity, the next started activity must be the waiting screen
        // and the server must report the user as perfect.
        UiTest.waitFinishing(activity);
        assertEquals(WaitUserPassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        User user = ProfileUsers.info(uid);
        assertTrue(user.perfect);
        // download fetches what the server stores at each URL, so this compares the stored copy
        // with the exact bytes written, not just that a URL was set.
        assertArrayEquals(Files.readAllBytes(front.toPath()), download(user.front));
        assertArrayEquals(Files.readAllBytes(back.toPath()), download(user.back));
    }

    @Test
    public void cameraNeedsStoragePermissionAndACameraApp() throws Exception {
        ProfileUsers.signIn(ProfileUsers.signup(ProfileUsers.newPhone()));
        // messages[i] is the toast expected on pass i. Pass 0 denies the permission. Pass 1 grants
        // it with external storage removed. Pass 2 grants it with storage mounted, and the
        // no-camera message is expected.
        String[] messages = {"权限被禁止", "sdcard 不可用", "没有可用的相机"};
        for (int i = 0; i < messages.length; i++) {
            // Clearing toasts each pass means the latest toast can only come from this pass.
            ShadowToast.reset();
            ShadowEnvironment.setExternalStorageState(i == 1 ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
            Activity activity = UiTest.start(UploadUserCardActivity.startIntent(RuntimeEnvironment.getApplication()));
            UiTest.view(activity, R.id.upload_card_back).performClick();
            UiTest.withText(activity, "拍照").performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Robolectric records permission requests without answering them, so the recorded
            // request is replayed into the activity with a one-entry result array.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {i == 0 ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED});
            UiTest.settle(0);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pickerTakesOneJpegOfAtMostFiveMegabytes() throws Exception {
        // The picker implementation is built on its own, without an activity, to test only its
        // selection rules.
        UploadUserCardViewFragment.ImagePickerImpl picker = new UploadUserCardViewFragment.ImagePickerImpl();
        ImageInfo chosen = image("/p/a.jpg", 1);
        Images images = picker.createImages(Collections.singletonList(chosen));
        // Each row is path, file length and expected toast, where null means accepted with no
        // toast. The limit is 5 * 1024 * 1024 = 5242880 bytes: exactly that passes, one byte more
        // is refused. An empty path and a zero length both count as invalid. Upper-case .JPG is
        // refused like .png, while .jpeg passes.
        Object[][] cases = {
                {"", 10L, "图片无效"},
                {"/p/empty.jpg", 0L, "图片无效"},
                {"/p/a.png", 10L, "图片格式只支持 jpg"},
                {"/p/A.JPG", 10L, "图片格式只支持 jpg"},
                {"/p/big.jpg", 5L * 1024 * 1024 + 1, "图片大小不能超过 5M"},
                {"/p/max.jpeg", 5L * 1024 * 1024, null},
        };
        for (Object[] c : cases) {
            ShadowToast.reset();
            boolean allowed = picker.canSelectImage(images, image((String) c[0], (Long) c[1]), true);
            UiTest.settle(0);
            // The path is the assertion message, so a failure names its case.
            assertEquals(c[0].toString(), c[2] == null, allowed);
            assertEquals(c[0].toString(), c[2], ShadowToast.getTextOfLatestToast());
        }
        // An image that fails every check above is still accepted when the last argument is false.
        assertTrue(picker.canSelectImage(images, image("", 0), false));

        ImageInfo next = image("/p/b.jpg", 1);
        // Selecting a second image leaves only that one selected.
        images.selectImage(chosen, true);
        images.selectImage(next, true);
        assertEquals(Collections.singletonList(next), images.getSelectedImageInfos());
    }

    /**
     * Opens the gallery from the card view, picks the file in the real picker and hands its result back.
     */
    private static void pick(Activity activity, int cardViewId, File file) throws Exception {
        activity.findViewById(cardViewId).performClick();
        UiTest.withText(activity, "从相册选择").performClick();
        // The gallery is started for a result, and its intent is kept so the picker's reply can be
        // routed back to the card screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity picker = UiTest.start(started.intent);
        UiTest.waitShowing(picker, file.getName());
        // The file-name text's parent is the grid cell and the cell's parent is the grid, whose
        // item click is what selects the image.
        View cell = (View) UiTest.withText(picker, file.getName()).getParent();
        GridView grid = (GridView) cell.getParent();
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        UiTest.withText(picker, "完成").performClick();
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the card screen by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        UiTest.settle(0);
    }

    /**
     * Only path and length are set, the two fields the picker rules are checked on.
     */
    private static ImageInfo image(String path, long length) {
        ImageInfo info = new ImageInfo();
        info.filePath = path;
        info.fileLength = length;
        return info;
    }

    /**
     * Reads the whole URL into memory; read returns -1 at end of stream and never 0 for a
     * non-empty buffer, so the loop ends at end of stream.
     */
    private static byte[] download(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
