/*
 * Static entry point of the SDK. init stores the application context, saves app id and channel,
 * and creates the database manager, authorizer and share manager that the nested classes use. init
 * must come first: Sharer and stopRecording dereference those fields, and isSupported returns -1
 * until init has run. Recorder holds at most one ScreenCapture at a time under its class lock and
 * sizes it from the saved quality and the screen. On stop it writes a thumbnail and a database
 * record, then notifies listeners. Sharer forwards publish and pause to the share manager and
 * reads videos from the database.
 */
package com.ZaldaTo.core;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.ZaldaTo.authorizer.Authorizer;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.rec.RecordConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK 入口: 宿主应用调用一次 init, 之后使用 Recorder (录制) 与 Sharer (上传) 的静态方法.
 */
public class RecPlay {

    /**
     * Set only by init; calling init again replaces every manager.
     */
    private static Context sContext;
    private static Authorizer sAuthorizer;
    private static SdkDbManager sDbManager;
    private static ShareManager sShareManager;

    public static void init(Context context, String appId, String channel) {
        // The application context outlives the activity passed in, so keeping it in a static field
        // does not hold the activity; the given context is used when it has none.
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        // These keys are the ones PreferencesUtils.getAppId and getChannelId read back.
        PreferencesUtils.putString(sContext, "appId", appId);
        PreferencesUtils.putString(sContext, "channelId", channel);
        sDbManager = new SdkDbManager(sContext);
        sAuthorizer = new Authorizer(sContext);
        // initGuest may finish on its own thread after init returns, so getAuthorizer().getUser()
        // can be null for a while.
        sAuthorizer.initGuest(appId, channel);
        // ShareManager takes the database manager, so sDbManager must already exist at this point.
        sShareManager = new ShareManager(sContext, sDbManager);
    }

    public static Authorizer getAuthorizer() {
        return sAuthorizer;
    }

    public static IShare getIShare() {
        return sShareManager;
    }

    public static SdkDbManager getSdkDbManager() {
        return sDbManager;
    }

