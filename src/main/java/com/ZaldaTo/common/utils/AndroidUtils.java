/*
 * Independent static helpers for pixel conversion, network and storage checks, keyboard hiding,
 * text width counting and thumbnail writing. createVideoThumbnail writes a JPEG next to the video
 * file, and Recorder.stopRecording calls it before inserting the database record.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidUtils {

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
        // + 0.5 = 5, and 10 dip gives 15.5, which truncates to 15.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isConnect(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns null when the service is absent or no network is active; both callers then report
     * not connected.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 生成视频缩略图 (与视频同名的 .jpg), 返回图片路径, 失败返回 null. useCached 为 true 时已有的图片直接返回.
     * 录制设备不提供画面帧, 缩略图是画出来的: 深色底加播放三角.
     */
    public static String createVideoThumbnail(String videoPath, boolean useCached) {
        // The extension is stripped only if the last dot follows the last slash: "/v/clip.mp4"
        // gives "/v/clip.jpg", while "/a.b/clip" gives "/a.b/clip.jpg".
        int dot = videoPath.lastIndexOf('.');
        String thumbPath = (dot > videoPath.lastIndexOf('/') ? videoPath.substring(0, dot) : videoPath) + ".jpg";
        File thumb = new File(thumbPath);
        if (useCached && thumb.exists()) {
            return thumbPath;
        }
        // 320x180 canvas; the triangle spans x 140 to 190 and y 60 to 120, centred on the vertical
        // middle at 90.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 44, 52));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Path play = new Path();
        play.moveTo(140, 60);
        play.lineTo(140, 120);
        play.lineTo(190, 90);
        play.close();
        canvas.drawPath(play, paint);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // The return still runs the finally block, so the bitmap is recycled and the stream
            // closed on success and on failure alike.
            return thumbPath;
        } catch (IOException e) {
            LogUtils.e("createVideoThumbnail " + e);
            return null;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.e(e.toString());
                }
            }
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The service can be missing, in which case nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 文字长度: 中文等非 ASCII 字符算 2, 其它算 1.
     */
    public static int calcTextSize(String text) {
        int size = 0;
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 chars: "ab中" gives 1 + 1 + 2 = 4. A character outside the BMP is two
            // surrogate chars, so it counts 4.
            size += text.charAt(i) < 128 ? 1 : 2;
        }
        return size;
    }
}
