/*
 * Shows UserData entries as rows inflated from user_item, each with the name and either the
 * profile image loaded from file or a camera icon when no photo is set. The list can be filled
 * with fixed entries by init, appended to with addItem, or replaced with setUsers. getView reuses
 * rows through a ViewHolder and tags the image, the set button and the row with the user, so click
 * handlers can find which user was touched.
 */
package com.valdanix.kungfupig.ui.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanix.kungfupig.ImageUtils;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;

import java.util.ArrayList;

public class UserListAdaptor extends BaseAdapter
{
	private Context 				context;
	private ArrayList<UserData> 	mUsers;
	private int 					mItemHeight;
	private int 					mItemWidth;
	private LayoutInflater 			inflater;
	private final String 			TAG = "PhotoAdaptor";
	
	public UserListAdaptor(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemHeight = 0;
		mItemWidth = 0;
	}
	
	/**
	 * Replaces any current list with five entries built by the single-string constructor, so each
	 * has its name equal to its email and no profile.
	 */
	public void init()
	{
		mUsers = new ArrayList<UserData>();
		UserData item1 = new UserData("Kim");
		mUsers.add(item1);
		UserData item2 = new UserData("Lee");
		mUsers.add(item2);
		UserData item3 = new UserData("Park");
		mUsers.add(item3);
		UserData item4 = new UserData("cho");
		mUsers.add(item4);
		UserData item5 = new UserData("Moon");
		mUsers.add(item5);
	}
	
	public int addItem(UserData user)
	{
		if (mUsers == null)
		{
			mUsers = new ArrayList<UserData>();
		}
		mUsers.add(user);
		// Returns the new item's index; the adapter does not call notifyDataSetChanged itself.
		int pos = mUsers.size() - 1;
		return pos;
	}
	
	@Override
	public int getCount()
	{
		return (mUsers != null) ? mUsers.size() : 0;
	}
	
	@Override
	public Object getItem(int position)
	{
		return (mUsers != null) ? mUsers.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	private int getItemWidth(View parent)
	{
		Point screen = Utils.getScreenSize(context);
		// Takes the screen width minus 34 dp of margins and splits it four ways. For example, if
		// 34 dp is 102 px on a 1080 px screen, integer division gives (1080 - 102) / 4 = 244 px.
		int totalWidth = screen.x - Utils.getDipToPixel(context, 34);			// left, right margin 17 dp
		return (totalWidth / 4);		// 4 items in row
	}
	
	private int getItemHeight(View parent)
	{
		return Utils.getDipToPixel(context, 90);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		UserData user = (UserData)getItem(position);
		ViewHolder holder = null;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.user_item, null);
			holder = new ViewHolder();
			holder.mImage = (ImageView)convertView.findViewById(R.id.imgProfile);
			holder.mName = (TextView)convertView.findViewById(R.id.txtName);
			holder.mSet = convertView.findViewById(R.id.btnSet);
			// The holder goes in the view's plain tag and the user under the TAG_CONTENT_ID key
			// below; the two tag slots don't overwrite each other.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (user != null)
		{
			holder.mName.setText(user.name);
			// A null or empty profile falls back to the drawable. Both branches set the scale
			// type, so a recycled row looks the same either way.
			if (user.profile != null && user.profile.length() != 0)
			{
				ImageUtils.getFileBitmap(user.profile, holder.mImage);
				holder.mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			else
			{
				holder.mImage.setImageResource(R.drawable.icon_camera02);
				holder.mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			holder.mImage.setTag(R.id.TAG_CONTENT_ID, user);
			holder.mSet.setTag(R.id.TAG_CONTENT_ID, user);
			// When user is null, a recycled row keeps the previous user's contents and tags.
			convertView.setTag(R.id.TAG_CONTENT_ID, user);
		}
		return convertView;
	}
	
	private class ViewHolder
	{
		public ImageView mImage;
		public TextView  mName;
		public View 	 mSet;
	}

	public ArrayList<UserData> getUsers()
	{
		return mUsers;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show through this
	 * adapter.
	 */
	public void setUsers(ArrayList<UserData> users)
	{
		mUsers = users;
	}
	

}
