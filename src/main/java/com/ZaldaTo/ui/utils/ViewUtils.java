/*
 * Builds view backgrounds that change with the view's state.
 */
package com.ZaldaTo.ui.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class ViewUtils {

	/**
	 * 按下、获得焦点、普通三种状态的背景
	 */
	@SuppressWarnings("deprecation")
	public static void setPressedBg(View view, Drawable normal, Drawable focused, Drawable pressed) {
		StateListDrawable bg = new StateListDrawable();
		// A StateListDrawable uses the first matching entry, so pressed wins over focused, and the
		// empty set, which matches every state, must come last.
		bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
		bg.addState(new int[] { android.R.attr.state_focused }, focused);
		bg.addState(new int[] {}, normal);
		view.setBackgroundDrawable(bg);
	}
}
