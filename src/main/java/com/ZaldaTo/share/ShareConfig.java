/*
 * Reads share-text templates from the host app's manifest meta-data once, at construction, and
 * fills them on demand. Each getter names one meta-data key and hands it to fill, which replaces
 * each {key} in the template with String.valueOf of the matching parameter.
 */
package com.ZaldaTo.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Map;

/**
 * 宿主应用在 manifest 的 meta-data 中给出的分享模板 (zaldato_share_title / _desc / _content),
 * 模板里的 {KEY} 用参数替换. 没有模板时返回 "", 由调用方使用默认文字.
 */
public class ShareConfig {

    private Bundle mMetaData;

    public ShareConfig(Context context) {
        try {
            mMetaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Without a bundle every getter returns "".
            mMetaData = null;
        }
    }

    public String getTitle(Map<String, Object> params) {
        return fill("zaldato_share_title", params);
    }

    public String getDesc(Map<String, Object> params) {
        return fill("zaldato_share_desc", params);
    }

    public String getShareContent(Map<String, Object> params) {
        return fill("zaldato_share_content", params);
    }

    private String fill(String key, Map<String, Object> params) {
        // metaData itself is null when the app declares no meta-data, which leads to the same ""
        // result.
        String template = mMetaData == null ? null : mMetaData.getString(key);
        if (template == null) {
            return "";
        }
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Example: template "Watch {game}" with game=Chess gives "Watch Chess". A null
                // value becomes "null", and a placeholder with no matching key stays as written.
                template = template.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
        }
        return template;
    }
}
