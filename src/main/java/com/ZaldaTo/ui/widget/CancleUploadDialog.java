/*
 * Modal confirm dialog, 280 dp wide and centred vertically: its confirm button passes the click to
 * the caller's listener and closes, and its cancel button only closes.
 */
package com.ZaldaTo.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.ui.R;

public class CancleUploadDialog extends Dialog {

	public CancleUploadDialog(Context context, View.OnClickListener listener) {
		super(context, R.style.dialog_theme);
		View view = LayoutInflater.from(context).inflate(R.layout.cancle_upload_dialog, null);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_dialog_confirm);
		Button btnCancle = (Button) view.findViewById(R.id.btn_dialog_cancle);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a null listener a confirm tap does nothing and the dialog stays open;
				// otherwise the caller's handler runs before dismiss.
				if (listener != null) {
					listener.onClick(v);
					dismiss();
				}
			}
		});
		btnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Window window = getWindow();
		// The width is set on the window after setContentView, overriding the match-parent params
		// given there.
		window.setLayout(AndroidUtils.dip2px(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER_VERTICAL);
	}

}
