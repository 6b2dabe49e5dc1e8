// Stand-in for the okandroid image picker's selection model.
package com.okandroid.imagepicker;

import java.util.ArrayList;
import java.util.List;

public class Images {

    private final List<ImageInfo> mImageInfos;
    protected final List<ImageInfo> mSelectedImageInfos = new ArrayList<>();

    public Images(List<ImageInfo> imageInfos) {
        mImageInfos = imageInfos;
    }

    public List<ImageInfo> getImageInfos() {
        return mImageInfos;
    }

    public void selectImage(ImageInfo imageInfo, boolean isSelected) {
        synchronized (mSelectedImageInfos) {
            if (!isSelected) {
                mSelectedImageInfos.remove(imageInfo);
            } else if (!mSelectedImageInfos.contains(imageInfo)) {
                mSelectedImageInfos.add(imageInfo);
            }
        }
    }

    public List<ImageInfo> getSelectedImageInfos() {
        synchronized (mSelectedImageInfos) {
            return new ArrayList<>(mSelectedImageInfos);
        }
    }

    public int getSelectedImagesSize() {
        synchronized (mSelectedImageInfos) {
            return mSelectedImageInfos.size();
        }
    }
}
