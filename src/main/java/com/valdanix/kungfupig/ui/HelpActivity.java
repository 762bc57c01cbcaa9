/*
 * Reads the "start" extra to decide whether the screen acts as the launcher or as the settings
 * screen. In settings mode it also shows a checkbox tied to BaseSetting's forced-Bluetooth flag
 * and writes every toggle straight through. The Close button and Back both go through close(). In
 * launcher mode close() starts MainActivity when PersonalSetting has a user, or ProfileActivity
 * otherwise, and in both modes it then finishes.
 */
package com.valdanix.kungfupig.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.valdanix.kungfupig.BaseSetting;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;

/**
 * The launcher: a help screen for the two modes. Opened from the menu's Setting button ("start"
 * false) it also holds the Bluetooth setting and just closes.
 */
public class HelpActivity extends Activity {
	public static final String INTENT_PARAM_START = "start";

	boolean mStart = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// The default of true means an intent without the extra, such as the launch intent, gives
		// launcher behaviour.
		mStart = getIntent().getBooleanExtra(INTENT_PARAM_START, true);

		CheckBox btOnForce = (CheckBox) findViewById(R.id.chkBtOnForce);
		btOnForce.setVisibility(mStart ? View.GONE : View.VISIBLE);
		// The saved state is applied before the listener is attached, so setting it does not
		// trigger a write back to BaseSetting.
		btOnForce.setChecked(BaseSetting.isBtOnForce(this));
		btOnForce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BaseSetting.setBtOnForce(HelpActivity.this, isChecked);
			}
		});
	}

	public void onClickButton(View view) {
		if (view.getId() == R.id.btnClose) {
			close();
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	/**
	 * From the launcher the app goes on to the main screen, or to creating the first user.
	 */
	private void close() {
		if (mStart) {
			Intent intent;
			if (PersonalSetting.getInstance(this).existUser()) {
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("showmenu", true);
			} else {
				intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("showmenu", false);
			}
			startActivity(intent);
		}
		finish();
	}
}
