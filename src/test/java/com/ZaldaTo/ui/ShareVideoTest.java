/*
 * Tests for the share-video page, window type 1, which shows the latest recording and uploads it
 * to the stub server before sharing. Uploads run on their own thread and report through
 * SharerListener callbacks. The Gate listener blocks that thread inside a callback until the test
 * releases a semaphore permit, so in-between states can be checked. Some tests point
 * Constants.API_HOST at a dead port and restore it in a finally, so later tests reach the stub
 * again. The last test writes upload states straight into the database and checks the layout each
 * one picks.
 */
package com.ZaldaTo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.example.HostActivity;
import com.ZaldaTo.share.ShareType;
import com.ZaldaTo.ui.engine.DialogEngine;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.model.CloudVideoBean;
import com.ZaldaTo.ui.utils.JsonUtil;
import com.ZaldaTo.ui.utils.ResultList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class ShareVideoTest extends SdkTestBase {

    @Test
    public void uploadsLastRecordingWithPauseAndContinueThenSharesItsUrl() throws Exception {
        addApp(new Intent(Intent.ACTION_SEND).setType("image/*"));
        useWifi();
        Video rec = record();
        // The recording file is set to 150 KiB before the page reads it.
        new RandomAccessFile(rec.getVideoUrl(), "rw").setLength(150 * 1024);
        final EViewBase page = currentPage(openWindow(1));
        // The 11 seconds that record put on the clock show as 00:11; the name defaults to the
        // video's own, and the agreement box starts checked.
        assertEquals("00:11", text(page, R.id.tv_video_time));
        assertEquals(rec.getVideoName(), text(page, R.id.et_video_name));
        assertTrue(((CheckBox) page.findViewById(R.id.cb_agreement)).isChecked());
        // The thumbnail loads in the background, so the test polls until a bitmap is set.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) page.findViewById(R.id.iv_video)).getDrawable() instanceof BitmapDrawable;
            }
        });
        ((EditText) page.findViewById(R.id.et_video_name)).setText("My clip");
        ((EditText) page.findViewById(R.id.et_video_description)).setText("boss fight");

        // With no permits, the first callback the upload thread reaches blocks until gate.release.
        Semaphore gate = new Semaphore(0);
        Gate hold = new Gate(gate);
        RecPlay.Sharer.registerListener(hold);
        GridView apps = (GridView) page.findViewById(R.id.gv_share_view);
        try {
            // Item 0 starts the upload. The reminder dialog appears first, and ticking its box
            // stores unshow_upload_remind so later uploads skip it.
            apps.performItemClick(apps, 0, 0);
            Dialog tips = ShadowDialog.getLatestDialog();
            ((CheckBox) tips.findViewById(R.id.cb_remind)).performClick();
            tips.findViewById(R.id.btn_dialog_confirm).performClick();
            assertTrue(PreferencesUtils.getBoolean(host, "unshow_upload_remind"));
            // While the thread is held in onUploadPreparing, the status reads prepare_upload and
            // the cancel button stays invisible.
            waitForText(page, R.id.tv_upload_status, R.string.prepare_upload);
            assertEquals(View.INVISIBLE, page.findViewById(R.id.ib_video_upload_cancle).getVisibility());
            // One permit lets the thread past preparing to its next progress callback, where it
            // blocks again with 42 % showing.
            gate.release();
            waitForText(page, R.id.tv_upload_status, R.string.uploading_video_text);
            assertEquals("42 %", text(page, R.id.tv_video_progress));
            // Cancel asks for confirmation; confirming leaves the cancelled status with the error
            // panel, checked after the finally.
            page.findViewById(R.id.ib_video_upload_cancle).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        } finally {
            RecPlay.Sharer.unRegisterListener(hold);
            // Spare permits free the upload thread should it still be waiting inside one of this
            // listener's callbacks after unregistering.
            gate.release(9);
        }
        waitForText(page, R.id.tv_upload_status, R.string.sharevideoview_upload_cancle);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_upload_error).getVisibility());

        // Continuing runs without the gate, and the stub then lists exactly one cloud video under
        // the edited title.
        page.findViewById(R.id.btn_continue_upload).performClick();
        waitForText(page, R.id.tv_upload_status, R.string.upload_success_text);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_see_video).getVisibility());
        List<CloudVideoBean> cloud = cloudVideos().getResult();
        assertEquals(1, cloud.size());
        assertEquals("My clip", cloud.get(0).getTitle());

        // Item 1 is the fake app. Once the upload is done, the shared text is default_share_str
        // filled with the title, the app name and the video's share URL.
        apps.performItemClick(apps, 1, 1);
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(APP + ".Send", sent.getComponent().getClassName());
        assertEquals(host.getString(R.string.default_share_str, "My clip", host.getString(R.string.app_name),
                cloud.get(0).getShareUrl()), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void uploadRulesAndFailures() throws Exception {
        record();
        // The upload thread writes here while the test thread reads, hence the concurrent list;
        // Gate(null) blocks nothing.
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        Gate failures = new Gate(null) {
            public void onUploadFailed(String id, int code, String msg) {
                codes.add(code);
            }
        };
        RecPlay.Sharer.registerListener(failures);
        EViewBase page = currentPage(openWindow(1));
        GridView apps = (GridView) page.findViewById(R.id.gv_share_view);
        EditText name = (EditText) page.findViewById(R.id.et_video_name);
        name.setText("");
        // Each refusal comes before any upload: an empty name, an unchecked agreement, then no
        // Wi-Fi. The last leaves isUploading false.
        apps.performItemClick(apps, 0, 0);
        assertToast(R.string.sharevideoview_input_video_name);
        name.setText("clip");
        ((CheckBox) page.findViewById(R.id.cb_agreement)).performClick();
        apps.performItemClick(apps, 0, 0);
        assertToast(R.string.sharevideoview_check_agreement);
        ((CheckBox) page.findViewById(R.id.cb_agreement)).performClick();
        apps.performItemClick(apps, 0, 0);
        assertToast(R.string.not_wifi_tips);
        assertFalse(RecPlay.getIShare().isUploading(RecPlay.Sharer.getLastVideo().getVideoId()));

        useWifi();
        // Skips the reminder dialog and stores uid 1 in preferences. The upload that follows fails
        // once with code 1003, shows the error panel and a network_error toast.
        PreferencesUtils.putBoolean(host, "unshow_upload_remind", true);
        PreferencesUtils.putInt(host, "uid", 1);
        apps.performItemClick(apps, 0, 0);
        waitForText(page, R.id.tv_upload_status, R.string.upload_error_text);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_upload_error).getVisibility());
        assertToast(R.string.network_error);
        assertEquals(Arrays.asList(1003), codes);

        String api = Constants.API_HOST;
        // With the API host at a dead port, continuing fails a second time. The wait ends once two
        // codes are recorded, and the video's share type is then ERROR.
        Constants.API_HOST = "http://127.0.0.1:1";
        try {
            page.findViewById(R.id.btn_continue_upload).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return codes.size() == 2;
                }
            });
        } finally {
            Constants.API_HOST = api;
            RecPlay.Sharer.unRegisterListener(failures);
        }
        assertEquals(ShareType.ERROR.value(), RecPlay.Sharer.getLastVideo().getShareType());

        addApp(new Intent(Intent.ACTION_SEND).setType("image/*"), "com.sina.weibo", "com.sina.weibo.ComposerDispatchActivity");
        // With the video file gone and external storage removed, sharing to the second fake app
        // still launches it, but the intent carries no EXTRA_STREAM.
        new File(RecPlay.Sharer.getLastVideo().getVideoUrl()).delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        DialogEngine window = openWindow(1);
        apps = (GridView) currentPage(window).findViewById(R.id.gv_share_view);
        apps.performItemClick(apps, 1, 1);
        window.onPause();
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getComponent().getPackageName());
        assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTypeStatesPickTheShareLayout() throws Exception {
        String id = record().getVideoId();
        // Each row holds a share state, the panel that must be the only one visible, and the
        // status text it must show.
        int[][] cases = {
                { ShareType.ERROR.value(), R.id.ll_upload_error, R.string.upload_error_text },
                { ShareType.PAUSE.value(), R.id.ll_upload_error, R.string.sharevideoview_upload_cancle },
                { ShareType.FINISH.value(), R.id.ll_see_video, R.string.upload_success_text },
                { ShareType.PROGRESS.value(), R.id.ll_video_upload, R.string.uploading_video_text } };
        int[] panels = { R.id.ll_upload_error, R.id.ll_see_video, R.id.ll_video_upload };
        for (int[] c : cases) {
            // Writes the state straight into the database and opens a fresh window, which must
            // hide the preview and lock the name field.
            RecPlay.getSdkDbManager().updateUploadState(id, c[0], 37);
            DialogEngine window = openWindow(1);
            EViewBase page = currentPage(window);
            assertEquals(View.GONE, page.findViewById(R.id.rl_video_view).getVisibility());
            assertFalse(page.findViewById(R.id.et_video_name).isEnabled());
            for (int p : panels) {
                assertEquals("state " + c[0], p == c[1], page.findViewById(p).getVisibility() == View.VISIBLE);
            }
            assertEquals(host.getString(c[2]), text(page, R.id.tv_upload_status));
            // Back closes the window before the next state opens a new one.
            window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    /**
     * Asks the stub's get_cloud_video endpoint for this app's videos for the current user, with
     * limit "0"; used to confirm what an upload stored.
     */
    static ResultList<CloudVideoBean> cloudVideos() throws Exception {
        String uid = String.valueOf(RecPlay.getAuthorizer().getUser().getUid());
        return JsonUtil.parseJson(JsonUtil.commitHttpRequest(Constants.API_HOST + "/video/get_cloud_video",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("appid", HostActivity.APP_ID),
                        new BasicNameValuePair("uid", uid), new BasicNameValuePair("limit", "0"))));
    }

    /**
     * Idles first so a toast posted to the main looper has been shown.
     */
    static void assertToast(int res) {
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(res), ShadowToast.getTextOfLatestToast());
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Polls, up to waitFor's timeout, until the view's text equals the string resource.
     */
    static void waitForText(final View page, final int id, final int res) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(page, id).equals(page.getContext().getString(res));
            }
        });
    }

    /** Holds the upload thread at its preparing and progress callbacks until released. */
    static class Gate implements RecPlay.Sharer.SharerListener {
        final Semaphore gate;

        Gate(Semaphore gate) {
            this.gate = gate;
        }

        /**
         * Preparing goes through the same blocking path as progress, so each callback reached
         * costs one permit.
         */
        public void onUploadPreparing(String id) {
            onUploadProgress(id, 0);
        }

        public void onUploadProgress(String id, float p) {
            // A null semaphore makes every callback return at once, for listeners that only record
            // events.
            if (gate != null) {
                gate.acquireUninterruptibly();
            }
        }

        public void onUploadPrepared(String id, String url) {
        }

        public void onUploadStarted(String id) {
        }

        public void onUploadCompleted(String id) {
        }

        public void onUploadFailed(String id, int code, String msg) {
        }

        public void onUploadPaused(String id) {
        }
    }
}
