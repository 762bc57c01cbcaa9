/*
 * EditText that shows a clear icon at its right edge while it holds text and empties the field
 * when that icon is tapped. The compound drawables present at construction are saved in drawables
 * and restored whenever the icon is removed. A TextWatcher adds or removes the icon as text
 * appears or empties, and setEnabled updates it when the enabled state changes. The enableClear
 * attribute (default true) turns this behaviour off in the watcher and setEnabled. Without an
 * explicit background attribute the field's background is made transparent.
 */
package com.valdanix.kungfupig.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import com.valdanix.kungfupig.R;

public class CustomEditTextView  extends EditText{
    private static final String TAG = "CustomEditTextView";

    /**
     * Set from the customEditView_enableClear attribute; when false, neither the text watcher nor
     * setEnabled adds the icon.
     */
    private boolean enableClear;
    /**
     * Snapshot of the left, top, right and bottom compound drawables, taken once in init; index 2
     * is put back whenever the clear icon goes away.
     */
    private Drawable[] drawables;

	/**
	 * This constructor skips setDefaultBackground, so the standard EditText background is kept.
	 */
	public CustomEditTextView(Context context) {
		super(context);
		
        init(context, null);
	}

    public CustomEditTextView(Context context, AttributeSet attr) {
        super(context, attr);
        setDefaultBackground(attr);
        init(context, attr);
    }

    public CustomEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultBackground(attrs);
        init(context, attrs);
    }

    /**
     * Scans raw attribute names for "background", ignoring case; only when none is found, or there
     * are no attributes, is the background set to transparent, so an XML background always wins.
     */
    private void setDefaultBackground(AttributeSet attrs) {
        if (attrs != null) {
            boolean exist = false;
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i) != null && attrs.getAttributeName(i).equalsIgnoreCase("background")) {
                    exist = true;
                    break;
                }
            }
            if (!exist) setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }
    
    private void init(Context context, AttributeSet attrs) {
    	// In the layout editor preview the setup is skipped, leaving enableClear false and
    	// drawables unset.
    	if(!isInEditMode()) {
    		// 초기에 기본값으로 설정한다.
    		enableClear = true;
    		
    		// The original compound drawables saved below are restored whenever the clear icon is
    		// removed.
    		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.customEditView);
    		// enableClear stays true when the attribute is absent.
    		if(typedArray.hasValue(R.styleable.customEditView_enableClear)) {
    			enableClear = typedArray.getBoolean(R.styleable.customEditView_enableClear, true);
    		}
    		// The TypedArray must be recycled once its values are read.
    		typedArray.recycle();
    		
    		// 저장한다.
    		drawables = getCompoundDrawables();

    		
    		
    		// 텍스트 변경 리스너
    		this.addTextChangedListener(new TextWatcher() {
				// Non-null while this watcher's icon is showing, so the icon and touch listener
				// are not rebuilt on every keystroke.
				private Drawable cancel;
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(enableClear) {
						// Empty text restores the saved drawables and drops the touch listener, so
						// taps no longer clear anything.
						if(s.toString().equals("")) {
							setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
							setOnTouchListener(null);
							cancel = null;
						} else {
							// A disabled field gets no clear icon; setEnabled(true) adds it.
							if(cancel == null && isEnabled()) {
								cancel = getResources().getDrawable(R.drawable.icon_no);
								// The icon is installed before the listener is built because the
								// listener reads the right drawable's bounds in its constructor.
								setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], cancel, drawables[3]);
								// 오른쪽 아이콘 터치 시 텍스트 삭제
								setOnTouchListener(new OnRightDrawableOnTouchListener(CustomEditTextView.this) {
									@Override
									public boolean onDrawableTouch(MotionEvent event) {
										setText("");
										// Returning false lets the EditText still handle the touch
										// normally, such as placing the cursor.
										return false;
									}
								});
							}
						}
					}
				}
			});

    		// 초기 텍스트가 있으면 삭제 아이콘 표시
    		if(getText().toString()!=null && !getText().toString().trim().equals("")) {

                Log.e(TAG,"getText() : " + getText().toString());
    			// Covers text present when init runs; the watcher's cancel field is still null, so
    			// the next edit installs a fresh icon and listener.
    			setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], getResources().getDrawable(R.drawable.icon_no), drawables[3]);
				// 오른쪽 아이콘 터치 시 텍스트 삭제
    			setOnTouchListener(new OnRightDrawableOnTouchListener(CustomEditTextView.this) {
					@Override
					public boolean onDrawableTouch(MotionEvent event) {
                        setText("");
						return false;
					}
				});
    		}
    	}
    }
    
    /**
     * A null argument installs a listener that clears the text on ACTION_DOWN.
     */
    protected void changeOnTouchListener(OnRightDrawableOnTouchListener onTouchListener) {
    	if(onTouchListener != null)
    		setOnTouchListener(onTouchListener);
    	else {
    		setOnTouchListener(new OnRightDrawableOnTouchListener(this) {
				@Override
				public boolean onDrawableTouch(MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN: setText(""); break;
					}
					return false;
				}
			});
    	}
    }

    @Override
    public void setEnabled(boolean enabled) {
    	// Enabling a field that holds text shows the icon. Enabling an empty field, disabling, or
    	// enableClear being false restores the saved drawables and removes the listener.
    	// super.setEnabled then applies the new state.
    	if(enableClear && enabled) {
    		String text = getText().toString();
            if(text != null && text.length() != 0 && enabled) {
                setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], getResources().getDrawable(R.drawable.icon_no), drawables[3]);
                // 오른쪽 아이콘 터치 시 텍스트 삭제
                setOnTouchListener(new OnRightDrawableOnTouchListener(CustomEditTextView.this) {
                    @Override
                    public boolean onDrawableTouch(MotionEvent event) {
                        setText("");
                        return false;
                    }
                });
            } else {
                setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                setOnTouchListener(null);
            }
    	} else {
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            setOnTouchListener(null);
        }

        super.setEnabled(enabled);
    }
	
}
