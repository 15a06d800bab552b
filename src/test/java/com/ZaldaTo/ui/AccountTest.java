/*
 * End-to-end Robolectric tests of the me page, login, register and profile editing against the
 * test server at server.url(). Static helpers here set up server state over HTTP and drive pages:
 * click resets toasts and then calls idle, back sends a back key to the window, and the wait
 * helpers poll through waitFor until some text, a toast or a page class appears. AccountRulesTest
 * imports these helpers. Tests read the signed-in user through RecPlay.getAuthorizer() and check
 * both the UI and the data the server stored.
 */
package com.ZaldaTo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ZaldaTo.authorizer.Authorizer;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.DateUtil;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.example.HostActivity;
import com.ZaldaTo.ui.engine.DialogEngine;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.view.EditUserInfoView;
import com.ZaldaTo.ui.view.LoginView;
import com.ZaldaTo.ui.view.MultiNativeView;
import com.ZaldaTo.ui.view.RegisterView;
import com.ZaldaTo.ui.view.SettingView;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.concurrent.Callable;

public class AccountTest extends SdkTestBase {

    /**
     * Posts key/value pairs as a form to a server path and returns the parsed JSON reply.
     */
    static JSONObject api(String path, String... kv) throws Exception {
        return HttpUtils.post(server.url() + path, HttpUtils.form(kv));
    }

