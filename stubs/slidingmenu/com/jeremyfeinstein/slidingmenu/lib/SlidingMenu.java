/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no reachable
 * registry serves. Written for this project from its callers: it holds only the members the app
 * calls. The menu view lies behind the content; opening slides the content aside to reveal it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	/** Draws a frame of the sliding with the fraction the menu is open (0 closed, 1 open). */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private CanvasTransformer mBehindTransformer;
	private CanvasTransformer mAboveTransformer;
	private float mBehindScrollScale = 0.33f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private float mPercentOpen;
	private float mDragStartX = -1;
	private ValueAnimator mAnimator;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setPercentOpen(0);
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		setPercentOpen(mPercentOpen);
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mBehindTransformer = transformer;
	}

	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		mAboveTransformer = transformer;
	}

	/**
	 * Here any opening above 0, even in the middle of a drag or an animation, counts as showing;
	 * the library answers from the position the menu is settling to.
	 */
	public boolean isMenuShowing() {
		return mPercentOpen > 0;
	}

	public void showMenu(boolean animate) {
		slideTo(1, animate);
	}

	public void showContent(boolean animate) {
		slideTo(0, animate);
	}

	/** How far the content moves aside when the menu is open: all but a strip of it stays. */
	private int behindWidth() {
		// The open menu leaves a fixed 60 dp strip of content, and there is no setBehindOffset; in
		// the library the offset is 0 unless that method or the behindOffset attribute sets it.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return width - (int) (60 * getResources().getDisplayMetrics().density);
	}

	private int marginWidth() {
		return (int) (48 * getResources().getDisplayMetrics().density);
	}

	private void slideTo(float target, boolean animate) {
		if (mAnimator != null)
			mAnimator.cancel();
		if (!animate) {
			setPercentOpen(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mPercentOpen, target);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPercentOpen((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setPercentOpen(float percent) {
		mPercentOpen = Math.max(0, Math.min(1, percent));
		int width = behindWidth();
		mAbove.setTranslationX(mPercentOpen * width);
		mBehind.setTranslationX(-(1 - mPercentOpen) * width * mBehindScrollScale);
		mBehind.setVisibility(mPercentOpen > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDragStartX = -1;
			if (isMenuShowing() ? ev.getX() >= mAbove.getTranslationX()
					: mTouchModeAbove == TOUCHMODE_MARGIN && ev.getX() <= marginWidth())
				mDragStartX = ev.getX() - mPercentOpen * behindWidth();
		}
		return mDragStartX >= 0 && ev.getAction() != MotionEvent.ACTION_DOWN;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragStartX < 0)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setPercentOpen((ev.getX() - mDragStartX) / behindWidth());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragStartX = -1;
			slideTo(mPercentOpen > 0.5f ? 1 : 0, true);
			break;
		}
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		CanvasTransformer transformer = child == mBehind ? mBehindTransformer : mAboveTransformer;
		if (transformer == null || (child == mAbove && mPercentOpen == 0))
			return super.drawChild(canvas, child, drawingTime);
		int save = canvas.save();
		transformer.transformCanvas(canvas, mPercentOpen);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		return more;
	}
}
