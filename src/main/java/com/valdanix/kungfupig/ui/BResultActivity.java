/*
 * Shows one stored B-mode workout that arrives in the intent together with its transaction.
 * onCreate reads both and fills the header, the totals and one row per round; without either
 * object the screen closes. The delete button asks for confirmation, removes the workout row,
 * lowers the transaction's workout count and returns RESULT_DELETED. The profile picture opens a
 * read-only profile and is refreshed when that screen reports a change.
 */
package com.valdanix.kungfupig.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valdanix.kungfupig.BaseApplication;
import com.valdanix.kungfupig.DateFormatUtil;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.data.WorkoutData;

import java.io.File;

/**
 * Result of a B-mode workout: boards broken, times, powers and a row per round.
 */
public class BResultActivity extends Activity {
	public final static String INTENT_PARAM_TRANSACTION = "transaction";
	public final static String INTENT_PARAM_WORKOUT = "workout";
	public final static String INTENT_PARAM_RESULT = "result";

	TransactionData mTData;
	WorkoutData mWData;

	/**
	 * True when the screen follows a workout that has just been played; the delete button then
	 * only closes it.
	 */
	boolean mResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bresult);

		if (!initData(getIntent()))
			finish();
	}

	private boolean initData(Intent intent) {
		mTData = (TransactionData) intent.getSerializableExtra(INTENT_PARAM_TRANSACTION);
		mWData = (WorkoutData) intent.getSerializableExtra(INTENT_PARAM_WORKOUT);
		mResult = intent.getBooleanExtra(INTENT_PARAM_RESULT, false);

		// Either object missing makes onCreate finish the activity.
		if (mWData == null || mTData == null)
			return false;

		// This no-argument setResult fills the views; it is not Activity.setResult(int).
		setResult();
		return true;
	}

	private void setResult() {
		Utils.settingTextView(this, R.id.txtDate, R.string.no_data,
				DateFormatUtil.KoreanStringToDateString("yyyyMMddHHmmss", mWData.date));
		Utils.settingTextView(this, R.id.txtTitle, R.string.no_data,
				BaseApplication.isChineseLanguage(this) ? mWData.zh_title : mWData.title);
		Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02,
				PersonalSetting.getInstance(this).getProfile());

		Utils.settingTextView(this, R.id.txtBoard, R.string.no_data_int, "" + mWData.brokenboard);
		Utils.settingTextView(this, R.id.txtTime, R.string.no_data,
				String.format("%02d:%02d", mWData.playtime / 60, mWData.playtime % 60));
		Utils.settingTextView(this, R.id.txtTotalPoint, R.string.no_data_int, "" + mWData.totalpower);
		Utils.settingTextView(this, R.id.txtMaxPower, R.string.no_data_int, "" + mWData.maxpower);
		Utils.settingTextView(this, R.id.txtMinPower, R.string.no_data_int, "" + mWData.minpower);

		setRoundData();
	}

	/**
	 * One row per "power;boards" entry of the results; -1 marks a round without a strike.
	 */
	private void setRoundData() {
		LinearLayout rounds = (LinearLayout) findViewById(R.id.layout_rounds);
		if (rounds == null || mWData.results == null)
			return;

		// Rounds are separated by File.separator. "120;3/-1;0" gives round 1 with power 120 and 3
		// boards, and round 2 with null power and 0 boards.
		String[] results = mWData.results.split(File.separator);
		for (int i = 0; i < results.length; i++) {
			String[] round = results[i].split(";");
			View row = getLayoutInflater().inflate(R.layout.round_result_item, rounds, false);
			Utils.settingTextView(this, row, R.id.txtRound, R.string.no_data, "" + (i + 1));
			Utils.settingTextView(this, row, R.id.txtPower, R.string.no_data, round[0].equals("-1") ? null : round[0]);
			Utils.settingTextView(this, row, R.id.txtBoard, R.string.no_data,
					round.length < 2 || round[1].equals("-1") ? null : round[1]);
			rounds.addView(row);
		}
	}

	public void onClickButton(View view) {
		int id = view.getId();
		if (id == R.id.btnLeft) {
			finish();
		} else if (id == R.id.btnRight) {
			deleteWorkout();
		} else if (id == R.id.img_profile) {
			Intent intent = new Intent(this, ProfileActivity.class);
			// The extras ask for a child screen without the menu and a non-editable profile of the
			// current user; the reply is handled in onActivityResult.
			intent.putExtra("showmenu", false);
			intent.putExtra("editable", false);
			intent.putExtra("user", PersonalSetting.getInstance(this).getUser());
			startActivityForResult(intent, MainActivity.REQUEST_PROFILE_ACTIVITY);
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
						// The button's tag holds its dialog, which is closed before anything else
						// happens.
						Dialog dlg = (Dialog) confirmView.getTag();
						if (dlg != null)
							dlg.dismiss();

						// A workout shown right after play is not deleted here.
						if (!mResult && mWData.wid != null) {
							// When deletion fails, the method returns with the screen still open
							// and no result set.
							if (KungfuModel.deleteWorkout(BResultActivity.this, mWData.wid)) {
								// The transaction's workout count drops by one, and its maxpower
								// is written back unchanged.
								KungfuModel.updateWorkoutInTransaction(BResultActivity.this,
										mTData.tid, mTData.workouts - 1, mTData.maxpower);
							} else return;
							// RESULT_DELETED tells the opening screen that a workout was removed.
							setResult(MainActivity.RESULT_DELETED);
						}
						finish();
						Toast.makeText(BResultActivity.this,
								getString(R.string.message_save_success), Toast.LENGTH_LONG).show();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a changed profile reloads the picture.
		if (requestCode == MainActivity.REQUEST_PROFILE_ACTIVITY && resultCode == MainActivity.RESULT_CHANGED) {
			Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera02,
					PersonalSetting.getInstance(this).getProfile());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