    /** A named account on the server: a guest renamed to "player<uid>". */
    static JSONObject namedUser(String password, String nick) throws Exception {
        // A new guest's uid and password authorize the edit that gives it a username, password and
        // nick; the returned result_data carries the uid and username.
        JSONObject g = api("/user/guest", "appid", HostActivity.APP_ID).getJSONObject("result_data");
        return api("/user/edit_user_info", "uid", g.getString("uid"), "old_password", g.getString("password"),
                "username", "player" + g.getInt("uid"), "password", password, "nick", nick).getJSONObject("result_data");
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static void click(View page, int id) {
        // Resetting first means any toast found afterwards came from this click.
        ShadowToast.reset();
        page.findViewById(id).performClick();
        idle();
    }

    /**
     * Polls instead of asserting at once, because page text can be filled in by asynchronous
     * server replies.
     */
    static void waitText(final View page, final int id, final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(page, id));
            }
        });
    }

    static void waitToast(final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitPage(final Dialog window, final Class<?> page) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isInstance(currentPage(window));
            }
        });
    }

    static void back(Dialog window) {
        // Only a key-down is sent; the window must act on that event alone.
        window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    String str(int id) {
        return host.getString(id);
    }

    @Test
    public void mePageGuestThenLoggedInWithServerCounts() throws Exception {
        // Sets up server counts: one uploaded video and two fetches of its share URL, expected
        // later as works 1 and clicks 2.
        JSONObject named = namedUser("secret1", "MeNick");
        JSONObject up = api("/video/upload_init", "uid", named.getString("uid"), "appid", HostActivity.APP_ID,
                "title", "t", "size", "3", "duration", "12000").getJSONObject("result_data");
        MultipartEntity part = new MultipartEntity();
        part.addPart("vid", HttpUtils.text(up.getString("vid")));
        part.addPart("offset", HttpUtils.text("0"));
        // A 3-byte part matching the size given to upload_init; result_code 1 confirms the upload
        // was accepted.
        part.addPart("file", new ByteArrayBody(new byte[3], "f.mp4"));
        assertEquals(1, HttpUtils.post(server.url() + "/video/upload_part", part).getInt("result_code"));
        for (int i = 0; i < 2; i++) {
            new URL(up.getString("share_url")).openStream().close();
        }

        DialogEngine window = openWindow(2);
        EViewBase me = currentPage(window);
        // Before any login the me page shows the unlogged layout and the guest's nick.
        assertTrue(me instanceof MultiNativeView);
        assertEquals(View.VISIBLE, me.findViewById(R.id.include_unlogin_layout).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.include_login_layout).getVisibility());
        waitText(me, R.id.tv_user_name, RecPlay.getAuthorizer().getUser().getNick());

        User user = new User();
        user.setUsername(named.getString("username"));
        user.setPassword("secret1");
        // The login goes through the authorizer; settings are then opened and closed, and the same
        // me page instance must show the logged-in layout and the server counts.
        RecPlay.getAuthorizer().login(user);
        click(me, R.id.btn_user_info_setting);
        assertTrue(currentPage(window) instanceof SettingView);
        back(window);
        assertSame(me, currentPage(window));
        assertEquals(View.GONE, me.findViewById(R.id.include_unlogin_layout).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.include_login_layout).getVisibility());
        // Works is waited for because counts arrive from the server; clicks and fans are read once
        // works is in.
        waitText(me, R.id.tv_user_works, "1");
        assertEquals("2", text(me, R.id.tv_user_clicks));
        assertEquals("0", text(me, R.id.tv_user_funs));
        assertEquals("MeNick", text(me, R.id.tv_user_name));
        ImageView avatar = (ImageView) me.findViewById(R.id.btn_user_header_icon);
        // No avatar was uploaded, so the default head icon resource is expected.
        assertEquals(R.drawable.user_default_head_icon, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        ViewPager pager = (ViewPager) me.findViewById(R.id.vp_viewpager);
        TextView cloud = (TextView) me.findViewById(R.id.tv_clound_page);
        // Tab labels switch the pager and recolour: cloud selects item 1 with color_30c0a7, and
        // native selects item 0, leaving the cloud label color_aeaeae.
        click(me, R.id.tv_clound_page);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(host.getResources().getColor(R.color.color_30c0a7), cloud.getCurrentTextColor());
        click(me, R.id.tv_native_page);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(host.getResources().getColor(R.color.color_aeaeae), cloud.getCurrentTextColor());
    }

    @Test
    public void loginWrongPasswordThenRight() throws Exception {
        // The password stored on the server is secret1; the first attempt uses secret2.
        JSONObject named = namedUser("secret1", "");
        DialogEngine window = openWindow(2);
        click(currentPage(window), R.id.btn_has_account);
        EViewBase login = currentPage(window);
        assertTrue(login instanceof LoginView);
        ((TextView) login.findViewById(R.id.ev_login_username_input)).setText(named.getString("username"));
        ((TextView) login.findViewById(R.id.ev_login_password_input)).setText("secret2");
        click(login, R.id.btn_login);
        // A wrong password shows code_1004, and the login page stays current.
        waitToast(str(R.string.code_1004));
        assertSame(login, currentPage(window));

        ((TextView) login.findViewById(R.id.ev_login_password_input)).setText("secret1");
        click(login, R.id.btn_login);
        // A correct login returns to the me page with a literal success toast, and the authorizer
        // now holds the named account's username and uid.
        waitPage(window, MultiNativeView.class);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(named.getString("username"), RecPlay.getAuthorizer().getUser().getUsername());
        assertEquals(named.getInt("uid"), RecPlay.getAuthorizer().getUser().getUid());
        assertEquals(View.VISIBLE, currentPage(window).findViewById(R.id.include_login_layout).getVisibility());
    }

    @Test
    public void registerTurnsGuestIntoNamedAccount() throws Exception {
        // The guest's uid builds a unique username and later shows that registration kept the same
        // account.
        int uid = RecPlay.getAuthorizer().getUser().getUid();
        String name = "reg" + uid;
        DialogEngine window = openWindow(2);
        click(currentPage(window), R.id.btn_register);
        EViewBase reg = currentPage(window);
        assertTrue(reg instanceof RegisterView);
        ((TextView) reg.findViewById(R.id.edittext_user_name)).setText(name);
        ((TextView) reg.findViewById(R.id.edittext_user_password)).setText("secret9");
        click(reg, R.id.btn_register);
        // Success moves on to the profile editor with the code_1 toast.
        waitPage(window, EditUserInfoView.class);
        assertEquals(str(R.string.code_1), ShadowToast.getTextOfLatestToast());
        // A newly built Authorizer reports the new name too, not only the one RecPlay holds.
        assertEquals(name, new Authorizer(host).getUser().getUsername());
        JSONObject login = api("/user/login", "username", name, "password", "secret9");
        assertEquals(1, login.getInt("result_code"));
        // Logging in to the server with the new credentials returns the guest's uid, so
        // registration renamed the guest rather than creating another account.
        assertEquals(uid, login.getJSONObject("result_data").getInt("uid"));

        back(window);
        EViewBase me = currentPage(window);
        assertTrue(me instanceof MultiNativeView);
        assertEquals(View.VISIBLE, me.findViewById(R.id.include_login_layout).getVisibility());
        assertEquals(name, text(me, R.id.tv_user_name));
    }

    @Test
    public void editProfileLoadsAndSaves() throws Exception {
        User user = RecPlay.getAuthorizer().getUser();
        DialogEngine window = openWindow(2);
        click(currentPage(window), R.id.btn_user_info_setting);
        click(currentPage(window), R.id.ll_modify_user_info);
        EViewBase edit = currentPage(window);
        assertTrue(edit instanceof EditUserInfoView);
        waitText(edit, R.id.nickEt, user.getNick());
        // A fresh guest shows the literal default level name.
        assertEquals("新手", text(edit, R.id.spinner));

        click(edit, R.id.pullBtn);
        Dialog levels = ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) levels.findViewById(android.R.id.content)).getChildAt(0);
        // Picking list position 2 sets the spinner text and closes the level dialog; the server
        // later stores it as nature 3.
        list.performItemClick(null, 2, 2);
        idle();
        assertEquals("资深玩家", text(edit, R.id.spinner));
        assertFalse(levels.isShowing());

        click(edit, R.id.birthBtn);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 and day 7 appear as 2000-05-07.
        picker.updateDate(2000, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2000-05-07", text(edit, R.id.birthEt));

        // This radio button is checked on the server later as sex 0.
        click(edit, R.id.rb_grils);
        ((TextView) edit.findViewById(R.id.nickEt)).setText("新名字ab");
        ((TextView) edit.findViewById(R.id.count_edit)).setText("hello");
        click(edit, R.id.saveBt);
        waitPage(window, MultiNativeView.class);
        // Saving returns to the me page and updates the authorizer's nick at once.
        assertEquals(str(R.string.save_user_info_success), ShadowToast.getTextOfLatestToast());
        assertEquals("新名字ab", RecPlay.getAuthorizer().getUser().getNick());

        JSONObject info = api("/user/get_user_default_info", "uid", String.valueOf(user.getUid()))
                .getJSONObject("result_data").getJSONObject("user_info");
        assertEquals("新名字ab", info.getString("nick"));
        assertEquals("3", info.getString("nature"));
        assertEquals("0", info.getString("sex"));
        assertEquals("hello", info.getString("signature"));
        // The birthday is stored as milliseconds and formatted back to the picked date.
        assertEquals("2000-05-07", DateUtil.formatDate(Long.parseLong(info.getString("birthday")), "yyyy-MM-dd"));
    }
}
