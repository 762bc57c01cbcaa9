/*
 * Shows the outcome of one finished workout. onCreate reads the transaction, workout and game
 * records from serializable intent extras, and closes the screen if the intent lacks any of them.
 * Otherwise setResult fills the date, title, pass/fail, time and power fields, and setMotionData
 * adds one row per default motion. Taps go through onClickButton: leave, delete the record after a
 * confirmation dialog, open the profile screen, or replay the motion images once as an animation.
 * onActivityResult reloads the profile image when the profile screen reports a change.
 */
package com.valdanix.kungfupig.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valdanix.kungfupig.BaseApplication;
import com.valdanix.kungfupig.DateFormatUtil;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.Config;
import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.MotionData;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.data.WorkoutData;

import java.io.File;

public class TResultActivity extends Activity {
	/**
	 * Extra keys callers use when starting this screen; INTENT_PARAM_RESULT is read as a boolean
	 * that defaults to false.
	 */
	public final static String INTENT_PARAM_TRANSACTION = "transaction";
	public final static String INTENT_PARAM_WORKOUT = "workout";
	public final static String INTENT_PARAM_GAME = "game";
	public final static String INTENT_PARAM_RESULT = "result";

	TransactionData mTData;
	WorkoutData mWData;
	GameData mGData;

	/**
	 * When true, the delete confirmation only closes the screen and skips the database removal.
	 */
	boolean mResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tresult);
		initControl();

		// initData returns false when any of the three records is missing from the intent, so the
		// screen closes before anything is shown.
		if (!initData(getIntent()))
			finish();
	}

	private void initControl() {

	}

	private boolean initData(Intent intent) {
		if (intent != null) {
			mTData = (TransactionData) intent
					.getSerializableExtra(INTENT_PARAM_TRANSACTION);
			mWData = (WorkoutData) intent
					.getSerializableExtra(INTENT_PARAM_WORKOUT);
			mGData = (GameData) intent.getSerializableExtra(INTENT_PARAM_GAME);
			mResult = intent.getBooleanExtra(INTENT_PARAM_RESULT, false);

			if (mWData == null || mTData == null || mGData == null)
				return false;
		}

		// Reached once all three records are present, or when the intent itself is null.
		setResult();

		return true;
	}

	private void setResult() {
		// The workout date is stored as a yyyyMMddHHmmss string and reformatted for display.
		String date = DateFormatUtil.KoreanStringToDateString(
				"yyyyMMddHHmmss", mWData.date);
		Utils.settingTextView(this, R.id.txtDate, R.string.no_data, date);
		Utils.settingTextView(
				this,
				R.id.txtTitle,
				R.string.no_data,
				BaseApplication.getInstance().isChineseLanguage(this) ? mWData.zh_title
						: mWData.title);
		Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02,
				PersonalSetting.getInstance(this).getProfile());

		String txtResult;
		if (mWData.success) {
			txtResult = getString(R.string.pass);
		} else {
			txtResult = getString(R.string.try_again);
		}
		Utils.settingTextView(this, R.id.txtResult, R.string.no_data, txtResult);
		// Play time is held in seconds and shown as minutes and seconds; for example 125 becomes
		// "02:05".
		Utils.settingTextView(
				this,
				R.id.txtTime,
				R.string.no_data,
				String.format("%02d:%02d", mWData.playtime / 60,
						mWData.playtime % 60));
		Utils.settingTextView(
				this,
				R.id.txtLimitTime,
				R.string.no_data,
				String.format("%02d:%02d", mWData.limittime / 60,
						mWData.limittime % 60));
		Utils.settingTextView(this, R.id.txtTotalPoint, R.string.no_data, ""
				+ mWData.totalpower);
		Utils.settingTextView(this, R.id.txtPassPoint, R.string.no_data, ""
				+ mWData.limitpower);

		// Max, min and average are filled only when at least one motion row was built, which also
		// keeps the average from dividing by zero. The average is total power over the row count,
		// e.g. 900 over 3 rows gives 300.
		int motions = setMotionData();
		if (motions > 0) {
			Utils.settingTextView(this, R.id.txtMaxPower, R.string.no_data, ""
					+ mWData.maxpower);
			Utils.settingTextView(this, R.id.txtMinPower, R.string.no_data, ""
					+ mWData.minpower);
			Utils.settingTextView(this, R.id.txtAvgPower, R.string.no_data, ""
					+ mWData.totalpower / (motions));
		}
	}

	private int setMotionData() {
		// Starts at -1 so that after the loop index + 1 is the number of rows added.
		int index = -1;
		LinearLayout motion_layout = (LinearLayout) findViewById(R.id.layout_motions);
		if (motion_layout == null || mGData.getMotionCount() == 0)
			return 0;

		motion_layout.setVisibility(View.VISIBLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout;
		ImageView imgView = (ImageView) findViewById(R.id.img_motion);
		imgView.setImageDrawable(Utils.BitmapToDrawable(this,
				Utils.getBitampInAsset(this, "bgame/b_ready1.png", 2)));

		// Per-motion results come as one string joined by the file separator; the n-th piece
		// belongs to the n-th default motion.
		String[] results = mWData.results.split(File.separator);

		for (MotionData motion : mGData.mMotions) {
			// Motions that are null or not default get no row and do not advance index, so result
			// pieces line up only with default motions.
			if (motion == null || motion.defaultAction == false)
				continue;
			index++;
			layout = (LinearLayout) inflater.inflate(
					R.layout.motion_result_item, null);
			if (layout != null) {
				motion_layout.addView(layout);
				imgView = (ImageView) layout.findViewById(R.id.imgMotion);
				Utils.settingMotionImage(this, imgView, motion.image, 3);

				Utils.settingTextView(this, layout, R.id.txtRecommand,
						R.string.no_data_int, "" + motion.recommand_point);

				// When results has fewer pieces than there are rows, the extra rows keep their
				// no-data text.
				if (results != null && results.length > index)
					Utils.settingTextView(this, layout, R.id.txtResult,
							R.string.no_data_int, "" + results[index]);

				layout.setTag(motion);
			}
		}

		return (index + 1);
	}

	public void onClickButton(View view) {
		int id = view.getId();
		if (id == R.id.btnLeft) {
			done();
		} else if (id == R.id.btnRight) {
			deleteWorkout();
		} else if (id == R.id.img_profile) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("showmenu", false);
			intent.putExtra("editable", false);
			intent.putExtra("user",
					PersonalSetting.getInstance(this).getUser());
			// REQUEST_PROFILE_ACTIVITY must match the check in onActivityResult, which refreshes the
			// profile image when the result comes back.
			startActivityForResult(intent, MainActivity.REQUEST_PROFILE_ACTIVITY);
		} else if (id == R.id.img_motion) {
			int delay = 220;
			// Integer ratio of the configured image height to the tapped view's height, used as
			// the load scale for every frame.
			int scale = Config.IMAGE_HEIGHT / view.getHeight();
			AnimationDrawable aniDrawable = new AnimationDrawable();
			for (int i = 0; i < mGData.getMotionCount(); i++) {
				MotionData m = mGData.getMotion(i);
				if (m == null)
					continue;

				Drawable drawable = Utils.BitmapToDrawable(this,
						Utils.getBitampInAsset(this, m.image, scale));
				aniDrawable.addFrame(drawable, delay);
			}

			// BPlayActivity's first drawable is the last frame, and setOneShot makes the animation
			// stop there instead of looping.
			aniDrawable.addFrame(BPlayActivity.mBDrawables[0], delay);
			aniDrawable.setOneShot(true);
			((ImageView) view).setImageDrawable(aniDrawable);
			aniDrawable.start();
		}
	}

	private void deleteWorkout() {
		CustomAlertDialog.makeNoTitleAlertDialog(this,
				getString(R.string.app_name),
				getString(R.string.question_delete_record),
				getString(R.string.yes), getString(R.string.no),
				new View.OnClickListener() {
					@Override
					public void onClick(View confirmView) {
						Dialog dlg = (Dialog) confirmView.getTag();
						if (dlg != null)
							dlg.dismiss();

						// Only records not flagged by mResult and carrying an id are removed.
						// After a successful delete the transaction's workout count drops by one;
						// if the delete fails, the method returns and the screen stays open.
						if (!mResult && mWData.wid != null) {
							if (KungfuModel.deleteWorkout(TResultActivity.this,
									mWData.wid)) {
								// TODO:workout 삭제했으니 최고기록도
								KungfuModel.updateWorkoutInTransaction(
										TResultActivity.this, mTData.tid,
										mTData.workouts - 1, mTData.maxpower);
							} else return;

							// RESULT_DELETED tells the caller that this record was
							// removed.
							setResult(MainActivity.RESULT_DELETED);
						}
						// Reached both after a successful delete and when no delete was attempted,
						// so in either case the screen closes and the toast shows.
						finish();
						Toast.makeText(TResultActivity.this,
								getString(R.string.message_save_success),
								Toast.LENGTH_LONG).show();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View cancelView) {
						Dialog dlg = (Dialog) cancelView.getTag();
						if (dlg != null)
							dlg.dismiss();
					}
				}).show();
	}

	/**
	 * Assigns an id from the current time when none is set, inserts the workout, and on success
	 * raises the transaction's workout count by one and keeps the larger of the two max-power
	 * values. For example, a workout of 80 against a transaction of 95 keeps 95. Returns false
	 * when there is no workout or the insert key is below zero.
	 */
	private boolean writeWorkoutToDB() {
		boolean success = true;
		if (mWData != null) {
			if (mWData.wid == null)
				mWData.wid = "w" + Utils.getCurrentTime();

			// 디비에 workout 테이블에 기록,
			long key = KungfuModel.addWorkout(TResultActivity.this, mWData,
					false);
			if (key > -1) {
				// 붙어있던 transaction에 workout수 1 올려주고 최고기록 갱신

				int tmax = mWData.maxpower > mTData.maxpower ? mWData.maxpower
						: mTData.maxpower;
				KungfuModel.updateWorkoutInTransaction(
						TResultActivity.this, mWData.tid,
						mTData.workouts + 1, tmax);

				setResult(RESULT_OK);
			} else {
				Toast.makeText(this, getResources().getString(R.string.fall_save), Toast.LENGTH_LONG).show();
				success = false;
			}
		} else
			return false;

		return success;
	}

	/**
	 * Back behaves like the left button.
	 */
	@Override
	public void onBackPressed() {
		done();
	}

	public void done() {
		if (mResult)
			;

		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CHANGED from the profile screen triggers a reload of the profile image.
		// Any other result leaves the current image as it is.
		if (requestCode == MainActivity.REQUEST_PROFILE_ACTIVITY
				&& resultCode == MainActivity.RESULT_CHANGED) {
			Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02, PersonalSetting.getInstance(
					this).getProfile());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
