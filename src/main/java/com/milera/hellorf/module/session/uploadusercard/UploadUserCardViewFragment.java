/*
 * Lets the user supply a front and a back card photo, each from a gallery picker or the camera,
 * shows both previews, and hands submission to the view proxy. Tapping a card area opens an
 * overlay of choices. The gallery choice starts the picker activity directly, while the camera
 * choice first asks for a permission and only then starts the capture. Activity and permission
 * results come into the fragment, are passed to Content, and the picked File goes to the proxy,
 * which calls back showFrontCard or showBackCard. Submit in the app bar is enabled only while both
 * previews hold an image.
 */
package com.milera.hellorf.module.session.uploadusercard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.DimenUtil;
import com.okandroid.boot.util.FileUtil;
import com.okandroid.boot.util.GrantResultUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.imagepicker.ImageInfo;
import com.okandroid.imagepicker.ImagePicker;
import com.okandroid.imagepicker.Images;
import com.okandroid.imagepicker.app.ImagePickerActivity;
import com.okandroid.imagepicker.util.ImageUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.session.BaseSessionViewFragment;
import com.milera.hellorf.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadUserCardViewFragment extends BaseSessionViewFragment implements UploadUserCardView {

    /**
     * Permission request codes 10 and 11 differ from the activity request codes 1 to 4, so Content
     * can route each callback by number alone.
     */
    private static final int REQUEST_PERMISSION_CODE_FRONT_CARD_CAMERA = 10;

    private static final int REQUEST_PERMISSION_CODE_BACK_CARD_CAMERA = 11;

    /**
     * Activity request codes split by side and by source. Content.onActivityResult consumes all
     * four, so super never sees them.
     */
    private static final int REQUEST_CODE_FRONT_CARD_GALLERY = 1;

    private static final int REQUEST_CODE_FRONT_CARD_CAMERA = 2;

    private static final int REQUEST_CODE_BACK_CARD_GALLERY = 3;

    private static final int REQUEST_CODE_BACK_CARD_CAMERA = 4;

    public static UploadUserCardViewFragment newInstance() {
        Bundle args = new Bundle();
        UploadUserCardViewFragment fragment = new UploadUserCardViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The current view holder. Every forwarded callback first checks that it is available and
     * drops the call when it is not.
     */
    private Content mContent;

    private final int DP_200 = DimenUtil.dp2px(200);

    @Override
    protected void showPreloadContentView(@NonNull Activity act, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // The previous holder is closed before it is replaced, so forwarded calls only ever reach
        // the holder for the newest inflated layout.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(act, inflater, container);
    }

    /**
     * The picker gets ImagePickerImpl's class name under "extra_image_picker_class", and that
     * class limits the choice to one jpg of at most 5 MB. The chosen path comes back in
     * Content.onActivityResult under REQUEST_CODE_FRONT_CARD_GALLERY.
     */
    private void requestUploadCardFrontGallery() {
        // Both the fragment and its activity must be available. If either is not, the choice is
        // dropped without any message.
        if (!isAvailable()) {
            return;
        }
        FragmentActivity act = getActivity();
        if (!AvailableUtil.isAvailable(act)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("extra_image_picker_class", ImagePickerImpl.class.getName());
        startActivityForResult(ImagePickerActivity.start(act, bundle), REQUEST_CODE_FRONT_CARD_GALLERY);
    }

    /**
     * Same as the front gallery request, but the back request code routes the result to
     * onBackCardPickSuccess.
     */
    private void requestUploadCardBackGallery() {
        if (!isAvailable()) {
            return;
        }
        FragmentActivity act = getActivity();
        if (!AvailableUtil.isAvailable(act)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("extra_image_picker_class", ImagePickerImpl.class.getName());
        startActivityForResult(ImagePickerActivity.start(act, bundle), REQUEST_CODE_BACK_CARD_GALLERY);
    }

    /**
     * The camera path starts with a permission request, not the camera. The capture itself is
     * started from Content.onRequestPermissionsResult when code 10 comes back with every
     * permission granted.
     */
    private void requestUploadCardFrontCamera() {
        if (!isAvailable()) {
            return;
        }
        Activity act = getActivity();
        if (!AvailableUtil.isAvailable(act)) {
            return;
        }

        requestPermissions(
                new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                REQUEST_PERMISSION_CODE_FRONT_CARD_CAMERA
        );
    }

    /**
     * Back counterpart of the camera request. Permission code 11 leads to a capture under
     * REQUEST_CODE_BACK_CARD_CAMERA.
     */
    private void requestUploadCardBackCamera() {
        if (!isAvailable()) {
            return;
        }
        Activity act = getActivity();
        if (!AvailableUtil.isAvailable(act)) {
            return;
        }

        requestPermissions(
                new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                REQUEST_PERMISSION_CODE_BACK_CARD_CAMERA
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Content gets the first chance at the result and returns true for any of its four codes.
        // Any other code, or a missing holder, falls through to super.
        if (AvailableUtil.isAvailable(mContent)) {
            if (mContent.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission codes 10 and 11 are consumed by Content. All others reach super.
        if (AvailableUtil.isAvailable(mContent)) {
            if (mContent.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onBackPressed() {
        // If the upload type overlay is open, Back only hides it and returns true. The press
        // reaches super only while the overlay is hidden.
        if (AvailableUtil.isAvailable(mContent)) {
            if (mContent.onBackPressed()) {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        // Because this creates the proxy, the cast in getDefaultViewProxy holds.
        return new UploadUserCardViewProxy(this);
    }

    @Override
    @Nullable
    public UploadUserCardViewProxy getDefaultViewProxy() {
        // This can be null, so every caller in this file checks the result before using the proxy.
        return (UploadUserCardViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public void showFrontCard(@Nullable Uri uri) {
        // The proxy calls this after a pick. A null uri clears the front flag, which disables
        // submit.
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showFrontCard(uri);
        }
    }

    @Override
    public void showBackCard(Uri uri) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showBackCard(uri);
        }
    }

    /**
     * Holds the inflated views, the two shown-image flags and the camera file slots. It receives
     * every callback the fragment forwards.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {

        // XXX 为了方便, 使用 File[] 包装一次
        private final File[] mCameraFrontFiles = new File[1];

        /**
         * One-element arrays let SystemUtil.takePhoto put the File it creates into slot 0.
         * onActivityResult later reads that slot, clears it to keep the photo, or deletes what is
         * still there.
         */
        private final File[] mCameraBackFiles = new File[1];

        private final int DP_200 = DimenUtil.dp2px(200);

        /**
         * Field initializers run after the super constructor call, so mRootView has already been
         * set by the layout-inflating superclass when AppBar is built.
         */
        private AppBar mAppBar = new AppBar(mRootView);

        /**
         * True once a non-null uri has been shown for that side. Both flags together decide
         * whether submit is enabled.
         */
        private boolean mFrontImagePickedShown;

        private boolean mBackImagePickedShown;

        private View mUploadUserCardFront;

        private View mUploadUserCardBack;

        private SimpleDraweeView mFrontCardView;

        private SimpleDraweeView mBackCardView;

        private UploadTypeSelector mUploadTypeSelector;

        /**
         * Wires the app bar so back goes to the activity's back press and more submits through the
         * proxy, then binds each card area to the shared type overlay.
         */
        public Content(Activity activity, LayoutInflater inflater, ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_session_upload_user_card_view);

            mAppBar.setOnBackClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callActivityBackPressed();
                        }
                    }
            );
            mAppBar.setOnMoreClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UploadUserCardViewProxy viewProxy = getDefaultViewProxy();
                            if (viewProxy == null) {
                                return;
                            }
                            viewProxy.submitForm();
                        }
                    }
            );
            mUploadUserCardFront = ViewUtil.findViewByID(mRootView, R.id.upload_card_front);
            mUploadUserCardBack = ViewUtil.findViewByID(mRootView, R.id.upload_card_back);
            mFrontCardView = ViewUtil.findViewByID(mRootView, R.id.front_drawee_view);
            mBackCardView = ViewUtil.findViewByID(mRootView, R.id.back_drawee_view);
            mUploadTypeSelector = new UploadTypeSelector(mRootView);
            // The overlay starts hidden and appears only when a card area is tapped.
            mUploadTypeSelector.hide();

            mUploadUserCardFront.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UploadUserCardViewProxy viewProxy = getDefaultViewProxy();
                            // Taps are ignored until a proxy exists, even though the overlay
                            // itself does not need one.
                            if (viewProxy == null) {
                                return;
                            }
                            if (mUploadTypeSelector != null) {
                                // One overlay serves both cards. Each tap installs new listeners
                                // tied to its side, replacing whatever the previous tap installed.
                                mUploadTypeSelector.trySelectOne(new OnUploadTypeSelectListener() {
                                    @Override
                                    public void onUploadTypeGallerySelect() {
                                        requestUploadCardFrontGallery();
                                    }

                                    @Override
                                    public void onUploadTypeCameraSelect() {
                                        requestUploadCardFrontCamera();
                                    }
                                });
                            }
                        }
                    }
            );

            mUploadUserCardBack.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UploadUserCardViewProxy viewProxy = getDefaultViewProxy();
                            if (viewProxy == null) {
                                return;
                            }
                            if (mUploadTypeSelector != null) {
                                mUploadTypeSelector.trySelectOne(new OnUploadTypeSelectListener() {
                                    @Override
                                    public void onUploadTypeGallerySelect() {
                                        requestUploadCardBackGallery();
                                    }

                                    @Override
                                    public void onUploadTypeCameraSelect() {
                                        requestUploadCardBackCamera();
                                    }
                                });
                            }
                        }
                    }
            );

            // Both flags are still false here, so submit starts out disabled.
            invalidateFormStatus();
        }

        public void showFrontCard(@Nullable Uri uri) {
            if (!isAvailable()) {
                return;
            }
            if (mFrontCardView == null) {
                return;
            }
            // The flag follows the uri and not the load result. Any non-null uri counts as shown,
            // and the image is requested within a 200dp by 200dp box.
            mFrontImagePickedShown = uri != null;
            ImageUtil.showImage(mFrontCardView, uri, DP_200, DP_200);
            invalidateFormStatus();
        }

        public void showBackCard(Uri uri) {
            if (!isAvailable()) {
                return;
            }
            if (mBackCardView == null) {
                return;
            }
            mBackImagePickedShown = uri != null;
            ImageUtil.showImage(mBackCardView, uri, DP_200, DP_200);
            invalidateFormStatus();
        }

        private void invalidateFormStatus() {
            if (!isAvailable()) {
                return;
            }
            if (mAppBar == null) {
                return;
            }
            // Example: front shown and back still null gives true && false, so submit stays
            // disabled until the back image arrives.
            mAppBar.getMore().setEnabled(mFrontImagePickedShown && mBackImagePickedShown);
        }

        public boolean onBackPressed() {
            // Returns true only when this press was used to hide the overlay.
            if (mUploadTypeSelector != null && mUploadTypeSelector.isVisible()) {
                mUploadTypeSelector.hide();
                return true;
            }
            return false;
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Camera results use the file slot. On RESULT_OK the slot is cleared before the delete
            // below, so the delete gets null and the photo is kept and passed on. On cancel the
            // slot still holds the file, which is then deleted.
            if (requestCode == REQUEST_CODE_FRONT_CARD_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    File pickedFile = mCameraFrontFiles[0];
                    if (pickedFile != null) {
                        mCameraFrontFiles[0] = null; // 取消删除操作
                        // 插入系统图库
                        SystemUtil.addToMediaStore(pickedFile);
                        UploadUserCardViewProxy viewProxy = getDefaultViewProxy();
                        if (viewProxy != null) {
                            viewProxy.onFrontCardPickSuccess(pickedFile);
                        }
                    }
                }
                // 手动删除
                FileUtil.deleteFileQuietly(mCameraFrontFiles[0]);
                // This returns true whatever the result code, so a cancelled capture is still
                // consumed here.
                return true;
            } else if (requestCode == REQUEST_CODE_BACK_CARD_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    File pickedFile = mCameraBackFiles[0];
                    if (pickedFile != null) {
                        mCameraBackFiles[0] = null; // 取消删除操作
                        // 插入系统图库
                        SystemUtil.addToMediaStore(pickedFile);
                        UploadUserCardViewProxy viewProxy = getDefaultViewProxy();
                        if (viewProxy != null) {
                            viewProxy.onBackCardPickSuccess(pickedFile);
                        }
                    }
                }
                // 手动删除
                FileUtil.deleteFileQuietly(mCameraBackFiles[0]);
                return true;
            } else if (requestCode == REQUEST_CODE_FRONT_CARD_GALLERY) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns a list of paths under "extra_out_images". Only the first
                    // entry is read, which matches ImagesImpl keeping one selection. An empty list
                    // or an empty path does nothing.
                    ArrayList<String> outImagePathList = data.getStringArrayListExtra("extra_out_images");
                    if (outImagePathList != null && !outImagePathList.isEmpty()) {
                        String outImagePath = outImagePathList.get(0);
                        if (!TextUtils.isEmpty(outImagePath)) {
                            UploadUserCardViewProxy viewProxy = getDefaultViewProxy();
                            if (viewProxy != null) {
                                viewProxy.onFrontCardPickSuccess(new File(outImagePath));
                            }
                        }
                    }
                }
                return true;
            } else if (requestCode == REQUEST_CODE_BACK_CARD_GALLERY) {
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> outImagePathList = data.getStringArrayListExtra("extra_out_images");
                    if (outImagePathList != null && !outImagePathList.isEmpty()) {
                        String outImagePath = outImagePathList.get(0);
                        if (!TextUtils.isEmpty(outImagePath)) {
                            UploadUserCardViewProxy viewProxy = getDefaultViewProxy();
                            if (viewProxy != null) {
                                viewProxy.onBackCardPickSuccess(new File(outImagePath));
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }

        public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_PERMISSION_CODE_FRONT_CARD_CAMERA) {
                if (GrantResultUtil.isAllGranted(grantResults)) {
                    // takePhoto puts the new file into slot 0 and starts the camera with the
                    // activity request code. Return code 1 or 2 shows a toast, and any other code
                    // shows nothing.
                    int code = SystemUtil.takePhoto(UploadUserCardViewFragment.this, REQUEST_CODE_FRONT_CARD_CAMERA, mCameraFrontFiles);
                    switch(code) {
                        case 1:
                            ToastUtil.show("sdcard 不可用");
                            break;
                        case 2:
                            ToastUtil.show("没有可用的相机");
                            break;
                    }
                } else {
                    // A grant result that is not fully granted only shows a toast. No capture is
                    // started and the slot is left unchanged.
                    ToastUtil.show("权限被禁止");
                }
                return true;
            } else if (requestCode == REQUEST_PERMISSION_CODE_BACK_CARD_CAMERA) {
                if (GrantResultUtil.isAllGranted(grantResults)) {
                    int code = SystemUtil.takePhoto(UploadUserCardViewFragment.this, REQUEST_CODE_BACK_CARD_CAMERA, mCameraBackFiles);
                    switch(code) {
                        case 1:
                            ToastUtil.show("sdcard 不可用");
                            break;
                        case 2:
                            ToastUtil.show("没有可用的相机");
                            break;
                    }
                } else {
                    ToastUtil.show("权限被禁止");
                }
                return true;
            }
            return false;
        }

        /**
         * A full-layout overlay with a camera choice and a gallery choice. A tap on its background
         * dismisses it.
         */
        private class UploadTypeSelector {

            private final View mView;

            private final View mTypeCamera;

            private final View mTypeGallery;

            private UploadTypeSelector(View rootView) {
                mView = ViewUtil.findViewByID(rootView, R.id.upload_type_selector);
                mTypeCamera = ViewUtil.findViewByID(rootView, R.id.upload_type_camera);
                mTypeGallery = ViewUtil.findViewByID(rootView, R.id.upload_type_gallery);
                mView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hide();
                            }
                        }
                );
                // The choice buttons start with no listeners, so a tap does nothing until
                // trySelectOne installs one.
                mTypeCamera.setOnClickListener(null);
                mTypeGallery.setOnClickListener(null);
            }

            /**
             * The overlay is hidden before the callback runs, so it is already gone when the
             * picker or the permission dialog appears.
             */
            public void trySelectOne(final OnUploadTypeSelectListener listener) {
                show();

                mTypeCamera.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hide();
                                listener.onUploadTypeCameraSelect();
                            }
                        }
                );

                mTypeGallery.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hide();
                                listener.onUploadTypeGallerySelect();
                            }
                        }
                );
            }

            private void hide() {
                // Clearing both listeners on every hide keeps a side's callback from firing after
                // the overlay is dismissed another way.
                mTypeCamera.setOnClickListener(null);
                mTypeGallery.setOnClickListener(null);
                mView.setVisibility(View.GONE);
            }

            private void show() {
                mView.setVisibility(View.VISIBLE);
            }

            public boolean isVisible() {
                return mView.getVisibility() == View.VISIBLE;
            }
        }
    }

    private interface OnUploadTypeSelectListener {
        void onUploadTypeGallerySelect();
        void onUploadTypeCameraSelect();
    }

    /**
     * Picker rules for card photos. Deselecting is always allowed. Selecting needs a non-empty
     * path, a positive length, a ".jpg" or ".jpeg" suffix and a size within the limit, and each
     * failure shows its own toast.
     */
    public static class ImagePickerImpl extends ImagePicker {

        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes. A file of exactly this length passes, and one byte
         * more is rejected.
         */
        private static final long MAX_FILE_LENGTH = 5 * 1024 * 1024; // 5M

        @Override
        public Images createImages(List<ImageInfo> imageInfo) {
            return new ImagesImpl(imageInfo);
        }

        @Override
        public boolean canSelectImage(@NonNull Images images, @NonNull ImageInfo imageInfo, boolean isSelected) {
            if (!isSelected) {
                return true;
            }
            if (TextUtils.isEmpty(imageInfo.filePath) || imageInfo.fileLength <= 0) {
                ToastUtil.show("图片无效");
                return false;
            }
            // The suffix check is case-sensitive, so a path ending in ".JPG" is rejected.
            if (imageInfo.filePath.endsWith(".jpg") || imageInfo.filePath.endsWith(".jpeg")) {
                // ignore
            } else {
                ToastUtil.show("图片格式只支持 jpg");
                return false;
            }
            if (imageInfo.fileLength > MAX_FILE_LENGTH) {
                ToastUtil.show("图片大小不能超过 5M");
                return false;
            }
            return true;
        }

        /**
         * Keeps the selection to one image. After super records the change, a list that has grown
         * past one entry loses its entry at index 0, so a second pick leaves only one selected.
         */
        public static class ImagesImpl extends Images {

            public ImagesImpl(List<ImageInfo> imageList) {
                super(imageList);
            }

            @Override
            public void selectImage(ImageInfo image, boolean isSelected) {
                super.selectImage(image, isSelected);
                // The check and the removal lock the selection list together, so no other thread
                // changes its size between them.
                synchronized (mSelectedImageInfos) {
                    if (mSelectedImageInfos.size() > 1) {
                        mSelectedImageInfos.remove(0);
                    }
                }
            }
        }
    }
}
