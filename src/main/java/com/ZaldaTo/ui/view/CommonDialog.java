/*
 * Shows a modal dialog that either asks the user to confirm deleting a video or offers a text
 * field to rename it, depending on the isShow flag given at construction. The field is prefilled
 * with the video's new name if one is set, otherwise its original name, with any trailing ".mp4"
 * removed. Every button goes through onClick, which reports confirmations to the Callback and
 * dismisses the dialog. The clear button follows whether the field holds text and hides when the
 * field loses focus.
 */
package com.ZaldaTo.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.ui.R;

public class CommonDialog extends Dialog implements View.OnClickListener {

    private Context mContext = null;
    private LinearLayout mDeleteDialogLayout;
    private LinearLayout mRenameDialogLayout;
    private Button mRenameConfirmBtn;
    private Button mRenameCancleBtn;
    private Button mDeleteConfirmBtn;
    private Button mDeleteCancleBtn;
    private LinearLayout mRenameDialogEditLayout;
    private ImageButton mRenameClearEditBtn;
    private EditText mRenameTipsEdit;
    private String fileName;
    private Video mVideo = null;
    private boolean showEdit;

    private Callback mCallback;

    /**
     * The video must not be null because its names are read here. The callback may be null, in
     * which case confirmations just dismiss.
     */
    public CommonDialog(Context context, boolean isShow, Video video, Callback callback) {
        super(context, R.style.dialog);
        mContext = context;
        // Touching outside does not close the dialog, so it ends only through its buttons or the
        // back key.
        setCanceledOnTouchOutside(false);
        showEdit = isShow;
        mVideo = video;
        mCallback = callback;
        // A non-empty new name takes precedence over the original file name.
        if (!TextUtils.isEmpty(mVideo.getVideoNewName())) {
            fileName = mVideo.getVideoNewName();
        } else {
            fileName = mVideo.getVideoName();
        }
        initUI(showEdit);
    }

    public void initUI(boolean showEdit) {
        this.setContentView(R.layout.common_dialog);
        mDeleteDialogLayout = (LinearLayout) findViewById(R.id.delete_dialog_content);
        mRenameDialogLayout = (LinearLayout) findViewById(R.id.rename_dialog_content);
        mRenameConfirmBtn = (Button) findViewById(R.id.rename_dialog_confirm_btn);
        mRenameCancleBtn = (Button) findViewById(R.id.rename_dialog_cancle_btn);
        mDeleteConfirmBtn = (Button) findViewById(R.id.delete_dialog_confirm_btn);
        mDeleteCancleBtn = (Button) findViewById(R.id.delete_dialog_cancle_btn);
        mRenameClearEditBtn = (ImageButton) findViewById(R.id.rename_clear_dialog_input);
        mRenameTipsEdit = (EditText) findViewById(R.id.rename_dialog_input_edit);
        mRenameTipsEdit.setOnFocusChangeListener(focusChangeListener);
        mRenameDialogEditLayout = (LinearLayout) findViewById(R.id.rename_dialog_input_layout);
        // The showEdit field set by the constructor decides which of the two layouts is visible.
        if (this.showEdit) {
            mRenameDialogLayout.setVisibility(View.VISIBLE);
            mDeleteDialogLayout.setVisibility(View.GONE);
            String name = this.fileName;
            // Example: "clip.mp4" becomes "clip". Only a lowercase ".mp4" suffix is removed, and
            // any other name is shown unchanged.
            if (!TextUtils.isEmpty(this.fileName) && this.fileName.endsWith(".mp4")) {
                name = this.fileName.substring(0, this.fileName.length() - 4);
            }
            mRenameTipsEdit.setText(name);
        } else {
            mRenameDialogLayout.setVisibility(View.GONE);
            mDeleteDialogLayout.setVisibility(View.VISIBLE);
        }

        // The watcher is added after the prefill, so the prefilled text does not change the clear
        // button. Only later edits and focus changes do.
        mRenameTipsEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int size = s.length();
                if (size == 0) {
                    mRenameClearEditBtn.setVisibility(View.GONE);
                } else {
                    mRenameClearEditBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        mRenameConfirmBtn.setOnClickListener(this);
        mRenameCancleBtn.setOnClickListener(this);
        mDeleteConfirmBtn.setOnClickListener(this);
        mDeleteCancleBtn.setOnClickListener(this);
        mRenameClearEditBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mRenameCancleBtn) {
            dismiss();
            AndroidUtils.hideKeyboard(mRenameCancleBtn);
        } else if (v == mRenameConfirmBtn) {
            // Trimming means input made only of spaces, such as "   ", counts as empty.
            String inputName = mRenameTipsEdit.getText().toString().trim();
            if (mCallback != null) {
                // An empty name shows a toast and returns before dismiss, so the dialog stays open
                // for another try.
                if (TextUtils.isEmpty(inputName)) {
                    ToastUtils.showToast(getContext(), R.string.input_file_name_tips, Toast.LENGTH_SHORT);
                    return;
                }
                // The callback gets the trimmed text as typed. The ".mp4" suffix removed for
                // display is not added back here.
                mCallback.toRename(mVideo, inputName);
                AndroidUtils.hideKeyboard(mRenameConfirmBtn);
            }
            dismiss();
        } else if (v == mDeleteCancleBtn) {
            dismiss();
        } else if (v == mDeleteConfirmBtn) {
            if (mCallback != null) {
                System.out.println("mCallback = " + mCallback + ",delete");
                mCallback.toDelete(mVideo);
            }
            dismiss();
        } else if (v == mRenameClearEditBtn) {
            // Clearing happens only while the rename field is on screen, so it has no effect in
            // delete mode.
            if (mRenameTipsEdit.isShown()) {
                mRenameTipsEdit.setText("");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v == mRenameTipsEdit) {
                    if (mRenameTipsEdit.length() > 0) {
                        mRenameClearEditBtn.setVisibility(View.VISIBLE);
                    } else {
                        mRenameClearEditBtn.setVisibility(View.GONE);
                    }
                }
            } else {
                if (v == mRenameTipsEdit) {
                    mRenameClearEditBtn.setVisibility(View.GONE);
                }
            }
        }

    };
    /**
     * toDelete is called when delete is confirmed. toRename is called with a trimmed, non-empty
     * name when rename is confirmed.
     */
    public interface Callback {
        void toDelete(Video video);

        void toRename(Video video, String fileName);
    }
}
