/*
 * Plain holder for one cloud video entry, with ten string fields read and set through getters and
 * setters. Values such as duration and the counts are kept as the text they were given, with no
 * parsing or checks.
 */
package com.ZaldaTo.ui.model;

/**
 * 云视频列表的一项，值都是服务器给的文本
 */
public class CloudVideoBean {
	private String vid;
	private String title;
	private String imageUrl;
	private String shareUrl;
	private String addTime;
	private String duration;
	/**
	 * These four values are strings like the rest, so arithmetic on them needs parsing first.
	 */
	private String clickNum;
	private String commentCount;
	private String upCount;
	private String rCount;

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getClickNum() {
		return clickNum;
	}

	public void setClickNum(String clickNum) {
		this.clickNum = clickNum;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getUpCount() {
		return upCount;
	}

	public void setUpCount(String upCount) {
		this.upCount = upCount;
	}

	/**
	 * Accessor names keep the field's lowercase first letter: getrCount and setrCount.
	 */
	public String getrCount() {
		return rCount;
	}

	public void setrCount(String rCount) {
		this.rCount = rCount;
	}
}
