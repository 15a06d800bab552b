/*
 * Tests for the forum page, opened with window type 4, which hosts a WebView. The first test
 * checks the community URL built from the stub server, app id and channel. It also checks the
 * Authorization header: Base64 of the stored username and password joined by "&". A page opened
 * with an explicit url loads it with no extra headers. The page's JavaScript share bridge opens a
 * share dialog, and picking an app fires a send intent and reports back into the page. The second
 * test checks the toast shown when no network is active.
 */
package com.ZaldaTo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.ZaldaTo.common.User;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.example.HostActivity;
import com.ZaldaTo.ui.view.ForumView;
import com.ZaldaTo.ui.widget.ShareDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ForumTest extends SdkTestBase {

    /**
     * Returns the first WebView that is a direct child of the current page, failing the test if
     * the page is not a ForumView or holds none.
     */
    private WebView webView(Dialog window) {
        ViewGroup page = currentPage(window);
        assertTrue(page instanceof ForumView);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof WebView) {
                return (WebView) page.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    @Test
    public void forumPageAndShareBridge() throws Exception {
        // Registers a fake app for image sends, so the share grid has exactly one entry to pick.
        addApp(new Intent(Intent.ACTION_SEND).setType("image/*"), "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

        WebView web = webView(openWindow(4));
        ShadowWebView shadow = shadowOf(web);
        String url = server.url() + "/game/community/" + HostActivity.APP_ID + "?channel=" + HostActivity.CHANNEL;
        assertEquals(url, shadow.getLastLoadedUrl());
        String auth = shadow.getLastAdditionalHttpHeaders().get("Authorization");
        User user = RecPlay.getAuthorizer().getUser();
        assertEquals(user.getUsername() + "&" + user.getPassword(), new String(Base64.decode(auth, Base64.DEFAULT)));
        Dialog other = openWindow(1);
        // Opening through startView with a url extra loads that url as given, and the null header
        // map shows no Authorization header is sent with it.
        currentPage(other).startView(ForumView.class, new Intent().putExtra("url", "http://video.example.invalid/v/1"));
        assertEquals("http://video.example.invalid/v/1", shadowOf(webView(other)).getLastLoadedUrl());
        assertNull(shadowOf(webView(other)).getLastAdditionalHttpHeaders());

        // This is the object the page exposes to JavaScript under that name. The call runs on its
        // own thread because bridge calls do not arrive on the main thread, and idle afterwards
        // runs whatever it posted there.
        final ForumView.ShareWebView bridge = (ForumView.ShareWebView) shadow.getJavascriptInterface("android_share_v2");
        Thread page = new Thread(new Runnable() {
            public void run() {
                bridge.showShareDialog("join us");
            }
        });
        page.start();
        page.join();
        idle();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gv_share_view);
        assertEquals(1, grid.getAdapter().getCount());
        // Picking the entry sends the bridge's text to the fake app's activity, closes the dialog
        // and loads a javascript: URL into the page, as the assertions below check.
        grid.performItemClick(null, 0, 0);
        idle();
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("join us", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        assertFalse(dialog.isShowing());
        assertEquals("javascript:add_share_num (5)", shadow.getLastLoadedUrl());
    }

    @Test
    public void noNetworkToast() {
        // Clearing the active network makes opening the forum show the network_error toast.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        webView(openWindow(4));
        assertEquals(host.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
