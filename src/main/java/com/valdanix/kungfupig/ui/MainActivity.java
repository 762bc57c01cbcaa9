/*
 * Hosts a two-page pager of training-mode fragments under a sliding side menu, and drives
 * Bluetooth LE scanning and connection through BLEControl2, passing device state to MenuFragment.
 * Data refreshes go through delayed runnables on handler: notifyChangedUser posts
 * userChangeRunnable, which resets every page, loads transactions for the stored email and then
 * calls notifyChangedPage. That posts pageChangeRunnable, which hands the current page its
 * transaction data. Both notify methods cancel both pending runnables first, so a burst of
 * requests collapses into the latest one. Static helpers fill shared game-list caches from XML
 * assets, build mode drawables from BPlayActivity and show device dialogs.
 */
package com.valdanix.kungfupig.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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
import com.valdanix.kungfupig.HandleXML;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.base.CustomAnimation;
import com.valdanix.kungfupig.ble.BLEControl2;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.Config;
import com.valdanix.kungfupig.ui.data.DeviceInfo;
import com.valdanix.kungfupig.ui.data.DeviceListAdapter;
import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.GameListData;
import com.valdanix.kungfupig.ui.data.TransactionListData;

import java.util.ArrayList;

public class MainActivity extends CustomAnimation {
	/**
	 * Delays in milliseconds used when a page is selected and when initData requests a user
	 * reload.
	 */
	private static final int DELAY_PAGE_TIME = 500;
	private static final int DELAY_USER_TIME = 1000;
	
	public static final String INTENT_PARAM_MODE = "mode";

	/**
	 * Request codes matched in onActivityResult to decide whether to close the menu, reload data
	 * or restart Bluetooth.
	 */
	public static final int REQUEST_RESULT_ACTIVITY = 10;
	public static final int REQUEST_WORKOUT_ACTIVITY = 11;	
	public static final int REQUEST_PROFILE_ACTIVITY = 12;
	public static final int REQUEST_BLUETOOTH_ACTIVITY = 13;
	public static final int REQUEST_SETTING_ACTIVITY = 14;
	/**
	 * Custom result codes that onActivityResult treats like RESULT_OK when deciding to reload user
	 * data.
	 */
	public static final int RESULT_DELETED = -1000;
	public static final int RESULT_CHANGED = -1001;
	
	TextView mTitleView;
	ViewPager mPager;
	TechPagerAdapter mAdapter;
	
	public static final int ACTION_INIT_USER = 1;
	public static final int ACTION_DONE_USER = 2;
	public static final int ACTION_CHANGED_PAGE = 3;
	public static final int ACTION_CHANGED_USER = 4;
	
	/**
	 * Static caches filled lazily by loadGameData: mGames holds T-mode games from three difficulty
	 * files, mGames2 holds B-mode games.
	 */
	public static GameListData mGames = null;
	public static GameListData mGames2 = null;
	public static int mGameMode = -1;
	
	TransactionListData mTData;
	
	/**
	 * Order of this array is the pager's page order; page index is ordinal - 1 because
	 * TECHOMODE_NONE takes ordinal 0, so B_MODE (ordinal 2) is page 1.
	 */
	public static TECH_MODE[] TECH_TYPES = new TECH_MODE[] {
		TECH_MODE.T_MODE, 
		TECH_MODE.B_MODE
	};
	
	public enum TECH_MODE {
		TECHOMODE_NONE,
		T_MODE,
		B_MODE
	}
	
	/**
	 * Returns the localized title for T_MODE or B_MODE, and the literal "none" for TECHOMODE_NONE
	 * or null.
	 */
	public static String getModeName(Context context, TECH_MODE mode) {
		String modeName = "none";
		if (mode == TECH_MODE.T_MODE) {
			modeName = context.getString(R.string.tmode);
		} else if (mode == TECH_MODE.B_MODE) {
			modeName = context.getString(R.string.bmode);
		}
		return modeName;
	}
	
	TECH_MODE mMode;
	
	/**
	 * Set by the reset button and cleared by the search button; while true, onDeviceInfo drops
	 * scan results instead of adding them to the menu.
	 */
	boolean stopAddDevice = false;
	
