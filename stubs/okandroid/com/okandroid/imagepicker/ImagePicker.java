// Stand-in for the okandroid image picker's rules, subclassed by the app and created by name.
package com.okandroid.imagepicker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public abstract class ImagePicker {

    public abstract Images createImages(List<ImageInfo> imageInfos);

    public abstract boolean canSelectImage(@NonNull Images images, @NonNull ImageInfo imageInfo, boolean isSelected);

    public ImageInfoFilter createImageInfoFilter() {
        return new ImageInfoFilter() {
            @Override
            public boolean accept(@Nullable ImageInfo imageInfo) {
                return imageInfo != null;
            }
        };
    }

    public CharSequence getTitle() {
        return "选择图片";
    }
}
