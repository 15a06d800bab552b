/*
 * Vertical layout that stacks a header above a scrollable view built by the subclass, and turns a
 * downward drag at that view's top into a refresh request. onInterceptTouchEvent claims the
 * gesture once the finger has moved down past the touch slop while isReadyForPull is true.
 * onTouchEvent then moves the header by half the drag and switches between the pull and release
 * states. Lifting in the release state calls setRefreshing, which shows the whole header and calls
 * the listener; the caller must call onRefreshComplete to hide it again. Touch handling is off
 * while refreshing.
 */
package com.ZaldaTo.ui.pull.lib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZaldaTo.ui.R;

/**
 * 下拉刷新：头部在可刷新的 View 上方，平时用负的 topMargin 藏起来，
 * View 在顶部时下拉露出头部，拉过头部高度后松手即刷新
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * Values held in mState; only onTouchEvent, setRefreshing and resetHeader change it.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	/**
	 * Drag distance is divided by this, so the header moves half as far as the finger.
	 */
	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private View mHeader;
	private TextView mHeaderText;
	private ImageView mHeaderImage;
	private ProgressBar mHeaderProgress;
	/**
	 * Natural header height from the constructor's measure pass; both the hidden offset and the
	 * release threshold use it.
	 */
	private int mHeaderHeight;
	private int mState = PULL_TO_REFRESH;
	private int mTouchSlop;
	private float mDownY;
	private boolean mBeingDragged;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Inflated with this as the parent so it gets LinearLayout params, which setHeaderOffset
		// casts and edits; attachToRoot false leaves the adding to the addView call below.
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		// Called from the base constructor, before any subclass field initializers run, so
		// implementations must not rely on their own fields.
		mRefreshableView = createRefreshableView(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		Drawable headerBg = a.getDrawable(R.styleable.PullToRefresh_headerBackground);
		if (headerBg != null) {
			mHeader.setBackgroundDrawable(headerBg);
		}
		ColorStateList textColor = a.getColorStateList(R.styleable.PullToRefresh_headerTextColor);
		if (textColor != null) {
			mHeaderText.setTextColor(textColor);
		}
		Drawable viewBg = a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground);
		if (viewBg != null) {
			mRefreshableView.setBackgroundDrawable(viewBg);
		}
		a.recycle();

		addView(mHeader);
		// Height 0 with weight 1 makes the view take all the height left under the header.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		// Measured unconstrained so the height is known before any layout pass; resetHeader then
		// hides the header by exactly that amount.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		resetHeader();
	}

	/** 创建可刷新的 View */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** View 是否已在顶部，可以开始下拉 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** 显示刷新中的头部并通知监听者 */
	public void setRefreshing() {
		// Repeat calls while refreshing are ignored, so the listener runs once per refresh.
		if (mState == REFRESHING) {
			return;
		}
		mState = REFRESHING;
		setHeaderOffset(0);
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		resetHeader();
	}

	private void resetHeader() {
		mState = PULL_TO_REFRESH;
		// A top margin of minus the header height pushes the header fully above the view.
		setHeaderOffset(-mHeaderHeight);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderImage.setRotation(0);
		mHeaderProgress.setVisibility(View.GONE);
	}

	private void setHeaderOffset(int topMargin) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.topMargin = topMargin;
		mHeader.setLayoutParams(lp);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting while refreshing leaves every touch to the child view.
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move larger than the slop counts, and only while the child is at its
			// top; upward moves and small jitters stay with the child.
			if (event.getY() - mDownY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			break;
		}
		// Once this is true the parent takes over the gesture, and later events go to
		// onTouchEvent.
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			// Claiming the down event keeps the rest of the gesture coming here when no child took
			// it.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Example: a 60 px header and a finger 130 px below the down point give offset 65, top
			// margin 5 and the release state; an upward drag clamps to 0 and keeps the header
			// hidden.
			int offset = (int) Math.max(0, (event.getY() - mDownY) / FRICTION);
			setHeaderOffset(offset - mHeaderHeight);
			int state = offset >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
			if (state != mState) {
				mState = state;
				mHeaderText.setText(state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
				mHeaderImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			// Cancel is treated like a lift, so a drag past the threshold still starts a refresh.
			if (mState == RELEASE_TO_REFRESH) {
				setRefreshing();
			} else {
				resetHeader();
			}
			return true;
		}
		return false;
	}

	public interface OnRefreshListener {
		void onRefresh();

		void onLoading();
	}
}
