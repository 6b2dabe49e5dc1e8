// Stand-in for okandroid's SystemUtil: activity lookup, opening urls, taking photos, media scan.
package com.okandroid.boot.util;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.okandroid.boot.AppContext;

import java.io.File;

public class SystemUtil {

    @Nullable
    public static FragmentActivity getActivityFromFragment(Fragment fragment) {
        return fragment.getActivity();
    }

    public static boolean openView(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(intent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 0 when the camera was started, 1 when external storage is unavailable and 2 when no
     * camera app answers. The target file is put in outFile[0].
     */
    public static int takePhoto(Fragment fragment, int requestCode, File[] outFile) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 1;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 1;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(AppContext.getContext().getPackageManager()) == null) {
            return 2;
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        outFile[0] = file;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        fragment.startActivityForResult(intent, requestCode);
        return 0;
    }

    public static void addToMediaStore(File file) {
        MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
