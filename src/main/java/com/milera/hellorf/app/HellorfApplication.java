/*
 * Sets the app up at process start: it registers the application context, configures the Fresco
 * image pipeline, and then starts one background thread that resumes the upload engine and
 * refreshes the province, city category and picture category data.
 */
package com.milera.hellorf.app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.okandroid.boot.AppContext;
import com.milera.hellorf.data.CityCategoryManager;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.PictureCategoryManager;
import com.milera.hellorf.data.ProvinceManager;

public class HellorfApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the managers below, because ApiServiceManager builds its base URL from
        // this context.
        AppContext.setContext(this);

        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());

        // The managers read storage and assets in their constructors, so they start off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The four calls run one after another on this single thread, so a slow request
                // delays every sync that follows it.
                ImageUploadManager.getInstance().getImageUploadEngine().notifyChanged();
                ProvinceManager.getInstance().sync();
                CityCategoryManager.getInstance().sync();
                PictureCategoryManager.getInstance().sync();
            }
        }).start();
    }
}