    /**
     * Passes the title resource and two canvas transformers that scale the sliding-menu views as
     * the menu opens.
     */
    public MainActivity() {
    	super(R.string.title_pager, 
    			new SlidingMenu.CanvasTransformer() {
					@Override
					public void transformCanvas(Canvas canvas,
							float percentOpen) {
							// percentOpen 0 gives scale 0.8, 0.5 gives 0.9 and 1 gives full size,
							// pivoting on the canvas centre.
							float scale = (float) (0.8 + percentOpen*0.2);
							canvas.scale(scale, scale, canvas.getWidth() / 2,
									canvas.getHeight() / 2);
					}
    				
				},
				new SlidingMenu.CanvasTransformer() {
					@Override
					public void transformCanvas(Canvas canvas,
							float percentOpen) {
							// Grows from 0.5 to 1.0 as the menu opens; pivot x of 0 keeps the left
							// edge fixed.
							float scale = (float) (0.5 + percentOpen*0.5);
							canvas.scale(scale, scale, 0,
									canvas.getHeight() / 2);
					}
				});
    	
    }
	

    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        	setContentView(R.layout.activity_main);
        
        mTitleView = (TextView) findViewById(R.id.txtTitle);
        
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter builds one TechFragment per TECH_TYPES entry, so page i shows TECH_TYPES[i].
        mAdapter = new TechPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.i("ViewPager", position + "/" + positionOffset + "/" + positionOffsetPixels);
				// An offset of 0 means the pager is settled on position, so the title is restored
				// to full size for that page.
				if (positionOffset == 0) {
					mTitleView.setAlpha(1);
					mTitleView.setScaleX(1);
					mTitleView.setScaleY(1);

					mTitleView.setText(getModeName(MainActivity.this, TECH_TYPES[position]));
				}
				else if (positionOffset < 0.5) {
					// fade out the current title during the first half of the scroll
					mTitleView.setAlpha(1 - 2*positionOffset);
					// Offset 0.25 gives alpha and scale 0.5; at 0.5 the title has shrunk to
					// nothing.
					mTitleView.setScaleX(1 - 2*positionOffset);
					mTitleView.setScaleY(1 - 2*positionOffset);
					mTitleView.setText(getModeName(MainActivity.this, TECH_TYPES[position]));
				}
				else {
					// fade in the next title during the second half
					mTitleView.setAlpha(2*(positionOffset - 0.5f));
					// Offset 0.75 gives alpha and scale 0.5, reaching 1 as the scroll ends.
					mTitleView.setScaleX(2*(positionOffset - 0.5f));
					mTitleView.setScaleY(2*(positionOffset - 0.5f));

					// During a scroll position is the left page, so position + 1 is the page
					// coming in.
					mTitleView.setText(getModeName(MainActivity.this, TECH_TYPES[position + 1]));
				}
			}

			@Override
			public void onPageSelected(int position) {
				// The menu can be swiped open from the margin only on the first page; on other
				// pages horizontal swipes are left to the pager.
				switch(position) {
				case 0:
					getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				default:
					getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
					break;
				}

				// Schedules pushing that page's transaction data after 500 ms, replacing any
				// pending user or page update.
				notifyChangedPage(position, DELAY_PAGE_TIME);
			}
        	
        });
      
        
        // initData queues the first user reload; bleRunnable starts Bluetooth with scanning 2 s
        // after creation.
        initData(getIntent());
        showBluetooth();
        handler.postDelayed(bleRunnable, 2000);
      
    }

	@Override
	public void initData(Intent intent) {
		super.initData(intent);
		// Default when there is no intent or it carries no mode.
		mMode = TECH_MODE.T_MODE;
		int pos = 0;
		if (intent != null) {
			mMode = (TECH_MODE) intent.getSerializableExtra(INTENT_PARAM_MODE);
			if (mMode == null) mMode = TECH_MODE.T_MODE;
			// Maps T_MODE to page 0 and B_MODE to page 1.
			pos = mMode.ordinal() - 1; //-1 for none mode (first mode)
		}
		
		notifyChangedUser(pos, DELAY_USER_TIME);
	}
	
	@Override
	public void onClickButton(View v) {

		// The id is read before the base class handles the click; the branches below handle this
		// activity's own buttons.
		int resId = v.getId();
		super.onClickButton(v);
		if (resId == R.id.btnBluetooth) {
			showBLEDeviceInfo(this);
		}
		else if (resId == R.id.btnConnect) {
			// Connect and disconnect buttons carry their target BluetoothDevice in the view tag.
			BluetoothDevice device = (BluetoothDevice)v.getTag();
			if (device != null && mBleControl != null) {
				boolean res = mBleControl.connect(device.getAddress());
				((MenuFragment)getMenuFragment()).showLog(getResources().getString(R.string.connect) + ":" + Boolean.toString(res));
			}
			else {
				((MenuFragment)getMenuFragment()).showLog("connect:" + "device=null");
			}
		}
		else if (resId == R.id.btnDisConnect) {
			BluetoothDevice device = (BluetoothDevice)v.getTag();
			if (device != null && mBleControl != null) {
				DeviceInfo info = ((MenuFragment)getMenuFragment()).findDevice(device);
				
				if (info != null) {
					// Marks the menu's entry for this device before disconnecting, so the drop is
					// recorded as user-initiated.
					info.disconnectedByUser = true;
				}
				mBleControl.disconnect(device.getAddress());
			}
			((MenuFragment)getMenuFragment()).showLog(getResources().getString(R.string.disconnect));
		}
		else if (resId == R.id.btnSearch) {
			// Re-enables adding scan results; after 1 s bleRunnable2 scans with the existing
			// controller or creates one.
			stopAddDevice = false;
			if (mBleControl != null) {
			}
			handler.postDelayed(bleRunnable2, 1000);
		}
		else if (resId == R.id.btnReset) {
			// Blocks new devices first so callbacks arriving during teardown are ignored, then
			// stops scanning, releases the controller, empties the menu's list and zeroes
			// Config.count.
			stopAddDevice = true;
			
			checkBluetooth(false);
			if (mBleControl != null) {
				mBleControl.disconnect();
				mBleControl.unRegister();
				mBleControl.term();
				mBleControl = null;
			}
			if (getMenuFragment() != null) {
				((MenuFragment)getMenuFragment()).removeDevice();
			}
			Config.count = 0;
		}
		
		else 
		{
			// Any other button is forwarded to the fragment of the page currently shown.
			int pos = mPager.getCurrentItem();
			Fragment fr = mAdapter.getItem(pos);
			if (fr instanceof TechFragment) {
				((TechFragment)fr).onClickButton(v);
			}
		}
		
	}

    /**
     * Fixed list of TechFragments, one per TECH_TYPES entry, indexed by page.
     */
    public class TechPagerAdapter extends FragmentPagerAdapter {

    	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    	
		public TechPagerAdapter(FragmentManager fm) {
			super(fm);
			
			for (TECH_MODE mode : TECH_TYPES) {
				TechFragment frag = new TechFragment();
				frag.setMode(mode);
				
				mFragments.add(frag);
			}
			
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		// After a rotation the fragment manager hands back the retained fragments; those are the
		// ones shown, so they replace the new instances.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mFragments.set(position, f);
			return f;
		}
    	
    }
    
    /**
     * Refreshes the Bluetooth icon, moves to the page and schedules a full reload; cancelling both
     * runnables means only the last of several quick calls runs.
     */
    public void notifyChangedUser(int page, long delay) {
    	showBluetooth();

    	mPager.setCurrentItem(page);
    	handler.removeCallbacks(userChangeRunnable);
    	handler.removeCallbacks(pageChangeRunnable);
    	handler.postDelayed(userChangeRunnable, delay);
    }
    /**
     * Like notifyChangedUser but schedules only the cheaper per-page update.
     */
    public void notifyChangedPage(int page, long delay) {
    	mPager.setCurrentItem(page);
    	handler.removeCallbacks(userChangeRunnable);
    	handler.removeCallbacks(pageChangeRunnable);
    	handler.postDelayed(pageChangeRunnable, delay);
    }
    
    /**
     * Creates or re-initializes the controller and starts a scan.
     */
    Runnable bleRunnable = new Runnable() {

		@Override
		public void run() {
			checkBluetooth(true);
		}
    	
    };
    
    /**
     * Scans with the existing controller when Bluetooth is available, otherwise goes through
     * checkBluetooth, which creates the controller.
     */
    Runnable bleRunnable2 = new Runnable() {

		@Override
		public void run() {
			if (mBleControl != null) {
				if (BLEControl2.validateBLEAndBluetooth(MainActivity.this)) {
					mBleControl.showServiceStatusLog();
					mBleControl.scanLeDevice(true);
				}
			}
			else {
				checkBluetooth(true);
			}
		}
		    	
    };
    
    /**
     * Finds the first device flagged disconnectedBySelf, clears the flag and, if the activity is
     * in the foreground, shows the disconnection dialog; it handles at most one device per run.
     */
    Runnable bleRunnable3 = new Runnable() {

		@Override
		public void run() {
			
			boolean reserve = false;
			if (MenuFragment.mDevices != null) {
				for (DeviceInfo info : MenuFragment.mDevices) {
					if (info == null) continue;
					if (info.disconnectedBySelf && mBleControl != null) {
						info.disconnectedBySelf = false;
						reserve = false;
						Log.i("activityVisible", "activityVisible:" + activityVisible);
						if (activityVisible)
						{
							Dialog dlg = CustomAlertDialog.makeNoTitleAlertDialog(MainActivity.this, MainActivity.getMsgBluetoothDisconnection(MainActivity.this));
							dlg.show();
						}
						break;
					}
				}
			}
			if (reserve) {
				handler.postDelayed(bleRunnable3, 2000);
			}
		}
		    	
    };
    
    /**
     * Removing before posting keeps at most one queued check.
     */
    public void reserveConnect() {
    	Log.e("dev_user", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!![reserveConnect]!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    	handler.removeCallbacks(bleRunnable3);
    	handler.post(bleRunnable3);
    }
    
    /**
     * Full reload: clears every page, reloads transactions and then queues a per-page update 100
     * ms later.
     */
    Runnable userChangeRunnable = new Runnable() {
		
		@Override
		public void run() {
			resetData();
			loadTransactionData();
			notifyChangedPage(mPager.getCurrentItem(), 100);
		}
	};
    
	Runnable pageChangeRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			int pos = mPager.getCurrentItem();
			
			// With no transactions loaded (for example when no email is stored), a user reload is
			// requested again, so the two runnables keep alternating until mTData is set.
			if (mTData == null) {

				handler.removeCallbacks(userChangeRunnable);
		    	notifyChangedUser(pos, 100);

			}
			else {
				Fragment fr = mAdapter.getItem(pos);
				if (fr instanceof TechFragment) {
					((TechFragment)fr).setTransactionData(mTData.getTransactionData(pos));
				}
			}

		}
	};
	
	/**
	 * When no email is stored, mTData keeps its previous value.
	 */
	private void loadTransactionData() {
		String email = PersonalSetting.getInstance(this).getEmail();
		if (email != null)
			mTData = KungfuModel.getTransactions(this, email);
	}
	
	/**
	 * Closes the menu and switches to the mode's page, using the same ordinal - 1 mapping as
	 * initData.
	 */
	public void showMode(TECH_MODE mode) {
		showContent();
		notifyChangedPage(mode.ordinal() - 1, 100);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result and workout screens close the menu and trigger a reload when they report OK,
		// deleted or changed.
		if(requestCode == REQUEST_RESULT_ACTIVITY ||
				requestCode == REQUEST_WORKOUT_ACTIVITY)
		{
			getSlidingMenu().showContent(false);
			
			if (resultCode == RESULT_OK || 
					resultCode == RESULT_DELETED ||
					resultCode == RESULT_CHANGED) {
				notifyChangedUser(mPager.getCurrentItem(), 0);
			}
		}
		else if (requestCode == REQUEST_BLUETOOTH_ACTIVITY) {
			// Returning from the Bluetooth screen restarts Bluetooth with scanning whatever the
			// result code.
			checkBluetooth(true);
		}
		else if (requestCode == REQUEST_SETTING_ACTIVITY) {
			getSlidingMenu().showContent(false);
			if (resultCode == RESULT_OK || resultCode == RESULT_CHANGED) notifyChangedUser(mPager.getCurrentItem(), 0);
		}
		else if (requestCode == REQUEST_PROFILE_ACTIVITY) {
			if (resultCode == RESULT_OK || resultCode == RESULT_CHANGED ) notifyChangedUser(mPager.getCurrentItem(), 0);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Every adapter page is a TechFragment, so the cast holds for each index.
	 */
	private void resetData() {
		int count = mAdapter.getCount();
		for(int i = 0; i < count; i++) {
			TechFragment fr = (TechFragment)mAdapter.getItem(i);
			fr.resetTechData();
		}
	}
	
	/**
	 * Makes sure the T-mode cache is loaded, then searches only mGames for a case-insensitive gid
	 * match; returns null when nothing matches or loading produced no list.
	 */
	public static GameData getGameData(Context context, String gid) {
		loadGameData(context, TECH_MODE.T_MODE);
		
		if (mGames == null) return null;
		
		for(GameData game : mGames.getGameDataList()) {
			if (game == null) continue;
			if (game.gid.equalsIgnoreCase(gid)) {
				return game;
			}
		}
		return null;
	}

	/**
	 * Loads only when the cache is null or empty; T-mode games are appended in the order easy,
	 * standard, hard, and an empty or missing standard or hard file is skipped.
	 */
	public static void loadGameData(Context context, TECH_MODE mode) {
		if (mode == TECH_MODE.T_MODE) {
			if (mGames == null || mGames.getCount() == 0) {
				HandleXML xml = new HandleXML();
				mGames = xml.loadGames(context, "tgame/tgame_easy.xml");
				GameListData games2 = xml.loadGames(context, "tgame/tgame_standard.xml");
				if (games2 != null && games2.getCount() > 0) {
					for(GameData game : games2.getGameDataList()) {
						mGames.addGame(game);
					}
				}
				games2 = xml.loadGames(context, "tgame/tgame_hard.xml");
				if (games2 != null && games2.getCount() > 0) {
					for(GameData game : games2.getGameDataList()) {
						mGames.addGame(game);
					}
				}
			}
		}
		else if (mode == TECH_MODE.B_MODE) {
			if (mGames2 == null || mGames2.getCount() == 0) {
				HandleXML xml = new HandleXML();
				mGames2 = xml.loadGames(context, "bgame/bgame.xml");
			}
		}
	}
	
	/**
	 * Refreshes the menu's device list and the profile image before the base resume, and marks the
	 * activity visible for bleRunnable3.
	 */
	protected void onResume() {
		if (getMenuFragment() != null)
			((MenuFragment)getMenuFragment()).refresh();
		
		Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02,
				PersonalSetting.getInstance(this).getProfile());

		super.onResume();
		activityVisible = true;
	}
	
	/**
	 * Cached by showBluetooth from the menu's connection state and returned by isBLEConnected.
	 */
	boolean mBLEConnected = false;
	BLEControl2 mBleControl = null;
	
	/**
	 * Static flag, true between onResume and onPause, checked before showing the disconnection
	 * dialog.
	 */
	public static boolean activityVisible = false;
	
	
	/**
	 * Does nothing unless validateBLEAndBluetooth passes; the controller and its listener are
	 * created once, but every call re-runs init and initService and then starts or stops a scan
	 * according to scan.
	 */
	public void checkBluetooth(boolean scan) {

		if (BLEControl2.validateBLEAndBluetooth(this)) {
			
			if (mBleControl == null) {
				mBleControl = new BLEControl2(this);
				mBleControl.register();

				mBleControl.setBLEListener(new BLEControl2.onBleListener() {
					
					@Override
					public void onBattery(String address, int battery) {
						if (getMenuFragment() != null) {
							((MenuFragment)getMenuFragment()).setBattery(address, battery);
						}
					}
					
					@Override
					public void onStateChanged(final int state, final String address) {
						Log.i("MainActivity", "onStateChanged:"+ state + "-" + address);
						// State changes are forwarded through runOnUiThread so the menu and the
						// icon are updated on the UI thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (getMenuFragment() != null) {
									((MenuFragment)getMenuFragment()).setBLEState(state, address);
									showBluetooth();
								}
							}
						});
					}
	
					@Override
					public void onDeviceInfo(final BluetoothDevice device) {
						// The flag is checked when each result arrives, so results after a reset
						// are dropped.
						if (!stopAddDevice) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// addDevice is called for its effect; the remaining conditions
									// only short-circuit, and the body is empty.
									if (getMenuFragment() != null 
											&& ((MenuFragment)getMenuFragment()).addDevice(device, false)
											&& mBleControl != null
											&& device != null) {
									}
								}
							});
						}
					}
					
					@Override
					public void onTest(final String data) {
								((MenuFragment)getMenuFragment()).showLog(data);
					}

					@Override
					public void onPower(final int sensor, final int power) {
					}
					
				});
			}

			mBleControl.init(false);
			mBleControl.initService();
	    	mBleControl.scanLeDevice(scan);
		} 	     
	}

	/**
	 * Shows the icon as off when the menu fragment is absent; the result is also cached in
	 * mBLEConnected.
	 */
	private void showBluetooth() {
		boolean on = false;
		if (getMenuFragment() != null) {
			on = ((MenuFragment)getMenuFragment()).isBLEConnected();
			Log.i("MainActivity", "showBluetooth:" + on);
		}
		else {
			Log.i("MainActivity", "getMenuFragment=null");
		}
		findViewById(R.id.btnBluetooth).setBackgroundResource(
				on ? R.drawable.bluetooth_on : R.drawable.bluetooth_off
				);
		mBLEConnected = on;
	}
	
	public boolean isBLEConnected() {
		return mBLEConnected;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the pending Bluetooth runnables, clears the device list shared with MenuFragment
		// and releases the controller in the same order as the reset button.
		handler.removeCallbacks(bleRunnable3);
		handler.removeCallbacks(bleRunnable);
		handler.removeCallbacks(bleRunnable2);
		if (MenuFragment.mDevices != null) MenuFragment.mDevices.clear();
		MenuFragment.mDevices = null;
		if (mBleControl != null && mBleControl != null)
		{
			mBleControl.disconnect();
			mBleControl.unRegister();
			mBleControl.term();
		}
	}
	
	/**
	 * B mode reuses these drawables through getBModeDrawable and getBModeAnimationDrawable.
	 */
	public static Drawable getTModeDrawable(Context context) {
		BPlayActivity.initBDrawable(context);
		return BPlayActivity.mBDrawables[0];
	}
	
	public static AnimationDrawable getTModeAnimationDrawable(Context context) {
		BPlayActivity.initBDrawable(context);
		// Four 300 ms frames ending back on the first image, played once: 1200 ms in all.
		AnimationDrawable animReuseFrame = new AnimationDrawable();
		animReuseFrame.addFrame(BPlayActivity.mBDrawables[0], 300);
		animReuseFrame.addFrame(BPlayActivity.mBDrawables[1], 300);
		animReuseFrame.addFrame(BPlayActivity.mBDrawables[2], 300);
		animReuseFrame.addFrame(BPlayActivity.mBDrawables[0], 300);
		animReuseFrame.setOneShot(true);
    	return animReuseFrame;
	}
	
	public static Drawable getBModeDrawable(Context context) {
		return getTModeDrawable(context);
	}

	public static AnimationDrawable getBModeAnimationDrawable(Context context) {
		return getTModeAnimationDrawable(context);
	}
	
	/**
	 * Shows a disconnected message when the shared device list is empty or holds no connected
	 * device; otherwise lists only connected devices, and taps and cancel do nothing.
	 */
	public static void showBLEDeviceInfo(Context context) {
		final DeviceListAdapter devicesAdapter = new DeviceListAdapter(context);
		if (MenuFragment.mDevices == null || MenuFragment.mDevices.size()==0) {
			Dialog dlg = CustomAlertDialog.makeNoTitleAlertDialog(context, context.getString(R.string.message_disconnect));
			dlg.show();
		}
		else {
			for (DeviceInfo info : MenuFragment.mDevices) {
				if (info == null) continue;
				if (info.connect) {
					devicesAdapter.addDevice(info);
				}
			}
			if (devicesAdapter.getCount() == 0) {
				Dialog dlg = CustomAlertDialog.makeNoTitleAlertDialog(context, context.getString(R.string.message_disconnect));
				dlg.show();
				return;
			}
			AlertDialog mScanDeviceDialog = new AlertDialog.Builder(context, R.style.custom_alert)
			.setTitle(context.getResources().getString(R.string.bluetooth))
			.setAdapter(devicesAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			})
			.create();
			mScanDeviceDialog.show();
		}
	}
	
	/**
	 * Joins the disconnection and reconnect messages with a newline and a space.
	 */
	public static String getMsgBluetoothDisconnection(Context context) {
		return context.getResources().getString(R.string.bluetooth_disconnection) + 
				"\n " +
				context.getResources().getString(R.string.please_reconnect);
	}

	/**
	 * Cleared after the base pause so bleRunnable3 stops showing dialogs while the activity is in
	 * the background.
	 */
	protected void onPause() {
		super.onPause();
		activityVisible = false;
	}
}
