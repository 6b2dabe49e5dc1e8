/*
 * Screen for editing a group upload's time, city, category, cover, title and description, built as
 * a passive view over EditGroupImageInfoViewProxy. Content binds the layout, fills it from
 * ImageUploadManager's current editor and turns clicks and text edits into proxy calls. The
 * fragment implements EditGroupImageInfoView, so the proxy can ask it to open a date dialog, the
 * cover picker or the simple picker in city or category mode, and to redraw. Picker results come
 * back through onActivityResult keyed by request code and go to the proxy. The proxy writes them
 * into the shared editor and then calls notifyEditorChanged, which re-reads the editor into the
 * views.
 */
package com.milera.hellorf.module.editgroupimageinfo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.DimenUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.imagepicker.util.ImageUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.api.entity.SimpleCategory;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.editimagedetailinfo.EditImageDetailInfoActivity;
import com.milera.hellorf.module.simplepicker.SimplePicker;
import com.milera.hellorf.module.simplepicker.SimplePickerActivity;
import com.milera.hellorf.module.uploadimagecoverpicker.UploadImageCoverPickerActivity;
import com.milera.hellorf.util.UriUtil;

import java.util.Calendar;
import java.util.Date;

public class EditGroupImageInfoViewFragment extends BaseFragment implements EditGroupImageInfoView {

    /**
     * The Bundle is left empty; what the screen shows comes from ImageUploadManager's current
     * editor, not from arguments.
     */
    public static EditGroupImageInfoViewFragment newInstance() {
        Bundle bundle = new Bundle();
        EditGroupImageInfoViewFragment fragment = new EditGroupImageInfoViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
        // An earlier Content is closed before the new one is assigned, so only one holder stays
        // bound to the views; on the first call mContent is still null.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, layoutInflater, parent);
    }

    /**
     * Null until showPreloadContentView has run, which is why notifyEditorChanged checks it before
     * use.
     */
    private Content mContent;
    /**
     * View holder for the edit layout; it owns every row view and listener and is rebuilt whenever
     * the preload content is shown again.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {
        /**
         * Target size in pixels for the cover thumbnail, used as both width and height when the
         * image is loaded.
         */
        private final int DP_60 = DimenUtil.dp2px(60.0F);

        private final AppBar mAppBar;
        private final View mItemTime;
        private final TextView mItemTimeText;
        private final View mItemAddr;
        private final TextView mItemAddrText;
        private final View mItemCategory;
        private final TextView mItemCategoryText;
        private final View mItemCover;
        private final SimpleDraweeView mItemCoverDraweeView;
        private final View mItemTitle;
        private final EditText mItemTitleEdit;
        private final View mItemDesc;
        private final EditText mItemDescEdit;

