/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no reachable registry
 * serves. Written for this project from its callers: the activity's content goes above the
 * SlidingMenu, the behind view below it.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The params are dropped and the content always fills the menu, whereas the library passes
		// them on to the activity's own setContentView.
		mSlidingMenu.setContent(view);
	}

	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** The screens draw their own title bar inside the content, so it slides with it anyway. */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}

	public void showMenu() {
		mSlidingMenu.showMenu(true);
	}

	public void showContent() {
		mSlidingMenu.showContent(true);
	}

}
