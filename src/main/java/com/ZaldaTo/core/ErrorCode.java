package com.ZaldaTo.core;

import android.content.Context;

import com.ZaldaTo.ui.R;

/**
 * 错误码 -> 提示文字: 字符串资源 code_<n>; 没有时负数 (网络/解析失败) 用 code_99999, 其它用 code_9999.
 */
public class ErrorCode {

    public static String getCodeMsg(Context context, int code) {
        // getIdentifier returns 0 when no string named code_<n> exists. For example, code 1003
        // looks up code_1003.
        int resId = context.getResources().getIdentifier("code_" + code, "string", context.getPackageName());
        if (resId == 0) {
            resId = code < 0 ? R.string.code_99999 : R.string.code_9999;
        }
        return context.getString(resId);
    }

    /**
     * 登录错误 (1000 以内的码, 包括 HTTP 状态码), 查找方式相同.
     */
    public static String getAuthErrorMsg(Context context, int code) {
        // Same lookup as getCodeMsg; kept as a separate entry for login errors.
        return getCodeMsg(context, code);
    }
}
