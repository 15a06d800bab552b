/*
 * Declares the single no-argument method toRefreshUserInfo.
 */
package com.ZaldaTo.ui.widget;

/**
 * 通知刷新用户信息
 */
public interface UserInfoCallBack {
	void toRefreshUserInfo();
}
