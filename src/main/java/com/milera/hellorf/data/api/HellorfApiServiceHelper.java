/*
 * Stateless static helpers that build request bodies for HellorfApiService and chain its calls.
 * Upload helpers choose a MIME type from the file extension and wrap files or fields as multipart
 * parts. updateAndGetUserInfo sequences update, optional check and profile fetch, and calls
 * validateOrThrow at each step. A failed step throws inside flatMap, so the error reaches the
 * subscriber and the later requests are never made.
 */
package com.milera.hellorf.data.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milera.hellorf.R;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.CardUploadResult;
import com.milera.hellorf.data.api.entity.ImageGroupInfoUploadResult;
import com.milera.hellorf.data.api.entity.ImageUploadResult;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.UserCheck;
import com.okandroid.boot.AppContext;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.functions.Func1;

public class HellorfApiServiceHelper {
    /**
     * The private constructor blocks instantiation because every helper is static.
     */
    private HellorfApiServiceHelper() {

    }

    /**
     * Collects the parameters for updateUserInfo. A setter given null adds no key, and calling a
     * setter again overwrites the previous value.
     */
    public static class UpdateUserInfoParamsBuilder {
        private Map<String, String> mParams;

        public UpdateUserInfoParamsBuilder() {
            mParams = new HashMap<>();
        }

        public UpdateUserInfoParamsBuilder setName(String name) {
            if (name != null) {
                mParams.put("name", name);
            }
            return this;
        }

        /**
         * The key is spelled "cantact", the same spelling as User.cantact.
         */
        public UpdateUserInfoParamsBuilder setCantact(String contact) {
            if (contact != null) {
                mParams.put("cantact", contact);
            }
            return this;
        }

        public UpdateUserInfoParamsBuilder setMobile(String mobile) {
            if (mobile != null) {
                mParams.put("mobile", mobile);
            }
            return this;
        }

        /**
         * An int cannot be null, so type is always added; for example, 2 becomes "2".
         */
        public UpdateUserInfoParamsBuilder setType(int type) {
            mParams.put("type", String.valueOf(type));
            return this;
        }

        public UpdateUserInfoParamsBuilder setQQ(String qq) {
            if (qq != null) {
                mParams.put("qq", qq);
            }
            return this;
        }

        public UpdateUserInfoParamsBuilder setCardNo1(String cardNo1) {
            if (cardNo1 != null) {
                mParams.put("card_no1", cardNo1);
            }
            return this;
        }

        public UpdateUserInfoParamsBuilder setCardNo2(String cardNo2) {
            if (cardNo2 != null) {
                mParams.put("card_no2", cardNo2);
            }
            return this;
        }

        /**
         * Returns the builder's own map rather than a copy, so any setter called afterwards also
         * changes the returned map.
         */
        public Map<String, String> build() {
            return mParams;
        }
    }

    public static Observable<ApiResponse<ImageUploadResult>> uploadImage(HellorfApiService service, int sessionUserId, final String path) {
        final File file = new File(path);
        final String name = file.getName();
        // Extensions are matched case-insensitively and anything else defaults to JPEG; for
        // example, "A.PNG" gives image/png and "a.jpg" gives image/jpeg.
        String mimeType = "image/jpeg";
        String lowerName = name.toLowerCase();
        if (lowerName.endsWith(".png")) {
            mimeType = "image/png";
        } else if (lowerName.endsWith(".gif")) {
            mimeType = "image/gif";
        } else if (lowerName.endsWith(".webp")) {
            mimeType = "image/webp";
        }

        // The full URL is built from the server_base_url string resource plus "file/editorial",
        // and the file is sent under the form field "qqfile" with its original name.
        return service.uploadImage(AppContext.getContext().getString(R.string.server_base_url) + "file/editorial", sessionUserId, MultipartBody.Part.createFormData("qqfile", name, RequestBody.create(MediaType.parse(mimeType), file)));
    }

