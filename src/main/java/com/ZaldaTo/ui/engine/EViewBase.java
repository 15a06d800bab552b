/*
 * Base for every page shown in the flipper: a FrameLayout that records its lifecycle state, keeps
 * the Intent it was started with and reaches its EViewFlipper for navigation, the title and the
 * shared top and bottom bars. The flipper attaches itself when it builds a page and then calls
 * onViewIntent, onViewResume, onViewPause and onViewStop; subclasses override these and the empty
 * hooks. Navigation helpers do nothing, or return null, while no flipper is attached. It also
 * offers one progress dialog shared by all pages and three alert helpers.
 */
package com.ZaldaTo.ui.engine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ZaldaTo.ui.R;

public abstract class EViewBase extends FrameLayout {

    // 当前View的状态
    public static final int STATUS_INTENT = 1;
    public static final int STATUS_RESUME = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_STOP = 4;
    /**
     * Static, so one progress dialog is tracked for all pages; a second showProgressDialog
     * dismisses the first before it replaces the reference.
     */
    private static Dialog mProgressDialog;

    // 当前view的状态
    private int mViewStatus = -1;

    /**
     * Null until setEViewFlipper is called; EViewFlipper calls it right after building a page by
     * reflection.
     */
    private EViewFlipper mEViewFlipper;

    /**
     * Called from onConfigurationChanged; DialogEngine implements this interface to resize its
     * window.
     */
    private ILayoutChange mLayoutChange;

    // 标记View是否是主界面
    private boolean isMainView = false;

    protected LayoutInflater mInflater;

    /**
     * Stored by onViewIntent. EViewFlipper.back passes it in again when it returns to this page,
     * so a page gets the same intent on return.
     */
    private Intent mIntent = null;

    public int OP_STATUS = -1;

    public EViewBase(Context context) {
        this(context, null);
    }

