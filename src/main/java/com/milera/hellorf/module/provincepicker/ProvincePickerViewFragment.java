/*
 * Shows the provinces held by ProvinceManager as a tappable vertical list and returns the tapped
 * one to the calling screen. The preload framework calls showPreloadContentView to build a
 * Content, which sets up the app bar and the list. A tap goes from the row's view holder to
 * ProvincePickerViewProxy, which calls back finishWithProvince once it is prepared. That method
 * puts the id and name into the result extras with RESULT_OK and finishes the activity.
 */
package com.milera.hellorf.module.provincepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.milera.hellorf.data.ProvinceManager;
import com.milera.hellorf.data.api.entity.Province;
import com.milera.hellorf.module.AppBar;

public class ProvincePickerViewFragment extends BaseFragment implements ProvincePickerView {

    /**
     * The arguments bundle is empty; the fragment takes no input.
     */
    public static ProvincePickerViewFragment newInstance() {
        Bundle args = new Bundle();

        ProvincePickerViewFragment fragment = new ProvincePickerViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity,
                                          @NonNull LayoutInflater inflater,
                                          @NonNull ViewGroup container) {
        // Closes any Content from an earlier call before building a new one, so only the latest
        // helper stays open.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new ProvincePickerViewProxy(this);
    }

    /**
     * The cast holds because newDefaultViewProxy creates a ProvincePickerViewProxy. The result may
     * still be null, so callers check it.
     */
    @Nullable
    @Override
    public ProvincePickerViewProxy getDefaultViewProxy() {
        return (ProvincePickerViewProxy) super.getDefaultViewProxy();
    }


    @Override
    public void finishWithProvince(Province item) {
        // Does nothing if the fragment or its activity is no longer available.
        if(isAvailable()){
            Activity activity = SystemUtil.getActivityFromFragment(this);
            if(AvailableUtil.isAvailable(activity)){
                Intent data = new Intent();
                // The keys match ProvincePicker, so the caller can read the id and name back from
                // the result Intent.
                data.putExtra(ProvincePicker.EXTRA_OUT_PROVINCE_ID, item.id);
                data.putExtra(ProvincePicker.EXTRA_OUT_PROVINCE_NAME, item.name);

                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        }
    }

    /**
     * Builds and holds the views of one preloaded screen from the picker layout.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {
        private final AppBar mAppBar;
        private final RecyclerView mRecyclerView;
        private final DataAdapter mDataAdapter;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup parentView) {
            super(activity, inflater, parentView, R.layout.hellorf_province_picker_view);

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow goes through the activity's back handling; no result is set
                    // here.
                    callActivityBackPressed();
                }
            });

            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(layoutManager);

            int DP10 = DimenUtil.dp2px(10);
            mRecyclerView.addItemDecoration(new RecyclerViewSpaceItemDividerDecoration(DP10, DP10, RecyclerView.VERTICAL, 0xffe0e0e0));

            mDataAdapter = new DataAdapter(mRecyclerView);
            // Provinces are read once here, so a later sync doesn't refresh the open list.
            // getProvinces may return null when no list is held.
            mDataAdapter.setGroupItems(0, ProvinceManager.getInstance().getProvinces());
            mRecyclerView.setAdapter(mDataAdapter);
        }

        private class DataAdapter extends RecyclerViewGroupAdapter {
            public DataAdapter(RecyclerView recyclerView) {
                super(recyclerView);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ItemViewHolder(parent);
            }
        }

        /**
         * Binds one Province to a row and forwards taps on that row.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder implements RecyclerViewGroupAdapter.HolderUpdate {

            private final TextView mItemText;

            private Province mItem;

            public ItemViewHolder(ViewGroup parent) {
                super(mInflater.inflate(R.layout.hellorf_province_picker_item_view, parent, false));
                mItemText = ViewUtil.findViewByID(itemView, R.id.item_text);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Province province = mItem;
                        // mItem is null until the first onHolderUpdate, so a tap before binding is
                        // ignored.
                        if (province != null) {
                            ProvincePickerViewProxy viewProxy = getDefaultViewProxy();
                            if(viewProxy != null) {
                                viewProxy.onProvinceItemSelected(mItem);
                            }
                        }
                    }
                });
            }

            @Override
            public void onHolderUpdate(Object object, int position) {
                // Every item in the adapter must be a Province, or this cast throws.
                mItem = ((Province) object);
                mItemText.setText(mItem.name);
            }
        }
    }
}
