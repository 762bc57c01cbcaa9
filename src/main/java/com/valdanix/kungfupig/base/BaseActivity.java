/*
 * Base for screens with the sliding menu. onCreate sets the title, installs a menu frame as the
 * behind view, and attaches or finds the MenuFragment in it. initData reads from the intent
 * whether the screen shows the menu or acts as a child screen.
 */
package com.valdanix.kungfupig.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.ui.MenuFragment;

/**
 * Puts the MenuFragment behind the content as the sliding menu and keeps the "showmenu" flag.
 */
public abstract class BaseActivity extends SlidingFragmentActivity {

	private int mTitleRes;
	protected ListFragment mFrag;
	/**
	 * False for screens opened from another screen: their menu button goes back instead.
	 */
	protected boolean mShowMenu = true;

	public Handler handler = new Handler();

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);

		FrameLayout menuFrame = new FrameLayout(this);
		menuFrame.setId(R.id.menu_frame);
		setBehindContentView(menuFrame);
		// Only a fresh start adds the fragment; after recreation the fragment manager restores it
		// in the frame, so it is looked up instead of being added twice.
		if (savedInstanceState == null) {
			mFrag = new MenuFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mFrag).commit();
			// Runs the commit at once, so mFrag is attached before subclasses continue their
			// onCreate.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			mFrag = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
	}

	public ListFragment getMenuFragment() {
		return mFrag;
	}

	public void initData(Intent intent) {
		// A null intent or a missing extra keeps the menu.
		mShowMenu = intent == null || intent.getBooleanExtra("showmenu", true);
	}
}
