package com.ZaldaTo.core;

/**
 * 视频上传服务.
 */
public interface IShare {

    /**
     * Implemented by ShareManager, which RecPlay.getIShare returns.
     */
    boolean isUploading(String videoId);

    /**
     * 服务器给出的分享地址, 还没有时为 null.
     */
    String getShareUrl(String videoId);
}
