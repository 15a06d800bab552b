/*
 * Upload states whose value() is stored in the share_type column, where 0 (UNKNOW) is the column
 * default.
 */
package com.ZaldaTo.share;

/**
 * 视频上传状态, value() 保存在数据库和 Video.shareType 中.
 */
public enum ShareType {
    UNKNOW(0), PREING(1), PREPARED(2), STARTUPLOAD(3), PROGRESS(4), FINISH(5), ERROR(6), PAUSE(7);

    private final int value;

    ShareType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