        public Content(Activity activity, LayoutInflater layoutInflater, ViewGroup parent) {
            super(activity, layoutInflater, parent, R.layout.hellorf_edit_group_image_info_view);

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });
            // The more button submits: the proxy validates the editor and only moves on to the
            // detail screen if validation passes.
            mAppBar.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getDefaultViewProxy is @Nullable, so this listener and the ones below do
                    // nothing when no proxy exists.
                    EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.submit();
                }
            });

            mItemTime = ViewUtil.findViewByID(mRootView, R.id.info_time);
            mItemTimeText = ViewUtil.findViewByID(mRootView, R.id.info_time_text);

            mItemAddr = ViewUtil.findViewByID(mRootView, R.id.info_addr);
            // The address, cover, title and description lookups search inside their own row view,
            // while the time and category text search the whole root.
            mItemAddrText = ViewUtil.findViewByID(mItemAddr, R.id.info_addr_text);

            mItemCategory = ViewUtil.findViewByID(mRootView, R.id.info_category);
            mItemCategoryText = ViewUtil.findViewByID(mRootView, R.id.info_category_text);

            mItemCover = ViewUtil.findViewByID(mRootView, R.id.info_cover);
            mItemCoverDraweeView = ViewUtil.findViewByID(mItemCover, R.id.simple_drawee_view);

            mItemTitle = ViewUtil.findViewByID(mRootView, R.id.info_title);
            mItemTitleEdit = ViewUtil.findViewByID(mItemTitle, R.id.info_title_edit);

            mItemDesc = ViewUtil.findViewByID(mRootView, R.id.info_desc);
            mItemDescEdit = ViewUtil.findViewByID(mItemDesc, R.id.info_desc_edit);

            mItemTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.requestSelectTime();
                }
            });
            mItemAddr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.requestSelectAddr();
                }
            });
            mItemCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.requestSelectPictureCategory();
                }
            });
            mItemCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.requestSelectCover();
                }
            });

            // The fields are filled before the text watchers are attached, so this first setText
            // on title and description writes nothing back through the proxy.
            insertContentWithEditor(ImageUploadManager.getInstance().getCurrentEditor().copy());

            mItemTitleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    // Every edit sends the whole current text, and the proxy stores it as the
                    // editor's title.
                    viewProxy.notifyTitleEditorChanged(text);
                }
            });
            mItemDescEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    // Same as the title watcher, but the text is stored as the editor's desc.
                    viewProxy.notifyDescEditorChanged(text);
                }
            });
        }

        /**
         * Re-reads the current editor into every field. The setText calls on title and description
         * fire the watchers above, which store the same text again. That leads only to the empty
         * notifyEditorTitleChanged and notifyEditorDescChanged here, so no refresh loop follows.
         */
        public void notifyEditorChanged() {
            insertContentWithEditor(ImageUploadManager.getInstance().getCurrentEditor().copy());
        }

        private void insertContentWithEditor(ImageUploadManager.Editor editor) {
            mItemAddrText.setText(editor.cityName);
            mItemCategoryText.setText(editor.pictureCategoryName);
            mItemTimeText.setText(editor.getFormatTime());
            mItemTitleEdit.setText(editor.title);
            mItemDescEdit.setText(editor.desc);
            // The cover file path is turned into a Uri and loaded at the 60dp square size.
            ImageUtil.showImage(mItemCoverDraweeView, UriUtil.fromFilePath(editor.getCover()), DP_60, DP_60);
        }
    }

    /**
     * Returns false without showing anything when the fragment or its activity is not available.
     * True means the dialog was shown, not that a date was chosen.
     */
    @Override
    public boolean requestSelectTime(long currentTime) {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        // A time of zero or less is treated as unset, so the dialog opens on today.
        calendar.setTime(currentTime > 0 ? new Date(currentTime) : new Date());

        // The callback starts from the current clock and replaces only year, month and day, so the
        // result keeps the time of day at which the user picked. Picking today therefore gives a
        // value at or before now. Picking tomorrow gives a future value, which the proxy rejects.
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                if (viewProxy == null) {
                    return;
                }
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                // DatePicker's monthOfYear is zero-based just like Calendar.MONTH, so it is stored
                // without adjustment.
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                viewProxy.onTimeSelected(c.getTimeInMillis());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();

        return true;
    }

    /**
     * Request codes 1, 2 and 3 identify the address, cover and category pickers; onActivityResult
     * tells their results apart by these values.
     */
    private static final int REQUEST_CODE_COVER_PICKER = 2;
    @Override
    public boolean requestSelectCover() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        // The cover picker's result carries no data that is read here; only RESULT_OK matters, and
        // it triggers a refresh.
        startActivityForResult(UploadImageCoverPickerActivity.startIntent(activity), REQUEST_CODE_COVER_PICKER);
        return true;
    }

    private static final int REQUEST_CODE_ADDR = 1;
    @Override
    public boolean requestSelectAddr() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        // Opens the simple picker in CITY mode with a title string; the chosen item comes back as
        // a SimpleCategory under SimplePicker.EXTRA_OUT.
        startActivityForResult(SimplePickerActivity.startIntent(activity, null, SimplePicker.Type.CITY, "选择地点"), REQUEST_CODE_ADDR);
        return true;
    }

    private static final int REQUEST_CODE_PICTURE_CATEGORY = 3;
    @Override
    public boolean requestSelectPictureCategory() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        // Same picker in PICTURE_CATEGORY mode; its result is read the same way as the city
        // result.
        startActivityForResult(SimplePickerActivity.startIntent(activity, null, SimplePicker.Type.PICTURE_CATEGORY, "选择分类"), REQUEST_CODE_PICTURE_CATEGORY);
        return true;
    }

    @Override
    public void notifyEditorChanged() {
        // Skips the redraw when no Content exists yet, for example before the preload content has
        // been shown.
        if (!AvailableUtil.isAvailable(mContent)) {
            return;
        }
        mContent.notifyEditorChanged();
    }

    /**
     * Left empty: the typed title is already shown in its EditText, and redrawing here would run
     * setText on the field being typed in.
     */
    @Override
    public void notifyEditorTitleChanged() {

    }

    @Override
    public void notifyEditorDescChanged() {

    }

    /**
     * Results that are cancelled or not RESULT_OK are ignored. A picker result without a
     * SimpleCategory under SimplePicker.EXTRA_OUT leaves the editor unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Address and category results share the SimpleCategory shape; only its id and name are
        // passed on to the proxy.
        if (requestCode == REQUEST_CODE_ADDR) {
            if (resultCode == Activity.RESULT_OK) {
                EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                if (viewProxy == null) {
                    return;
                }
                SimpleCategory category = data.getParcelableExtra(SimplePicker.EXTRA_OUT);
                if (category != null) {
                    viewProxy.onAddrSelected(category.id, category.name);
                }
            }
        } else if (requestCode == REQUEST_CODE_PICTURE_CATEGORY) {
            if (resultCode == Activity.RESULT_OK) {
                EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                if (viewProxy == null) {
                    return;
                }
                SimpleCategory category = data.getParcelableExtra(SimplePicker.EXTRA_OUT);
                if (category != null) {
                    viewProxy.onPictureCategorySelected(category.id, category.name);
                }
            }
        } else if (requestCode == REQUEST_CODE_COVER_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                EditGroupImageInfoViewProxy viewProxy = getDefaultViewProxy();
                if (viewProxy == null) {
                    return;
                }
                // The proxy only triggers a redraw, and the redraw reads the cover path from the
                // editor again.
                viewProxy.onCoverSelected();
            }
        } else {
            // Request codes this screen did not issue go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean directToEditImageDetailInfoView() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(EditImageDetailInfoActivity.startIntent(activity));

        return true;
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new EditGroupImageInfoViewProxy(this);
    }

    @Override
    @Nullable
    public EditGroupImageInfoViewProxy getDefaultViewProxy() {
        // The cast matches the type that newDefaultViewProxy returns; the result is null when no
        // proxy exists.
        return (EditGroupImageInfoViewProxy) super.getDefaultViewProxy();
    }
}
