package com.ZaldaTo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.example.HostActivity;
import com.ZaldaTo.stub.CommunityServer;
import com.ZaldaTo.ui.engine.DialogEngine;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.engine.RecPlayUI;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/** Starts the example host against the stubs/ server, as the README's start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static CommunityServer server;
    protected HostActivity host;

    static {
        try {
            server = CommunityServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("zaldato.host", server.url());
    }

    @Before
    public void startHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return RecPlay.getAuthorizer().getUser() != null;
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Opens the SDK window as the toolbar does and returns it. */
    protected DialogEngine openWindow(int type) {
        new RecPlayUI(host).showUI(type, null);
        idle();
        return (DialogEngine) ShadowDialog.getLatestDialog();
    }

    protected static EViewBase currentPage(Dialog window) {
        ViewGroup content = (ViewGroup) window.findViewById(R.id.fl_content_base);
        View page = content.getChildAt(content.getChildCount() - 1);
        return (EViewBase) page;
    }
}
