/*
 * Manages the floating toolbar over the host activity. FloatView is created once, added to the
 * window at the side saved in preferences, and removed again without forgetting that it was shown.
 * A release that never passed the touch slop counts as a tap, while a drag snaps the toolbar to
 * the nearer edge and saves that side. FloatView reports its cell count through refreshLoaction,
 * which resizes the window and keeps it flush with the right edge when placed there. getInstance
 * keeps one instance and replaces it when called from a different application context.
 */
package com.ZaldaTo.ui.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.ZaldaTo.common.LYContext;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;

/**
 * Owns the floating toolbar: adds FloatView to the host activity's window, drags it, treats a
 * small move as a tap and snaps it to the nearer side on release. One instance per app.
 */
public class UIController implements FloatView.RefreshFloatViewCallback, View.OnTouchListener {

    /**
     * Stored as true for the left side and false for the right.
     */
    private static final String LOCATION_KEY = "floatviewlocation";
    private static UIController sInstance;

    private final Context mContext;
    private final WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private FloatView mFloatView;
    /**
     * Set by showToolBar and never cleared here; hideToolBar leaves it true.
     */
    private boolean isShowToolBar = false;
    private float mDownX, mDownY;
    private int mStartX, mStartY;
    private boolean isMoved;

    private UIController(Context context) {
        mContext = context instanceof LYContext ? context : new LYContext(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized UIController getInstance(Context context) {
        // A call from another application context replaces the instance, and the old FloatView
        // stays with the old instance.
        if (sInstance == null || sInstance.mContext.getApplicationContext() != context.getApplicationContext()) {
            sInstance = new UIController(context);
        }
        return sInstance;
    }

    public boolean isShowToolBar() {
        return isShowToolBar;
    }

    public void showToolBar() {
        isShowToolBar = true;
        if (mFloatView == null) {
            mFloatView = new FloatView(mContext, this);
            mFloatView.setOnTouchListener(this);
            // Starts one cell (40 dp) square and widens later through refreshLoaction.
            // FLAG_NOT_FOCUSABLE leaves key input with the activity.
            mParams = new WindowManager.LayoutParams(cellWidth(), cellWidth(),
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        // Added only when detached, so calling showToolBar twice does not add the view twice.
        if (mFloatView.getParent() == null) {
            place(isLeft());
            mWindowManager.addView(mFloatView, mParams);
        }
        mFloatView.removeAllCallBacks();
        mFloatView.refreshStatus();
    }

    /** Takes the toolbar off the window while the SDK window is open; isShowToolBar stays. */
    public void hideToolBar() {
        if (mFloatView != null && mFloatView.getParent() != null) {
            mFloatView.removeAllCallBacks();
            mWindowManager.removeView(mFloatView);
        }
    }

    @Override
    public void refreshLoaction(int cellCount) {
        // Example: 3 cells of 40 dp at density 2 make 240 px; on the right side x becomes 1080 -
        // 240 = 840 on a screen 1080 px wide.
        mParams.width = cellWidth() * cellCount;
        if (!isLeft()) {
            mParams.x = screenWidth() - mParams.width;
        }
        // While detached only the params change, and the next addView in showToolBar uses them.
        if (mFloatView.getParent() != null) {
            mWindowManager.updateViewLayout(mFloatView, mParams);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getRawX();
            mDownY = event.getRawY();
            // The start position is saved so each move is measured from the down point, not summed
            // step by step.
            mStartX = mParams.x;
            mStartY = mParams.y;
            isMoved = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - mDownX;
            float dy = event.getRawY() - mDownY;
            int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            // Once past the slop it stays in drag mode, even if the finger comes back near the
            // start.
            if (isMoved || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                isMoved = true;
                mParams.x = mStartX + (int) dx;
                // y is kept at 0 or below the top; x is not limited while dragging and is snapped
                // only on release.
                mParams.y = Math.max(0, mStartY + (int) dy);
                mWindowManager.updateViewLayout(mFloatView, mParams);
            }
            break;
        case MotionEvent.ACTION_UP:
            mFloatView.removeAllCallBacks();
            if (!isMoved) {
                mFloatView.moveSmallRange();
            } else {
                // Compares the view's centre with the screen's centre. Example: 1080 px screen,
                // view 80 px wide at x = 470 gives centre 510 < 540, so it snaps left.
                boolean left = mParams.x + mFloatView.getWidth() / 2 < screenWidth() / 2;
                PreferencesUtils.putBoolean(mContext, LOCATION_KEY, left);
                place(left);
                mWindowManager.updateViewLayout(mFloatView, mParams);
                mFloatView.refreshStatus();
            }
            break;
        default:
            break;
        }
        // Returning true consumes every event, so the view's own onTouchEvent does not receive
        // them.
        return true;
    }

    /** FloatView sizes the window through refreshLoaction on both sides; this only moves it to one. */
    private void place(boolean left) {
        if (left) {
            mParams.x = 0;
        } else {
            // The right side uses the current window width, so it relies on the width last set by
            // refreshLoaction.
            mParams.x = screenWidth() - mParams.width;
        }
    }

    private boolean isLeft() {
        return PreferencesUtils.getBoolean(mContext, LOCATION_KEY);
    }

    private int cellWidth() {
        return AndroidUtils.dip2px(mContext, 40);
    }

    private int screenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }
}
