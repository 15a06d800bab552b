/*
 * Robolectric tests of the account pages' input rules, server error messages and no-network
 * handling, driven through the dialog window that openWindow returns. Each test moves between
 * pages by clicking buttons, types into fields and compares the latest toast with a string
 * resource or a literal. Server accounts come from AccountTest.namedUser, and the click, back,
 * waitText and waitToast helpers are imported from AccountTest.
 */
package com.ZaldaTo.ui;

import static com.ZaldaTo.ui.AccountTest.back;
import static com.ZaldaTo.ui.AccountTest.click;
import static com.ZaldaTo.ui.AccountTest.namedUser;
import static com.ZaldaTo.ui.AccountTest.waitText;
import static com.ZaldaTo.ui.AccountTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZaldaTo.common.User;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.engine.DialogEngine;
import com.ZaldaTo.ui.engine.EViewBase;
import com.ZaldaTo.ui.model.DefaultUser;
import com.ZaldaTo.ui.model.Level;
import com.ZaldaTo.ui.view.EditUserInfoView;
import com.ZaldaTo.ui.view.LoginView;
import com.ZaldaTo.ui.view.RegisterView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class AccountRulesTest extends SdkTestBase {

    /** Types into the page's two fields, taps the button and checks the toast when one is given. */
    void submit(EViewBase page, int userId, int passId, int buttonId, String user, String pass, Object toast) {
        ((TextView) page.findViewById(userId)).setText(user);
        ((TextView) page.findViewById(passId)).setText(pass);
        click(page, buttonId);
        if (toast != null) {
            // The toast may be a resource id or literal text; the message names the user/pass pair
            // so a failing case can be identified, and since click has just reset toasts, the
            // latest one comes from this submission.
            assertEquals(user + "/" + pass, toast instanceof Integer ? host.getString((Integer) toast) : toast,
                    ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Login page field ids; every call reuses the same page, so the cases run in turn on one form.
     */
    void login(EViewBase page, String user, String pass, Object toast) {
        submit(page, R.id.ev_login_username_input, R.id.ev_login_password_input, R.id.btn_login, user, pass, toast);
    }

    void register(EViewBase page, String user, String pass, Object toast) {
        submit(page, R.id.edittext_user_name, R.id.edittext_user_password, R.id.btn_register, user, pass, toast);
    }

    @Test
    public void loginFieldRulesAndServerErrors() throws Exception {
        DialogEngine window = openWindow(2);
        click(currentPage(window), R.id.btn_has_account);
        EViewBase page = currentPage(window);
        // Each case breaks one rule: an empty name, a 5-character name, a hyphen, an empty
        // password, a 5-character password, a space; the 24-character name passes, so the empty
        // password is what gets reported.
        login(page, "", "secret1", R.string.login_user_is_null_tips);
        login(page, "abcde", "secret1", R.string.login_account_num_length_tips);
        login(page, "abc-def", "secret1", R.string.login_account_format_tips);
        login(page, "abcdefghijklmnopqrstuvwx", "", R.string.login_pwd_is_null_tips);
        login(page, "abcdef", "12345", R.string.login_pwd_num_length_tips);
        login(page, "abcdef", "abc 123", R.string.login_pwd_format_tips);

        ((TextView) page.findViewById(R.id.ev_login_username_input)).setText("nx" + RecPlay.getAuthorizer().getUser().getUid());
        ((TextView) page.findViewById(R.id.ev_login_password_input)).setText("!~345678901234567890123456789~");
        // Both fields now pass the local checks, so the server answers. Toasts are reset once and
        // the button is tapped directly twice, because click would reset the count between taps;
        // the wait expects one toast per tap.
        ShadowToast.reset();
        page.findViewById(R.id.btn_login).performClick();
        page.findViewById(R.id.btn_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() == 2;
            }
        });
        // The server's refusal shows as code_1003, the page stays current, and no dialog still on
        // screen shows a bare ProgressBar as its content.
        assertEquals(host.getString(R.string.code_1003), ShadowToast.getTextOfLatestToast());
        assertSame(page, currentPage(window));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ViewGroup content = (ViewGroup) d.findViewById(android.R.id.content);
            assertFalse(d.isShowing() && content.getChildAt(0) instanceof ProgressBar);
        }

        User named = new User();
        named.setUsername(namedUser("secret1", "").getString("username"));
        named.setPassword("secret1");
        // Logging in through the authorizer first makes the same credentials on the form report a
        // repeat login.
        RecPlay.getAuthorizer().login(named);
        login(page, named.getUsername(), "secret1", R.string.login_repeat_login_tips);
    }

    @Test
    public void registerFieldRulesAndTakenName() throws Exception {
        // Kept to prove that a rejected registration leaves the guest's username, equal to its
        // uid, unchanged.
        User guest = RecPlay.getAuthorizer().getUser();
        DialogEngine window = openWindow(2);
        click(currentPage(window), R.id.btn_register);
        EViewBase page = currentPage(window);
        // The empty-name message is compared as literal text; register also rejects an all-digit
        // name, which login does not check, and a dot.
        register(page, "", "secret1", "请填写用户名");
        register(page, "abcde", "secret1", R.string.login_account_num_length_tips);
        register(page, "12345678", "secret1", R.string.login_account_not_all_number_tips);
        register(page, "abc.def", "secret1", R.string.login_account_format_tips);
        register(page, "abcdef", "", R.string.login_pwd_is_null_tips);
        register(page, "abcdef", "12345", R.string.login_pwd_num_length_tips);
        register(page, "abcdef", "abc 123", R.string.login_pwd_format_tips);

        String taken = namedUser("secret1", "").getString("username");
        // null skips the immediate check, because the taken-name reply arrives asynchronously and
        // waitToast polls for it.
        register(page, taken, "secret2", null);
        waitToast(host.getString(R.string.code_1006));
        assertTrue(currentPage(window) instanceof RegisterView);
        assertEquals(String.valueOf(guest.getUid()), RecPlay.getAuthorizer().getUser().getUsername());
    }

    @Test
    public void editNickRules() throws Exception {
        DialogEngine window = openWindow(2);
        click(currentPage(window), R.id.btn_user_info_setting);
        click(currentPage(window), R.id.ll_modify_user_info);
        EViewBase page = currentPage(window);
        // Waiting for the nick to load ensures the page has its server data before any edits.
        waitText(page, R.id.nickEt, RecPlay.getAuthorizer().getUser().getNick());
        // Each row is an input and its expected toast: all spaces, nine Chinese characters, and a
        // name containing '!'.
        String[][] cases = {
                { "   ", host.getString(R.string.nick_not_empty) },
                { "汉字汉字汉字汉字汉", host.getString(R.string.nick_length_check_err) },
                { "ab!cd", host.getString(R.string.nick_wrongful) },
        };
        for (String[] c : cases) {
            ((TextView) page.findViewById(R.id.nickEt)).setText(c[0]);
            click(page, R.id.saveBt);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // Under the two-per-wide-character count that StringUtils.calcTextSize describes, 46 of
        // these come to 92, and the added 'a' makes 93, one past the 92 named in the expected
        // message.
        StringBuilder sign = new StringBuilder();
        for (int i = 0; i < 46; i++) {
            sign.append('签');
        }
        ((TextView) page.findViewById(R.id.nickEt)).setText("汉字");
        ((TextView) page.findViewById(R.id.count_edit)).setText(sign + "a");
        // The nick is valid here, so the only rejection left is the signature length, and the page
        // stays open.
        click(page, R.id.saveBt);
        assertEquals(host.getString(R.string.character_not_more_than_92), ShadowToast.getTextOfLatestToast());
        assertSame(page, currentPage(window));

        // A user whose birthday and nature are zero, with an empty level list, still shows the
        // literal default level text in the spinner.
        User noLevel = new User();
        noLevel.setExtProp("Birthday", "0");
        noLevel.setExtProp("Nature", "0");
        DefaultUser noLevels = new DefaultUser();
        noLevels.setUser_info(noLevel);
        noLevels.setLevel_group(new ArrayList<Level>());
        ((EditUserInfoView) page).setData(noLevels);
        assertEquals("新手", ((TextView) page.findViewById(R.id.spinner)).getText().toString());
    }

    @Test
    public void noNetworkToasts() throws Exception {
        DialogEngine window = openWindow(2);
        click(currentPage(window), R.id.btn_user_info_setting);
        click(currentPage(window), R.id.ll_modify_user_info);
        EViewBase edit = currentPage(window);
        waitText(edit, R.id.nickEt, RecPlay.getAuthorizer().getUser().getNick());
        // Clearing the active network in the Robolectric shadow makes the device look offline for
        // the rest of the test.
        ConnectivityManager cm = (ConnectivityManager) edit.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        click(edit, R.id.saveBt);
        assertEquals(host.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(currentPage(window) instanceof EditUserInfoView);

        // Back returns to settings, whose switch-user button opens the login form.
        back(window);
        click(currentPage(window), R.id.tv_switch_user);
        assertTrue(currentPage(window) instanceof LoginView);
        // Offline, login reports its own not-connected text, while register below reports
        // code_99999 and stays on its page.
        login(currentPage(window), "abcdef", "secret1", R.string.login_network_not_connect_tips);

        back(window);
        back(window);
        click(currentPage(window), R.id.btn_register);
        register(currentPage(window), "abcdef", "secret1", R.string.code_99999);
        assertTrue(currentPage(window) instanceof RegisterView);
    }
}