    public EViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
    }

    public void setEViewFlipper(EViewFlipper flipper) {
        mEViewFlipper = flipper;
    }

    public EViewBase startView(Class<? extends EViewBase> clazz) {
        return mEViewFlipper != null ? mEViewFlipper.startView(clazz) : null;

    }

    public EViewBase startView(Class<? extends EViewBase> clazz, Intent intent) {
        return mEViewFlipper != null ? mEViewFlipper.startView(clazz, intent) : null;
    }

    /**
     * Attaches the layout's views as children of this page and returns the page itself.
     */
    protected View inflate(int resource) {
        mInflater.inflate(resource, this);
        return this;
    }

    public void setTopVisibility(int visibility) {
        if (mEViewFlipper != null) {
            // The bar belongs to the flipper, so the change stays for later pages until one of
            // them sets it again.
            mEViewFlipper.mTopBar.setVisibility(visibility);
        }
    }

    public void setBottomVisibility(int visibility) {
        if (mEViewFlipper != null) {
            mEViewFlipper.mBottomBar.setVisibility(visibility);
        }
    }

    public void setTitle(String title) {
        if (mEViewFlipper != null) {
            mEViewFlipper.setTitle(title);
        }
    }

    public boolean isMainView() {
        return isMainView;
    }

    /**
     * A main page closes the dialog on Back instead of stepping back; the flipper sets this flag
     * for its three tab pages.
     */
    public void setMainView(boolean isMainView) {
        this.isMainView = isMainView;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.e("daishushu", "onConfigurationChanged");
        // The layout callback runs before the superclass handles the new configuration.
        if (mLayoutChange != null) {
            mLayoutChange.onLayoutCallback();
        }
        super.onConfigurationChanged(newConfig);
    }

    public void setLayoutChange(ILayoutChange layoutChange) {
        mLayoutChange = layoutChange;

    }

    /**
     * 初始化UI布局
     */
    protected void initViews() {

    }

    /**
     * ActivityResult，用于参数回传
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 接收传递给view的数据
     *
     * @param data 传递的数据
     */
    protected void onViewIntent(Intent data) {
        // The flipper calls this only when a non-null intent was passed, and always before
        // onViewResume.
        mViewStatus = STATUS_INTENT;
        setIntent(data);
    }

    /**
     * 实现handlerMessage的消息处理
     *
     * @param message 接收的消息
     */
    protected void handleMessage(Message message) {

    }

    /**
     * 由子view具体实现
     */
    protected void lockScreen() {

    }

    /**
     * 由子view具体实现
     */
    protected void unlockScreen() {

    }

    /**
     * 恢复时调用
     */
    public void onViewResume() {
        mViewStatus = STATUS_RESUME;
    }

    /**
     * 暂停
     */
    public void onViewPause() {
        mViewStatus = STATUS_PAUSE;
    }

    /**
     * 停止view的时候调用
     */
    protected void onViewStop() {
        mViewStatus = STATUS_STOP;
    }

    // ---------------------------------------------------------------------------------

    public Intent getIntent() {
        return mIntent;
    }

    public void setIntent(Intent data) {
        mIntent = data;
    }

    public int getViewStatus() {
        return mViewStatus;
    }

    protected EViewFlipper getEViewFlipper() {
        return mEViewFlipper;
    }

    /**
     * Steps back through the flipper's history. Does nothing when the page has no flipper.
     */
    protected void back() {
        if (mEViewFlipper != null) {
            mEViewFlipper.back();
        }
    }

    /**
     * 显示loading进度<br>
     * <p/>
     * <b>注：若创建多个dialog，请在当前activity释放foreground状态时调用dismiss销毁dialog</b>
     *
     * @param cancelable 是否可以取消
     */
    protected final void showProgressDialog(final String message, boolean cancelable) {
        // Any progress dialog still open from an earlier call, by this page or another one, is
        // dismissed first. The content is a bare ProgressBar.
        removeProgressDialog();
        mProgressDialog = new Dialog(getContext(), R.style.progress_theme);
        View view = new ProgressBar(getContext());
        mProgressDialog.setContentView(view);
        mProgressDialog.setCancelable(cancelable);

        mProgressDialog.show();
    }

    /**
     * 取消掉loading进度dialog，如果当前不存在dialog则不起作用
     */
    protected static final void removeProgressDialog() {
        if (mProgressDialog != null) {
            // The shared reference is cleared, so calling this again does nothing.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * 显示提示dialog<br>
     * <br>
     * <b>注：若创建多个dialog，请在当前activity释放foreground状态时调用dismiss销毁dialog</b>
     *
     * @param message 提示信息
     */
    protected final void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setInverseBackgroundForced(true);
        builder.setMessage(message);
        builder.setTitle("提示");
        // The confirm button only dismisses the alert.
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 显示提示dialog<br>
     * <br>
     * <b>注：若创建多个dialog，请在当前activity释放foreground状态时调用dismiss销毁dialog</b>
     *
     * @param message  提示信息
     * @param listener 点击事件监听器
     */
    protected final void showAlertDialog(String message,
                                         DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setInverseBackgroundForced(true);
        builder.setMessage(message);
        builder.setTitle("提示");
        // The caller's listener handles the confirm button; nothing else is attached.
        builder.setPositiveButton("确认", listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 显示提示dialog<br>
     * <br>
     * <b>注：若创建多个dialog，请在当前activity释放foreground状态时调用dismiss销毁dialog</b>
     *
     * @param message  提示信息
     * @param okListen 点击确认监听
     * @param noListen 点击取消监听
     */
    protected final void showAlertDialog(String message,
                                         DialogInterface.OnClickListener okListen,
                                         DialogInterface.OnClickListener noListen) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setInverseBackgroundForced(true);
        builder.setMessage(message);
        builder.setTitle("提示");
        builder.setPositiveButton("确认", okListen);
        // Adds a cancel button with its own listener to the single-listener variant.
        builder.setNegativeButton("取消", noListen);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Callback for a configuration change seen by a page.
     */
    public interface ILayoutChange {

        void onLayoutCallback();

    }

}
