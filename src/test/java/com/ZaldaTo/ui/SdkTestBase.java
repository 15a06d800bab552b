package com.ZaldaTo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.example.HostActivity;
import com.ZaldaTo.stub.CommunityServer;
import com.ZaldaTo.ui.engine.DialogEngine;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.engine.RecPlayUI;
import com.ZaldaTo.ui.widget.ShareView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the example host against the stubs/ server, as the README's start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * One stub server for the whole JVM. Port 0 picks a free port.
     */
    protected static CommunityServer server;
    protected HostActivity host;

    static {
        try {
            // A start failure is rethrown unchecked, which makes every subclass fail to
            // initialise.
            server = CommunityServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Set once, before any test builds the host.
        System.setProperty("zaldato.host", server.url());
    }

    @Before
    public void startHost() throws Exception {
        // Reset before every test, because some tests unmount storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Tests read getUser() right away, so setup waits until the authorizer holds a user.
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
        // Gives up after 10 s. The 20 ms sleep lets background threads move on between looper
        // runs.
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
        // Types 1, 2 and 4 open the share, "my" and forum pages respectively.
        new RecPlayUI(host).showUI(type, null);
        idle();
        return (DialogEngine) ShadowDialog.getLatestDialog();
    }

    protected static final String APP = "com.example.chat";

    /** Makes a recording through the Recorder: start, 11 s on the clock, stop; returns the saved video. */
    protected static Video record() {
        RecPlay.Recorder.startRecording();
        // Advances the looper clock by 11 s, so the saved video lasts 11 s and the share page
        // shows "00:11".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        RecPlay.Recorder.stopRecording();
        return RecPlay.Sharer.getLastVideo();
    }

    /** Puts the device on Wi-Fi, as uploads need by default. */
    protected void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Installs a fake app that handles the intent; the share grid lists it (its package is on the list). */
    protected void addApp(Intent intent) {
        // The allow list is static and outlives each test, so the check keeps APP from being added
        // twice.
        if (!ShareView.SHARE_WHITE_LIST.contains(APP)) {
            ShareView.SHARE_WHITE_LIST.add(APP);
        }
        addApp(intent, APP, APP + ".Send");
    }

    /** Installs a fake app whose activity handles the intent. */
    protected void addApp(Intent intent, String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    protected static EViewBase currentPage(Dialog window) {
        ViewGroup content = (ViewGroup) window.findViewById(R.id.fl_content_base);
        // The last child of the content frame is the page on top.
        return (EViewBase) content.getChildAt(content.getChildCount() - 1);
    }
}
