/*
 * Robolectric tests for the video lists on page 2 of the SDK window: the local tab, its full
 * "more" list, and the cloud tab filled from finished uploads. Base-class helpers record clips,
 * open the window and wait for conditions, and ShareVideoTest supplies view-text and cloud-list
 * helpers. The local helpers find the ViewPager tab that holds a list and unwrap the
 * pull-to-refresh wrapper to its GridView. They also scroll an adapter position into view before
 * reading its child, and simulate pulls and flings. The tests check item layouts by upload state,
 * rename, delete, play, share, and paging with a failed and a delayed load.
 */
package com.ZaldaTo.ui;

import static com.ZaldaTo.ui.ShareVideoTest.cloudVideos;
import static com.ZaldaTo.ui.ShareVideoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareType;
import com.ZaldaTo.ui.engine.DialogEngine;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.model.CloudVideoBean;
import com.ZaldaTo.ui.pull.lib.PullToRefreshGridView;
import com.ZaldaTo.ui.view.ShareVideoView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

public class VideoListsTest extends SdkTestBase {

    @Test
    public void nativeGridAndListPlayRenameDeleteAndShare() throws Exception {
        // Registered before any recording, so every MediaStore lookup the app makes during this
        // test hits the provider below.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new EmptyMediaStore());
        for (int i = 0; i < 7; i++) {
            record();
        }
        DialogEngine window = openWindow(2);
        View tab = tab(currentPage(window), R.id.gv_native_video_list);
        GridView grid = grid(tab, R.id.gv_native_video_list);
        // Seven recordings exist, but the tab shows six, because the tab is capped at six while
        // the full list shows all of them.
        assertEquals(6, grid.getAdapter().getCount());
        Video newest = record();
        // A clip recorded after the window opened appears only after a pull-to-refresh, and then
        // it is row 0 (newest first).
        pull(tab.findViewById(R.id.gv_native_video_list));
        assertEquals(newest.getVideoName(), text(row(grid, 0), R.id.tv_video_name));

        tab.findViewById(R.id.btn_native_video_list_more).performClick();
        GridView all = grid(currentPage(window), R.id.native_listview);
        // The seven earlier recordings plus the newest make 8.
        assertEquals(8, all.getAdapter().getCount());
        row(all, 0).findViewById(R.id.btn_video_play).performClick();
        // With no app for video/mp4 the play button only toasts. Once addApp registers one, play
        // starts an activity whose data is the file Uri of the newest clip.
        assertEquals(host.getString(R.string.sharevideoview_no_player), ShadowToast.getTextOfLatestToast());
        assertEquals(1, all.getNumColumns());
        addApp(new Intent(Intent.ACTION_VIEW).setType("video/mp4"));
        row(all, 0).findViewById(R.id.btn_video_play).performClick();
        assertEquals(Uri.fromFile(new File(newest.getVideoUrl())), shadowOf(host).getNextStartedActivity().getData());

        String taken = text(row(all, 1), R.id.video_name);
        // Renaming row 0 to row 1's name is refused with a toast that quotes the name, and the old
        // name stays. A fresh name reaches both the row and Sharer.getLastVideo.
        rename(all, taken);
        assertEquals("'" + taken + "'" + host.getString(R.string.file_name_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(newest.getVideoName(), text(row(all, 0), R.id.video_name));
        rename(all, "boss fight");
        assertEquals("boss fight", text(row(all, 0), R.id.video_name));
        assertEquals("boss fight", RecPlay.Sharer.getLastVideo().getVideoNewName());

        // The path is read before the delete, because the long press, the confirmation dialog and
        // idle remove the item. The lists drop from 8 to 7 and the file is gone from disk.
        String deleted = ((Video) all.getAdapter().getItem(1)).getVideoUrl();
        row(all, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_confirm_btn).performClick();
        idle();
        assertEquals(7, all.getAdapter().getCount());
        assertEquals(7, RecPlay.Sharer.getVideoList().size());
        assertFalse(new File(deleted).exists());

        // Share replaces the page with ShareVideoView, prefilled with the renamed title.
        row(all, 0).findViewById(R.id.video_share_btn).performClick();
        EViewBase share = currentPage(window);
        assertTrue(share instanceof ShareVideoView);
        assertEquals("boss fight", text(share, R.id.et_video_name));
    }

    @Test
    public void shareTypeStatesPickGridAndListLayoutsAndPausedUploadContinues() throws Exception {
        // One recording per upload state, each stored at 37%. The grid lists newest first, so the
        // rows appear in reverse order of this array.
        int[] states = { ShareType.ERROR.value(), ShareType.PAUSE.value(), ShareType.PROGRESS.value(),
                ShareType.FINISH.value(), ShareType.UNKNOW.value() };
        for (int state : states) {
            RecPlay.getSdkDbManager().updateUploadState(record().getVideoId(), state, 37);
        }
        useWifi();
        DialogEngine window = openWindow(2);
        View tab = tab(currentPage(window), R.id.gv_native_video_list);
        final GridView grid = grid(tab, R.id.gv_native_video_list);
        // newest first: UNKNOW, FINISH, PROGRESS, PAUSE, ERROR; views: upload button, progress bar, error layout
        int[][] shown = { { 1, 0, 0 }, { 0, 1, 0 }, { 1, 1, 0 }, { 0, 0, 1 }, { 0, 0, 1 } };
        for (int i = 0; i < shown.length; i++) {
            View item = row(grid, i);
            assertEquals("item " + i, shown[i][0] == 1, item.findViewById(R.id.btn_click_to_upload).isShown());
            assertEquals("item " + i, shown[i][1] == 1, item.findViewById(R.id.pb_upload_status).isShown());
            assertEquals("item " + i, shown[i][2] == 1, item.findViewById(R.id.exception_layout).isShown());
        }
        // Row 2 is the PROGRESS item, and it prints the stored 37 as "37%".
        assertEquals("37%", text(row(grid, 2), R.id.tv_progress_percent));

        tab.findViewById(R.id.btn_native_video_list_more).performClick();
        GridView all = grid(currentPage(window), R.id.native_listview);
        // Pairs of (list position, expected share-button text). The FINISH item at position 1 is
        // not checked. Only the UNKNOW item at 0 shows the edit-name button.
        int[][] button = { { 0, R.string.btn_share_text }, { 2, R.string.uploading_text },
                { 3, R.string.continue_uploading_text }, { 4, R.string.continue_uploading_text } };
        for (int[] b : button) {
            assertEquals(host.getString(b[1]), text(row(all, b[0]), R.id.video_share_btn));
            assertEquals(b[0] == 0, row(all, b[0]).findViewById(R.id.btn_edit_video_name).isShown());
        }

        // Back leaves the full list, so row(grid, 3) addresses the PAUSE item in the tab grid
        // again.
        window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Continuing the paused upload is awaited until the tab holds 4 items. Then the cloud list
        // must hold exactly one video.
        row(grid, 3).findViewById(R.id.btn_upload_continue).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 4;
            }
        });
        assertEquals(1, cloudVideos().getCount());
    }

    @Test
    public void cloudGridThenListLoadsSecondPageOnScrollSharesAndPlays() throws Exception {
        addApp(new Intent(Intent.ACTION_SEND).setType("image/*"));
        // Publishes 11 clips and waits for each upload to reach FINISH. That is one more than the
        // page size of 10 used by the cloud list.
        for (int i = 0; i < 11; i++) {
            final String id = RecPlay.Sharer.publishVideo(record().getVideoUrl(), "clip " + i, "");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return RecPlay.Sharer.getVideoInfo(id).getShareType() == ShareType.FINISH.value();
                }
            });
        }
        DialogEngine window = openWindow(2);
        EViewBase me = currentPage(window);
        // Switches to the cloud tab, which, like the local tab, shows six items.
        me.findViewById(R.id.tv_clound_page).performClick();
        final GridView grid = grid(me, R.id.gv_cloud_video_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 6;
            }
        });
        tab(me, R.id.gv_cloud_video_list).findViewById(R.id.btn_native_video_list_more).performClick();
        final GridView all = grid(currentPage(window), R.id.cloud_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return all.getAdapter().getCount() == 10;
            }
        });
        assertEquals(1, all.getNumColumns());
        final View foot = currentPage(window).findViewById(R.id.ll_foot_view);
        // API_HOST is pointed at loopback port 1, so the next-page load started by the fling does
        // not return data. The footer hides, the count stays 10, and the finally block restores
        // the host for later requests.
        String api = Constants.API_HOST;
        Constants.API_HOST = "http://127.0.0.1:1";
        try {
            fling(all);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return foot.getVisibility() == View.GONE;
                }
            });
        } finally {
            Constants.API_HOST = api;
        }
        assertEquals(10, all.getAdapter().getCount());
        // AsyncTask work goes into a paused executor. Running the load alone leaves the adapter at
        // 10, and only idling the main looper delivers the 11th item. This shows the list is
        // changed on the main thread.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        fling(all);
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        assertEquals(10, all.getAdapter().getCount());
        idle();
        assertEquals(11, all.getAdapter().getCount());
        // All 11 are loaded, so a further fling only toasts that there is no more data.
        fling(all);
        assertEquals(host.getString(R.string.no_more_data_tips), ShadowToast.getTextOfLatestToast());

        // The server lists newest first, so the last item, position 10, is the first upload, "clip
        // 0".
        CloudVideoBean last = (CloudVideoBean) all.getAdapter().getItem(10);
        assertEquals("clip 0", last.getTitle());
        row(all, 10).findViewById(R.id.video_share_btn).performClick();
        GridView apps = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_share_view);
        // Item 0 of the share dialog is the registered receiver. The text sent is built from the
        // title, the app name and the share URL.
        apps.performItemClick(apps, 0, 0);
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(APP + ".Send", sent.getComponent().getClassName());
        assertEquals(host.getString(R.string.default_share_str, "clip 0", host.getString(R.string.app_name),
                last.getShareUrl()), sent.getStringExtra(Intent.EXTRA_TEXT));
        // Play loads the share URL into the WebView found anywhere in the current page.
        row(all, 10).findViewById(R.id.btn_video_play).performClick();
        assertEquals(last.getShareUrl(), shadowOf(find(currentPage(window), WebView.class)).getLastLoadedUrl());
    }

    /** The device's media store, which holds no row for the recordings (the Recorder does not index them). */
    static class EmptyMediaStore extends ContentProvider {
        /**
         * Returns true so the provider counts as loaded. Every other method returns null or 0, so
         * queries give no cursor and writes report no change.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    private static void rename(GridView list, String name) {
        // Works on row 0 only. The latest dialog is looked up again before typing and before
        // confirming.
        row(list, 0).findViewById(R.id.btn_edit_video_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_dialog_input_edit)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.rename_dialog_confirm_btn).performClick();
        idle();
    }

    private static void pull(View v) {
        // All four events share one time stamp. The drag runs from y 5 through 60 to 900, and the
        // gesture ends at 900.
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        int[] ys = { 5, 60, 900, 900 };
        for (int i = 0; i < actions.length; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 20, ys[i], 0));
        }
        idle();
    }

    private static void fling(GridView grid) {
        // Two seconds of looper time let the fling settle and any end-of-list load start.
        grid.fling(20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The item view at an adapter position, scrolled into view. */
    private static View row(GridView grid, int position) {
        // GridView holds only visible children, so after setSelection and a layout pass the child
        // index is the position minus the first visible position.
        grid.setSelection(position);
        idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** The ViewPager tab of the Me page that holds the view id. */
    private static View tab(View me, int id) {
        ViewGroup pager = (ViewGroup) me.findViewById(R.id.vp_viewpager);
        // The loop has no upper bound. When no page holds the id, getChildAt returns null past the
        // last page and the test ends with a NullPointerException.
        for (int i = 0;; i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return pager.getChildAt(i);
            }
        }
    }

    private static GridView grid(View page, int id) {
        // The id names the pull-to-refresh wrapper, and getRefreshableView returns the GridView
        // inside it.
        return ((PullToRefreshGridView) page.findViewById(id)).getRefreshableView();
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View v, Class<T> type) {
        // Depth-first search that includes v itself. It returns the first view of the type and
        // null when none is found.
        if (type.isInstance(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
