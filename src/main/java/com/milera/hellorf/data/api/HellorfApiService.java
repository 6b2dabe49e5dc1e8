/*
 * Declares the Retrofit endpoints of the image server, each returning an RxJava 1 Observable that
 * runs the HTTP call when subscribed. Most responses come wrapped in ApiResponse, so callers run
 * validateOrThrow before using the payload. The exception is uploadUserCard, which returns a bare
 * CardUploadResult. Relative paths resolve against the Retrofit base URL, while uploadImage takes
 * a full address through @Url. Almost every call carries the session user id as the "uid" query
 * parameter, and HellorfApiServiceHelper builds the multipart bodies several of these methods
 * need.
 */
package com.milera.hellorf.data.api;

import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.CardUploadResult;
import com.milera.hellorf.data.api.entity.ImageGroupInfoUploadResult;
import com.milera.hellorf.data.api.entity.ImageUploadResult;
import com.milera.hellorf.data.api.entity.PagePictureResult;
import com.milera.hellorf.data.api.entity.PageSaleResult;
import com.milera.hellorf.data.api.entity.PictureStatus;
import com.milera.hellorf.data.api.entity.Province;
import com.milera.hellorf.data.api.entity.SimpleCategory;
import com.milera.hellorf.data.api.entity.TipMessages;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.UserCheck;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface HellorfApiService {

    /**
     * Returns the region list as SimpleCategory nodes, each of which may hold nested children.
     */
    @GET("regions")
    Observable<ApiResponse<List<SimpleCategory>>> getCityCategories();

    /**
     * Latitude and longitude go in the query string rather than a body, and the reply is the
     * single matching region.
     */
    @POST("gps-region")
    Observable<ApiResponse<SimpleCategory>> getCityCategoryByGps(@Query("lat")double latitude, @Query("lng")double longitude);

    @GET("top-categories")
    Observable<ApiResponse<List<SimpleCategory>>> getPictureCategories();

    // 图片分组信息
    @POST("image/store")
    Observable<ApiResponse<ImageGroupInfoUploadResult>> uploadImageGroupInfo(@Query("uid")int session_user_id, @Body RequestBody body);

    // 通过上传服务的完整地址上传图片
    @POST
    @Multipart
    Observable<ApiResponse<ImageUploadResult>> uploadImage(@Url String url, @Query("uid")int session_user_id, @Part MultipartBody.Part file);

    /**
     * The feedback text travels URL-encoded in the query string, not as a body, and the response
     * carries no typed data.
     */
    @POST("user/feedback")
    Observable<ApiResponse> sendFeedback(@Query("uid")int session_user_id, @Query("content") String content);

    /**
     * The side part is plain text, "front" or "back", and the response is read directly as
     * CardUploadResult with no ApiResponse wrapper.
     */
    @Multipart
    @POST("user/cardUpload")
    Observable<CardUploadResult> uploadUserCard(@Query("uid") int session_user_id, @Part("side") RequestBody side, @Part MultipartBody.Part file);

    @POST("user/info")
    Observable<ApiResponse<User>> getUserInfo(@Query("uid") int session_user_id);

    /**
     * The map from UpdateUserInfoParamsBuilder is expanded into query parameters, so only the keys
     * that were set are sent.
     */
    @POST("user/update")
    Observable<ApiResponse<TipMessages>> updateUserInfo(@Query("uid") int session_user_id, @QueryMap Map<String, String> params);

    /**
     * size and page select the page; start_time and end_time are sent exactly as the caller
     * formatted them.
     */
    @POST("user/sales")
    Observable<ApiResponse<PageSaleResult>> getSaleList(@Query("uid") int session_user_id
            , @Query("start_time") String start_time
            , @Query("end_time") String end_time
            , @Query("size") int size
            , @Query("page") int page);
    /**
     * Shares its path with getPictureListByStatus but omits the status parameter.
     */
    @POST("user/pictures")
    Observable<ApiResponse<PagePictureResult>> getPictureListAll(@Query("uid") int session_user_id
            , @Query("size") int size
            , @Query("page") int page);

    @POST("user/pictures")
    Observable<ApiResponse<PagePictureResult>> getPictureListByStatus(@Query("uid") int session_user_id
            , @Query("size") int size
            , @Query("page") int page
            , @Query("status") int status);

    /**
     * Returns one PictureStatus entry per status the server reports for this user.
     */
    @POST("user/userPicture")
    Observable<ApiResponse<List<PictureStatus>>> getPictureListStatus(@Query("uid") int session_user_id);

    @GET("user_check")
    Observable<ApiResponse<UserCheck>> getUserCheck(@Query("uid") int session_user_id);

    /**
     * The md5s part holds a JSON array of hashes, and the reply lists strings returned by the
     * server.
     */
    @Multipart
    @POST("image/check-image")
    Observable<ApiResponse<List<String>>> checkImage(@Query("uid") int session_user_id, @Part MultipartBody.Part md5s);

    @GET("provinces")
    Observable<ApiResponse<List<Province>>> getProvinces(@Query("uid") int session_user_id);
}