    public static String getVideoDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "ZaldaTo/video");
        // mkdirs does nothing when the directory exists, so every caller can rely on this to
        // create it on demand.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 录屏. 画面来自 ScreenCapture (录屏设备的替身), 文件保存在 getVideoDir(), 结束时写入数据库.
     */
    public static class Recorder {

        public interface RecorderListener {
            void onRecordingStarted();

            void onRecordingStopped();

            void onRecordingFailed(int errCode, String msg);

            void onRecordingWarning(int errCode, String msg);
        }

        /** 存储空间不足 */
        public static final int ERROR_LOW_STORAGE = 10;
        public static final int ERROR_RECORD = 1;

        /**
         * 20 * 1024 * 1024 = 20,971,520 bytes. It is checked before a start and again to classify
         * a failed stop.
         */
        private static final long MIN_FREE_SPACE = 20L * 1024 * 1024;
        /**
         * A quality's index in this list selects its pixel size in QUALITY_SIZES, so both lists
         * must keep the same length and order.
         */
        private static final List<String> QUALITIES = Arrays.asList("fd", "sd", "hd", "uhd");
        /** 各清晰度视频长边的像素, 不超过屏幕 */
        private static final int[] QUALITY_SIZES = { 480, 720, 960, 1280 };

        /**
         * Callback loops iterate a snapshot, so a listener may register or unregister during a
         * callback.
         */
        private static final List<RecorderListener> sListeners = new CopyOnWriteArrayList<RecorderListener>();
        /**
         * Non-null exactly while recording; it is only read or written inside the synchronized
         * methods.
         */
        private static ScreenCapture sCapture;
        /**
         * Uptime measures the duration and is unaffected by wall-clock changes; sStartTime is
         * wall-clock time, used for the record's creation time.
         */
        private static long sStartUptime;
        private static long sStartTime;

        /**
         * 0 可以录制; -1 未调用 RecPlay.init.
         */
        public static int isSupported() {
            return sContext == null ? -1 : 0;
        }

        /**
         * 屏幕长边不少于 1280 像素时支持最高清晰度.
         */
        public static boolean isHDSupported() {
            if (sContext == null) {
                return false;
            }
            DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
            // Compared with the largest size, 1280: a 1280x720 screen returns true, a 1024x600
            // screen false.
            return Math.max(dm.widthPixels, dm.heightPixels) >= QUALITY_SIZES[QUALITY_SIZES.length - 1];
        }

        public static synchronized boolean startRecording() {
            // A second start while recording returns false and notifies nobody.
            if (isSupported() < 0 || sCapture != null) {
                return false;
            }
            File dir = new File(getVideoDir());
            // getUsableSpace returns 0 for a path that does not exist, so a directory that could
            // not be created is also reported as low storage.
            if (dir.getUsableSpace() < MIN_FREE_SPACE) {
                for (RecorderListener l : sListeners) {
                    l.onRecordingWarning(ERROR_LOW_STORAGE, "available storage too low");
                }
                return false;
            }
            RecordConfig config = RecordConfig.getConfig(sContext);
            DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
            // An unknown or null quality gives indexOf -1, which is clamped to 0, the 480-pixel
            // size.
            int quality = Math.max(0, QUALITIES.indexOf(config.videoQuality));
            // Scales the long side down to the quality's size and never up. A 1920x1080 screen at
            // "sd" (720) gives 0.375, so 720x405; "uhd" on a 1280x720 screen gives 1, so full
            // size.
            float scale = Math.min(1f, QUALITY_SIZES[quality] / (float) Math.max(dm.widthPixels, dm.heightPixels));
            try {
                sCapture = new ScreenCapture(newVideoFile(dir), (int) (dm.widthPixels * scale),
                        (int) (dm.heightPixels * scale), config.audioEnable);
            } catch (IOException e) {
                for (RecorderListener l : sListeners) {
                    l.onRecordingFailed(ERROR_RECORD, e.toString());
                }
                return false;
            }
            // Both clocks are read only once the capture exists, so the reported time starts here.
            sStartUptime = SystemClock.uptimeMillis();
            sStartTime = System.currentTimeMillis();
            for (RecorderListener l : sListeners) {
                l.onRecordingStarted();
            }
            return true;
        }

        /**
         * 结束录制: 完成文件, 生成缩略图, 在数据库中插入一条记录.
         */
        public static synchronized void stopRecording() {
            if (sCapture == null) {
                return;
            }
            // Taken before sCapture is cleared, because getRecTime returns 0 once it is null; the
            // lock is reentrant, so this nested call does not block.
            long duration = getRecTime();
            ScreenCapture capture = sCapture;
            // Cleared before stop, so isRecording is false and a new start is possible even if
            // stop throws.
            sCapture = null;
            File file = capture.getFile();
            try {
                capture.stop(duration);
            } catch (IOException e) {
                file.delete();
                // If less than 20 MiB remains after the failure, the code is ERROR_LOW_STORAGE;
                // otherwise it is ERROR_RECORD.
                int code = file.getParentFile().getUsableSpace() < MIN_FREE_SPACE ? ERROR_LOW_STORAGE : ERROR_RECORD;
                for (RecorderListener l : sListeners) {
                    l.onRecordingFailed(code, e.toString());
                }
                return;
            }
            String path = file.getAbsolutePath();
            // Drops the ".mp4" that newVideoFile always appends.
            String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
            // The thumbnail is redrawn (useCached false), and a null path from a failed write is
            // passed on. The creation time goes in as whole seconds.
            sDbManager.insertVideo(path, name, AndroidUtils.createVideoThumbnail(path, false), duration,
                    sStartTime / 1000, file.length());
            LogUtils.d("Recorder", "saved " + path + ", " + duration + " ms");
            for (RecorderListener l : sListeners) {
                l.onRecordingStopped();
            }
        }

        public static synchronized boolean isRecording() {
            return sCapture != null;
        }

        /**
         * 本次录制已进行的时间 (毫秒), 未录制时为 0.
         */
        public static synchronized long getRecTime() {
            // Example: started at uptime 5000 and asked at 12500, it returns 7500 ms.
            return sCapture == null ? 0 : SystemClock.uptimeMillis() - sStartUptime;
        }

        /**
         * 保存清晰度 (fd / sd / hd / uhd), 下次录制生效; 其它值不保存.
         */
        public static void setVideoQuality(String quality) {
            // Values outside the list are ignored silently. The value is read by the next
            // startRecording, not the current one, and init must have set sContext.
            if (QUALITIES.contains(quality)) {
                RecordConfig config = RecordConfig.getConfig(sContext);
                config.videoQuality = quality;
                config.saveConfig(sContext);
            }
        }

        public static void registerListener(RecorderListener listener) {
            // The contains check, which uses equals, keeps a listener from being registered twice
            // and so from being called twice.
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }

        public static void unRegisterListener(RecorderListener listener) {
            sListeners.remove(listener);
        }

        private static File newVideoFile(File dir) {
            // The name has one-second resolution; starts within the same second get _1, _2 and so
            // on, skipping files that already exist.
            String base = "REC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(dir, base + ".mp4");
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, base + "_" + i + ".mp4");
            }
            return file;
        }
    }

    /**
     * 上传与分享本地视频; 监听器的回调来自上传线程.
     */
    public static class Sharer {

        public interface SharerListener {
            void onUploadPreparing(String videoId);

            void onUploadPrepared(String videoId, String shareUrl);

            void onUploadStarted(String videoId);

            void onUploadProgress(String videoId, float progress);

            void onUploadCompleted(String videoId);

            void onUploadFailed(String videoId, int errorCode, String msg);

            void onUploadPaused(String videoId);
        }

        /**
         * Package-private, so other classes in com.ZaldaTo.core can iterate it; the copy-on-write
         * list lets them do so while listeners change.
         */
        static final List<SharerListener> sListeners = new CopyOnWriteArrayList<SharerListener>();

        /**
         * 上传 path 对应的录制视频 (已暂停的从服务器的偏移继续), 返回视频 id.
         */
        public static String publishVideo(String path, String title, String desc) {
            // Depends on init having created sShareManager.
            return sShareManager.publish(path, title, desc);
        }

        public static void pausePublishVideo(String videoId) {
            sShareManager.pause(videoId);
        }

        public static Video getVideoInfo(String videoId) {
            return sDbManager.getVideo(videoId);
        }

        public static List<Video> getVideoList() {
            return sDbManager.getVideoList();
        }

        public static Video getLastVideo() {
            List<Video> videos = getVideoList();
            // Returns the first element of getVideoList as the last video, or null when there are
            // none.
            return videos.isEmpty() ? null : videos.get(0);
        }

        public static void registerListener(SharerListener listener) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }

        public static void unRegisterListener(SharerListener listener) {
            sListeners.remove(listener);
        }
    }
}
