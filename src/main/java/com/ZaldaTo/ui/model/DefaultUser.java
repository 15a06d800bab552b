/*
 * Holds the user record and the level list; the tests pass one to EditUserInfoView.setData, where
 * an empty level list still yields a default level label.
 */
package com.ZaldaTo.ui.model;

import com.ZaldaTo.common.User;

import java.util.List;

/**
 * get_user_default_info 的结果：用户信息和层次列表
 */
public class DefaultUser {
	private User user_info;
	private List<Level> level_group;

	public User getUser_info() {
		return user_info;
	}

	public void setUser_info(User user_info) {
		this.user_info = user_info;
	}

	public List<Level> getLevel_group() {
		return level_group;
	}

	public void setLevel_group(List<Level> level_group) {
		this.level_group = level_group;
	}
}
