/*
 * Shows the saved users: the current user, read from PersonalSetting, fills the header views, and
 * the users from KungfuModel.loadUsers, minus the current one, fill the list. loadUserList,
 * setDefaultUser and refreshUserList share mUserData and the adapter's list, and the current user
 * is kept out of that list by email, compared without regard to case. Picking a user with btnSet
 * swaps it with the current one, writes it into PersonalSetting and refreshes the menu fragment.
 * The rows and btnAdd open ProfileActivity, whose add, delete and edit results come back through
 * onActivityResult.
 */
package com.valdanix.kungfupig.ui;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valdanix.kungfupig.BaseApplication;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAnimation;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.UserData;
import com.valdanix.kungfupig.ui.data.UserListAdaptor;
import com.valdanix.kungfupig.ui.data.UserListData;

import java.util.ArrayList;
import java.util.Iterator;

public class UserListActivity extends CustomAnimation
{

	TextView mTitleView;
	ListView mUserList;
	UserListAdaptor mUserListAdaptor;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public ListFragment getMenuFragment()
	{
		return super.getMenuFragment();
	}
	
	public UserListActivity()
	{
		// Both transformers scale the canvas as the sliding menu opens. The first goes from 0.8 to
		// 1.0 about the centre, the second from 0.5 to 1.0 about the middle of the left edge, so
		// at percentOpen 0.5 they give 0.9 and 0.75.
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
		setContentView(R.layout.activity_userlist);

		initData(getIntent());
		// initControl has to run before loadUserList, which fills the adapter that initControl
		// creates.
		initControl();
		
		loadUserList();
	}

	@Override
	public void initData(Intent intent)
	{
		super.initData(intent);
		// When the menu is not shown, the menu button shows an arrow image instead.
		if (mShowMenu == false)
		{
			View iv = findViewById(R.id.btnMenu);
			iv.setBackgroundResource(R.drawable.arrow);
		}

	}

	private void initControl()
	{
		mTitleView = (TextView) findViewById(R.id.txtTitle);

		mUserList = (ListView) findViewById(R.id.list_user);

		mUserListAdaptor = new UserListAdaptor(this);

		mUserListAdaptor.init();

		mUserList.setAdapter(mUserListAdaptor);
		mUserListAdaptor.notifyDataSetChanged();
	}

	@Override
	public void onClickButton(View view)
	{
		int id = view.getId();

		if (id == R.id.btnAdd)
		{
			Intent intent = new Intent(this, ProfileActivity.class);
			// A blank, editable profile for adding a user; REQUEST_PROFILE_ACTIVITY brings the
			// result back to onActivityResult.
			intent.putExtra("showmenu", false);
			intent.putExtra("editable", true);
			startActivityForResult(intent, MainActivity.REQUEST_PROFILE_ACTIVITY);
		}
		else if (id == R.id.btnSet)
		{
			// The tapped row's UserData comes from the view tag, and a view without one does
			// nothing.
			UserData userData = (UserData) view.getTag(R.id.TAG_CONTENT_ID);
			if (userData != null)
			{
				UserData newUserData = new UserData(userData);
				// This runs before setDefaultUser, while mUserData still holds the old current
				// user, so the old user goes back into the list and the picked one, matched by
				// email, leaves it.
				refreshUserList(mUserData, userData);
				// The copy, not the list entry, becomes the current user.
				setDefaultUser(newUserData);
				
				// Tells the caller, once this activity finishes, that the current user changed.
				setResult(RESULT_OK);
			}
		}
		else if (id == R.id.imgProfile || id == R.id.layout_user)
		{
			// A tap on the photo or the row opens that user's profile with editable set to false.
			UserData userData = (UserData) view.getTag(R.id.TAG_CONTENT_ID);
			if (userData != null)
			{
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("showmenu", false);
				intent.putExtra("editable", false);
				intent.putExtra("user", userData);
				startActivityForResult(intent, MainActivity.REQUEST_PROFILE_ACTIVITY);
			}
		}
		else
		{
			super.onClickButton(view);
		}
	}

	private void loadUserList()
	{
		UserListData userListData = KungfuModel.loadUsers(this);
		// The adapter first gets every stored user, and the current one is dropped from it below.
		mUserListAdaptor.setUsers(userListData.getUserDataList());

		PersonalSetting setting = PersonalSetting.getInstance(this);
		mUserData = setting.getUser();
		// setDefaultUser also writes the same user back into PersonalSetting and refreshes the
		// header and the menu.
		setDefaultUser(mUserData);
		refreshUserList(null, mUserData);
	}

	UserData mUserData;

