package com.ZaldaTo.ui.engine;

import android.content.Context;
import android.content.Intent;

import com.ZaldaTo.common.LYContext;

/**
 * Opens the SDK window: 1 share page, 2 the Me page, 4 the forum. The toolbar is taken off while
 * the window is open and DialogEngine brings it back on dismiss.
 */
public class RecPlayUI {

    private final Context mContext;

    public RecPlayUI(Context context) {
        // Wraps a plain context once, so later code always gets an LYContext.
        mContext = context instanceof LYContext ? context : new LYContext(context);
    }

    public void showUI(int type, Intent intent) {
        // Runs before the window opens, so the toolbar does not cover it.
        UIController.getInstance(mContext).hideToolBar();
        new DialogEngine(mContext).show(type, intent);
    }
}
