// Stand-in for the okandroid image picker's image filter.
package com.okandroid.imagepicker;

import android.support.annotation.Nullable;

public interface ImageInfoFilter {

    boolean accept(@Nullable ImageInfo imageInfo);
}
