/*
 * Looks up recording settings by key in the shared RecordConfig. Only KEY_VIDEO_QUALITY is
 * recognized, and every other key returns null.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;

import com.ZaldaTo.rec.RecordConfig;

/**
 * 读取录制设置 (RecordConfig 保存的同一份设置).
 */
public class ConfigUtils {

    private Context mContext;

    public ConfigUtils(Context context) {
        mContext = context;
    }

    public String getValueFromKeyWithRecord(String key) {
        RecordConfig config = RecordConfig.getConfig(mContext);
        if (RecordConfig.KEY_VIDEO_QUALITY.equals(key)) {
            return config.videoQuality;
        }
        return null;
    }
}
