/*
 * Serializable record of one local recording and its upload state, reached only through plain
 * getters and setters that check nothing. Strings start as null and numbers as 0 until set, so
 * callers must handle a partly filled record.
 */
package com.ZaldaTo.common;

import java.io.Serializable;

/**
 * 本地录制视频及其上传状态. videoId 是本地数据库 id, videoUrl 是本地文件路径,
 * videoDuration 单位毫秒, videoCreateTime 单位秒, shareType 取 ShareType.value().
 */
public class Video implements Serializable {

    /**
     * Kept as a String although it comes from the database; Sharer.getVideoInfo looks videos up by
     * this same string.
     */
    private String videoId;
    private String videoUrl;
    private String videoIconUrl;
    private String videoName;
    private String videoNewName;
    private String videoTitle;
    private String videoDesc;
    private String videoShareUrl;
    /**
     * Milliseconds, the unit DateUtil.formatTime takes: 65000 becomes "01:05".
     */
    private long videoDuration;
    /**
     * Seconds, so multiply by 1000 before building a java.util.Date, as DateUtil.formatDate does.
     */
    private long videoCreateTime;
    private long videoSize;
    /**
     * An int code, not the enum itself, which keeps the record plainly serializable.
     */
    private int shareType;
    private int uploadProgress;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoIconUrl() {
        return videoIconUrl;
    }

    public void setVideoIconUrl(String videoIconUrl) {
        this.videoIconUrl = videoIconUrl;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoNewName() {
        return videoNewName;
    }

    public void setVideoNewName(String videoNewName) {
        this.videoNewName = videoNewName;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public String getVideoShareUrl() {
        return videoShareUrl;
    }

    public void setVideoShareUrl(String videoShareUrl) {
        this.videoShareUrl = videoShareUrl;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getVideoCreateTime() {
        return videoCreateTime;
    }

    public void setVideoCreateTime(long videoCreateTime) {
        this.videoCreateTime = videoCreateTime;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }
}
