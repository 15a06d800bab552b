/*
 * Text helpers for count labels and for a width-weighted text length, the second handed to
 * CountEditText.
 */
package com.ZaldaTo.ui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.view.CountEditText;

public class StringUtils {

	/**
	 * 显示数量：空或 "null" 显示 0，一万及以上显示为 x.x万
	 */
	public static void setData(Context context, TextView view, String count) {
		if (TextUtils.isEmpty(count) || count.equals("null")) {
			view.setText("0");
		} else if (count.length() > 4 && TextUtils.isDigitsOnly(count)) {
			// Five or more digits: 12345 / 1000 is 12 by long division, dividing by 10.0 gives
			// 1.2, and the number_10000 string is appended.
			view.setText(Long.parseLong(count) / 1000 / 10.0 + context.getString(R.string.number_10000));
		} else {
			view.setText(count);
		}
	}

	/**
	 * 文本长度，单字节以外的字符(如汉字)算 2 个
	 */
	public static int calcTextSize(String s) {
		return CountEditText.calcTextSize(s);
	}
}
