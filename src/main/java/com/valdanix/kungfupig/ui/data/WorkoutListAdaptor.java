/*
 * Shows WorkoutData rows from workout_item with a formatted date, a title in Chinese or the
 * default language, and a result value that depends on the mode. The backing list stays null until
 * init, setData or addItem runs; removeItem deletes by index, and the caller refreshes the view
 * with notifyDataSetChanged. Each row keeps its holder under TAG_HOLDER_ID, and its workout and
 * position under the content tags, for click handlers.
 */
package com.valdanix.kungfupig.ui.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdanix.kungfupig.BaseApplication;
import com.valdanix.kungfupig.DateFormatUtil;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.ui.MainActivity;

import java.util.ArrayList;

public class WorkoutListAdaptor extends BaseAdapter
{
	private Context context;
	private ArrayList<WorkoutData> 	mWorkouts;
	private int 					mItemHeight;
	private int 					mItemWidth;
	private LayoutInflater 			inflater;
	private final String 			TAG = "PhotoAdaptor";
	
	public WorkoutListAdaptor(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemHeight = 0;
		mItemWidth = 0;
	}
	
	public void init()
	{
		mWorkouts = new ArrayList<WorkoutData>();
	}
	
	/**
	 * Keeps the given list itself, not a copy. It may be null, in which case getCount returns 0.
	 */
	public void setData(ArrayList<WorkoutData> data)
	{
		mWorkouts = data;
	}
	
	public int addItem(WorkoutData workout)
	{
		if (mWorkouts == null)
		{
			mWorkouts = new ArrayList<WorkoutData>();
		}
		mWorkouts.add(workout);
		int pos = mWorkouts.size() - 1;
		return pos;
	}
	
	/**
	 * An out-of-range pos throws IndexOutOfBoundsException; with a null list the call does
	 * nothing.
	 */
	public void removeItem(int pos)
	{
		if (mWorkouts != null)
			mWorkouts.remove(pos);
	}
	
	@Override
	public int getCount()
	{
		return (mWorkouts != null) ? mWorkouts.size() : 0;
	}
	
	@Override
	public Object getItem(int position)
	{
		return (mWorkouts != null) ? mWorkouts.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	private int getItemWidth(View parent)
	{
		Point screen = Utils.getScreenSize(context);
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
		WorkoutData data = (WorkoutData)getItem(position);
		ViewHolder holder = null;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.workout_item, null);
			holder = new ViewHolder();
			holder.mDate = (TextView)convertView.findViewById(R.id.txt_date);
			holder.mName = (TextView)convertView.findViewById(R.id.txt_name);
			holder.mValue = (TextView)convertView.findViewById(R.id.txt_value);
			convertView.setTag(R.id.TAG_HOLDER_ID, holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag(R.id.TAG_HOLDER_ID);
		}
		
		if (data != null)
		{
			// data.date must be in yyyyMMddHHmmss form, the pattern passed to DateFormatUtil.
			holder.mDate.setText(DateFormatUtil.KoreanStringToDateString("yyyyMMddHHmmss", data.date));
			holder.mName.setText(BaseApplication.isChineseLanguage(context)?data.zh_title:data.title);
			// T_MODE shows pass or try again from success, and B_MODE shows the broken-board count
			// at 20 sp. For any other mode the value text is not set, so a recycled row keeps what
			// it showed before.
			if (TransactionData.getTechMode(data.tmode) == MainActivity.TECH_MODE.T_MODE)
			{
				holder.mValue.setText(data.success?context.getString(R.string.pass):context.getString(R.string.try_again));
			}
			else if (TransactionData.getTechMode(data.tmode) == MainActivity.TECH_MODE.B_MODE)
			{
				holder.mValue.setText(""+data.brokenboard);
				holder.mValue.setTextSize(20f);
			}
			convertView.setTag(R.id.TAG_CONTENT_ID, data);
			// Stores the position so a handler can pass it to removeItem.
			convertView.setTag(R.id.TAG_CONTENT_ID2, position);			// position
		}
		return convertView;
	}
	
	private class ViewHolder
	{
		public TextView mDate;
		public TextView mName;
		public TextView mValue;
	}

}
