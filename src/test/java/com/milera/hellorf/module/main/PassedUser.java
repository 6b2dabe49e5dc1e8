/*
 * Builds a user ready for the main screens. It signs up with a random phone, submits a company
 * profile, approves it through StubAdmin and puts the server's copy of the user in the session.
 * upload then drives the app's upload helpers against the stub server with one cached white image
 * and reads back the newest pids. Tests create it before opening MainScreen.
 */
package com.milera.hellorf.module.main;

import android.graphics.Color;

import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.HellorfApiServiceHelper;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.ImageUploadResult;
import com.milera.hellorf.data.api.entity.PictureInfo;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.upload.UploadGroupTest;
import com.milera.hellorf.stubserver.StubAdmin;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A user signed up, profiled and approved through the app's own API calls and the stub server's
 * back office, and put in the session as the sign-in screens do.
 */
public final class PassedUser {

    public final User user;
    /**
     * Fetched once per instance and shared by every call in upload.
     */
    private final HellorfApiService mApi = ApiServiceManager.getInstance().getHellorfApiService();

    public PassedUser(String name) throws Exception {
        int uid = ProfileUsers.signup(ProfileUsers.newPhone());
        ProfileUsers.submitCompany(uid, name);
        // Approval comes before signIn, so the user fetched into the session already has it.
        StubAdmin.setUserPass(uid, 1, null);
        user = ProfileUsers.signIn(uid);
    }

    /**
     * Uploads count image files and stores them as one group; returns the new pids, newest first.
     */
    public List<String> upload(int count) throws Exception {
        // The same file is uploaded count times. Each upload's server path and file name become
        // one Image of the group.
        File file = UploadGroupTest.writeImage(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png", Color.WHITE);
        ImageUploadManager.ImageUploadInfo info = new ImageUploadManager.ImageUploadInfo();
        info.images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ImageUploadResult uploaded = valid(HellorfApiServiceHelper.uploadImage(mApi, user.uid, file.getPath()).toBlocking().single());
            ImageUploadManager.ImageUploadInfo.Image image = new ImageUploadManager.ImageUploadInfo.Image();
            image.serverPath = uploaded.path;
            image.serverFilename = uploaded.file_name;
            info.images.add(image);
        }
        // The first image is the cover. The time is in milliseconds, and the group belongs to this
        // session user.
        info.coverIndex = 0;
        info.cityId = 3;
        info.pictureCategoryId = 1;
        info.time = System.currentTimeMillis();
        info.title = "组图";
        info.desc = "说明";
        info.localSessionUserId = user.uid;
        valid(HellorfApiServiceHelper.uploadImageGroupInfo(mApi, info).toBlocking().single());
        List<String> pids = new ArrayList<>();
        // Page 1 with a page size of count returns only the count newest pictures. For example,
        // after upload(22), a later upload(1) yields just the new pid.
        for (PictureInfo picture : valid(mApi.getPictureListAll(user.uid, count, 1).toBlocking().single()).list) {
            pids.add(picture.pid);
        }
        return pids;
    }

    /**
     * An error response makes validateOrThrow throw, so a failed step stops the helper instead of
     * returning its data.
     */
    private static <T> T valid(ApiResponse<T> response) {
        response.validateOrThrow();
        return response.data;
    }
}
