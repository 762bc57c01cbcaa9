/*
 * Base activity for screens that have the sliding side menu. onCreate styles the menu and installs
 * either one behind-canvas transformer or a behind/above pair, depending on which constructor a
 * subclass used. After the base class processes the intent, initData allows edge swipes to open
 * the menu only when mShowMenu is set. onClickButton routes menu clicks by view ID: if the target
 * is the current activity it calls showContent or showMode on it, otherwise it starts that
 * activity. Profile and user-list results come back to onActivityResult to refresh the menu.
 */
package com.valdanix.kungfupig.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.ui.BSettingActivity;
import com.valdanix.kungfupig.ui.HelpActivity;
import com.valdanix.kungfupig.ui.MainActivity;
import com.valdanix.kungfupig.ui.MenuFragment;
import com.valdanix.kungfupig.ui.ProfileActivity;
import com.valdanix.kungfupig.ui.TSettingActivity;
import com.valdanix.kungfupig.ui.UserListActivity;
import com.valdanix.kungfupig.ui.WorkoutActivity;
import com.valdanix.kungfupig.ui.data.UserData;

/**
 * Subclasses pass their title resource and transformers through one of the two constructors; the
 * transformers are only stored here and applied in onCreate.
 */
public abstract class CustomAnimation extends BaseActivity {
	private SlidingMenu.CanvasTransformer mTransformer;
	private SlidingMenu.CanvasTransformer mBehindTransformer;
	private SlidingMenu.CanvasTransformer mAboveTransformer;

	public CustomAnimation(int titleRes, SlidingMenu.CanvasTransformer transformer) {
		super(titleRes);
		mTransformer = transformer;
	}
	
	/**
	 * Both transformers must be non-null; if either is null, onCreate applies neither.
	 */
	public CustomAnimation(int titleRes, SlidingMenu.CanvasTransformer behindTransformer, SlidingMenu.CanvasTransformer aboveTransformer) {
		super(titleRes);
		mBehindTransformer = behindTransformer;
		mAboveTransformer = aboveTransformer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SlidingMenu sm = getSlidingMenu();
		setSlidingActionBarEnabled(true); 
		// A scale of 0 keeps the menu still while the content slides over it.
		sm.setBehindScrollScale(0.0f);
		sm.setBackgroundResource(R.drawable.bg_menu_01);
		// Edge swipes open the menu by default; initData may switch this off.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		
		// The single transformer takes priority; the pair is used only when both halves are
		// present.
		if (mTransformer != null) {
			// 하나의 에니메이션
			sm.setBehindCanvasTransformer(mTransformer);
		} else if (mBehindTransformer != null && mAboveTransformer != null) {
			// 두 에니메이션 사용할때.
			sm.setBehindCanvasTransformer(mBehindTransformer);
			sm.setAboveCanvasTransformer(mAboveTransformer);
		}
	}

