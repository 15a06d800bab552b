/*
 * Hosts the paged UI in a centered dialog: show maps a numeric type to one of three page classes
 * and hands it to an EViewFlipper, which owns page switching, history and the shared bars. The
 * Back key goes to the current page until a main page is reached, and then the dialog closes.
 * Closing empties the flipper's pages, brings back the toolbar when UIController asks for it and
 * records a stat event. onPause and onResume pass the host's lifecycle on to the page that is on
 * screen.
 */
package com.ZaldaTo.ui.engine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.view.ForumView;
import com.ZaldaTo.ui.view.MultiNativeView;
import com.ZaldaTo.ui.view.ShareVideoView;

public class DialogEngine extends Dialog implements DialogInterface.OnDismissListener,
		EViewBase.ILayoutChange {

	private EViewFlipper mView;


	public DialogEngine(Context context) {
		super(context, R.style.dialog_theme);
		init(context);
	}

	//显示分享
	@Override
	public void show() {
		// The plain show() opens the type 1 page, ShareVideoView, with no intent.
		show(1, null);
	}

	/**
	 * Types 1, 2 and 4 are mapped, and any other value only logs a warning. For type 4 the
	 * caller's intent is replaced by one whose "url" extra is built from WAP_HOST, the app id and
	 * the channel id.
	 */
	public void show(int type, Intent intent) {
		Class<? extends EViewBase> clazz = null;
		switch (type) {
		case 1:
			clazz = ShareVideoView.class;
			break;
		case 2:
			clazz = MultiNativeView.class;
			break;
		case 4:
			intent = new Intent();
			Context context = getContext();
			String url = Constants.WAP_HOST + "/game/community/" + PreferencesUtils.getAppId(context) + "?channel=" + PreferencesUtils.getChannelId(context);
			intent.putExtra("url", url);
			clazz = ForumView.class;
			break;
		default:
			break;
		}

		if (clazz != null) {
			// The dialog is shown before the page is started. The started page is flagged as main,
			// so Back closes the dialog from it.
			if (!isShowing()) {
				super.show();
			}
			EViewBase jumpView = mView.startView(clazz, intent);
			if (jumpView != null) {
				jumpView.setMainView(true);
			}
		} else {
			LogUtils.w("dialogEngine type not exist");
		}
	}

	public void show(int type) {
		show(type, null);
	}

	private void init(Context context) {

		mView = new EViewFlipper(context);
		mView.findViewById(R.id.btn_close_base).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		setContentView(mView);
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		// The size comes from the display, so a 1080x1920 screen gives a 1050x1820 window;
		// onLayoutCallback later subtracts 100 from the width instead.
		window.setLayout(context.getResources().getDisplayMetrics().widthPixels - 30,
				context.getResources().getDisplayMetrics().heightPixels - 100);
		window.setFlags(LayoutParams.FLAG_HARDWARE_ACCELERATED,
                LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setOnDismissListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: a non-main page steps back through the flipper, while a main
		// page or an empty workspace dismisses the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EViewBase currentView = mView.getCurrent();
			if(currentView != null && !currentView.isMainView()){
				currentView.back();
			}else{
				dismiss();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog == this) {
			// The page cache is emptied on every dismissal, so the next show builds its page again
			// by reflection.
			mView.clearAllITOViews();

			UIController controller = UIController.getInstance(getContext());
			if (controller.isShowToolBar()) {
				controller.showToolBar();
			}
			StatUtils.onEvent(getContext(), "youshixiu_hide_UI", "hide_UI");
		}
	}

	@Override
	public void onLayoutCallback() {
		// Runs when a page that registered this dialog as its ILayoutChange sees a configuration
		// change; for example, 1920x1080 becomes 1820x980.
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(getContext().getResources().getDisplayMetrics().widthPixels - 100,
				getContext().getResources().getDisplayMetrics().heightPixels - 100);

	}

	// 生命周期回调
	public void onPause() {
		if (mView != null) {
			EViewBase currentView = mView.getCurrent();
			if (currentView != null) {
				currentView.onViewPause();
			}
		}
	}

	public void onResume() {
		if (mView != null) {
			mView.invalidate();
			EViewBase currentView = mView.getCurrent();
			if (currentView != null) {
				currentView.onViewResume();
			}
		}
	}

	public void onReveal() {
		// Repaints the flipper 300 ms later, posted on the flipper's own queue.
		mView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mView.invalidate();
			}
		}, 300);
	}
}
