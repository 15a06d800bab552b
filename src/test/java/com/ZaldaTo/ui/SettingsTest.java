/*
 * Tests for the settings page opened from the "my" window. The first test covers the Wi-Fi-upload
 * and audio switches and the preferences and record config they write. It also covers the quality
 * picker with its default options, and the feedback and switch-user links for a guest. The second
 * test saves a named user and uses a large high-density screen. That shows the logged-in block,
 * the extra quality option and the profile editor.
 */
package com.ZaldaTo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.rec.RecordConfig;
import com.ZaldaTo.ui.view.DefinitionView;
import com.ZaldaTo.ui.view.EditUserInfoView;
import com.ZaldaTo.ui.view.LoginView;
import com.ZaldaTo.ui.view.QuestionFeedback;
import com.ZaldaTo.ui.view.SettingView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class SettingsTest extends SdkTestBase {

    private Dialog window;

    /**
     * Opens the "my" window, moves to settings and keeps the window for click and quality.
     */
    private View openSettings() {
        window = openWindow(2);
        currentPage(window).findViewById(R.id.btn_user_info_setting).performClick();
        idle();
        assertTrue(currentPage(window) instanceof SettingView);
        return currentPage(window);
    }

    private void click(int id) {
        currentPage(window).findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the quality label on the current page, so it is only meaningful while settings is
     * showing.
     */
    private String quality() {
        return ((TextView) currentPage(window).findViewById(R.id.tv_definition_text)).getText().toString();
    }

    @Test
    public void togglesQualityAndLinks() {
        View page = openSettings();
        View wifi = page.findViewById(R.id.iv_open_wifi_upload);
        View audio = page.findViewById(R.id.iv_open_audio_switch);
        // Wi-Fi-only upload starts off; each click flips both the selection and the stored
        // preference.
        assertFalse(wifi.isSelected());
        wifi.performClick();
        assertTrue(wifi.isSelected() && PreferencesUtils.isNotWifiCanUpload(host));
        // Audio starts on, and turning it off also clears audioEnable in the record config.
        assertTrue(audio.isSelected());
        audio.performClick();
        assertFalse(audio.isSelected() || RecordConfig.getConfig(host).audioEnable);
        wifi.performClick();
        assertFalse(PreferencesUtils.isNotWifiCanUpload(host));

        assertEquals(host.getString(R.string.SDrecord), quality());
        // Logs are cleared so the check below sees only what opening the quality picker writes
        // under the StatUtils tag, which must be nothing.
        ShadowLog.clear();
        click(R.id.ll_set_definition);
        assertTrue(currentPage(window) instanceof DefinitionView);
        assertTrue(ShadowLog.getLogsForTag("StatUtils").isEmpty());
        // On the default screen the highest option is hidden; picking HD returns to settings with
        // the new label and "hd" stored in the record config.
        assertEquals(View.GONE, currentPage(window).findViewById(R.id.rec_uhd).getVisibility());
        click(R.id.rec_hd);
        assertTrue(currentPage(window) instanceof SettingView);
        assertEquals(host.getString(R.string.HDrecord), quality());
        assertEquals("hd", RecordConfig.getConfig(host).videoQuality);
        // The guest user started by the host gets no logged-in block.
        assertEquals(View.GONE, page.findViewById(R.id.ll_user_logined).getVisibility());

        click(R.id.ll_question_feedback);
        assertTrue(currentPage(window) instanceof QuestionFeedback);
        // Back from feedback returns to settings, so the switch-user link is clicked there.
        window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        click(R.id.tv_switch_user);
        assertTrue(currentPage(window) instanceof LoginView);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-xhdpi")
    public void namedUserAndHdScreen() {
        User guest = RecPlay.getAuthorizer().getUser();
        // Same uid and password as the guest but with a username, which makes settings show the
        // logged-in block and the edit-profile link.
        User named = new User();
        named.setUid(guest.getUid());
        named.setUsername("player" + guest.getUid());
        named.setPassword(guest.getPassword());
        RecPlay.getAuthorizer().save(named);
        View page = openSettings();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_user_logined).getVisibility());
        click(R.id.ll_set_definition);
        View uhd = currentPage(window).findViewById(R.id.rec_uhd);
        assertEquals(View.VISIBLE, uhd.getVisibility());
        uhd.performClick();
        idle();
        assertEquals(host.getString(R.string.UHDrecord), quality());
        click(R.id.ll_modify_user_info);
        assertTrue(currentPage(window) instanceof EditUserInfoView);
    }
}
