/*
 * Shows long-duration toasts from any thread while keeping only one on screen, because each new
 * toast cancels the previous one. The message passes through String.valueOf, so null displays as
 * "null".
 */
package com.milera.hellorf.util;

import android.widget.Toast;

import com.okandroid.boot.AppContext;
import com.okandroid.boot.thread.Threads;

public class ToastUtil {

    private static Toast sLastToast;

    private ToastUtil(){
    }

    public static void show(final Object message){
        // sLastToast is read and written only inside this posted runnable, so all access to it
        // happens on the UI thread.
        Threads.runOnUi(new Runnable() {
            @Override
            public void run() {
                putNewToast(Toast.makeText(AppContext.getContext(),
                        String.valueOf(message), Toast.LENGTH_LONG));
            }
        });
    }

    private static void putNewToast(Toast next){
        if(sLastToast != null){
            sLastToast.cancel();
            sLastToast = null;
        }
        if(next != null){
            next.show();
            sLastToast = next;
        }
    }

}
