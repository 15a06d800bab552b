/*
 * Runs the example host activity under Robolectric against a local community server and prints
 * what the floating toolbar and the SDK window do. main starts the server and publishes its URL as
 * the zaldato.host system property. It then runs the nested test through JUnitCore and exits with
 * 0 or 1. Run.run builds the activity and drains the main looper so the toolbar posted from
 * onCreate gets attached. It then finds the toolbar among the window manager's views, taps the
 * share button, and dismisses the dialog to see whether the toolbar returns.
 */
package com.ZaldaTo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ZaldaTo.stub.CommunityServer;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.engine.FloatView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the example host against the stubs/ server on a free loopback port, under Robolectric,
 * prints what is on screen, taps the toolbar's share button and prints the SDK window's page.
 */
public class StartExample {

    public static void main(String[] args) throws Exception {
        CommunityServer server = CommunityServer.start(0);
        // The property must be set before Constants is first initialized, because API_HOST reads
        // it once in a static initializer and never again.
        System.setProperty("zaldato.host", server.url());
        System.out.println("server stand-in at " + server.url());
        // JUnitCore.run with no added listener prints nothing, so failures are printed here as
        // stack traces.
        Result result = new JUnitCore().run(Run.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        server.stop();
        // Exit status is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void run() {
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            // setup() runs onCreate, which only posts showToolBar to the decor view; idling the
            // main looper runs that posted task so the toolbar is in the window before the search
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            WindowManager wm = host.getWindowManager();
            FloatView toolbar = null;
            // Scans every view the shadow window manager holds; if several FloatViews were added,
            // the last one found is used.
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                if (v instanceof FloatView) {
                    toolbar = (FloatView) v;
                }
            }
            if (toolbar == null) {
                throw new AssertionError("no toolbar in the host window");
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) toolbar.getLayoutParams();
            ViewGroup bar = (ViewGroup) toolbar.getChildAt(0);
            // A visible first child is treated as the right-docked layout: then the buttons group
            // is child 2 of child 0, otherwise child 1 of child 1.
            boolean right = bar.getChildAt(0).getVisibility() == View.VISIBLE;
            ViewGroup side = (ViewGroup) bar.getChildAt(right ? 0 : 1);
            ViewGroup buttons = (ViewGroup) side.getChildAt(right ? 2 : 1);
            System.out.println("toolbar shown on the " + (right ? "right" : "left") + " side, x=" + lp.x
                    + ", width=" + lp.width + ", bar " + (buttons.getVisibility() == View.VISIBLE ? "expanded" : "collapsed"));
            // The buttons group's second child is tapped and reported as the share button; idling
            // runs whatever the click posts, so the dialog exists before getLatestDialog.
            buttons.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The last child of fl_content_base is taken as the page on top, so its class name is
            // what gets printed.
            ViewGroup content = (ViewGroup) dialog.findViewById(R.id.fl_content_base);
            System.out.println("share tapped: SDK window " + (dialog.isShowing() ? "open" : "closed") + " on page "
                    + content.getChildAt(content.getChildCount() - 1).getClass().getSimpleName()
                    + ", toolbar in window: " + (toolbar.getParent() != null));
            dialog.dismiss();
            // Idling after dismiss lets the dismissal callbacks run before the toolbar's parent is
            // checked again.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("window closed, toolbar back: " + (toolbar.getParent() != null));
        }
    }
}
