/*
 * Lets the user edit sound, start delay and game mode for the stored T-mode transaction of the
 * current email. initData loads that transaction and copies its values into three text views.
 * Tapping a row opens a list dialog that changes only that view's text and, for delay, its tag. On
 * back or the left button, done checks the views, compares them with the loaded record, and writes
 * to the database only when something changed, reporting RESULT_OK. The screen finishes when no
 * transaction is found.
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

public class TSettingActivity extends CustomAnimation {

	TransactionData mTData;

	TextView mSound;
	TextView mDelay;
	TextView mMode;

	/**
	 * Both transformers shrink the canvas while the menu is partly open. The first scales about
	 * the center from 0.8 when closed to 1.0 when fully open, giving 0.9 at half open. The second
	 * scales from 0.5 to 1.0, pivoting on the left edge.
	 */
	public TSettingActivity() {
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
		setContentView(R.layout.activity_tsetting);
		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.tmode) + " " + getString(R.string.title_setting));
		
		mSound = (TextView) findViewById(R.id.txtSound);
		mDelay = (TextView) findViewById(R.id.txtDelay);
		mMode = (TextView) findViewById(R.id.txtMode);

		
		// Must run after the three views are looked up, since initControl writes into them.
		initData(getIntent());

		if (mTData == null) {
			finish();
		}
	}

	@Override
	public void initData(Intent intent) {
		super.initData(intent);

		// Without the sliding menu, the menu button shows an arrow and acts as back.
		if (!mShowMenu) {
			findViewById(R.id.btnMenu).setBackgroundResource(R.drawable.arrow);
		}

		String email = PersonalSetting.getInstance(this).getEmail();
		// With no stored email, mTData stays null and onCreate finishes the screen.
		if (email != null) {
			mTData = KungfuModel.getTransactions(this, email,
					MainActivity.TECH_MODE.T_MODE.toString());
		}
				
		if (mTData != null) {
			initControl();
		}
	}

	private void initControl() {
		mSound.setText(TransactionData.getSoundtoString(this, mTData.sound));
		mDelay.setText(mTData.delay + getResources().getString(R.string.sec));
		// The tag holds the delay as an Integer; done reads it from there because the text carries
		// the seconds suffix.
		mDelay.setTag(mTData.delay);
		mMode.setText(mTData.gmode);
	}

	@Override
	public void onClickButton(View view) {
		int id = view.getId();
		// With the menu disabled, the button saves through done and then closes; otherwise it
		// opens the menu. Ids not handled here go to the base class.
		if (id == R.id.btnLeft || id == R.id.btnMenu) {
			if (mShowMenu == false) {
				done();
				finish();
			} else
				showMenu();
		} else if (id == R.id.layout_sound) {
			selectSound();
		} else if (id == R.id.layout_delay) {
			selectDelay();
		} else if (id == R.id.layout_mode) {
			selectMode();
		} else {
			super.onClickButton(view);
		}
	}

	/**
	 * Shows an alert and returns false when the sound or delay text is empty; the sound check
	 * comes first.
	 */
	private boolean checkValidate() {
		boolean success = false;

		String sound = mSound.getText().toString();
		String delay = mDelay.getText().toString();

		if (sound == null || sound.length() == 0) {
			CustomAlertDialog.makeNoTitleAlertDialog(this,
					getResources().getString(R.string.sound_choice)).show();
		} else if (delay == null || delay.length() == 0) {
			CustomAlertDialog.makeNoTitleAlertDialog(this,
					getResources().getString(R.string.delay_choice)).show();

		} else
			success = true;
		return success;
	}

	/**
	 * 사운드 컨트롤
	 */
	private void selectSound() {
		CustomAlertDialog.makeCustomListDialog(
				this,
				getResources().getString(R.string.sound),
				getResources().getStringArray(R.array.sound),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							mSound.setText(getResources()
									.getString(R.string.on));
							break;
						case 1:
							mSound.setText(getResources().getString(
									R.string.off));
							break;
						default:
							break;
						}

					}

				}).show();
	}

	private void selectDelay() {
		CustomAlertDialog.makeCustomListDialog(
				this,
				getResources().getString(R.string.start_delay),
				getResources().getStringArray(R.array.delay),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list position is zero-based, so picking the first entry gives a
						// one-second delay.
						mDelay.setText((which + 1)
								+ getResources().getString(R.string.sec));
						mDelay.setTag(which + 1);
					}
				}).show();
	}

	private void selectMode() {
		CustomAlertDialog.makeCustomListDialog(
				this,
				getResources().getString(R.string.game_mode),
				getResources().getStringArray(R.array.tgame_mode),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							mMode.setText(getResources()
									.getString(R.string.easy));
							break;
						case 1:
							mMode.setText(getResources().getString(
									R.string.standard));
							break;
						case 2:
							mMode.setText(getResources()
									.getString(R.string.hard));
							break;
						default:
							break;
						}

					}
				}).show();
	}

	private void done() {
		if (checkValidate()) {
			String sound = mSound.getText().toString();
			int delay = (Integer) mDelay.getTag();
			String mode = mMode.getText().toString();

			boolean bSound = false;
			// Sound counts as on for either the literal "ON" or the localized on string.
			if (sound.equalsIgnoreCase("ON")
					|| sound.equalsIgnoreCase(getString(R.string.on)))
				bSound = true;

			// The write and RESULT_OK happen only when at least one value differs; mode is
			// compared case-insensitively.
			if (bSound != mTData.sound || delay != mTData.delay
					|| !mode.equalsIgnoreCase(mTData.gmode)) {
				KungfuModel.updateInfoInTransaction(this,
						mTData.tid, delay, bSound, mode);

				setResult(RESULT_OK, null);
				Toast.makeText(this,
						getResources().getString(R.string.save_complete),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Saving happens before the default back handling finishes the screen.
		done();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
