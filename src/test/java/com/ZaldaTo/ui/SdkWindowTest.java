/*
 * Tests for the SDK window's navigation: the page each open type shows, tab switching, and
 * sub-pages reached from the "my" page. They also cover back handling and closing. An open window
 * hides the floating toolbar, and toolbarShown checks that it returns once the window closes.
 * assertPage ties each tab index to its page class through the parallel TABS and PAGES arrays.
 */
package com.ZaldaTo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.ZaldaTo.ui.engine.DialogEngine;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.engine.EViewFlipper;
import com.ZaldaTo.ui.engine.FloatView;
import com.ZaldaTo.ui.view.ForumView;
import com.ZaldaTo.ui.view.MultiNativeView;
import com.ZaldaTo.ui.view.QuestionFeedback;
import com.ZaldaTo.ui.view.SettingView;
import com.ZaldaTo.ui.view.ShareVideoView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class SdkWindowTest extends SdkTestBase {

    /**
     * Index i of TABS pairs with index i of PAGES; open types 1, 2 and 4 land on indexes 0, 1 and
     * 2.
     */
    private static final int[] TABS = { R.id.btn_base_share, R.id.btn_base_my, R.id.btn_base_forum };
    private static final Class<?>[] PAGES = { ShareVideoView.class, MultiNativeView.class, ForumView.class };

    @Test
    public void windowPagesTabsBackAndClose() {
        int[] types = { 1, 2, 4 };
        for (int i = 0; i < 3; i++) {
            DialogEngine window = openWindow(types[i]);
            assertTrue(window.isShowing());
            assertFalse(toolbarShown());
            assertPage(window, i);
            pressBack(window);
            assertFalse(window.isShowing());
            assertTrue(toolbarShown());
        }

        DialogEngine window = openWindow(1);
        // Tabs are picked in the order my, forum, share, my, and each shows its page with only its
        // own tab selected.
        for (int i : new int[] { 1, 2, 0, 1 }) {
            click(window, TABS[i]);
            assertPage(window, i);
        }
        // Settings is a sub-page: the back arrow appears and the "my" tab is no longer selected.
        click(currentPage(window), R.id.btn_user_info_setting);
        assertEquals(SettingView.class, currentPage(window).getClass());
        assertEquals(View.VISIBLE, window.findViewById(R.id.img_back_base).getVisibility());
        assertFalse(window.findViewById(R.id.btn_base_my).isSelected());
        click(currentPage(window), R.id.ll_question_feedback);
        assertEquals(QuestionFeedback.class, currentPage(window).getClass());
        // Back from feedback returns to settings, and the arrow then returns to the "my" page
        // without closing the window.
        pressBack(window);
        assertEquals(SettingView.class, currentPage(window).getClass());
        click(window, R.id.img_back_base);
        assertPage(window, 1);
        assertTrue(window.isShowing());
        click(window, R.id.btn_close_base);
        assertFalse(window.isShowing());
        assertTrue(toolbarShown());
    }

    @Test
    public void historyIsCutBackToAnEarlierEntry() {
        DialogEngine window = openWindow(2);
        EViewBase me = currentPage(window);
        click(me, R.id.btn_user_info_setting);
        click(currentPage(window), R.id.ll_question_feedback);
        // Pressing the "my" tab from feedback brings back the same page instance rather than a new
        // one.
        click(window, R.id.btn_base_my);
        assertSame(me, currentPage(window));
        // The flipper sits three parents above the page. back returns false and leaves the page
        // unchanged, so no earlier entry remains in its history.
        EViewFlipper flipper = (EViewFlipper) me.getParent().getParent().getParent();
        assertFalse(flipper.back());
        assertSame(me, currentPage(window));
    }

    private void assertPage(DialogEngine window, int tab) {
        assertEquals(PAGES[tab], currentPage(window).getClass());
        for (int i = 0; i < 3; i++) {
            // Exactly one tab, the one at index tab, is selected, and top-level pages hide the
            // back arrow.
            assertEquals(i == tab, window.findViewById(TABS[i]).isSelected());
        }
        assertEquals(View.GONE, window.findViewById(R.id.img_back_base).getVisibility());
    }

    private boolean toolbarShown() {
        // The toolbar counts as shown while a FloatView is among the views added to the activity's
        // window manager.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews()) {
            if (v instanceof FloatView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up window-level ids such as tabs, the back arrow and the close button; idle runs the
     * posted switch before the next check.
     */
    private static void click(DialogEngine window, int id) {
        window.findViewById(id).performClick();
        idle();
    }

    /**
     * Looks up ids inside a page, for buttons that belong to that page.
     */
    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private static void pressBack(DialogEngine window) {
        // Calls onKeyDown directly with a back key-down event, then idles so the resulting page
        // change or dismiss is done.
        window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