    /**
     * Sends a group's metadata as a multipart form posted to image/store.
     */
    public static Observable<ApiResponse<ImageGroupInfoUploadResult>> uploadImageGroupInfo(HellorfApiService service, ImageUploadManager.ImageUploadInfo info) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // info.time is in epoch milliseconds and is formatted in the device's default time zone,
        // so 0 becomes "1970-01-01" under UTC.
        builder.addPart(MultipartBody.Part.createFormData("shoot_at", null, RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat("yyyy-MM-dd").format(new Date(info.time)))));
        builder.addPart(MultipartBody.Part.createFormData("region_id", null, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(info.cityId))));
        builder.addPart(MultipartBody.Part.createFormData("category_ids", null, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(info.pictureCategoryId))));
        builder.addPart(MultipartBody.Part.createFormData("title", null, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(info.title))));
        builder.addPart(MultipartBody.Part.createFormData("description", null, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(info.desc))));

        // A negative coverIndex means no cover. Any other value indexes info.images before the
        // null check below, so it must be a valid index.
        if (info.coverIndex >= 0) {
            builder.addPart(MultipartBody.Part.createFormData("cover", null, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(info.images.get(info.coverIndex).serverPath))));
        }

        // Each image becomes a map with path, file_name and description keys; a null description
        // is sent as "" so that key is always present.
        if (info.images != null) {
            ArrayList<HashMap<String, String>> images = new ArrayList<>();
            HashMap<String, String> item;
            for (ImageUploadManager.ImageUploadInfo.Image image : info.images) {
                item = new HashMap<>();
                item.put("path", image.serverPath);
                item.put("file_name", image.serverFilename);
                if (image.desc == null) {
                    item.put("description", "");
                } else {
                    item.put("description", image.desc);
                }

                images.add(item);
            }
            // An empty image list produces no "images" part at all rather than an empty JSON
            // array.
            if (images.size() > 0) {
                Type token = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
                Gson gson = new Gson();
                String json = gson.toJson(images, token);
                builder.addPart(MultipartBody.Part.createFormData("images", null, RequestBody.create(MediaType.parse("application/json"), json)));
            }
        }

        // The uid comes from info.localSessionUserId, since there is no separate session argument.
        return service.uploadImageGroupInfo(info.localSessionUserId, builder.build());
    }

    /**
     * Uses the same extension-to-MIME mapping as uploadImage and sends the file under the field
     * "idcard".
     */
    public static Observable<CardUploadResult> uploadUserCard(HellorfApiService service, int sessionUserId, boolean front, File file) {
        String name = file.getName();
        String mimeType = "image/jpeg";
        String lowerName = name.toLowerCase();
        if (lowerName.endsWith(".png")) {
            mimeType = "image/png";
        } else if (lowerName.endsWith(".gif")) {
            mimeType = "image/gif";
        } else if (lowerName.endsWith(".webp")) {
            mimeType = "image/webp";
        }

        return service.uploadUserCard(sessionUserId, RequestBody.create(MediaType.parse("text/plain"), front ? "front" : "back"), MultipartBody.Part.createFormData("idcard", name, RequestBody.create(MediaType.parse(mimeType), file)));
    }

    /**
     * Validates the update response first, and a failure stops the chain before any further
     * request is made. With needCheck set, a getUserCheck call is inserted and must validate
     * before the profile is fetched. The final ApiResponse of User is returned unvalidated.
     */
    public static Observable<ApiResponse<User>> updateAndGetUserInfo(final HellorfApiService apiService, final int sessionUserId, Map<String, String> params, final boolean needCheck) {
        return apiService.updateUserInfo(sessionUserId, params)
                .flatMap(new Func1<ApiResponse, Observable<ApiResponse<User>>>() {
                    @Override
                    public Observable<ApiResponse<User>> call(ApiResponse response) {
                        response.validateOrThrow();
                        if (needCheck) {
                            return apiService.getUserCheck(sessionUserId).flatMap(new Func1<ApiResponse<UserCheck>, Observable<ApiResponse<User>>>() {
                                @Override
                                public Observable<ApiResponse<User>> call(ApiResponse<UserCheck> response) {
                                    response.validateOrThrow();

                                    return apiService.getUserInfo(sessionUserId);
                                }
                            });
                        }

                        return apiService.getUserInfo(sessionUserId);
                    }
                });
    }

    /**
     * Every item must already have its md5 calculated. Otherwise IllegalArgumentException is
     * thrown synchronously, before any Observable exists. Hashes keep item order, so an empty list
     * sends "[]".
     */
    public static Observable<ApiResponse<List<String>>> checkImage(HellorfApiService service, int sessionUserId, ArrayList<ImageUploadManager.Editor.Item> items) {
        ArrayList<String> md5s = new ArrayList<>(items.size());
        for (ImageUploadManager.Editor.Item item : items) {
            if (item.calculateMd5) {
                md5s.add(item.md5);
            } else {
                throw new IllegalArgumentException("md5 not calculate");
            }
        }

        Type token = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        String json = gson.toJson(md5s, token);
        MultipartBody.Part part = MultipartBody.Part.createFormData("images", null, RequestBody.create(MediaType.parse("application/json"), json));
        return service.checkImage(sessionUserId, part);
    }
}
