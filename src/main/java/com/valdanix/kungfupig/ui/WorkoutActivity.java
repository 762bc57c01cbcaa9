/*
 * Shows a pager with one WorkoutFragment per entry of MainActivity.TECH_TYPES and feeds the
 * visible fragment its transaction data. Data moves through two delayed runnables on the inherited
 * handler. userChangeRunnable reloads mTData for the email in PersonalSetting and then schedules
 * pageChangeRunnable, which hands the current page's entry of mTData to that page's fragment.
 * notifyChangedUser and notifyChangedPage each cancel both runnables before posting, so rapid page
 * changes deliver data only for the last one. Clicks and delete results are passed on to the
 * current fragment, and the avatar is read again from PersonalSetting on create, on resume and
 * after a profile change.
 */
package com.valdanix.kungfupig.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAnimation;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.TransactionListData;

import java.util.ArrayList;

public class WorkoutActivity extends CustomAnimation
{
	/**
	 * This is the key of the TECH_MODE extra; initData reads the same "mode" key written out as a
	 * literal.
	 */
	final public static String INTENT_PARAM_MODE = "mode";
	
	TextView mTitleView;
	ViewPager mPager;
	TechPagerAdapter mAdapter;
	
	/**
	 * These are delays in milliseconds for handler.postDelayed: a page switch waits half a second,
	 * and the first data load waits one second.
	 */
	private static final int DELAY_PAGE_TIME = 500;
	private static final int DELAY_USER_TIME = 1000;
	
	public static final int ACTION_INIT_USER = 1;
	public static final int ACTION_DONE_USER = 2;
	public static final int ACTION_CHANGED_PAGE = 3;
	public static final int ACTION_CHANGED_USER = 4;
	TransactionListData mTData;
	
