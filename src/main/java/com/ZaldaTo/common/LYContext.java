package com.ZaldaTo.common;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * SDK 页面使用的 Context, 包装宿主应用的 Context; 用它 inflate 的页面拿到的仍是 LYContext (深色主题).
 */
public class LYContext extends ContextThemeWrapper {

    public LYContext(Context base) {
        // Every SDK page inflated with this context gets the dark Holo theme.
        super(base, android.R.style.Theme_Holo);
    }

    public Context getContainerContext() {
        return getBaseContext();
    }
}
