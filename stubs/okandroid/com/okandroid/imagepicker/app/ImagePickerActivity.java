// Stand-in for the okandroid image picker screen: picks images from the shared Pictures folder.
package com.okandroid.imagepicker.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.okandroid.imagepicker.ImageInfo;
import com.okandroid.imagepicker.ImageInfoFilter;
import com.okandroid.imagepicker.ImagePicker;
import com.okandroid.imagepicker.Images;
import com.okandroid.imagepicker.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ImagePickerActivity extends FragmentActivity {

    private static final String EXTRA_IMAGE_PICKER_CLASS = "extra_image_picker_class";
    private static final String EXTRA_OUT_IMAGES = "extra_out_images";
    private static final int COLUMNS = 3;

    private ImagePicker mImagePicker;
    private Images mImages;
    private GridView mGridView;
    private TextView mEmptyView;
    private Button mDoneButton;
    private final BaseAdapter mAdapter = new ImageAdapter();
    private int mCellSize;

    public static Intent start(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtras(args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mImagePicker = (ImagePicker) Class.forName(getIntent().getStringExtra(EXTRA_IMAGE_PICKER_CLASS))
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        mCellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        int padding = mCellSize / 16;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(this);
        titleView.setText(mImagePicker.getTitle());
        titleView.setTextSize(18);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mDoneButton = new Button(this);
        mDoneButton.setText("完成");
        mDoneButton.setEnabled(false);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelectedImages();
            }
        });
        bar.addView(mDoneButton);
        root.addView(bar);
        mGridView = new GridView(this);
        mGridView.setNumColumns(COLUMNS);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleImage(mImages.getImageInfos().get(position));
            }
        });
        root.addView(mGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mEmptyView = new TextView(this);
        mEmptyView.setText("没有图片");
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageInfo> imageInfos = loadImageInfos();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            showImages(imageInfos);
                        }
                    }
                });
            }
        }).start();
    }

    private List<ImageInfo> loadImageInfos() {
        List<File> files = new ArrayList<>();
        collectImageFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ImageInfoFilter filter = mImagePicker.createImageInfoFilter();
        List<ImageInfo> imageInfos = new ArrayList<>();
        for (File file : files) {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.filePath = file.getAbsolutePath();
            imageInfo.fileLength = file.length();
            imageInfo.mimeType = getMimeType(file.getName());
            if (filter.accept(imageInfo)) {
                imageInfos.add(imageInfo);
            }
        }
        return imageInfos;
    }

    private static void collectImageFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectImageFiles(file, out);
            } else if (getMimeType(file.getName()) != null) {
                out.add(file);
            }
        }
    }

    @Nullable
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        switch (dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US)) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "bmp":
                return "image/bmp";
            default:
                return null;
        }
    }

    private void showImages(List<ImageInfo> imageInfos) {
        mImages = mImagePicker.createImages(imageInfos);
        mGridView.setEmptyView(mEmptyView);
        mGridView.setAdapter(mAdapter);
        mDoneButton.setEnabled(true);
    }

    private void toggleImage(ImageInfo imageInfo) {
        boolean isSelected = !mImages.getSelectedImageInfos().contains(imageInfo);
        if (mImagePicker.canSelectImage(mImages, imageInfo, isSelected)) {
            mImages.selectImage(imageInfo, isSelected);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void finishWithSelectedImages() {
        ArrayList<String> paths = new ArrayList<>();
        for (ImageInfo imageInfo : mImages.getSelectedImageInfos()) {
            paths.add(imageInfo.filePath);
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_OUT_IMAGES, paths));
        finish();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.getImageInfos().size();
        }

        @Override
        public ImageInfo getItem(int position) {
            return mImages.getImageInfos().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(ImagePickerActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellSize));
                cell.addView(new SimpleDraweeView(ImagePickerActivity.this),
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                TextView label = new TextView(ImagePickerActivity.this);
                label.setTextColor(Color.WHITE);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                label.setPadding(mCellSize / 32, 0, mCellSize / 32, 0);
                cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            ImageInfo imageInfo = getItem(position);
            File file = new File(imageInfo.filePath);
            ImageUtil.showImage((SimpleDraweeView) cell.getChildAt(0), Uri.fromFile(file), mCellSize, mCellSize);
            int index = mImages.getSelectedImageInfos().indexOf(imageInfo);
            TextView label = (TextView) cell.getChildAt(1);
            label.setText(index < 0 ? file.getName() : "已选 " + (index + 1));
            label.setBackgroundColor(index < 0 ? 0x88000000 : 0xcc1e88e5);
            return cell;
        }
    }
}
