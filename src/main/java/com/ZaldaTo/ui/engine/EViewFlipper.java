/*
 * Switches among page views inside the dialog. Each page class has at most one cached instance in
 * mViewList, the page on screen is the last child of mWorkspace, and mViewStack keeps the
 * class-name history that back() walks. startView finds or reflectively builds a page, swaps it
 * into the workspace, pushes its name, refreshes the tab buttons and then runs the lifecycle:
 * pause the old page, deliver the intent, resume the new one. back() and removeView() pop the
 * history and stop the pages that leave it. ForumView pages are discarded as soon as another page
 * replaces them.
 */
package com.ZaldaTo.ui.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.view.ForumView;
import com.ZaldaTo.ui.view.MultiNativeView;
import com.ZaldaTo.ui.view.ShareVideoView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Vector;

public class EViewFlipper extends FrameLayout implements View.OnClickListener {

    /**
     * True while startView(String, Intent) is running, and back() does nothing while it is set. It
     * is volatile, so reads see the latest write.
     */
    private volatile boolean mIsPreLoadNextView = false;

    /**
     * Cache of page instances, one per class, with the most recently started page at the end.
     * Vector makes each single call synchronized.
     */
    private final List<EViewBase> mViewList = new Vector<EViewBase>();

    /**
     * Holds only the page on screen, because startView removes the old page before adding the new
     * one.
     */
    private FrameLayout mWorkspace = null;

    /**
     * Public so EViewBase can change the bars' visibility directly.
     */
    public RelativeLayout mTopBar = null;

    public LinearLayout mBottomBar = null;

    private EViewStack mViewStack = null;

    protected final LayoutInflater mInflater;

    // 标题栏与底部跳转按钮
    private Button mCloseBtn;
    private ImageView mBackBtn;
    private Button mShareBtn, mMyBtn, mForumBtn;

    private TextView mTitleTv;

    private Context context;

    public EViewFlipper(Context context) {
        this(context, null);
    }