	/**
	 * Makes userData the current user: it fills the header, copies each field into PersonalSetting
	 * and refreshes the menu fragment. With null, each header view gets its no_data text or
	 * default image, and the setting is cleared.
	 */
	private void setDefaultUser(UserData userData)
	{

		mUserData = userData;
		if (mUserData != null)
		{
			Utils.settingTextView(this, R.id.txtUser, R.string.no_data,
					mUserData.name);
			
			Utils.settingTextView(this, R.id.txtGrade, R.string.no_data,
					BaseApplication.getInstance().getGradeTxt_zh(mUserData.grade));
			
			Utils.settingTextView(this, R.id.txtWeight, R.string.no_data,
					mUserData.weight);
			
			Utils.settingBackProfile(this, R.id.img_back_profile, R.drawable.bg_profile_default_01,
					mUserData.backProfile);
			
			Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera01,
					mUserData.profile);
		}
		else
		{
			Utils.settingTextView(this, R.id.txtUser, R.string.no_data,
					null);
			
			Utils.settingTextView(this, R.id.txtGrade, R.string.no_data,
					null);
			
			Utils.settingTextView(this, R.id.txtWeight, R.string.no_data,
					null);
			
			Utils.settingBackProfile(this, R.id.img_back_profile, R.drawable.bg_profile_default_01,
					null);
			
			Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera01,
					null);
		}
		
		PersonalSetting setting = PersonalSetting.getInstance(this);

		if (mUserData != null)
		{
			setting.setEmail(mUserData.email, true);
			setting.setName(mUserData.name, true);
			setting.setGrade(mUserData.grade, true);
			setting.setWeight(mUserData.weight, true);
			setting.setProfile(mUserData.profile, true);
			setting.setBirth(mUserData.birth, true);
			setting.setGender(mUserData.gender, true);
			setting.setBackProfile(mUserData.backProfile, true);
		}
		else
		{
			setting.clear(true);
		}
		
		((MenuFragment) getMenuFragment()).refresh();

	}

	/**
	 * Removes the first entry whose email matches outUserData's, ignoring case, then appends
	 * inUserData. Either step is skipped when its user or email is null. For example, swapping
	 * current A for listed B calls refreshUserList(A, B), which turns [B, C] into [C, A].
	 */
	private void refreshUserList(UserData inUserData, UserData outUserData)
	{
		ArrayList<UserData> userList = mUserListAdaptor.getUsers();

		if (outUserData != null && outUserData.email != null)
		{
			for (Iterator<UserData> iterator = userList.iterator(); iterator.hasNext();)
			{
				UserData user = iterator.next();
				if (user != null)
				{
					if (user.email.compareToIgnoreCase(outUserData.email) == 0)
					{
						userList.remove(user);
						// The break leaves the loop right after userList.remove; advancing the
						// iterator after a change made outside it would throw
						// ConcurrentModificationException.
						break;
					}
				}
			}
		}

		if (inUserData != null && inUserData.email != null)
		{
			userList.add(inUserData);
		}

		mUserListAdaptor.setUsers(userList);
		mUserListAdaptor.notifyDataSetChanged();
	}

	/**
	 * The edited user is the current one when PersonalSetting matches its email, and then the
	 * header and the setting are refreshed. Otherwise each list entry with that email, ignoring
	 * case, takes the new data in place.
	 */
	private void updateUserList(UserData inUserData)
	{
		PersonalSetting setting = PersonalSetting.getInstance(this);
		
		if(setting.compareUser(inUserData.email) == true)
		{
			setDefaultUser(inUserData);
		}
		else
		{
			ArrayList<UserData> userList = mUserListAdaptor.getUsers();
			
			for (Iterator<UserData> iterator = userList.iterator(); iterator.hasNext();)
			{
				UserData user = iterator.next();
				if (user != null && user.email.equalsIgnoreCase(inUserData.email))
				{	
					user.setData(inUserData);
				}
			}
			
			mUserListAdaptor.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results from ProfileActivity. RESULT_OK adds a new user, RESULT_DELETED removes the user
		// with that email, and RESULT_CHANGED applies edits.
		if (requestCode == MainActivity.REQUEST_PROFILE_ACTIVITY)
		{
			if (resultCode == RESULT_OK && data != null)
			{
				UserData user = (UserData) data.getSerializableExtra("user");
				if (user != null)
				{
					// The added user goes to the end of the list.
					mUserListAdaptor.addItem(user);
					mUserListAdaptor.notifyDataSetChanged();
				}
			}
			else if (resultCode == MainActivity.RESULT_DELETED && data != null)
			{
				UserData user = (UserData) data.getSerializableExtra("user");
				if (user != null)
					refreshUserList(null, user);
			}
			
			// This check stands apart from the chain above, so it is tested for any result code.
			if (resultCode == MainActivity.RESULT_CHANGED && data != null)
			{
				UserData user = (UserData) data.getSerializableExtra("user");
				if (user != null)
				{
					updateUserList(user);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
