/*
 * Robolectric tests that drive the floating toolbar the SDK adds to the window manager. They find
 * it among the shadow window manager's views and reach its parts by child index: the right side at
 * 0, the left side at 1 and the recording status at 2. They feed it synthetic taps and drags and
 * advance main-looper time. The checks cover the auto-collapse, snapping to a side with its stored
 * preference, and recording started and stopped from its buttons.
 */
package com.ZaldaTo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.engine.FloatView;
import com.ZaldaTo.ui.engine.UIController;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.time.Duration;

import javax.imageio.ImageIO;

public class ToolbarTest extends SdkTestBase {

    /**
     * Runs after every test, including one that failed mid-recording, so the next test starts with
     * the recorder idle.
     */
    @After
    public void stopRecording() {
        RecPlay.Recorder.stopRecording();
    }

    @Test
    public void tapExpandsCollapsesAndDragSnapsToKeptSide() {
        FloatView bar = toolbar();
        // One cell is 40 dp. The expanded bar is four cells wide and its x puts its right edge on
        // the screen edge, so x is screen - 4 * cell.
        int cell = AndroidUtils.dip2px(host, 40);
        int screen = host.getResources().getDisplayMetrics().widthPixels;
        assertTrue(expanded(bar, false));
        assertEquals(4 * cell, params(bar).width);
        assertEquals(screen - 4 * cell, params(bar).x);

        // After 3 s without input the bar shrinks to one cell and stays flush right (x = screen -
        // cell). The right side's child 1, its collapsed button, becomes visible.
        idleFor(3000);
        assertFalse(expanded(bar, false));
        assertEquals(View.VISIBLE, side(bar, false).getChildAt(1).getVisibility());
        assertEquals(cell, params(bar).width);
        assertEquals(screen - cell, params(bar).x);

        // A tap has no move, so it counts as a click and re-expands the bar to four cells.
        touch(bar, 0, 0);
        assertTrue(expanded(bar, false));
        assertEquals(4 * cell, params(bar).width);
        idleFor(3000);
        assertFalse(expanded(bar, false));

        // A 250 px drag to the left moves the bar to the left edge (x 0) and hides the right side.
        // The expanded left side takes over, and the side is stored as true under
        // "floatviewlocation".
        touch(bar, -250, 30);
        assertTrue(PreferencesUtils.getBoolean(host, "floatviewlocation"));
        assertEquals(0, params(bar).x);
        assertEquals(View.GONE, side(bar, false).getVisibility());
        assertTrue(expanded(bar, true));
        assertEquals(4 * cell, params(bar).width);
        idleFor(3000);
        assertEquals(cell, params(bar).width);
        touch(bar, 0, 0);
        assertEquals(4 * cell, params(bar).width);

        // Hiding detaches the same view from the window and showing reattaches it. The left
        // position and the expanded state survive the round trip.
        UIController controller = UIController.getInstance(host);
        controller.hideToolBar();
        assertNull(bar.getParent());
        controller.showToolBar();
        assertNotNull(bar.getParent());
        assertEquals(0, params(bar).x);
        assertTrue(expanded(bar, true));

        // A drag of 3 * cell - 10 px to the right brings the bar back to the right side and stores
        // false.
        touch(bar, 3 * cell - 10, 0);
        assertFalse(PreferencesUtils.getBoolean(host, "floatviewlocation"));
        assertEquals(View.VISIBLE, side(bar, false).getVisibility());
        assertEquals(screen - 4 * cell, params(bar).x);
    }

    @Test
    public void recordsFromTheToolbarAndSavesAfterTenSeconds() throws Exception {
        FloatView bar = toolbar();
        TextView time = (TextView) ((ViewGroup) status(bar)).getChildAt(0);
        // Button 0 of the right bar starts recording. After idle the wake lock is held, the status
        // view shows, the right side collapses and the timer reads 00:00.
        button(bar, 0).performClick();
        idle();
        assertTrue(RecPlay.Recorder.isRecording());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, status(bar).getVisibility());
        assertFalse(expanded(bar, false));
        assertEquals("00:00", time.getText().toString());
        // For each status background, the timer text must have a contrast ratio of at least 3
        // against the pixel at the image centre. The ratio is (L1 + 0.05) / (L2 + 0.05). The PNGs
        // are read from the source tree relative to the working directory.
        for (String image : new String[] { "left_recording_focus", "left_recording_unfocus", "right_recording_focus",
                "right_recording_unfocus" }) {
            BufferedImage png = ImageIO.read(new File("src/main/res/drawable-xhdpi/" + image + ".png"));
            float back = Color.luminance(png.getRGB(png.getWidth() / 2, png.getHeight() / 2));
            assertTrue(image, (Color.luminance(time.getCurrentTextColor()) + 0.05f) / (back + 0.05f) >= 3);
        }

