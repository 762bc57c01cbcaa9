/*
 * Edits the B-mode settings in the current user's B_MODE transaction. initData loads the
 * transaction and shows each value. The list dialogs change only the text views and their Integer
 * tags, and done compares these with the loaded transaction and writes them back when anything
 * differs. done runs on the back key and, for a screen opened from another one, on the left or
 * menu button; without an email or a transaction the screen closes.
 */
package com.valdanix.kungfupig.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.base.CustomAnimation;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.TransactionData;

/**
 * B-mode settings of the current user's B_MODE transaction: sound, start delay, boards, rounds
 * and play time. The numbers are kept as the tags of their text views.
 */
public class BSettingActivity extends CustomAnimation {

	TransactionData mTData;

	TextView mSound;
	TextView mDelay;
	TextView mBoard;
	TextView mRound;
	TextView mPlayTime;

	public BSettingActivity() {
		// Two canvas transforms for the sliding animation. The first scales from 0.8 when closed
		// to 1.0 when open, about the centre; the second scales from 0.5 to 1.0 about the middle
		// of the left edge. At percentOpen 0.5 they give 0.9 and 0.75.
		super(R.string.title_pager, new SlidingMenu.CanvasTransformer() {

				@Override
				public void transformCanvas(Canvas canvas, float percentOpen) {
						float scale = (float) (percentOpen * 0.2 + 0.8);
						canvas.scale(scale, scale, canvas.getWidth() / 2,
								canvas.getHeight() / 2);
				}

		}, new SlidingMenu.CanvasTransformer() {

				@Override
				public void transformCanvas(Canvas canvas, float percentOpen) {
						float scale = (float) (percentOpen * 0.5 + 0.5);
						canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
				}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bsetting);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.bmode) + " " + getString(R.string.title_setting));

		mSound = (TextView) findViewById(R.id.txtSound);
		mDelay = (TextView) findViewById(R.id.txtDelay);
		mBoard = (TextView) findViewById(R.id.txtBoard);
		mRound = (TextView) findViewById(R.id.txtRound);
		mPlayTime = (TextView) findViewById(R.id.txtPlayTime);

		initData(getIntent());

		if (mTData == null) {
			finish();
		}
	}

	@Override
	public void initData(Intent intent) {
		// The base class reads the showmenu extra into mShowMenu before it is used below.
		super.initData(intent);

		if (!mShowMenu) {
			// A child screen shows a back arrow in place of the menu button.
			findViewById(R.id.btnMenu).setBackgroundResource(R.drawable.arrow);
		}

		String email = PersonalSetting.getInstance(this).getEmail();
		if (email != null) {
			// Without an email, mTData stays null and onCreate finishes the screen.
			mTData = KungfuModel.getTransactions(this, email,
					MainActivity.TECH_MODE.B_MODE.toString());
		}

		if (mTData != null) {
			mSound.setText(TransactionData.getSoundtoString(this, mTData.sound));
			setNumber(mDelay, mTData.delay, getString(R.string.sec));
			setNumber(mBoard, mTData.board, "");
			setNumber(mRound, mTData.round, "");
			setNumber(mPlayTime, mTData.playtime, getString(R.string.sec));
		}
	}

	private void setNumber(TextView view, int value, String unit) {
		view.setText(value + unit);
		// The tag keeps the bare number apart from its unit text; done reads it back as an
		// Integer.
		view.setTag(value);
	}

	@Override
	public void onClickButton(View view) {
		int id = view.getId();
		if (id == R.id.btnLeft || id == R.id.btnMenu) {
			// A child screen saves and closes; otherwise the button opens the sliding menu.
			if (mShowMenu == false) {
				done();
				finish();
			} else
				showMenu();
		} else if (id == R.id.layout_sound) {
			selectSound();
		} else if (id == R.id.layout_delay) {
			selectNumber(R.string.start_delay, R.array.delay, mDelay, 1, getString(R.string.sec));
		} else if (id == R.id.layout_board) {
			selectNumber(R.string.boards, R.array.count, mBoard, 1, "");
		} else if (id == R.id.layout_round) {
			selectNumber(R.string.rounds, R.array.count, mRound, 1, "");
		} else if (id == R.id.layout_playtime) {
			selectNumber(R.string.play_time, R.array.playtime, mPlayTime, 10, getString(R.string.sec));
		} else {
			// Other buttons are handled by the base class.
			super.onClickButton(view);
		}
	}

	private void selectSound() {
		CustomAlertDialog.makeCustomListDialog(this, getString(R.string.sound),
				getResources().getStringArray(R.array.sound),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Position 0 is on, 1 is off.
						mSound.setText(getString(which == 0 ? R.string.on : R.string.off));
					}
				}).show();
	}

	/**
	 * List position which stands for the value (which + 1) * step.
	 */
	private void selectNumber(int title, int array, final TextView view, final int step, final String unit) {
		CustomAlertDialog.makeCustomListDialog(this, getString(title),
				getResources().getStringArray(array),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Example: play time has step 10, so position 2 stores 30 and shows 30
						// followed by the seconds unit.
						setNumber(view, (which + 1) * step, unit);
					}
				}).show();
	}

	/**
	 * Writes the transaction only when a value changed.
	 */
	private void done() {
		// Sound is read back from the text, so it counts as on only when the text matches the on
		// string, ignoring case.
		boolean bSound = mSound.getText().toString().equalsIgnoreCase(getString(R.string.on));
		// The tags were set by initData through setNumber, so done needs initData to have run with
		// a transaction.
		int delay = (Integer) mDelay.getTag();
		int board = (Integer) mBoard.getTag();
		int round = (Integer) mRound.getTag();
		int playtime = (Integer) mPlayTime.getTag();

		if (bSound != mTData.sound || delay != mTData.delay || board != mTData.board
				|| round != mTData.round || playtime != mTData.playtime) {
			KungfuModel.updateInfoInTransaction(this, mTData.tid, delay, bSound, board, round, playtime);

			// RESULT_OK with no data tells the opening screen that the transaction changed.
			setResult(RESULT_OK, null);
			Toast.makeText(this, getString(R.string.save_complete), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back saves first, so leaving with the system back key also keeps the changes.
		done();
		super.onBackPressed();
	}
}