    public EViewFlipper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EViewFlipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        mInflater = LayoutInflater.from(context);
        // The base_dialog layout supplies the workspace, bars and buttons looked up below.
        // DialogEngine wires the close button.
        mInflater.inflate(R.layout.base_dialog, this);
        mWorkspace = (FrameLayout) findViewById(R.id.fl_content_base);
        mTopBar = (RelativeLayout) findViewById(R.id.rl_top_base);
        mBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_base);

        mBackBtn = (ImageView) findViewById(R.id.img_back_base);
        mTitleTv = (TextView) findViewById(R.id.tv_title_base);
        mCloseBtn = (Button) findViewById(R.id.btn_close_base);

        mShareBtn = (Button) findViewById(R.id.btn_base_share);
        mMyBtn = (Button) findViewById(R.id.btn_base_my);
        mForumBtn = (Button) findViewById(R.id.btn_base_forum);

        mShareBtn.setOnClickListener(this);
        mMyBtn.setOnClickListener(this);
        mForumBtn.setOnClickListener(this);

        mBackBtn.setOnClickListener(this);

        mViewStack = new EViewStack();
    }

    public void setTitle(String title) {
        if (mTitleTv != null) {
            mTitleTv.setText(title);
        }
    }

    public boolean isPreLoadNextView() {
        return mIsPreLoadNextView;
    }

    public void setPreLoadNextView(boolean isPre) {
        mIsPreLoadNextView = isPre;
    }

    /**
     * 跳转到指定view
     *
     * @param clazz view的字节码
     */
    public EViewBase startView(Class<? extends EViewBase> clazz) {
        return startView(clazz, null);
    }

    /**
     * Sets the switch-in-progress flag, reuses the cached page of this class or builds one through
     * its Context constructor, then clears the flag. If building fails, the null page passes
     * through and null is returned.
     */
    private EViewBase startView(String clazzPath, Intent intent) {
        setPreLoadNextView(true);
        EViewBase view = getViewByClassName(clazzPath);
        if (view == null) {
            view = newInstanceViewByType(clazzPath);
        }
        view = startView(view, intent);
        setPreLoadNextView(false);
        return view;
    }

    /**
     * 跳转到指定view
     *
     * @param clazz  view的字节码
     * @param intent 跳转数据
     */
    public EViewBase startView(Class<? extends EViewBase> clazz, Intent intent) {
        // Pages are keyed by canonical class name everywhere in this class.
        return startView(clazz.getCanonicalName(), intent);
    }

    /**
     * 控制页面的跳转
     *
     * @param pageId
     * @return true:可以跳转
     */
    public boolean controlViewJump(int pageId) {
        Log.i("test", "controlViewJump" + pageId);
        return true;
    }

    /**
     * 移除所有管理的view
     */
    public void destoryOpViews() {
        // Walks from the last index down because removeView shrinks mViewList while the loop runs.
        for (int i = mViewList.size() - 1; i >= 0; i--) {
            EViewBase view = mViewList.get(i);
            if (view != null) {
                Class<? extends EViewBase> clazz = view.getClass();
                removeView(clazz);
            }
        }
    }

    private EViewBase startView(EViewBase view, Intent intent) {
        if (view == null) {
            return null;
        }
        // Classes are compared, not instances. Starting the class already on screen returns that
        // page unchanged and ignores the intent: no pause, no resume and no history change.
        EViewBase oldView = getCurrent();
        String className = view.getClass().getCanonicalName();
        if (view != null) {
            Log.d("EViewFlipper", "当前视图ID：" + className);
        }

        if (oldView != null) {
            String oldClassName = oldView.getClass().getCanonicalName();
            if (oldClassName.equals(className)) {
                return oldView;
            }
        }

        // Removing and then adding the page moves it to the end of the cache list.
        if (mViewList.contains(view)) {
            mViewList.remove(view);
        }

        // ShareVideoView is always made a main page, whichever way it is started.
        if (view.getClass().getCanonicalName()
                .equals(ShareVideoView.class.getCanonicalName())) {
            view.setMainView(true);
        }
        mViewList.add(view);

        mWorkspace.removeView(oldView);
        mWorkspace.addView(view);
        // pushView cuts the history back to any earlier entry for this class, so returning to a
        // page drops the pages opened after it.
        mViewStack.pushView(view.getClass().getCanonicalName());
        refreshBottomBtnStatus(className);

        if (oldView != null) {
            // The old page is paused before the new one gets its intent and resume. A ForumView is
            // then removed outright, which also stops it, because removeView no longer sees it as
            // current and so does not step back.
            oldView.onViewPause();
            if (oldView instanceof ForumView) {
                removeView(oldView.getClass());
            }
        }
        if (intent != null) {
            view.onViewIntent(intent);
        }

        view.onViewResume();
        return view;
    }

    /**
     * 获取当前view
     */
    public EViewBase getCurrent() {
        EViewBase view;
        // The page on screen is the last workspace child; the result is null when the workspace is
        // empty or that child is not a page.
        if (mWorkspace.getChildCount() < 1) {
            view = null;
        } else {
            View v = mWorkspace.getChildAt(mWorkspace.getChildCount() - 1);
            view = v instanceof EViewBase ? (EViewBase) v : null;
        }
        return view;
    }

    public EViewBase getCurrentView() {
        return getCurrent();
    }

    @SuppressWarnings("unchecked")
    private synchronized EViewBase newInstanceViewByType(String clazzPath) {
        EViewBase view = null;
        Context context = mWorkspace.getContext();
        try {
            Class<EViewBase> clazz = (Class<EViewBase>) Class.forName(clazzPath);
            Constructor<EViewBase> constructor = clazz
                    .getConstructor(new Class[]{Context.class});
            view = constructor.newInstance(context);
            view.setEViewFlipper(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * 通过view的类名获取该view实例<br>
     * <br>
     * <b>注：若找不到则返回null</b>
     *
     * @param clazzPath view的类名
     * @return 返回该类名的view实例
     */
    public EViewBase getViewByClassName(String clazzPath) {
        // Linear search; view is reset after each miss, so a failed search returns null.
        EViewBase view = null;
        for (int i = 0; i < mViewList.size(); i++) {
            view = mViewList.get(i);
            if (view != null
                    && view.getClass().getCanonicalName().equals(clazzPath)) {
                break;
            }
            view = null;
        }
        return view;
    }

    /**
     * 返回上一个视图<br>
     */
    public boolean back() {
        // Example: the stack is [B, A] with B on screen. previousView gives A, removeFirst leaves
        // [A], and startView(A) pops and re-pushes A, so the stack ends as [A]. B is taken out of
        // the cache first, so its next visit builds a new instance, and A receives its stored
        // intent again.
        boolean consume = false;
        if (!mIsPreLoadNextView) {
            // 获取上一个视图ID
            String previousViewName = mViewStack.previousView();
            if (!TextUtils.isEmpty(previousViewName)) {
                mViewStack.removeFirst();
                EViewBase view = getViewByClassName(previousViewName);
                if (view != null) {
                    // 获取当前的视图
                    EViewBase oldView = getCurrent();
                    if (oldView != null) {
                        mViewList.remove(oldView);
                    }
                    // 跳转到上一个视图
                    startView(previousViewName, view.getIntent());
                    // Stopped after startView has paused it.
                    if (oldView != null) {
                        oldView.onViewStop();
                    }
                    consume = true;
                }
            }
        }
        return consume;
    }

    /**
     * 通过view的字节码移除该view实例
     *
     * @param clazz 移除对象的字节码
     */
    public void removeView(Class<? extends EViewBase> clazz) {
        String className = clazz.getCanonicalName();
        EViewBase view = getViewByClassName(className);
        if (view != null) {
            // If the page is on screen, step back first so something replaces it; back() then
            // stops it. Without an earlier page it is taken off the workspace here.
            boolean stopped = view == getCurrent() && back();
            // When back() switched pages it has already taken this page off the workspace, the
            // list and the stack, so these removals only matter when it did not.
            mWorkspace.removeView(view);
            mViewList.remove(view);
            mViewStack.remove(className);
            if (!stopped) {
                view.onViewStop();
            }
            // 提醒系统回收
            System.gc();
        }
    }

    /**
     * 清空管理的所有view实例
     */
    public void clearAllITOViews() {
        // Only ForumView pages get pause and stop here; other cached pages are dropped along with
        // the list without any lifecycle calls.
        for (EViewBase actView : mViewList) {
            if (actView instanceof ForumView) {
                actView.onViewPause();
                actView.onViewStop();
            }
        }
        mViewList.clear();
        mWorkspace.removeAllViews();
    }

    /**
     * 批量发送message给管理的所有view实例
     *
     * @param message 发送的消息
     */
    public void handlerMessage(Message message) {
        // Sends the message to every cached page, whether or not it is on screen.
        EViewBase view = null;
        for (int i = 0; i < mViewList.size(); i++) {
            view = mViewList.get(i);
            if (view != null) {
                view.handleMessage(message);
            }
        }
    }

    /**
     * 发送message给管理的指定view实例
     *
     * @param message 发送的消息
     * @param clazz   接收消息的字节码
     */
    public void handlerMessage(Message message, Class<EViewBase> clazz) {
        EViewBase view = getViewByClassName(clazz.getCanonicalName());
        if (view != null) {
            view.handleMessage(message);
        }
    }

    /**
     * 锁定指定view实例
     *
     * @param clazz 锁定对象的字节码
     */
    public void lockView(Class<EViewBase> clazz) {
        EViewBase view = getViewByClassName(clazz.getCanonicalName());
        if (view != null) {
            view.lockScreen();
        }
    }

    /**
     * 解锁指定view实例
     *
     * @param clazz 解锁对象的字节码
     */
    public void unlockView(Class<EViewBase> clazz) {
        EViewBase view = getViewByClassName(clazz.getCanonicalName());
        if (view != null) {
            view.unlockScreen();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab button starts its page and flags it as main. The forum button builds the same
        // url intent that DialogEngine.show(4) builds.
        EViewBase needResumerView = null;
        if (v == mShareBtn) {
            needResumerView = startView(ShareVideoView.class);
            if (needResumerView != null) {
                needResumerView.setMainView(true);
            }
            StatUtils.onEvent(getContext(), "RecPlay_click_Page_of_Share", "click_Page_of_Share");
        } else if (v == mMyBtn) {
            needResumerView = startView(MultiNativeView.class);
            if (needResumerView != null) {
                needResumerView.setMainView(true);
                // This event is recorded only when the page started; the next one is recorded on
                // every click.
                StatUtils.onEvent(getContext(), "youshixiu_page_of_me", "page_of_me");
            }
            StatUtils.onEvent(getContext(), "RecPlay_click_Page_of_Me", "click_Page_of_Me");
        } else if (v == mForumBtn) {
            Intent intent = new Intent();
            Context context = getContext();
            String url = Constants.WAP_HOST + "/game/community/" + PreferencesUtils.getAppId(context) + "?channel=" + PreferencesUtils.getChannelId(context);
            intent.putExtra("url", url);
            needResumerView = startView(ForumView.class,intent);
            if (needResumerView != null) {
                needResumerView.setMainView(true);
            }
            StatUtils.onEvent(getContext(), "RecPlay_click_Page_of_Forum", "click_Page_of_Forum");
        } else if (v == mBackBtn) {
            EViewBase current = getCurrent();
            if (current != null) {
                // Goes through the page's back(), which calls this flipper's back().
                current.back();
            }
        }
    }

    /**
     * 显示返回按钮
     */
    public void showBackBtn() {
        if (mBackBtn.getVisibility() != View.VISIBLE) {
            mBackBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏返回按钮
     */
    public void hideBackBtn() {
        if (mBackBtn.getVisibility() != View.GONE) {
            mBackBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新底部按钮的状态
     */
    public void refreshBottomBtnStatus(String className) {
        // All three tab buttons are cleared first. The button that matches className is then
        // selected and the back icon hidden; any other page shows the back icon.
        mShareBtn.setSelected(false);
        mMyBtn.setSelected(false);
        mForumBtn.setSelected(false);
        if (className == ShareVideoView.class.getCanonicalName()) {
            mShareBtn.setSelected(true);
            mBackBtn.setVisibility(GONE);
        } else if (className == MultiNativeView.class.getCanonicalName()) {
            mMyBtn.setSelected(true);
            mBackBtn.setVisibility(GONE);
        } else if (className == ForumView.class.getCanonicalName()) {
            mForumBtn.setSelected(true);
            mBackBtn.setVisibility(GONE);
        }else {
            mBackBtn.setVisibility(VISIBLE);
        }
    }
}