	Runnable userChangeRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			loadData();
			// The data is reloaded first, so pageChangeRunnable, 100 ms later, hands out the new
			// mTData.
			notifyChangedPage(mPager.getCurrentItem(), 100);
		}

	};
	
	Runnable pageChangeRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			int pos = mPager.getCurrentItem();
			Fragment fragment = mAdapter.getItem(pos);
			
			// Nothing is handed over until loadData has set mTData. The fragment at pos receives
			// the entry at the same index, so page order and data order must agree.
			if(fragment instanceof WorkoutFragment && mTData != null)
			{
				WorkoutFragment f = (WorkoutFragment)fragment;
				f.setTransactionData(mTData.getTransactionData(pos));
			}
		}

	};

	public WorkoutActivity()
	{
		super(R.string.title_pager,
				new SlidingMenu.CanvasTransformer()
				{
					@Override
					public void transformCanvas(Canvas canvas, float percentOpen)
					{
						canvas.scale((float) (0.8 + percentOpen * 0.2), (float) (0.8 + percentOpen * 0.2), canvas.getWidth() / 2, canvas.getHeight() / 2);
					}
				}, new SlidingMenu.CanvasTransformer()
				{
					@Override
					public void transformCanvas(Canvas canvas, float percentOpen)
					{
						canvas.scale((float) (0.5 + percentOpen * 0.5), (float) (0.5 + percentOpen * 0.5), 0, canvas.getHeight() / 2);
					}
				});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout);

		mTitleView = (TextView) findViewById(R.id.txtTitle);
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mAdapter = new TechPagerAdapter(getSupportFragmentManager());
		
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			
			@Override
			public void onPageSelected(int position)
			{
				// Only page 0 lets margin swipes open the sliding menu; on later pages only the
				// pager takes swipes.
				switch (position)
				{
					case 0:
					{
						getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
						break;
					}
					default:
					{
						getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
						break;
					}
				}
				
				notifyChangedPage(position, DELAY_PAGE_TIME);
			}

			@Override
			@SuppressLint("NewApi")
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				Log.i("ViewPager", position + "/" + positionOffset + "/" + positionOffsetPixels);
				// The title fades and shrinks to nothing over the first half of a swipe and grows
				// back over the second half: an offset of 0.25 gives 0.5, 0.5 gives 0, and 0.75
				// gives 0.5.
				if(positionOffset==0)
				{
					mTitleView.setAlpha(1.0f);
					mTitleView.setScaleX(1.0f);
					mTitleView.setScaleY(1.0f);
				}
				else if(positionOffset < 0.5)
				{
					mTitleView.setAlpha(1.0f - positionOffset*2);
					mTitleView.setScaleX(1.0f - positionOffset*2);
					mTitleView.setScaleY(1.0f - positionOffset*2);
				}
				else
				{
					mTitleView.setAlpha((positionOffset-0.5f)*2);
					mTitleView.setScaleX((positionOffset-0.5f)*2);
					mTitleView.setScaleY((positionOffset-0.5f)*2);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		
		initData(this.getIntent());
	}
	
	@Override
	public void initData(Intent intent)
	{
		super.initData(intent);
		if (mShowMenu == false)
		{
			View iv = findViewById(R.id.btnMenu);
			iv.setBackgroundResource(R.drawable.arrow);
		}
		
		// The page is the mode's ordinal minus one, so ordinal 1 opens page 0; with no mode, the
		// first page opens.
		int pos = 0;
		if (intent != null)
		{
			MainActivity.TECH_MODE mode = (MainActivity.TECH_MODE) intent.getSerializableExtra("mode");
			if (mode != null)
			{
				pos = mode.ordinal() - 1;
			}
		}
		Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02,
				PersonalSetting.getInstance(this).getProfile());
		
		// The first data load waits DELAY_USER_TIME.
		notifyChangedUser(pos, DELAY_USER_TIME);
	}
	
	@Override
	public void onClickButton(View view)
	{
		// The base class handles the click first, and then every click is also passed to the
		// current fragment.
		super.onClickButton(view);
		
		int pos = mPager.getCurrentItem();
		Fragment fragment = mAdapter.getItem(pos);
		
		if(fragment instanceof WorkoutFragment)
		{
			WorkoutFragment f = (WorkoutFragment)fragment;
			f.onClickButton(view);
		}
	}
	
	public void notifyChangedUser(int page, long delay)
	{
		// Moving the page can fire onPageSelected, which posts pageChangeRunnable; the removals
		// below cancel it, so only userChangeRunnable stays pending.
		mPager.setCurrentItem(page);
		
		handler.removeCallbacks(userChangeRunnable);
		handler.removeCallbacks(pageChangeRunnable);
		
		handler.postDelayed(userChangeRunnable, delay);
	}
	
	public void notifyChangedPage(int page, long delay)
	{
		mPager.setCurrentItem(page);
		
		handler.removeCallbacks(userChangeRunnable);
		handler.removeCallbacks(pageChangeRunnable);
		handler.postDelayed(pageChangeRunnable, delay);
	}
	
	private void loadData()
	{
		String email = PersonalSetting.getInstance(this).getEmail();
		
		// With no stored email, mTData keeps its previous value.
		if(email!=null)
		{
			mTData = KungfuModel.getTransactions(this, email);
		}
	}
	
	public void showMode(MainActivity.TECH_MODE mode)
	{
		showContent();
		
		// This uses the same ordinal-to-page mapping as initData.
		int pos = mode.ordinal() - 1;
		notifyChangedPage(pos, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == MainActivity.REQUEST_PROFILE_ACTIVITY)
		{
			// Refreshes the avatar after a profile edit and passes RESULT_CHANGED on to the caller.
			if (resultCode == MainActivity.RESULT_CHANGED)
			{
				Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02,
						PersonalSetting.getInstance(this).getProfile());
				
				setResult(MainActivity.RESULT_CHANGED);
			}
		}
		else if (requestCode == MainActivity.REQUEST_RESULT_ACTIVITY)
		{
			// Deletes the item in the visible fragment and passes RESULT_DELETED on to the caller.
			if(resultCode == MainActivity.RESULT_DELETED)
			{
				int pos = mPager.getCurrentItem();
				Fragment fragment = mAdapter.getItem(pos);
				
				if(fragment instanceof WorkoutFragment)
				{
					WorkoutFragment f = (WorkoutFragment)fragment;
					f.deleteItem();
				}
				
				setResult(resultCode);
			}
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		// The menu and the avatar are read again each time the activity comes to the front, so a
		// profile saved elsewhere shows up.
		if (getMenuFragment() != null)
		{
			((MenuFragment)this.getMenuFragment()).refresh();
		}
		
		Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02,
				PersonalSetting.getInstance(this).getProfile());
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		// With the menu shown, the base class handles back first; finish runs in both cases.
		if (mShowMenu)
		{
			super.onBackPressed();
		}
		
		finish();
	}

	/**
	 * Creates the fragments once, in TECH_TYPES order. getItem returns those instances, or the ones
	 * instantiateItem shows in their place, which the activity then calls directly.
	 */
	public class TechPagerAdapter extends FragmentPagerAdapter
	{
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public TechPagerAdapter(FragmentManager fm)
		{
			super(fm);

			// There is one fragment per TECH_TYPES entry, in order, so page i is the i-th entry.
			for (MainActivity.TECH_MODE type : MainActivity.TECH_TYPES)
			{
				WorkoutFragment f = new WorkoutFragment();
				f.setType(type);
				
				mFragments.add(f);
			}
		}

		@Override
		public int getCount()
		{
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return mFragments.get(position);
		}

		// After a rotation the fragment manager hands back the retained fragments; those are the
		// ones shown, so they replace the new instances.
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mFragments.set(position, f);
			return f;
		}
	}

}
