/*
 * Keeps a growable list of UserData that starts empty on construction; addUser appends, and
 * readers get the count, an item by index, or the live list itself.
 */
package com.valdanix.kungfupig.ui.data;

import java.util.ArrayList;

public class UserListData
{
	protected ArrayList<UserData> mUserList;

	public UserListData()
	{
		init();
	}

	protected void init()
	{
		mUserList = new ArrayList<UserData>();
	}

	public void addUser(UserData User)
	{
		if (mUserList == null)
		{
			mUserList = new ArrayList<UserData>();
		}
		mUserList.add(User);
	}

	public ArrayList<UserData>  getUserDataList()
	{
		return mUserList;
	}

	public int getCount()
	{
		return (mUserList != null) ? mUserList.size() : 0;
	}

	public UserData getUserData(int index)
	{
		// An out-of-range index throws IndexOutOfBoundsException.
		return (mUserList != null) ? mUserList.get(index) : null;
	}
}
