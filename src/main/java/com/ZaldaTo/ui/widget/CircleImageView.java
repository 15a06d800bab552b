/*
 * ImageView that clips its drawing to the largest circle centred in the view and can stroke a ring
 * over it. The ring is drawn only when mHaveBorder is set and the width is positive; the
 * constructor sets the flag from the XML width, while each setter changes one value and redraws.
 */
package com.ZaldaTo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ZaldaTo.ui.R;

/**
 * 圆形图片，可带边框
 */
public class CircleImageView extends ImageView {
	private int mBorderWidth;
	private int mBorderColor = Color.WHITE;
	private boolean mHaveBorder;
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClip = new Path();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
		a.recycle();
		mHaveBorder = mBorderWidth > 0;
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setBorderWidth(int width) {
		mBorderWidth = width;
		invalidate();
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
		invalidate();
	}

	public void setHaveBorder(boolean haveBorder) {
		mHaveBorder = haveBorder;
		invalidate();
	}

	/**
	 * 显示本地图片文件；路径为空或解码失败时显示默认头像
	 */
	public void setImageBitmap(String path) {
		// decodeFile returns null for a missing or unreadable file, and that case falls back to
		// the default head icon.
		Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			setImageResource(R.drawable.user_default_head_icon);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is half the shorter side: a 100 by 80 view gives centre 50,40 and radius 40.
		float radius = Math.min(cx, cy);
		mClip.reset();
		mClip.addCircle(cx, cy, radius, Path.Direction.CW);
		// Save and restore keep the circular clip from limiting the ring drawn afterwards.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
		if (mHaveBorder && mBorderWidth > 0) {
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// Pulling the radius in by half the stroke keeps the ring inside the clip circle:
			// width 4 on radius 40 strokes from 36 to 40.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}
}