	@Override
	public void initData(Intent intent) {
		super.initData(intent);
		// Overrides the margin mode set in onCreate, so a screen whose mShowMenu is false cannot
		// be swiped open.
		getSlidingMenu().setTouchModeAbove(mShowMenu 
				? SlidingMenu.TOUCHMODE_MARGIN
						: SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * Dispatches on the clicked view's ID; unlisted IDs do nothing. Each menu entry first checks
	 * with instanceof whether the target screen is already running here, and if so calls
	 * showContent or showMode on it instead of stacking a second copy.
	 */
	public void onClickButton(View v) {
	 	Intent intent;
		int viewId = v.getId();
		if (viewId == R.id.btnMenu) {
			// 메뉴 - 네비게이션버튼(메뉴가 보이는 중이면 메뉴를 가리고 아니면 끝내기)
			if (mShowMenu) {
				showMenu();
			} else {
				finish();
			}

		} else if (viewId == R.id.imgMProfile) {
			// 개인정보 창현시
			if (this instanceof ProfileActivity) {
				// 개인정보창이면 콘텐츠 현시
				((ProfileActivity) this).showContent();
			} else {
				// 개인정보창이 아니면 개인정보창 open
				intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("showmenu", false);
				intent.putExtra("editable", false);
				intent.putExtra("user", PersonalSetting.getInstance(
						CustomAnimation.this).getUser());
				// REQUEST_PROFILE_ACTIVITY is handled in onActivityResult to refresh the menu after
				// profile changes.
				startActivityForResult(intent, MainActivity.REQUEST_PROFILE_ACTIVITY);
			}

		} else if (viewId == R.id.img_profile) {
			// Unlike imgMProfile, this always starts a new ProfileActivity, even when the current
			// screen is already one.
			intent = new Intent(this, ProfileActivity.class); // profile활성
			intent.putExtra("showmenu", false);
			intent.putExtra("editable", false);
			intent.putExtra("user", PersonalSetting.getInstance(
					CustomAnimation.this).getUser());
			startActivityForResult(intent, MainActivity.REQUEST_PROFILE_ACTIVITY);

		} else if (viewId == R.id.btnMUsers) {
			// User List창 현시
			if (this instanceof UserListActivity) {
				// User List창이면 콘텐츠 현시
				((UserListActivity) this).showContent();
			} else {
				// User List창이 아니면 창현시
				intent = new Intent(this, UserListActivity.class);
				intent.putExtra("showmenu", false);
				// The user list reuses the profile request code, so a changed user it returns also
				// refreshes the menu in onActivityResult.
				startActivityForResult(intent, MainActivity.REQUEST_PROFILE_ACTIVITY);
			}

		} else if (viewId == R.id.btnMSetting) {
			// 설정창현시
			intent = new Intent(this, HelpActivity.class);
			// Help is opened with "start" false and no result is expected back.
			intent.putExtra("start", false);
			startActivity(intent);

		} else if (viewId == R.id.btnMHome) {
			// Home창 현시
			if (this instanceof MainActivity) {
				// Home창이면 콘텐츠 현시
				((MainActivity) this).showContent();
			} else {
				// Home창이 아니면 메인창 현시
				intent = new Intent(this, MainActivity.class);
				// The new MainActivity shows the menu and the current screen finishes, so Home
				// replaces it rather than piling on top.
				intent.putExtra("showmenu", true);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_finish_in,
						R.anim.activity_finish_out);
				finish();
			}

		} else if (viewId == R.id.btnMHome1) {
			// Home창
			if (this instanceof MainActivity) {
				// Home창일때
				((MainActivity) this).showMode(MainActivity.TECH_MODE.T_MODE);
			} else {
				// 메인화면 현시
				intent = new Intent(this, MainActivity.class);
				// No mode extra is sent here; only btnMHome2 sends B_MODE when it starts
				// MainActivity.
				intent.putExtra("showmenu", true);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_finish_in,
						R.anim.activity_finish_out);
				finish();
			}

		} else if (viewId == R.id.btnMHistory1) {
			// History창
			if (this instanceof WorkoutActivity) {
				((WorkoutActivity) this).showMode(MainActivity.TECH_MODE.T_MODE);
			} else {
				// The current screen is not finished, so it stays underneath while the workout
				// screen is open.
				intent = new Intent(this, WorkoutActivity.class);
				intent.putExtra("showmenu", false);
				// REQUEST_WORKOUT_ACTIVITY; this screen stays underneath and receives the result.
				startActivityForResult(intent, MainActivity.REQUEST_WORKOUT_ACTIVITY);
				overridePendingTransition(R.anim.activity_finish_in,
						R.anim.activity_finish_out);
			}

		} else if (viewId == R.id.btnMSetup1) {
			// 설정창
			if (this instanceof TSettingActivity) {
				((TSettingActivity) this).showContent();
			} else {
				intent = new Intent(this, TSettingActivity.class);
				intent.putExtra("showmenu", false);
				// Both settings screens share REQUEST_SETTING_ACTIVITY, which onActivityResult
				// here leaves to super.
				startActivityForResult(intent, MainActivity.REQUEST_SETTING_ACTIVITY);
				overridePendingTransition(R.anim.activity_finish_in,
						R.anim.activity_finish_out);
			}

		} else if (viewId == R.id.btnMHome2) {
			// Home창
			if (this instanceof MainActivity) {
				((MainActivity) this).showMode(MainActivity.TECH_MODE.B_MODE);
			} else {
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("showmenu", true);
				// Carries B_MODE so the new MainActivity knows which mode this button asked for.
				intent.putExtra("mode", MainActivity.TECH_MODE.B_MODE);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_finish_in,
						R.anim.activity_finish_out);
				finish();
			}

		} else if (viewId == R.id.btnMHistory2) {
			// History창
			if (this instanceof WorkoutActivity) {
				((WorkoutActivity) this).showMode(MainActivity.TECH_MODE.B_MODE);
			} else {
				intent = new Intent(this, WorkoutActivity.class);
				intent.putExtra("showmenu", false);
				intent.putExtra("mode", MainActivity.TECH_MODE.B_MODE);
				startActivityForResult(intent, MainActivity.REQUEST_WORKOUT_ACTIVITY);
				overridePendingTransition(R.anim.activity_finish_in,
						R.anim.activity_finish_out);
			}

		} else if (viewId == R.id.btnMSetup2) {
			// 설정창
			if (this instanceof BSettingActivity) {
				((BSettingActivity) this).showContent();
			} else {
				intent = new Intent(this, BSettingActivity.class);
				intent.putExtra("showmenu", false);
				startActivityForResult(intent, MainActivity.REQUEST_SETTING_ACTIVITY);
				overridePendingTransition(R.anim.activity_finish_in,
						R.anim.activity_finish_out);
			}
		}
	}

	/**
	 * Only REQUEST_PROFILE_ACTIVITY is handled. RESULT_CHANGED with a non-null "user" extra
	 * refreshes the menu, which must be a MenuFragment. super is always called afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MainActivity.REQUEST_PROFILE_ACTIVITY:
			if (resultCode == MainActivity.RESULT_CHANGED && data != null) {
				// The returned user object is not used beyond the null check; its presence alone
				// triggers the refresh.
				UserData user = (UserData) data.getSerializableExtra("user");
				if (user != null) {
					((MenuFragment) getMenuFragment()).refresh();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
