/*
 * Adapter that shows motion images in a TwoWayAbsListView. Only default-action motions from
 * setData are listed. The item size is worked out once from the screen width, on the first new row
 * view, and the image decode sample size is derived from that height and Config.IMAGE_WIDTH.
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

import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.ui.widget.TwoWayAbsListView;

import java.util.ArrayList;

public class MotionListAdaptor extends BaseAdapter {
    private final String TAG = "PhotoAdaptor";
    
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<MotionData> mMotions;

	private int mItemHeight;
	private int mItemWidth;
	/**
	 * Decode sample size passed to Utils.settingMotionImage; it stays 1 until the first row is
	 * created.
	 */
	int mSampleSize;
	
    public MotionListAdaptor(Context context){
        super();
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemHeight = 0;
        mItemWidth = 0;
        mSampleSize = 1;
    }

    public void init() {
    
    }

    /**
     * Adds to the existing list without clearing it, so a second call adds its default motions
     * again.
     */
    public void setData(ArrayList<MotionData> motions) {
		if (mMotions == null) mMotions = new ArrayList<MotionData>();
		for (MotionData m : motions) {
			if (m.defaultAction)
				mMotions.add(m);
		}
    }

    /**
     * Adds the motion whatever its defaultAction flag and returns its index, the last position.
     */
    public int addItem(MotionData motion) {
		if (mMotions == null) mMotions = new ArrayList<MotionData>();
		mMotions.add(motion);
		int pos = mMotions.size() - 1;
		return pos;
    }

    @Override
    public int getCount(){
    	return mMotions != null ? mMotions.size() : 0;
    }
    
    @Override
    public Object getItem(int position){
    	return mMotions != null ? mMotions.get(position) : null;
    } 
    
    @Override
    public long getItemId(int position){
        return position;
    }
    
    private int getItemWidth(View parent) {
    	Point screen = Utils.getScreenSize(context);
    	// Four columns share the screen width minus 34 dp. Example: a 1080 px screen at density 3
    	// gives (1080 - 102) / 4 = 244 px.
    	int totalWidth = screen.x - Utils.getDipToPixel(context, 34f);
    	return totalWidth/4;
    }
    
    private int getItemHeight(View parent) {
    	return Utils.getDipToPixel(context, 90f);
    }

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		MotionData data = (MotionData)getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			// Worked out once, then reused for every later row.
			if (mItemWidth == 0 || mItemHeight == 0) {
				mItemWidth = getItemWidth(parent);
				mItemHeight = getItemHeight(parent);
				// The height is capped at 1.5 times the width. Example: 90 dp is 270 px, under the
				// cap of 366, so the height stays 270 and the sample size is 750 / 270 = 2 with
				// integer division.
				mItemHeight = mItemHeight > mItemWidth + mItemWidth / 2 ? mItemWidth + mItemWidth / 2 : mItemHeight;
				mSampleSize = Config.IMAGE_WIDTH / mItemHeight;
			}

			convertView = inflater.inflate(R.layout.motion_item, null);
			// Fixed size for every row, taken from the values above.
			convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemWidth, mItemHeight));

			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.img);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		if (data != null) {
			Utils.settingMotionImage(context, holder.mImage, data.image, mSampleSize);
		}
		
		return convertView;
	}

	/**
	 * Only mImage is filled in by getView.
	 */
	private class ViewHolder {
		public ImageView mImage;
		public TextView mMemoView;
		public View mAudio;
	}


}
