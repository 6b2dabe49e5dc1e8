/*
 * Shows one level of a category tree as a list and drives a chain of nested pickers. onCreate
 * reads the parent, type and default title from the activity intent. Content lists the parent's
 * children, or, when there is no parent, the city or picture-category data chosen by type. A tap
 * goes to the proxy, which calls showNext for an item with children (starting another
 * SimplePickerActivity for result) or finishWithSelected for a leaf. Each level that receives
 * RESULT_OK from its child passes the same data upward and finishes, so the first caller gets the
 * leaf under EXTRA_OUT.
 */
package com.milera.hellorf.module.simplepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.DimenUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.boot.widget.RecyclerViewGroupAdapter;
import com.okandroid.boot.widget.RecyclerViewSpaceItemDividerDecoration;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.data.CityCategoryManager;
import com.milera.hellorf.data.PictureCategoryManager;
import com.milera.hellorf.data.api.entity.SimpleCategory;
import com.milera.hellorf.module.AppBar;

import java.util.List;

public class SimplePickerViewFragment extends BaseFragment implements SimplePickerView {
    /**
     * The request code for the nested picker; onActivityResult relays results for this code only
     * and hands all others to super.
     */
    private static final int REQUEST_CODE_NEXT = 1;

    public static SimplePickerViewFragment newInstance() {
        Bundle args = new Bundle();
        SimplePickerViewFragment fragment = new SimplePickerViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //==============================================================================================
    private SimpleCategory mParent;
    private int mType;
    private String mDefaultTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content reads these three fields, so they must be set before showPreloadContentView
        // builds it.
        Intent i = getActivity().getIntent();
        mParent = i.getParcelableExtra(SimplePicker.EXTRA_PARENT);
        // A missing type yields -1, which matches neither type code, so the top-level list is
        // null.
        mType = i.getIntExtra(SimplePicker.EXTRA_TYPE, -1);
        mDefaultTitle = i.getStringExtra(SimplePicker.EXTRA_TEXT);
    }

    //==============================================================================================
    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup containerView) {
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, containerView);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new SimplePickerViewProxy(this);
    }

    @Override
    @Nullable
    public SimplePickerViewProxy getDefaultViewProxy() {
        return (SimplePickerViewProxy) super.getDefaultViewProxy();
    }

    //==============================================================================================
    @Override
    public void finishWithSelected(SimpleCategory selected) {
        // Skipped if the fragment or its activity is unavailable. Otherwise the selection is
        // stored under EXTRA_OUT and the activity finishes with RESULT_OK.
        if (!isAvailable()) {
            return;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(SimplePicker.EXTRA_OUT, selected);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public void showNext(SimpleCategory next) {
        if (!isAvailable()) {
            return;
        }
        FragmentActivity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return;
        }
        // The child keeps the same type and default title and changes only the parent, so its
        // title becomes next.name.
        startActivityForResult(SimplePickerActivity.startIntent(activity,
                next,
                mType,
                mDefaultTitle),
                REQUEST_CODE_NEXT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return;
        }
        // Only RESULT_OK is relayed. If the child is cancelled, for example by the back key, this
        // level stays open so the user can pick again.
        if (requestCode == REQUEST_CODE_NEXT) {
            // 子级返回结果后, 继续返回结果给再上一层
            if (resultCode == Activity.RESULT_OK) {
                // The data is forwarded unchanged. With three levels, a leaf picked at level 3
                // passes through levels 2 and 1 and reaches the original caller.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //==============================================================================================
    private Content mContent;

    private class Content extends PreloadFragment.PreloadSubViewHelper {
        private final AppBar mAppBar = new AppBar(mRootView);
        private final RecyclerView mRecyclerView;
        private final DataAdapter mDataAdapter;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup containerView) {
            super(activity, inflater, containerView, R.layout.hellorf_simple_picker_view);

            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });
            // The title is the parent's name, or the default title at the top level.
            mAppBar.setTitleText(getParamTitle());

            //--------------------------------------------------------------------------------------
            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            {
                // Items are separated by 10dp, passed for both spacing arguments, with an opaque
                // light grey color.
                int space = DimenUtil.dp2px(10);
                int color = 0xFFE0E0E0;
                RecyclerViewSpaceItemDividerDecoration divider = new RecyclerViewSpaceItemDividerDecoration(
                        space,
                        space,
                        RecyclerView.VERTICAL,
                        color);
                mRecyclerView.addItemDecoration(divider);
            }

            mDataAdapter = new DataAdapter(mRecyclerView);
            // The whole list goes into group 0 of the group adapter; a null list from getParamData
            // is passed on as it is.
            mDataAdapter.setGroupItems(0, getParamData());
            mRecyclerView.setAdapter(mDataAdapter);
        }

        //------------------------------------------------------------------------------------------
        private String getParamTitle() {
           SimpleCategory parent = getParamParentLast();
            if (parent != null) {
                return parent.name;
            } else {
                return mDefaultTitle;
            }
        }

        @Nullable
        private SimpleCategory getParamParentLast() {
            return mParent;
        }

        /**
         * With a parent, the list is the parent's children. Without one, CITY (1) selects the city
         * data and PICTURE_CATEGORY (2) the picture-category data.
         */
        private List<SimpleCategory> getParamData() {
            List<SimpleCategory> out = null;
            SimpleCategory parent = getParamParentLast();
            if (parent != null) {
                out = parent.children;
            } else {
                if (mType == SimplePicker.Type.CITY) {
                    out = CityCategoryManager.getInstance().getData();
                } else if (mType == SimplePicker.Type.PICTURE_CATEGORY) {
                    out = PictureCategoryManager.getInstance().getData();
                } else {
                    // An unknown type prints a stack trace instead of throwing, so the screen
                    // opens with a null list.
                    new IllegalArgumentException("unknown type " + mType).printStackTrace();
                }
            }
            return out;
        }

        private class DataAdapter extends RecyclerViewGroupAdapter {
            public DataAdapter(RecyclerView view) {
                super(view);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every view type gets the same holder, because all items share one layout.
                return new ItemViewHolder(parent);
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder implements RecyclerViewGroupAdapter.HolderUpdate {
            private SimpleCategory mItem;

            private final TextView mItemText;
            private final View mItemMoreArrow;

            public ItemViewHolder(ViewGroup parent) {
                // Inflated with attachToRoot false because the RecyclerView attaches item views
                // itself.
                super(mInflater.inflate(R.layout.hellorf_province_picker_item_view, parent, false));
                mItemText = ViewUtil.findViewByID(itemView, R.id.item_text);
                mItemMoreArrow = ViewUtil.findViewByID(itemView, R.id.item_more_arrow);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored before the first bind sets mItem, and also when no
                        // proxy is present.
                        if (mItem != null) {
                            SimplePickerViewProxy viewProxy = getDefaultViewProxy();
                            if (viewProxy == null) {
                                return;
                            }
                            viewProxy.onItemSelected(mItem);
                        }
                    }
                });
            }

            @Override
            public void onHolderUpdate(Object itemData, int position) {
                // Items are expected to be SimpleCategory. The arrow shows only when children is
                // non-empty, which is the same rule the proxy uses to choose showNext.
                mItem = (SimpleCategory) itemData;
                mItemText.setText(mItem.name);

                if (mItem.children != null && mItem.children.size() > 0) {
                    mItemMoreArrow.setVisibility(View.VISIBLE);
                } else {
                    mItemMoreArrow.setVisibility(View.GONE);
                }
            }
        }
    }
}
