/*
 * Reusable message dialog with an optional title, an optional confirm button, a cancel button and
 * an optional remind checkbox. Null or empty title or confirm text hides that part. Confirm runs
 * the caller's listener and then closes, and cancel only closes. Each change of the checkbox
 * writes its state to preferences under the key passed as checkTips.
 */
package com.ZaldaTo.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.ui.R;

public class UploadTipsDialog extends Dialog {

	public UploadTipsDialog(final Context context,String title,String message,String confirmStr,
	            String cancleStr, final boolean isShowCheck,final String checkTips, final View.OnClickListener listener) {
		super(context, R.style.dialog_theme);
		View view = LayoutInflater.from(context).inflate(R.layout.common_dialog_layout, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
		TextView tvMessage = (TextView) view.findViewById(R.id.tv_dialog_content);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_dialog_confirm);
		Button btnCancle = (Button) view.findViewById(R.id.btn_dialog_cancle);
		// TextUtils.isEmpty treats null and "" alike, so either one hides the title.
		if(TextUtils.isEmpty(title)) {
		    tvTitle.setVisibility(View.GONE);
		}else {
		    tvTitle.setVisibility(View.VISIBLE);
		    tvTitle.setText(title);
		}
        tvMessage.setText(message);
        // Without confirm text the button is hidden and gets no listener, so listener is used only
        // when confirmStr is non-empty.
        if(TextUtils.isEmpty(confirmStr)) {
            btnConfirm.setVisibility(View.GONE);
        }else {
            btnConfirm.setVisibility(View.VISIBLE);
            btnConfirm.setText(confirmStr);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dismiss();
                }
            });
        }
		btnCancle.setText(cancleStr);
		btnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The change listener is attached even when the box is hidden; a hidden box cannot be
		// toggled, so nothing is written then.
		CheckBox cbRemind = (CheckBox) view.findViewById(R.id.cb_remind);
		if(isShowCheck) {
		    cbRemind.setVisibility(View.VISIBLE);
		}else {
		    cbRemind.setVisibility(View.GONE);
		}
		cbRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored with checkTips as the key, true when checked; each toggle overwrites the
                // previous value.
                PreferencesUtils.putBoolean(context,checkTips, isChecked);
            }
        });
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Window window = getWindow();
		// The same 280 dp width and vertical centring as the other dialogs in this package.
		window.setLayout(AndroidUtils.dip2px(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER_VERTICAL);
	}
}
