/*
 * Touch listener that detects a tap on a view's right compound drawable and hands it to
 * onDrawableTouch. The drawable and its bounds are read once in the constructor, so the listener
 * must be created after the drawable is set on the view. Only ACTION_DOWN events whose x falls
 * within the drawable's width from the right padding edge, widened by fuzz pixels, are passed on;
 * all other touches return false.
 */
package com.valdanix.kungfupig.base;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public abstract class OnRightDrawableOnTouchListener implements View.OnTouchListener {
	private static final String TAG = "OnRightDrawableOnTouchListener";
	
	/**
	 * Tolerance in pixels around the hit zone. Example: view width 400, right padding 10, icon 40
	 * wide gives x from 330 to 410.
	 */
	private int fuzz = 20;
	Drawable drawable;
	Rect bounds;
	
	public OnRightDrawableOnTouchListener(Drawable d) {
		drawable = d;
	}
	
	public OnRightDrawableOnTouchListener(EditText view) {
		Drawable[] drawables = view.getCompoundDrawables();
		if(drawables != null && drawables.length == 4) {
			this.drawable = drawables[2];
		}

		// With no right drawable the bounds are empty, and onTouch ignores every event because
		// drawable is null.
		if(drawable != null)
		   this.bounds = drawable.getBounds();
        else
            this.bounds = new Rect(0,0,0,0);
	}
	
	public OnRightDrawableOnTouchListener(TextView view) {
		Drawable[] drawables = view.getCompoundDrawables();
		if(drawables != null && drawables.length == 4) {
			this.drawable = drawables[2];
		}
		if(drawable != null)
			this.bounds = drawable.getBounds();
		else
			this.bounds = new Rect(0,0,0,0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(drawable != null) {
				final int x = (int)event.getX();
				if(bounds != null) {
					// only the horizontal position decides whether the right drawable was touched
					if (x >= (v.getWidth() - v.getPaddingRight() - bounds.width() - fuzz)
							&& x <= (v.getWidth() - v.getPaddingRight() + fuzz)) {
					    // Whatever onDrawableTouch returns becomes onTouch's result; true would
					    // consume the event so the view's own handling does not run.
					    return onDrawableTouch(event);
					}
				}
			}
		}
		return false;
	}
	
	public abstract boolean onDrawableTouch(final MotionEvent event);
	
	@Override
	protected void finalize() throws Throwable {
		drawable = null;
		bounds = null;
		super.finalize();
	}
}
