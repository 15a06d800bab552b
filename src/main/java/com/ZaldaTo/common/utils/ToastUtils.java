/*
 * Shows a toast from any thread. On the main looper it shows at once; elsewhere it posts the same
 * call to a Handler on the main looper.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 显示 Toast; 在后台线程调用时转到主线程显示.
 */
public class ToastUtils {

    public static void showToast(Context context, int resId, int duration) {
        // The resource string is resolved on the calling thread, before any hand-off.
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(final Context context, final String msg, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            // Toast.makeText needs a thread with a Looper and throws on a plain background thread,
            // so the call is moved to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }
}