        // After 3.2 s the timer reads 00:03. A stop now is refused with a toast naming 7 seconds
        // left (10 - 3), and recording goes on.
        idleFor(3200);
        assertEquals("00:03", time.getText().toString());
        stop(bar);
        assertEquals(host.getString(R.string.record_remain_second_tips, 7), ShadowToast.getTextOfLatestToast());
        assertTrue(RecPlay.Recorder.isRecording());
        assertEquals(View.VISIBLE, status(bar).getVisibility());

        // Another 6.8 s makes 10 s in total, so this stop succeeds. The timer resets, the bar
        // re-expands and the wake lock is released.
        idleFor(6800);
        assertEquals("00:10", time.getText().toString());
        stop(bar);
        assertFalse(RecPlay.Recorder.isRecording());
        assertEquals("录制视频成功", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", time.getText().toString());
        assertTrue(expanded(bar, false));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Exactly one .mp4 is left. The first entry of Sharer's list points to it, and its
        // duration divided by 1000 (integer division) is 10.
        File[] files = videos();
        assertEquals(1, files.length);
        Video last = RecPlay.Sharer.getVideoList().get(0);
        assertEquals(files[0].getAbsolutePath(), last.getVideoUrl());
        assertEquals(10, last.getVideoDuration() / 1000);
    }

    @Test
    public void stopIgnoredWhenIdleAndStartIgnoredWhileRecording() {
        FloatView bar = toolbar();
        int count = RecPlay.Sharer.getVideoList().size();
        // The right side's child 0, the stop button, does nothing while idle: no toast and no new
        // list entry.
        side(bar, false).getChildAt(0).performClick();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(RecPlay.Recorder.isRecording());
        assertEquals(count, RecPlay.Sharer.getVideoList().size());

        button(bar, 0).performClick();
        idleFor(2000);
        // A second start press 2 s in neither resets the recording time below 2000 ms nor creates
        // a second file.
        button(bar, 0).performClick();
        idle();
        assertTrue(RecPlay.Recorder.getRecTime() >= 2000);
        assertEquals(1, videos().length);

        // Stopping through the API rather than the toolbar still leaves the bar, after 5 s, with
        // the status hidden and the collapsed button shown.
        RecPlay.Recorder.stopRecording();
        idleFor(5000);
        assertEquals(View.GONE, status(bar).getVisibility());
        assertEquals(View.VISIBLE, side(bar, false).getChildAt(1).getVisibility());
    }

    private FloatView toolbar() {
        // Returns the first FloatView the shadow window manager holds and fails the test when none
        // is attached.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews()) {
            if (v instanceof FloatView) {
                return (FloatView) v;
            }
        }
        throw new AssertionError("no toolbar");
    }

    private static ViewGroup side(FloatView bar, boolean left) {
        return (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(left ? 1 : 0);
    }

    private static View status(FloatView bar) {
        return ((ViewGroup) bar.getChildAt(0)).getChildAt(2);
    }

    private static boolean expanded(FloatView bar, boolean left) {
        ViewGroup side = side(bar, left);
        // A side counts as expanded only when the side itself and its panel child are both
        // visible. The panel is child 1 on the left and child 2 on the right.
        return side.getVisibility() == View.VISIBLE && side.getChildAt(left ? 1 : 2).getVisibility() == View.VISIBLE;
    }

    /** A button of the right bar: 0 start, 1 share, 2 forum. */
    private static View button(FloatView bar, int i) {
        return ((ViewGroup) side(bar, false).getChildAt(2)).getChildAt(i);
    }

    /** Taps the recording status to show the stop button, then presses it. */
    private static void stop(FloatView bar) {
        touch(bar, 0, 0);
        View stop = side(bar, false).getChildAt(0);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        idle();
    }

    /** Down, a move by (dx, dy) unless both are 0, and up: a tap or a drag. */
    private static void touch(FloatView bar, float dx, float dy) {
        // Every gesture starts at (200, 100) in view coordinates, so only dx and dy differ between
        // a tap and a drag.
        send(bar, MotionEvent.ACTION_DOWN, 200, 100);
        if (dx != 0 || dy != 0) {
            send(bar, MotionEvent.ACTION_MOVE, 200 + dx, 100 + dy);
        }
        send(bar, MotionEvent.ACTION_UP, 200 + dx, 100 + dy);
        // Runs the work the gesture posted, so callers see the layout after the bar has snapped.
        idle();
    }

    private static void send(View v, int action, float x, float y) {
        // Down time and event time are both 0. The event comes from the MotionEvent pool, so it is
        // recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static File[] videos() {
        return new File(RecPlay.getVideoDir()).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp4");
            }
        });
    }

    private static WindowManager.LayoutParams params(View v) {
        // The bar is attached with WindowManager.LayoutParams, so x and width are its window
        // position and size in pixels.
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private static void idleFor(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due by then. This
        // is how the 3 s collapse and the timer ticks are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
