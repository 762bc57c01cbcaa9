/*
 * Shows the workout records of one transaction for the mode given by setType, with an avatar image
 * and the mode's title. onCreateView inflates the layout and clears mIsData. The host then calls
 * setTransactionData, which sets the avatar, loads the workouts through KungfuModel, keeps the
 * transaction's stored workout count in step and fills the list. Tapping a row opens
 * TResultActivity or BResultActivity for a result. A long press asks before deleting the record,
 * then updates the database, the activity result and the list. setType has to be called before the
 * view is built, because the title is set only in onCreateView.
 */
package com.valdanix.kungfupig.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.MainActivity.TECH_MODE;
import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.data.WorkoutData;
import com.valdanix.kungfupig.ui.data.WorkoutListAdaptor;
import com.valdanix.kungfupig.ui.data.WorkoutListData;

public class WorkoutFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Anything other than T_MODE or B_MODE leaves the avatar, row taps and long presses with no
	 * effect.
	 */
	private TECH_MODE mType = TECH_MODE.TECHOMODE_NONE;
	
	LinearLayout mRootView;
	/**
	 * Guard that lets setTransactionData apply once per view; onCreateView and resetTechData clear
	 * it.
	 */
	boolean mIsData = false;
	TransactionData mTData;
	ListView mWorkListView;
	WorkoutListAdaptor mAdaptor;		
	/**
	 * Position of the last tapped or long-pressed row, or -1 when there is none; deleteItem
	 * removes the row at this position.
	 */
	int mSelectionItem = -1;
	/**
	 * Running rotationY angle in degrees, so each flip starts where the previous one ended.
	 */
	int start = 0;

	public WorkoutFragment() {
		super();
		// Retaining the instance keeps mTData and the list state across configuration changes, but
		// onCreateView still builds a new view each time.
		setRetainInstance(true);
	}

	public void setType(TECH_MODE type) {
		this.mType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (LinearLayout)inflater.inflate(R.layout.content_workout, null, false);
		// A new view (e.g. after rotation) takes the data again.
		mIsData = false;
		initContents(mRootView);
		return mRootView;
	}

	private void initContents(View parent) {
		TextView titleView = (TextView)parent.findViewById(R.id.txt_mode);
		titleView.setText(MainActivity.getModeName(getActivity(), mType));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Handles taps on the avatar by putting in a new animation drawable for the mode and starting
	 * it; taps on other views are ignored.
	 */
	public void onClickButton(View view) {
		if (view.getId() == R.id.img_avatar) {
			if (mType == TECH_MODE.T_MODE) {
				AnimationDrawable drawable = MainActivity.getTModeAnimationDrawable(getActivity());
				((ImageView)view).setImageDrawable(drawable);
				drawable.start();
			} else if (mType == TECH_MODE.B_MODE) {
				AnimationDrawable drawable = MainActivity.getBModeAnimationDrawable(getActivity());
				((ImageView)view).setImageDrawable(drawable);
				drawable.start();
			}
		}
	}

	private void rotateLeftFrag() {
		if (mRootView != null) {
			View view = mRootView.findViewById(R.id.img_avatar);
			
			// Example: the first call animates 0 to 180 over 500 ms, and the second animates 180
			// to 360.
			ObjectAnimator oa = ObjectAnimator.ofFloat(view, "rotationY", start, start + 180).setDuration(500);
			oa.start();
			start = start + 180;
		}
	}

	private void setWorkoutInfo(View parent) {
		if (mTData != null) {
			// Reads the workout rows for this transaction id from the database.
			WorkoutListData wData = KungfuModel.getWorkouts(getActivity(), mTData.tid);
			// When the stored count differs from the real number of rows, it is corrected in
			// memory and written back with maxpower unchanged.
			if (wData.getCount() != mTData.workouts) {
				mTData.workouts = wData.getCount();
				KungfuModel.updateWorkoutInTransaction(getActivity(), mTData.tid, wData.getCount(), mTData.maxpower);
			}
			// With no workouts, the list gets no adapter and no listeners.
			if (wData != null && wData.getCount() > 0) {
				mWorkListView = (ListView)parent.findViewById(R.id.list_workout);
				mWorkListView.setOnItemClickListener(this);
				mWorkListView.setOnItemLongClickListener(this);
				mAdaptor = new WorkoutListAdaptor(getActivity());
				mAdaptor.setData(wData.getWorkoutDataList());
				mWorkListView.setAdapter(mAdaptor);
				mAdaptor.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lets the next setTransactionData call apply again, and empties the games layout if the view
	 * exists.
	 */
	public void resetTechData() {
		mIsData = false;
		if (mRootView != null) {
			LinearLayout games = (LinearLayout)mRootView.findViewById(R.id.layout_games);
			games.removeAllViews();
		}
	}

	/**
	 * Applies only once per view until resetTechData is called. A call made while detached or before the
	 * view exists is dropped, not queued.
	 */
	public void setTransactionData(TransactionData t) {
		if (getActivity() == null) return;
		if (mIsData) return;
		if (mRootView == null) return;

		mIsData = true;
		mTData = t;
		if (mType == TECH_MODE.T_MODE) {
			ImageView img = ((ImageView)mRootView.findViewById(R.id.img_avatar));
			img.setImageDrawable(MainActivity.getTModeDrawable(getActivity()));
		} else if (mType == TECH_MODE.B_MODE) {
			ImageView img = ((ImageView)mRootView.findViewById(R.id.img_avatar));
			img.setImageDrawable(MainActivity.getBModeDrawable(getActivity()));
		}
		setWorkoutInfo(mRootView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored before the tag check, so this position is recorded even when the row has no data.
		mSelectionItem = position;
		// Each row view carries its WorkoutData under TAG_CONTENT_ID; a row without it is ignored.
		WorkoutData w = (WorkoutData)view.getTag(R.id.TAG_CONTENT_ID);
		if (w == null) return;

		if (mType == TECH_MODE.T_MODE) {
			// T mode also needs the game definition for the workout's gid; if it is not found,
			// nothing opens.
			GameData g = MainActivity.getGameData(getActivity(), w.gid);
			if (g == null) return;
			
			Intent intent = new Intent(getActivity(), TResultActivity.class);
			intent.putExtra("transaction", mTData);
			intent.putExtra("workout", w);
			intent.putExtra("game", g);
			// Started from the activity, so the result goes to the activity's onActivityResult
			// with REQUEST_RESULT_ACTIVITY.
			getActivity().startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
		} else if (mType == TECH_MODE.B_MODE) {
			Intent intent = new Intent(getActivity(), BResultActivity.class);
			intent.putExtra("transaction", mTData);
			intent.putExtra("workout", w);
			getActivity().startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
		}
	}
	
    /**
     * Shows a yes/no dialog; the record is deleted only when the yes button is pressed.
     */
    private void deleteWorkout(final String workoutId) {
    	
        final Dialog dialog = 
        		CustomAlertDialog.makeNoTitleAlertDialog(getActivity(), 
        				getString(R.string.app_name), 
        				getString(R.string.question_delete_record), 
        				getString(R.string.yes),
        				getString(R.string.no),
        				new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						// The dialog is read from the button's tag and dismissed before
        						// the database work.
        						Dialog dlg = (Dialog)v.getTag();
        						if (dlg != null) dlg.dismiss();
        						// If the delete fails, the count, the activity result and the list
        						// all stay as they were.
        						if (KungfuModel.deleteWorkout(getActivity(), workoutId)) {
        							// Keeps the stored workout count one lower after each
        							// successful delete, with maxpower unchanged.
        							mTData.workouts --;
        							KungfuModel.updateWorkoutInTransaction(getActivity(), 
        									mTData.tid, mTData.workouts, mTData.maxpower);
        						} else return;
        						// Setting RESULT_DELETED tells the host activity's caller
        						// that records changed.
        						getActivity().setResult(MainActivity.RESULT_DELETED);
        						deleteItem();
        						Toast.makeText(getActivity(), 
        								getActivity().getString(R.string.message_save_success),
        								Toast.LENGTH_SHORT).show();
        					}
        		}, new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				Dialog dlg = (Dialog)v.getTag();
        				if (dlg != null) dlg.dismiss();
        			}
        		});
        
        dialog.show();
    }

    /**
     * Removes the row at mSelectionItem from the adapter and resets the position to -1; it does
     * nothing if the list was never built.
     */
    public void deleteItem() {
		if (mWorkListView == null) return;

    	if (mSelectionItem != -1) {
    		mAdaptor.removeItem(mSelectionItem);
    		mAdaptor.notifyDataSetChanged();
    	}
    	mSelectionItem = -1;
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Recorded so that deleteItem, run after the user confirms, removes this row.
		mSelectionItem = position;
		WorkoutData w = (WorkoutData)view.getTag(R.id.TAG_CONTENT_ID);
		if (w == null) return false;

		if (mType == TECH_MODE.T_MODE) {
			deleteWorkout(w.wid);
		} else if (mType == TECH_MODE.B_MODE) {
			deleteWorkout(w.wid);
		}
		// Consumed, so the item click does not also open the result screen.
		return true;
	}
}
