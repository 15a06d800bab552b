/*
 * Draws a floating recording control that sits against the left or right screen edge and changes
 * its look through a small state machine, driven by taps and by recorder events. Two mirrored sets
 * of views are built, one per edge. nearLeft and nearRight show one set and dispatch on the
 * current status to a per-side method. That method sets visibility, arms a delayed state change on
 * a main-looper Handler and tells the host callback how many 40dp cells are showing. A recorder
 * listener is registered in the constructor and removed in releaseFloatView; it switches the view
 * to FOCUS on start and back to INITIAL on stop or failure, and holds a wake lock in between. The
 * status starts out null, so initStatus, refreshStatus() or refreshStatus(boolean, boolean) must
 * run before anything redraws it.
 */
package com.ZaldaTo.ui.engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.ZaldaTo.common.utils.ToastUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.ui.R;
import com.ZaldaTo.ui.utils.ViewUtils;

/**
 * Listens to clicks itself, so all eight buttons share onClick, which tells them apart by object
 * identity.
 */
public class FloatView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = FloatView.class.getSimpleName();
    /**
     * Shortest recording, in seconds, that the stop button accepts; onClick multiplies it by 1000
     * to compare with the recorder's millisecond time, so 10 means 10000 ms.
     */
    private static final int MIN_REC_TIME = 10;
    private static final int MAX_REC_TIME = 3600;

    /**
     * INITIAL turns into LOGO after 3 s and back into INITIAL on moveSmallRange; FOCUS fades to
     * UNFOCUS after 5 s; moveSmallRange turns FOCUS or UNFOCUS into STOP, which goes back to FOCUS
     * after 3 s; FINISH goes to INITIAL after 2 s.
     */
    private static enum FloatViewStatus {
        RECORDING_INITIAL, // 初始状态，展现图标
        RECORDING_LOGO, // 徽标
        RECORDING_FOCUS, // 开始录制时状态
        RECORDING_UNFOCUS, // 5秒后失去焦点的状态
        RECORDING_STOP, // 显示停止录制按钮的状态
        RECORDING_FINISH // 录制之后的状态
    }

    /**
     * Edge the view hugs; it picks which of the two controller sets is visible and is kept so that
     * timers and refreshes redraw on the same side.
     */
    private static enum Location {
        LEFT, RIGHT
    }

    /**
     * The per-side methods pass 4 when the logo and three buttons show and 1 when a single cell
     * shows, so the host can size or place its window; the stop views do not call it.
     */
    public static interface RefreshFloatViewCallback{

        void refreshLoaction(int cellCount);
    }

    private RecPlay.Recorder.RecorderListener recorderListener;
    /**
     * Null until set by initStatus or a refreshStatus that assigns it; nearLeft and nearRight
     * switch on it, and a switch on a null enum throws.
     */
    private FloatViewStatus status;
    /**
     * Null until first set; the timer runnables, startRecordingUI, stopRecordingUI and
     * refreshFloatView do nothing while it is null.
     */
    private Location location;
    /**
     * True while a oneSecondsRunnable chain is queued; the focus methods start a chain only when
     * it is false and the initial methods cancel the chain, so a second tick loop is not started
     * on top of a running one.
     */
    private boolean isRecordTime;
    /**
     * Bound to the main looper, so timers and recorder events run on the UI thread, where views
     * and toasts can be touched.
     */
    private Handler mHandler;
    private Context mContext;
    /**
     * One 40dp square LayoutParams object shared by every button, logo and status cell; changing
     * it resizes all of them.
     */
    private LinearLayout.LayoutParams nParams;

    private LinearLayout mLeftControllerLayout;// 控制栏
    private LinearLayout mRightControllerLayout;// 控制栏
    private LinearLayout mView;// 父容器view
    private ImageView mLeftTipsImg;// logo
    private ImageView mRightTipsImg;
    private Button mRightStartRecordBtn;
    private Button mRightStopRecordBtn;
    private Button mRightShareVideoBtn;
    private Button mRightJoinForumBtn;
    private Button mLeftStartRecordBtn;
    private Button mLeftStopRecordBtn;
    private Button mLeftShareVideoBtn;
    private Button mLeftJoinForumBtn;
    private LinearLayout mRightOtherControlLayout;// 开始录制、分享和加入讨论组
    private LinearLayout mLeftOtherControlLayout;
    private RelativeLayout mRightRecordStatusLayout;// 记录时间
    private TextView mRightRecordStatusText;
    private RelativeLayout mLeftRecordStatusLayout;
    private TextView mLeftRecordStatusText;

    /**
     * May be null; each use checks it first.
     */
    private RefreshFloatViewCallback mCallback;
    /**
     * Focused and unfocused backgrounds for the timer cells, swapped by the focus and unfocus
     * methods; each is null if its image resource is missing.
     */
    private Drawable rightFocusDrawable;
    private Drawable rightUnfocusDrawable;
    private Drawable leftFocusDrawable;
    private Drawable leftUnfocusDrawable;

    public FloatView(Context context, RefreshFloatViewCallback callback) {
        super(context);
        mContext = context;
        LogUtils.d(TAG, "SDK_float_view init : lyContext === " + context);
        mCallback = callback;
        // The runnables read mHandler only when they run, so they can be built before it is
        // assigned.
        createTimerRunnables();
        mHandler = new Handler(mContext.getMainLooper());

        nParams = new LinearLayout.LayoutParams(
                AndroidUtils.dip2px(mContext, 40), AndroidUtils.dip2px(mContext, 40));
        // Both controllers start hidden; the first nearLeft or nearRight makes one of them
        // visible.
        mLeftControllerLayout = new LinearLayout(mContext);
        mLeftControllerLayout.setVisibility(View.GONE);
        mRightControllerLayout = new LinearLayout(mContext);
        mRightControllerLayout.setVisibility(View.GONE);
        mView = new LinearLayout(mContext);

        mLeftTipsImg = new ImageView(mContext);
        mRightTipsImg = new ImageView(mContext);
        mRightStartRecordBtn = new Button(mContext);
        mRightStopRecordBtn = new Button(mContext);
        mRightShareVideoBtn = new Button(mContext);
        mRightJoinForumBtn = new Button(mContext);
        // Stop buttons stay hidden until a STOP state shows one.
        mRightStopRecordBtn.setVisibility(View.GONE);
        mLeftStartRecordBtn = new Button(mContext);
        mLeftStopRecordBtn = new Button(mContext);
        mLeftShareVideoBtn = new Button(mContext);
        mLeftJoinForumBtn = new Button(mContext);
        mLeftStopRecordBtn.setVisibility(View.GONE);

        // mView and these LinearLayouts keep the default horizontal orientation, so the cells line
        // up in a row: right is stop, logo, then start, share and join.
        mRightOtherControlLayout = new LinearLayout(mContext);
        mRightOtherControlLayout.addView(mRightStartRecordBtn);
        mRightOtherControlLayout.addView(mRightShareVideoBtn);
        mRightOtherControlLayout.addView(mRightJoinForumBtn);
        mRightControllerLayout.addView(mRightStopRecordBtn);
        mRightControllerLayout.addView(mRightTipsImg);
        mRightControllerLayout.addView(mRightOtherControlLayout);

        // Left order is stop, then join, share and start, then the logo, which puts the logo at
        // the opposite end from the right set.
        mLeftOtherControlLayout = new LinearLayout(mContext);
        mLeftOtherControlLayout.addView(mLeftJoinForumBtn);
        mLeftOtherControlLayout.addView(mLeftShareVideoBtn);
        mLeftOtherControlLayout.addView(mLeftStartRecordBtn);
        mLeftControllerLayout.addView(mLeftStopRecordBtn);
        mLeftControllerLayout.addView(mLeftOtherControlLayout);
        mLeftControllerLayout.addView(mLeftTipsImg);

        // Each timer cell is a 40dp square with its text centred horizontally; the 25dp top
        // padding pushes "00:00" into the lower part of the cell.
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
                AndroidUtils.dip2px(mContext, 40), AndroidUtils.dip2px(mContext, 40));
        statusParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AndroidUtils.dip2px(mContext, 40), ViewGroup.LayoutParams.WRAP_CONTENT);

        mRightRecordStatusLayout = new RelativeLayout(mContext);
        mRightRecordStatusText = new TextView(mContext);
        mRightRecordStatusText.setLayoutParams(params);
        mRightRecordStatusText.setPadding(0, AndroidUtils.dip2px(mContext, 25), 0, 0);
        mRightRecordStatusText.setGravity(Gravity.CENTER_HORIZONTAL);
        mRightRecordStatusText.setText("00:00");
        mRightRecordStatusText.setTextSize(8);
        mRightRecordStatusLayout.addView(mRightRecordStatusText, statusParams);
        mRightRecordStatusLayout.setVisibility(View.GONE);

        mLeftRecordStatusLayout = new RelativeLayout(mContext);
        mLeftRecordStatusText = new TextView(mContext);
        mLeftRecordStatusText.setLayoutParams(params);
        mLeftRecordStatusText.setPadding(0, AndroidUtils.dip2px(mContext, 25), 0, 0);
        mLeftRecordStatusText.setGravity(Gravity.CENTER_HORIZONTAL);
        mLeftRecordStatusText.setText("00:00");
        mLeftRecordStatusText.setTextSize(8);
        mLeftRecordStatusLayout.addView(mLeftRecordStatusText, statusParams);
        mLeftRecordStatusLayout.setVisibility(View.GONE);

        // Runs after every view exists, because these steps set params, images and listeners on
        // those views.
        setupLayoutParams();
        setupBackground(mContext);
        setupListener();

        rightFocusDrawable = getImage("right_recording_focus.png");
        rightUnfocusDrawable = getImage("right_recording_unfocus.png");
        leftFocusDrawable = getImage("left_recording_focus.png");
        leftUnfocusDrawable = getImage("left_recording_unfocus.png");
        // Both timer cells start with the focused look, which the focus and unfocus methods later
        // swap.
        mRightRecordStatusLayout.setBackgroundDrawable(rightFocusDrawable);
        mLeftRecordStatusLayout.setBackgroundDrawable(leftFocusDrawable);

        // All four groups sit in one row; hidden ones are GONE and take no space, so the host
        // window only needs room for the visible cells.
        mView.addView(mRightControllerLayout);
        mView.addView(mLeftControllerLayout);
        mView.addView(mRightRecordStatusLayout);
        mView.addView(mLeftRecordStatusLayout);
        this.addView(mView);

        // Registered last, after every view its callbacks update has been built.
        registerRecordListener();
    }

    private Runnable oneSecondsRunnable;
    private Runnable twoSecondsRunnable;
    private Runnable threeSecondsRunnable;
    private Runnable fiveSecondsRunnable;

    private void createTimerRunnables() {
        oneSecondsRunnable = new Runnable() {
            @Override
            public void run() {
                // Converts the recorder's milliseconds to mm:ss; for example 125300 ms gives 125
                // s, so 2 minutes and 5 seconds, shown as "02:05".
                int time = (int) (RecPlay.Recorder.getRecTime() / 1000);
                int minute = time / 60;
                int secnd = time % 60;
                String currentTime = String.format("%02d:%02d", minute, secnd);
                mLeftRecordStatusText.setText(currentTime);
                mRightRecordStatusText.setText(currentTime);
                LogUtils.d("test", "time =" + time + ", isRecordTime = " + isRecordTime);
                // Reposts itself only while the flag is set; clearing the flag and removing
                // pending callbacks ends the loop.
                if (isRecordTime) {
                    mHandler.postDelayed(oneSecondsRunnable, 1000);
                }
            }
        };

        twoSecondsRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the FINISH look: INITIAL redraws the logo and buttons, and that redraw arms
                // the 3 s collapse to LOGO.
                status = FloatViewStatus.RECORDING_INITIAL;
                if (location == Location.RIGHT) {
                    nearRight();
                } else if (location == Location.LEFT) {
                    nearLeft();
                }
            }
        };

        threeSecondsRunnable = new Runnable() {
            @Override
            public void run() {
                // Acts only in INITIAL or STOP, so a post that arrives after the status has moved
                // on, for example into FOCUS when recording starts, changes nothing.
                if (status == FloatViewStatus.RECORDING_INITIAL) {
                    status = FloatViewStatus.RECORDING_LOGO;
                    if (location == Location.RIGHT) {
                        nearRight();
                    } else if (location == Location.LEFT) {
                        nearLeft();
                    }
                } else if (status == FloatViewStatus.RECORDING_STOP) {
                    status = FloatViewStatus.RECORDING_FOCUS;
                    if (location == Location.RIGHT) {
                        nearRight();
                    } else if (location == Location.LEFT) {
                        nearLeft();
                    }
                }
            }
        };

        fiveSecondsRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the focused recording look fades; a stale post after a stop does nothing.
                if (status == FloatViewStatus.RECORDING_FOCUS) {
                    status = FloatViewStatus.RECORDING_UNFOCUS;
                    if (location == Location.RIGHT) {
                        nearRight();
                    } else if (location == Location.LEFT) {
                        nearLeft();
                    }
                }
            }
        };
    }

    private void registerRecordListener() {
        recorderListener = new RecPlay.Recorder.RecorderListener() {

            // The lock taken when recording starts, kept per listener so the stop and failure
            // handlers can release it.
            private PowerManager.WakeLock wakeLock;
            private int time;

            @Override
            public void onRecordingWarning(final int errCode, final String msg) {
                LogUtils.d(TAG, "onRecordingWarning : errCode = " + errCode + ", msg = " + msg);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only low storage gets a toast, worded by whether recording is already
                        // running; other warning codes are only logged.
                        if (RecPlay.Recorder.ERROR_LOW_STORAGE == errCode) {
                            if (RecPlay.Recorder.isRecording()) {
                                ToastUtils.showToast(getContext(), R.string.record_available_sdcard_too_low, Toast.LENGTH_SHORT);
                            } else {
                                ToastUtils.showToast(getContext(), R.string.start_recording_failed_with_sdcard_too_low, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
            }

            @Override
            public void onRecordingStopped() {
                LogUtils.d(TAG, "onRecordingStopped ");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Toast and stat event first, then the wake lock is released and the view
                        // drops back to INITIAL, which also stops the time tick.
                        ToastUtils.showToast(mContext, "录制视频成功", Toast.LENGTH_SHORT);
                        StatUtils.onEvent(mContext, "youshixiu_record_num", "record_num");
                        releaseWakeMode();
                        stopRecordingUI();
                    }
                });
            }

            @Override
            public void onRecordingStarted() {
                LogUtils.d(TAG, "onRecordingStarted");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is taken before the view switches to FOCUS and starts its tick.
                        startWakeLock(mContext);
                        //  进入录制状态
                        startRecordingUI();
                        time = 0;
                    }
                });
            }

            private void startWakeLock(Context ctx) {
                // Releases and drops any lock left from an earlier start before making a new one,
                // so starts that come one after another don't pile up locks.
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }

                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                //noinspection deprecation
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, RecPlay.class.getName());
                // Not reference counted, so one release frees it however many acquires ran.
                wakeLock.setReferenceCounted(false);
                // The new lock is held while recording and released again in releaseWakeMode when
                // recording stops or fails.
                wakeLock.acquire();
            }

            private void releaseWakeMode() {
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }
            }

            @Override
            public void onRecordingFailed(final int errCode, final String msg) {
                LogUtils.e(TAG, "onRecordingFailed  : errCode = " + errCode + ", msg = " + msg);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Low storage and errCode 9 each get their own toast; every failure then
                        // also shows the generic failure toast and resets the view.
                        if (RecPlay.Recorder.ERROR_LOW_STORAGE == errCode) {
                            ToastUtils.showToast(getContext(), R.string.record_failed_available_sdcard_too_low, Toast.LENGTH_SHORT);
                        } else if (9 == errCode) {
                            ToastUtils.showToast(getContext(), R.string.record_failed_available_memory_too_low, Toast.LENGTH_SHORT);
                        }
                        ToastUtils.showToast(mContext, "录制视频失败", Toast.LENGTH_SHORT);
                        // 恢复初始状态
                        releaseWakeMode();
                        stopRecordingUI();
                    }
                });

            }
        };

        // Registered with the shared recorder; releaseFloatView must unregister it or the recorder
        // keeps calling into this view.
        RecPlay.Recorder.registerListener(recorderListener);
    }

    /**
     * Strips the extension, so "right_logo.png" looks up the drawable named right_logo in the
     * context's package; getIdentifier gives 0 when no such resource exists, and that yields null.
     * The name must contain a dot, or substring gets an end of -1 and throws.
     */
    private Drawable getImage(String imageName) {
        imageName = imageName.substring(0, imageName.lastIndexOf("."));
        Resources resources = mContext.getResources();
        int resid = resources.getIdentifier(imageName, "drawable", mContext.getPackageName());
        LogUtils.d("test", "resid == " + resid + ", name == " + imageName + ", pgn = " + mContext.getPackageName() + ", mContext === " + mContext);
        return resid > 0 ? resources.getDrawable(resid) : null;
    }

    private void setupBackground(Context lyContext) {
        // Each side gets its logo and, for each of its four buttons, a normal and a click image
        // passed to ViewUtils.setPressedBg.
        mRightTipsImg.setImageDrawable(getImage("right_logo.png"));
        ViewUtils.setPressedBg(mRightStartRecordBtn, getImage("right_start_record_normal.png"),
                null, getImage("right_start_record_click.png"));
        ViewUtils.setPressedBg(mRightShareVideoBtn, getImage("right_share_bg_normal.png"),
                null, getImage("right_share_bg_click.png"));
        ViewUtils.setPressedBg(mRightJoinForumBtn, getImage("right_join_forum_normal.png"),
                null, getImage("right_join_forum_click.png"));
        ViewUtils.setPressedBg(mRightStopRecordBtn, getImage("right_stop_record_normal.png"),
                null, getImage("right_stop_record_click.png"));

        mLeftTipsImg.setImageDrawable(getImage("left_logo.png"));
        ViewUtils.setPressedBg(mLeftStartRecordBtn, getImage("left_start_record_normal.png"),
                null, getImage("left_start_record_click.png"));
        ViewUtils.setPressedBg(mLeftShareVideoBtn, getImage("left_share_bg_normal.png"),
                null, getImage("left_share_bg_click.png"));
        ViewUtils.setPressedBg(mLeftJoinForumBtn, getImage("left_join_forum_normal.png"),
                null, getImage("left_join_forum_click.png"));
        ViewUtils.setPressedBg(mLeftStopRecordBtn, getImage("left_stop_record_normal.png"),
                null, getImage("left_stop_record_click.png"));
    }

    /**
     * float_view 各个组件宽高参数设置
     */
    private void setupLayoutParams() {
        mRightStartRecordBtn.setLayoutParams(nParams);
        mRightStopRecordBtn.setLayoutParams(nParams);
        mRightShareVideoBtn.setLayoutParams(nParams);
        mRightJoinForumBtn.setLayoutParams(nParams);
        mLeftStartRecordBtn.setLayoutParams(nParams);
        mLeftStopRecordBtn.setLayoutParams(nParams);
        mLeftShareVideoBtn.setLayoutParams(nParams);
        mLeftJoinForumBtn.setLayoutParams(nParams);
        mRightRecordStatusLayout.setLayoutParams(nParams);
        mLeftRecordStatusLayout.setLayoutParams(nParams);
        mRightTipsImg.setLayoutParams(nParams);
        mLeftTipsImg.setLayoutParams(nParams);
    }

    /**
     * Every button routes to this view's onClick.
     */
    private void setupListener() {
        mLeftStartRecordBtn.setOnClickListener(this);
        mLeftStopRecordBtn.setOnClickListener(this);
        mLeftShareVideoBtn.setOnClickListener(this);
        mLeftJoinForumBtn.setOnClickListener(this);
        mRightStartRecordBtn.setOnClickListener(this);
        mRightStopRecordBtn.setOnClickListener(this);
        mRightShareVideoBtn.setOnClickListener(this);
        mRightJoinForumBtn.setOnClickListener(this);
    }

    /**
     * 根据获取左右，更新悬浮窗口状态； true 设置左，false 右
     */
    public void initStatus(boolean isLeft) {
        // Always starts in INITIAL, so the buttons show and the 3 s collapse timer is armed.
        status = FloatViewStatus.RECORDING_INITIAL;
        if (isLeft) {
            location = Location.LEFT;
            nearLeft();
        } else {
            location = Location.RIGHT;
            nearRight();
        }
    }

    public void refreshStatus() {
        // The side comes from a stored preference and the state from whether the recorder is
        // running: FOCUS if it is, INITIAL if not.
        boolean isLeft = PreferencesUtils.getBoolean(mContext, "floatviewlocation");
        if (isLeft) {
            location = Location.LEFT;
        } else {
            location = Location.RIGHT;
        }
        boolean isRecording = RecPlay.Recorder.isRecording();
        refreshStatus(isRecording, location == Location.LEFT);
    }

    public void refreshStatus(boolean isLeft) {
        // Wakes a faded timer back to FOCUS, which also arms a new 5 s fade; any other status is
        // redrawn unchanged, and a null status throws in the switch.
        if (status == FloatViewStatus.RECORDING_UNFOCUS) {
            status = FloatViewStatus.RECORDING_FOCUS;
        }
        if (isLeft) {
            nearLeft();
        } else {
            nearRight();
        }
    }

    /**
     * For example isRecording true and isLeft false gives FOCUS on the right: the timer cell
     * shows, a 5 s fade is armed and the tick starts if it is not running.
     */
    public void refreshStatus(boolean isRecording, boolean isLeft) {
        LogUtils.d(TAG, "isRecording = " + isRecording + ", isLeft = " + isLeft);
        if (isRecording) {
            status = FloatViewStatus.RECORDING_FOCUS;
        } else {
            status = FloatViewStatus.RECORDING_INITIAL;
        }
        if (isLeft) {
            nearLeft();
        } else {
            nearRight();
        }
    }

    /**
     * 将悬浮窗口贴近左边
     */
    private void nearLeft() {
        // The log reads status.toString(), so status must already be set whenever location is.
        if (location != null) {
            LogUtils.d(TAG, "nearLeft Location = " + location.toString() + " , state = " + status.toString());
        }
        // Stored so the timers and later refreshes redraw on this side.
        location = Location.LEFT;
        mLeftControllerLayout.setVisibility(View.VISIBLE);
        mRightControllerLayout.setVisibility(View.GONE);
        switch (status) {
            case RECORDING_INITIAL:
                leftInitial();
                break;
            case RECORDING_LOGO:
                leftLogo();
                break;
            case RECORDING_FOCUS:
                leftRecordFocus();
                break;
            case RECORDING_UNFOCUS:
                leftRecordUnfocus();
                break;
            case RECORDING_STOP:
                leftRecordStop();
                break;
            case RECORDING_FINISH:
                leftRecordFinish();
                break;
            default:
                break;
        }
    }

    /**
     * 将悬浮窗口贴近右边
     */
    private void nearRight() {
        // Same logging as nearLeft, but it prints to standard output as well as going through
        // LogUtils below.
        if (location != null) {
              System.out.println("nearRight Location = " + location.toString() + " , state = " + status.toString());
        }
        location = Location.RIGHT;
        mLeftControllerLayout.setVisibility(View.GONE);
        mRightControllerLayout.setVisibility(View.VISIBLE);
        LogUtils.d(TAG, "status == " + status);

        switch (status) {
            case RECORDING_INITIAL:
                rightInitial();
                break;
            case RECORDING_LOGO:
                rightLogo();
                break;
            case RECORDING_FOCUS:
                rightRecordFocus();
                break;
            case RECORDING_UNFOCUS:
                rightRecordUnfocus();
                break;
            case RECORDING_STOP:
                rightRecordStop();
                break;
            case RECORDING_FINISH:
                rightRecordFinish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the logo and three buttons, arms the 3 s collapse to LOGO and reports 4 cells; a
     * running tick is cancelled, but the time text is left as it is.
     */
    private void rightInitial() {
        LogUtils.d(TAG, "right Initial");
        mRightStopRecordBtn.setVisibility(View.GONE);
        mRightOtherControlLayout.setVisibility(View.VISIBLE);
        mRightTipsImg.setVisibility(View.VISIBLE);
        mRightRecordStatusLayout.setVisibility(View.GONE);

        mHandler.postDelayed(threeSecondsRunnable, 3000l);
        if (null != mCallback) {
            mCallback.refreshLoaction(4);
        }
        if (isRecordTime) {
            mHandler.removeCallbacks(oneSecondsRunnable);
            isRecordTime = false;
        }
    }

    /**
     * Logo only, reported as 1 cell; no timer is armed, so it stays until moveSmallRange or a
     * refresh changes the status.
     */
    private void rightLogo() {
        LogUtils.d(TAG, "right Logo");
        mRightStopRecordBtn.setVisibility(View.GONE);
        mRightOtherControlLayout.setVisibility(View.GONE);
        mRightTipsImg.setVisibility(View.VISIBLE);
        mRightRecordStatusLayout.setVisibility(View.GONE);
        if (null != mCallback) {
            mCallback.refreshLoaction(1);
        }
    }

    /**
     * The timer cells sit in mView, outside the controllers, so hiding a controller does not hide
     * them; this method hides the left cell itself.
     */
    private void rightRecordFocus() {
        LogUtils.d(TAG, "right Record Focus");
        mRightRecordStatusLayout.setBackgroundDrawable(rightFocusDrawable);
        mRightOtherControlLayout.setVisibility(View.GONE);
        mRightStopRecordBtn.setVisibility(View.GONE);
        mLeftRecordStatusLayout.setVisibility(View.GONE);
        mRightRecordStatusLayout.setVisibility(View.VISIBLE);
        mRightTipsImg.setVisibility(View.GONE);

        // Every focus redraw posts another 5 s fade; the tick starts one second later if none is
        // running.
        mHandler.postDelayed(fiveSecondsRunnable, 5000l);
        if (!isRecordTime) {
            mHandler.postDelayed(oneSecondsRunnable, 1000l);
            isRecordTime = true;
        }
        if (null != mCallback) {
            mCallback.refreshLoaction(1);
        }
    }

    /**
     * Swaps in the dim background; no timer is armed, so it stays until moveSmallRange or
     * refreshStatus(boolean) wakes it.
     */
    private void rightRecordUnfocus() {
        LogUtils.d(TAG, "right Record UnFocus");
        mRightRecordStatusLayout.setBackgroundDrawable(rightUnfocusDrawable);
        mRightOtherControlLayout.setVisibility(View.GONE);
        mRightStopRecordBtn.setVisibility(View.GONE);
        mLeftRecordStatusLayout.setVisibility(View.GONE);
        mRightRecordStatusLayout.setVisibility(View.VISIBLE);
        mRightTipsImg.setVisibility(View.GONE);
        if (null != mCallback) {
            mCallback.refreshLoaction(1);
        }
    }

    /**
     * Shows only the stop button and arms the 3 s return to FOCUS; the host callback is not
     * called, so it keeps the previous cell count.
     */
    private void rightRecordStop() {
        LogUtils.d(TAG, "right Record stop");
        mRightStopRecordBtn.setVisibility(View.VISIBLE);
        mRightOtherControlLayout.setVisibility(View.GONE);
        mRightTipsImg.setVisibility(View.GONE);
        mRightRecordStatusLayout.setVisibility(View.GONE);
        mHandler.postDelayed(threeSecondsRunnable, 3000l);
    }

    /**
     * Shows the logo and buttons like INITIAL but arms the 2 s change to INITIAL instead of the 3
     * s collapse.
     */
    private void rightRecordFinish() {
        LogUtils.d(TAG, "right Record finish");
        mRightOtherControlLayout.setVisibility(View.VISIBLE);
        mRightStopRecordBtn.setVisibility(View.GONE);
        mRightRecordStatusLayout.setVisibility(View.GONE);
        mRightTipsImg.setVisibility(View.VISIBLE);
        mHandler.postDelayed(twoSecondsRunnable, 2000l);
        if (null != mCallback) {
            mCallback.refreshLoaction(4);
        }
        LogUtils.d("test", "isRecordTime == " + isRecordTime);
    }

    /**
     * Mirrors rightInitial on the left set: 4 cells, 3 s collapse, tick cancelled.
     */
    private void leftInitial() {
        LogUtils.d(TAG, "left Initial");
        mLeftStopRecordBtn.setVisibility(View.GONE);
        mLeftRecordStatusLayout.setVisibility(View.GONE);
        mLeftOtherControlLayout.setVisibility(View.VISIBLE);
        mLeftTipsImg.setVisibility(View.VISIBLE);

        mHandler.postDelayed(threeSecondsRunnable, 3000l);
        if (null != mCallback) {
            mCallback.refreshLoaction(4);
        }
        if (isRecordTime) {
            mHandler.removeCallbacks(oneSecondsRunnable);
            isRecordTime = false;
        }
    }

    private void leftLogo() {
        LogUtils.d(TAG, "left Logo");
        mLeftStopRecordBtn.setVisibility(View.GONE);
        mLeftRecordStatusLayout.setVisibility(View.GONE);
        mLeftOtherControlLayout.setVisibility(View.GONE);
        mLeftTipsImg.setVisibility(View.VISIBLE);
        if (null != mCallback) {
            mCallback.refreshLoaction(1);
        }
    }

    /**
     * Mirrors rightRecordFocus and hides the right timer cell, which its controller's visibility
     * does not cover.
     */
    private void leftRecordFocus() {
        LogUtils.d(TAG, "left Record Focus");
        mLeftRecordStatusLayout.setBackgroundDrawable(leftFocusDrawable);
        mLeftOtherControlLayout.setVisibility(View.GONE);
        mLeftStopRecordBtn.setVisibility(View.GONE);
        mRightRecordStatusLayout.setVisibility(View.GONE);
        mLeftRecordStatusLayout.setVisibility(View.VISIBLE);
        mLeftTipsImg.setVisibility(View.GONE);
        mHandler.postDelayed(fiveSecondsRunnable, 5000l);
        if (!isRecordTime) {
            mHandler.postDelayed(oneSecondsRunnable, 1000l);
            isRecordTime = true;
        }
        if (null != mCallback) {
            mCallback.refreshLoaction(1);
        }
    }

    /**
     * Dim left timer cell with no timer armed; it waits for moveSmallRange or a refresh.
     */
    private void leftRecordUnfocus() {
        LogUtils.d(TAG, "left Record unFocus");
        mLeftRecordStatusLayout.setBackgroundDrawable(leftUnfocusDrawable);
        mLeftOtherControlLayout.setVisibility(View.GONE);
        mLeftStopRecordBtn.setVisibility(View.GONE);
        mRightRecordStatusLayout.setVisibility(View.GONE);
        mLeftRecordStatusLayout.setVisibility(View.VISIBLE);
        mLeftTipsImg.setVisibility(View.GONE);
        if (null != mCallback) {
            mCallback.refreshLoaction(1);
        }
    }

    /**
     * Left stop button only, back to FOCUS after 3 s.
     */
    private void leftRecordStop() {
        LogUtils.d(TAG, "left Record stop");
        mLeftOtherControlLayout.setVisibility(View.GONE);
        mLeftStopRecordBtn.setVisibility(View.VISIBLE);
        mLeftRecordStatusLayout.setVisibility(View.GONE);
        mLeftTipsImg.setVisibility(View.GONE);
        mHandler.postDelayed(threeSecondsRunnable, 3000l);
    }

    /**
     * Mirrors rightRecordFinish on the left set.
     */
    private void leftRecordFinish() {
        LogUtils.d(TAG, "left Record Finish");
        mLeftStopRecordBtn.setVisibility(View.GONE);
        mLeftOtherControlLayout.setVisibility(View.VISIBLE);
        mLeftTipsImg.setVisibility(View.VISIBLE);
        mLeftRecordStatusLayout.setVisibility(View.GONE);
        mHandler.postDelayed(twoSecondsRunnable, 2000l);
        if (null != mCallback) {
            mCallback.refreshLoaction(4);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == mRightStartRecordBtn || v == mLeftStartRecordBtn) {
            // A result of -1 or less from isSupported ends the click with no feedback.
            if (RecPlay.Recorder.isSupported() <= -1) {
                return;
            }
            boolean isRecording = RecPlay.Recorder.isRecording();
            if (!isRecording) {
                // Starts only when not already recording; the view changes later, in
                // onRecordingStarted, not here.
                boolean startRecording = RecPlay.Recorder.startRecording();
                if(startRecording) {
                    RecPlay.getSdkDbManager().updateDbWithHandRecord();
                }
            }

        } else if (v == mRightStopRecordBtn || v == mLeftStopRecordBtn) {
            LogUtils.d("LYCore.Recorder.isRecording() = " + RecPlay.Recorder.isRecording());
            if (RecPlay.Recorder.isRecording()) {
                long time = RecPlay.Recorder.getRecTime();
                // Under 10000 ms the recording keeps running and the view is forced back to FOCUS;
                // from 10000 ms on, stopRecording runs and onRecordingStopped resets the view.
                if (MIN_REC_TIME * 1000 > time) {
                    // 当前视频时间小于10s时，不允许退出录制
                    status = FloatViewStatus.RECORDING_FOCUS;
                    // Remaining seconds: at 3400 ms, 10000 - 3400 = 6600, long division by 1000
                    // gives 6, plus 0.5 gives 6.5, which rounds to 7.
                    CharSequence tips = getResources().getString(R.string.record_remain_second_tips, Math.round((MIN_REC_TIME * 1000 - time) / 1000 + 0.5f));
                    ToastUtils.showToast(mContext, tips.toString(), Toast.LENGTH_SHORT);
                    if (location == Location.RIGHT) {
                        nearRight();
                    } else if (location == Location.LEFT) {
                        nearLeft();
                    }

                } else {
                    // 当前视频时间>=10s时，停止录制
                    RecPlay.Recorder.stopRecording();

                }
            }

        } else if (v == mRightShareVideoBtn || v == mLeftShareVideoBtn) {
            // A new RecPlayUI is built on every click; share passes 1 and join passes 4 to showUI.
            RecPlayUI recPlayUI = new RecPlayUI(mContext);
            recPlayUI.showUI(1, null);
        } else if (v == mLeftJoinForumBtn || v == mRightJoinForumBtn) {
            RecPlayUI recPlayUI = new RecPlayUI(mContext);
            recPlayUI.showUI(4, null);
        }
    }

    /**
     * Called from onRecordingStarted on the main thread; redraws only once a location is set.
     */
    public void startRecordingUI() {
        status = FloatViewStatus.RECORDING_FOCUS;
        if (location == Location.RIGHT) {
            nearRight();
        } else if (location == Location.LEFT) {
            nearLeft();
        }
    }

    public void stopRecordingUI() {
        // Going to INITIAL cancels the tick inside the initial methods when location is set, then
        // both time labels go back to "00:00".
        status = FloatViewStatus.RECORDING_INITIAL;
        if (location == Location.RIGHT) {
            nearRight();
        } else if (location == Location.LEFT) {
            nearLeft();
        }
        mRightRecordStatusText.setText("00:00");
        mLeftRecordStatusText.setText("00:00");
    }

    /**
     * Clears the three state timers only; the one-second tick keeps running, and releaseFloatView
     * removes it separately.
     */
    public void removeAllCallBacks() {
        mHandler.removeCallbacks(fiveSecondsRunnable);
        mHandler.removeCallbacks(twoSecondsRunnable);
        mHandler.removeCallbacks(threeSecondsRunnable);
    }

    public void moveSmallRange() {
        // LOGO expands to INITIAL and FOCUS or UNFOCUS shows STOP; other states redraw unchanged,
        // and a null location falls to the right side.
        if (status == FloatViewStatus.RECORDING_LOGO) {
            status = FloatViewStatus.RECORDING_INITIAL;
        } else if (status == FloatViewStatus.RECORDING_FOCUS || status == FloatViewStatus.RECORDING_UNFOCUS) {
            status = FloatViewStatus.RECORDING_STOP;
        }
        if (location == Location.LEFT) {
            nearLeft();
        } else {
            nearRight();
        }
    }

    /**
     * Redraws the current status in place; for INITIAL, FOCUS, STOP and FINISH the redraw also
     * posts their timers again.
     */
    protected void refreshFloatView() {
        if (location == Location.RIGHT) {
            nearRight();
        } else if (location == Location.LEFT) {
            nearLeft();
        }
    }

    /**
     * Returns the top edge, in pixels, of the visible display frame of this view's window.
     */
    public int getStatusBarHeight() {
        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * This must be called when the view is discarded, so that the recorder stops calling back into
     * it and no timer or time tick keeps running for it.
     */
    protected void releaseFloatView() {
        RecPlay.Recorder.unRegisterListener(recorderListener);
        removeAllCallBacks();
        // The tick is removed here because removeAllCallBacks leaves it; clearing the flag lets a
        // later focus start it again.
        mHandler.removeCallbacks(oneSecondsRunnable);
        isRecordTime = false;
    }
}
