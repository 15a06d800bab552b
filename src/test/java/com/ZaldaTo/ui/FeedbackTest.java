/*
 * Robolectric tests for the question-feedback page, reached from the "my" window through settings.
 * Each test opens the page with openFeedback and fills its fields. It then submits through send,
 * which clicks the button and polls until the expected toast appears. writeLog plants a crash log
 * under the error-log directory and remembers the highest directory it had to create. cleanUp
 * removes that tree after every test, so each test starts with no log.
 */
package com.ZaldaTo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.ui.view.CountEditText;
import com.ZaldaTo.ui.view.QuestionFeedback;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

public class FeedbackTest extends SdkTestBase {

    /**
     * Shared by writeLog, cleanUp and the assertions; a successful send is expected to remove this
     * whole directory.
     */
    private final File logDir = new File(HttpUtils.ERROR_LOG_DIR);
    /**
     * Highest directory writeLog created; it stays null when the parents already existed, and
     * cleanUp then removes only the log file.
     */
    private File made;
    private Dialog window;
    private CountEditText describe;

    /**
     * Each idle runs the click's posted page switch before currentPage reads the newest child; the
     * description field is cached for the assertions.
     */
    private QuestionFeedback openFeedback() {
        window = openWindow(2);
        currentPage(window).findViewById(R.id.btn_user_info_setting).performClick();
        idle();
        currentPage(window).findViewById(R.id.ll_question_feedback).performClick();
        idle();
        describe = (CountEditText) currentPage(window).findViewById(R.id.edit_describe_info);
        return (QuestionFeedback) currentPage(window);
    }

    private void writeLog() throws Exception {
        File top = logDir;
        // Climbs to the highest path whose parent exists; if logDir already exists this stops at
        // logDir itself, and the check below leaves made unset.
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        // Only the first creation is recorded, so a later call after a send removed the directory
        // does not overwrite the top it found first.
        if (made == null && !top.exists()) {
            made = top;
        }
        logDir.mkdirs();
        FileWriter w = new FileWriter(new File(logDir, "crash.log"));
        w.write("java.lang.IllegalStateException: test");
        w.close();
    }

    @After
    public void cleanUp() {
        // Deleting a path that is gone just returns false, so this is harmless when a send already
        // removed the log.
        delete(made != null ? made : new File(logDir, "crash.log"));
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; listFiles returns null
     * for plain files and missing paths, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    private void send(final int toast) throws Exception {
        // Clearing recorded toasts stops one shown by an earlier send from satisfying this wait.
        ShadowToast.reset();
        currentPage(window).findViewById(R.id.btn_question_register).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(host.getString(toast));
            }
        });
    }

    @Test
    public void sendsFeedbackWithLogs() throws Exception {
        openFeedback();
        describe.setText("\u5f55\u5236\u65f6\u6e38\u620f\u5361\u987f");
        ((EditText) currentPage(window).findViewById(R.id.edit_question_contact_way)).setText("qq 12345");
        // No log exists yet, so the first submit is refused with the no-error-file toast even
        // though both fields are filled.
        send(R.string.str_not_error_file);
        writeLog();
        send(R.string.str_feedback_success);
        // Success removes the log directory and clears the description, while reopening below
        // shows the contact text was kept.
        assertFalse(logDir.exists());
        assertEquals("", describe.getText().toString());

        window.dismiss();
        idle();
        openFeedback();
        assertEquals("qq 12345", ((EditText) currentPage(window).findViewById(R.id.edit_question_contact_way)).getText().toString());
    }

    @Test
    public void refusedAndFailedSendsThenEmptyDescriptionWithLogs() throws Exception {
        openFeedback();
        writeLog();
        CheckBox agree = (CheckBox) currentPage(window).findViewById(R.id.cb_question_agreement);
        agree.setChecked(false);
        // With the agreement unchecked, the submit is refused with the str_not_describe_null
        // toast.
        send(R.string.str_not_describe_null);
        agree.setChecked(true);
        String api = Constants.API_HOST;
        // Port 1 on loopback gets no answer, so the upload fails; the finally restores the host
        // even if the wait times out.
        Constants.API_HOST = "http://127.0.0.1:1";
        try {
            send(R.string.upload_failed_text);
        } finally {
            Constants.API_HOST = api;
        }
        // With no active network the submit stops at the network error, and the log stays in
        // place.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(R.string.network_error_text);
        assertTrue(new File(logDir, "crash.log").exists());
        useWifi();
        send(R.string.str_feedback_success);
        assertFalse(logDir.exists());
    }

    @Test
    public void byteFilterAndCounter() {
        openFeedback();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 496; i++) {
            s.append('a');
        }
        // 496 single-byte letters plus one non-ASCII character leave the counter at 3; appending
        // another non-ASCII character brings the length to 498 and the counter to 1.
        describe.setText(s + "\u00e9");
        assertEquals("3", describe.getCountText().getText().toString());
        describe.getText().append("\u4e2d");
        assertEquals(498, describe.getText().length());
        assertEquals("1", describe.getCountText().getText().toString());
        // The letter is refused at that point, so the length stays 498, while deletions go through
        // as usual.
        describe.getText().append("b");
        assertEquals(498, describe.getText().length());
        describe.getText().delete(0, 1);
        assertEquals(497, describe.getText().length());
        describe.getText().delete(0, 490);
        assertEquals(7, describe.getText().length());
        // Setting 501 characters at once leaves the field empty rather than cut to fit.
        describe.setText(s.append("abcde"));
        assertEquals("", describe.getText().toString());
    }
}
