/*
 * Holds recording settings stored in preferences under the two keys. getConfig starts from the
 * defaults, "sd" quality and audio on, and replaces each one only when a stored value exists;
 * saveConfig writes both back.
 */
package com.ZaldaTo.rec;

import android.content.Context;

import com.ZaldaTo.common.utils.PreferencesUtils;

/**
 * 录制设置: 清晰度 (fd / sd / hd / uhd) 与是否录制声音.
 */
public class RecordConfig {

    public static final String KEY_VIDEO_QUALITY = "videoQuality";
    public static final String KEY_AUDIO_ENABLE = "audioEnable";

    public String videoQuality = "sd";
    public boolean audioEnable = true;

    public static RecordConfig getConfig(Context context) {
        RecordConfig config = new RecordConfig();
        String quality = PreferencesUtils.getString(context, KEY_VIDEO_QUALITY);
        // A null from preferences keeps the "sd" default.
        if (quality != null) {
            config.videoQuality = quality;
        }
        // The current default is passed as the fallback, so a missing key leaves audio on.
        config.audioEnable = PreferencesUtils.getBoolean(context, KEY_AUDIO_ENABLE, config.audioEnable);
        return config;
    }

    public void saveConfig(Context context) {
        PreferencesUtils.putString(context, KEY_VIDEO_QUALITY, videoQuality);
        PreferencesUtils.putBoolean(context, KEY_AUDIO_ENABLE, audioEnable);
    }
}
