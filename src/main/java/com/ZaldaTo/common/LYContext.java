package com.ZaldaTo.common;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * SDK 页面使用的 Context, 包装宿主应用的 Context.
 */
public class LYContext extends ContextWrapper {

    public LYContext(Context base) {
        super(base);
    }

    public Context getContainerContext() {
        return getBaseContext();
    }
}
