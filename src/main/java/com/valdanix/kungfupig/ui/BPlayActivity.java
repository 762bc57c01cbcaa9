/*
 * Runs one board-breaking game session: it stacks boards on screen, counts down, turns each punch
 * power into a broken-board count with an animation and a sound, and at the end saves a workout
 * record and offers a retry or a result screen. Power comes from the BLE listener's onPower, or
 * from a random value when the avatar is tapped and Config.enableBLS is false, and both paths go
 * through playAction, which acts only while mState is 1. mState goes from -1 while the boards are
 * stacked, to 0 for the countdown and 1 for play, to 2 when paused, 3 while a result is pending
 * and 4 once it is shown, and onResume uses it to restart the matching step. All timing runs on
 * one java.util.Timer and one main-thread Handler, and onPause and onDestroy cancel both.
 */
package com.valdanix.kungfupig.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.ble.BLEControl;
import com.valdanix.kungfupig.ble.BLEControl2;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.Config;
import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.MotionData;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.data.UserData;
import com.valdanix.kungfupig.ui.data.WorkoutData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BPlayActivity extends Activity {

	/**
	 * Holds the game's name and motion list. initData reads it from the "game" extra, and the
	 * activity finishes if it is missing.
	 */
	GameData mGData;
	/**
	 * Holds the countdown delay, board count, round count, time limit and sound flag.
	 * resultRunnable writes the updated workout count and max power back into this object.
	 */
	TransactionData mTData;

	/**
	 * The Handler is created while the activity is built on the main thread, so every runnable
	 * posted here runs on the UI thread. onPause removes the named runnables, and onDestroy drops
	 * everything still pending.
	 */
	Handler handler = new Handler();

	BLEControl2 mBleControl;
	BLEControl.onBleListener mBleListenr;
	View mHelpLayout;
	View mBackView;
	View mDelayLayout;
	TextView mDelayView;
	TextView mPlayView;
	View mBtnBluetooth;
	TextView mBoard1View;
	TextView mBoard2View;
	TextView mBoardView;
	TextView mTotalView;

	View mRoundParentView, mRoundTxtView, mTotalRoundTxtView;
	TextView mRoundView;
	View mBtnPlay, mBtnPause;
	ImageView mImgHoldManTop, mImgHoldManBottom, mImgCenter;

	Timer mTimer;
	/**
	 * Counts down the seconds of the countdown. It ends at -1 when play starts, so initData
	 * reloads it from mTData.delay before each new run.
	 */
	int mDelay = 3;
	/**
	 * mLimitTime is the number of seconds allowed in timed mode. mPlayTime is the number of
	 * seconds played so far; gotoPlay's timer adds to it, and a pause does not reset it.
	 */
	int mLimitTime = 0, mPlayTime = 0;
	/**
	 * The number of boards stacked at the start of each round. It is also passed to getBrokenBoard
	 * as the most boards one hit can break.
	 */
	int mMaxBoard = 0;
	int mTotalRound = 0;
	/**
	 * -1 while boards are stacked, 0 during the countdown, 1 while playing, 2 when paused, 3 while
	 * a result is pending, and 4 once the result is saved and shown.
	 */
	int mState = -1;
	String mPlayDate;

	int mCurrentRound = 0;
	/**
	 * One slot per round, at index round - 1. A slot holds -1 until that round is played, and
	 * setWorkoutData skips slots that still hold -1 when it computes the max, min and total.
	 */
	int[] mPowerResult = null;
	int[] mHitResult = null;
	boolean mSuccess = false;
	String mResultMessage;

	/**
	 * Filled once by initBDrawable. Slots 0 to 2 hold the ready frames, 3 to 5 the broken frames
	 * and 6 to 7 the effect frames. For a broken count n, slots n*10+1 to n*10+4 hold the normal
	 * break frames and n*10+6 to n*10+9 hold the max break frames. Slot 101 holds the hold_man
	 * image.
	 */
	public static Drawable[] mBDrawables = null;

	/**
	 * Used both as the key of a boolean intent extra that selects the old layouts and animations,
	 * and as a game name that initControl, showReadyAnimation and showHitAnimation compare
	 * against.
	 */
	final static String WorkaroundKeyWord = "Fist Punch 1";

	/**
	 * Only motions flagged largeImg are kept here. Element 0 is drawn as the idle frame, so
	 * several methods need the list to hold at least one entry.
	 */
	ArrayList<MotionInfo> mMotions = new ArrayList<MotionInfo>();
	int mMotionCount = 0;

	boolean mIsContinueMode = false;
	/**
	 * Stands in for mLimitTime in continue mode. That mode shows elapsed time and never times out,
	 * so this value is never counted down.
	 */
	final int maxContinueModeTime = 0;

	/**
	 * Frame data copied out of a MotionData. motionImg is an asset path, and it is decoded again
	 * each time the frame is drawn.
	 */
	private class MotionInfo {
		public int recommand_power;
		public int result_power;
		public String motionImg;
	}

	/**
	 * The array is static, so it is loaded only on the first call and later activity instances
	 * reuse it. Each image is decoded with the sample size for the current screen, and the method
	 * returns true whether or not it loaded anything.
	 */
	public static boolean initBDrawable(Context context) {
		if (mBDrawables == null) {
			// There are 110 slots, so the max break frames for a count of ten fit at 106 to 109.
			// Slots outside the index scheme stay null.
			mBDrawables = new Drawable[110];

			// init
			mBDrawables[0] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_ready1.png", getSampleSize(context)));
			mBDrawables[1] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_ready2.png", getSampleSize(context)));
			mBDrawables[2] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_ready3.png", getSampleSize(context)));
			mBDrawables[3] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_broken1.png", getSampleSize(context)));
			mBDrawables[4] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_broken2.png", getSampleSize(context)));
			mBDrawables[5] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_broken3.png", getSampleSize(context)));
			mBDrawables[6] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_effect1.png", getSampleSize(context)));
			mBDrawables[7] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/b_effect2.png", getSampleSize(context)));
			mBDrawables[8] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/songpan.png", getSampleSize(context)));

			// gradual
			mBDrawables[11] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/01/01.png", getSampleSize(context)));
			mBDrawables[12] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/01/02.png", getSampleSize(context)));
			mBDrawables[13] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/01/03.png", getSampleSize(context)));
			mBDrawables[14] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/01/04.png", getSampleSize(context)));

			mBDrawables[21] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/02/01.png", getSampleSize(context)));
			mBDrawables[22] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/02/02.png", getSampleSize(context)));
			mBDrawables[23] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/02/03.png", getSampleSize(context)));
			mBDrawables[24] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/02/04.png", getSampleSize(context)));

			mBDrawables[31] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/03/01.png", getSampleSize(context)));
			mBDrawables[32] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/03/02.png", getSampleSize(context)));
			mBDrawables[33] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/03/03.png", getSampleSize(context)));
			mBDrawables[34] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/03/04.png", getSampleSize(context)));

			mBDrawables[41] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/04/01.png", getSampleSize(context)));
			mBDrawables[42] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/04/02.png", getSampleSize(context)));
			mBDrawables[43] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/04/03.png", getSampleSize(context)));
			mBDrawables[44] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/04/04.png", getSampleSize(context)));

			mBDrawables[51] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/05/01.png", getSampleSize(context)));
			mBDrawables[52] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/05/02.png", getSampleSize(context)));
			mBDrawables[53] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/05/03.png", getSampleSize(context)));
			mBDrawables[54] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/05/04.png", getSampleSize(context)));

			mBDrawables[61] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/06/01.png", getSampleSize(context)));
			mBDrawables[62] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/06/02.png", getSampleSize(context)));
			mBDrawables[63] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/06/03.png", getSampleSize(context)));
			mBDrawables[64] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/06/04.png", getSampleSize(context)));

			mBDrawables[71] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/07/01.png", getSampleSize(context)));
			mBDrawables[72] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/07/02.png", getSampleSize(context)));
			mBDrawables[73] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/07/03.png", getSampleSize(context)));
			mBDrawables[74] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/07/04.png", getSampleSize(context)));

			mBDrawables[81] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/08/01.png", getSampleSize(context)));
			mBDrawables[82] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/08/02.png", getSampleSize(context)));
			mBDrawables[83] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/08/03.png", getSampleSize(context)));
			mBDrawables[84] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/08/04.png", getSampleSize(context)));

			mBDrawables[91] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/09/01.png", getSampleSize(context)));
			mBDrawables[92] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/09/02.png", getSampleSize(context)));
			mBDrawables[93] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/09/03.png", getSampleSize(context)));
			mBDrawables[94] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/normal/09/04.png", getSampleSize(context)));

			// max
			mBDrawables[16] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/01/01.png", getSampleSize(context)));
			mBDrawables[17] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/01/02.png", getSampleSize(context)));
			mBDrawables[18] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/01/03.png", getSampleSize(context)));
			mBDrawables[19] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/01/04.png", getSampleSize(context)));

			mBDrawables[26] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/02/01.png", getSampleSize(context)));
			mBDrawables[27] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/02/02.png", getSampleSize(context)));
			mBDrawables[28] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/02/03.png", getSampleSize(context)));
			mBDrawables[29] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/02/04.png", getSampleSize(context)));

			mBDrawables[36] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/03/01.png", getSampleSize(context)));
			mBDrawables[37] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/03/02.png", getSampleSize(context)));
			mBDrawables[38] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/03/03.png", getSampleSize(context)));
			mBDrawables[39] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/03/04.png", getSampleSize(context)));

			mBDrawables[46] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/04/01.png", getSampleSize(context)));
			mBDrawables[47] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/04/02.png", getSampleSize(context)));
			mBDrawables[48] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/04/03.png", getSampleSize(context)));
			mBDrawables[49] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/04/04.png", getSampleSize(context)));

			mBDrawables[56] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/05/01.png", getSampleSize(context)));
			mBDrawables[57] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/05/02.png", getSampleSize(context)));
			mBDrawables[58] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/05/03.png", getSampleSize(context)));
			mBDrawables[59] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/05/04.png", getSampleSize(context)));

			mBDrawables[66] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/06/01.png", getSampleSize(context)));
			mBDrawables[67] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/06/02.png", getSampleSize(context)));
			mBDrawables[68] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/06/03.png", getSampleSize(context)));
			mBDrawables[69] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/06/04.png", getSampleSize(context)));

			mBDrawables[76] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/07/01.png", getSampleSize(context)));
			mBDrawables[77] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/07/02.png", getSampleSize(context)));
			mBDrawables[78] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/07/03.png", getSampleSize(context)));
			mBDrawables[79] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/07/04.png", getSampleSize(context)));

			mBDrawables[86] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/08/01.png", getSampleSize(context)));
			mBDrawables[87] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/08/02.png", getSampleSize(context)));
			mBDrawables[88] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/08/03.png", getSampleSize(context)));
			mBDrawables[89] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/08/04.png", getSampleSize(context)));

			mBDrawables[96] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/09/01.png", getSampleSize(context)));
			mBDrawables[97] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/09/02.png", getSampleSize(context)));
			mBDrawables[98] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/09/03.png", getSampleSize(context)));
			mBDrawables[99] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/09/04.png", getSampleSize(context)));

			mBDrawables[106] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/10/01.png", getSampleSize(context)));
			mBDrawables[107] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/10/02.png", getSampleSize(context)));
			mBDrawables[108] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/10/03.png", getSampleSize(context)));
			mBDrawables[109] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/broken_board/max/10/04.png", getSampleSize(context)));

			// hold_man sits in slot 101, which is not one of the slots the break frame groups use
			// for counts one to nine.
			mBDrawables[101] = Utils.BitmapToDrawable(context,
					Utils.getBitampInAsset(context, "bgame/hold_man.png", getSampleSize(context)));

		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Together with the flags below, this keeps the screen on for the whole session, since
		// play can last a while with no touch input.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// This assignment replaces the whole flag word with FLAG_KEEP_SCREEN_ON alone, so any
		// window flag set before this line is cleared.
		layout.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		layout.screenBrightness = 0.7f;
		getWindow().setAttributes(layout);

		// This is read before the layout is chosen, because continue mode uses its own pair of
		// layouts.
		mIsContinueMode = getIntent().getBooleanExtra("is_continue_mode", false);

		if (getIntent().getBooleanExtra(WorkaroundKeyWord, false)) {
			if (mIsContinueMode)
				setContentView(R.layout.activity_bplay_old_continue);
			else
				setContentView(R.layout.activity_bplay_old);
		} else {
			if (mIsContinueMode)
				setContentView(R.layout.activity_bplay_continue);
			else
				setContentView(R.layout.activity_bplay);
		}

		// All views are looked up before initData runs, because initData writes to the round,
		// board and time views and sets their visibility.
		mBackView = findViewById(R.id.layout_play);
		mDelayLayout = findViewById(R.id.layout_delay);

		mHelpLayout = findViewById(R.id.layout_b_help);

		mDelayView = (TextView) findViewById(R.id.txtDelay);
		mDelayView.setText("" + mDelay);
		mPlayView = (TextView) findViewById(R.id.txtPlay);
		mBtnBluetooth = findViewById(R.id.btnBluetooth);

		mBoard1View = (TextView) findViewById(R.id.txtBoard1);
		mBoard2View = (TextView) findViewById(R.id.txtBoard2);
		mBoardView = (TextView) findViewById(R.id.txtBoard);
		mTotalView = (TextView) findViewById(R.id.txtTotalRound);
		mRoundView = (TextView) findViewById(R.id.txtRound);
		mRoundParentView = findViewById(R.id.roundParent);
		mRoundTxtView = findViewById(R.id.txtRoundTxt);
		mTotalRoundTxtView = findViewById(R.id.txtTotalRoundTxt);

		mBtnPlay = findViewById(R.id.btnPlay);
		mBtnPause = findViewById(R.id.btnPause);

		mImgCenter = (ImageView) findViewById(R.id.img_avatar);

		mImgHoldManTop = (ImageView) findViewById(R.id.layout_songpan_top);
		mImgHoldManBottom = (ImageView) findViewById(R.id.layout_songpan_bottom);

		// The help overlay stays up until it has been dismissed once. Its close button saves
		// help_bmode and then calls initAction, so the board stacking and countdown start only
		// after the overlay is gone.
		if (initData(getIntent())) {

			if (!getBooleanRegistry("help_bmode")) {
				mHelpLayout.setVisibility(View.VISIBLE);
			} else {
				initAction();
			}
		} else
			finish();

		// initControl runs after initAction has only posted the 150 ms stacking step, so the
		// avatar and side image get their layout params before readyRunnable reads the height of
		// layout_songpan_top.
		initControl();
	}

	/**
	 * The old path draws the built-in ready frames. The other path draws the first motion frame
	 * and then stacks the boards, and both paths end in gotoCountDown.
	 */
	private void initAction() {
		// init pic
		if (getIntent().getBooleanExtra(WorkaroundKeyWord, false)) {
			// old-school mode
			showReadyAnimationOld();
		} else {
			setDrawable(mImgCenter, Utils.BitmapToDrawable(this, Utils.getBitampInAsset(this, mMotions.get(0).motionImg, getSampleSize(this))));
			showReadyAnimation();
		}
	}

	/**
	 * Picks a decode sample size so that a source image of IMAGE_HEIGHT comes out about one third
	 * of the screen height. For example, with IMAGE_HEIGHT 1500 on a 1500 px tall screen, 1500 /
	 * 500 gives 3. On a 2400 px screen the third is 800, so 1500 / 800 gives 1 after integer
	 * division.
	 */
	private static int getSampleSize(Context ctx) {
		int sample = 3;

		Point screenSize = Utils.getScreenSize(ctx);

		if (screenSize != null) {
			sample = Config.IMAGE_HEIGHT / (screenSize.y / 3);
			// If a third of the screen is taller than the source image, the division gives 0,
			// which is raised to 1 so the image is decoded at full size. When the screen size is
			// unknown, the default stays 3.
			if (sample == 0)
				sample = 1;
		}

		return sample;
	}

	/**
	 * When given an intent, this reads the extras and builds the motion list. When given null, as
	 * on retry, it keeps the current transaction, game and motion list and only resets the
	 * counters, views and result arrays. It returns false only when an extra is missing.
	 */
	private boolean initData(Intent intent) {
		boolean bRet = true;
		if (intent != null) {
			mTData = (TransactionData) intent.getSerializableExtra("transaction");
			mGData = (GameData) intent.getSerializableExtra("game");

			if (mTData == null || mGData == null)
				return false;

			mDelay = mTData.delay;
			mMaxBoard = mTData.board;
			mTotalRound = mTData.round;

			// Continue mode hides the round counters and counts elapsed time. Timed mode takes its
			// limit from the transaction.
			if (mIsContinueMode) {
				mLimitTime = maxContinueModeTime;
				mRoundTxtView.setVisibility(View.GONE);
				mTotalRoundTxtView.setVisibility(View.GONE);
				mRoundParentView.setVisibility(View.INVISIBLE);
			} else {
				mLimitTime = mTData.playtime;
				mRoundParentView.setVisibility(View.VISIBLE);
			}

			// get motions to list
			for (int i = 0; i < mGData.getMotionCount(); i++) {
				MotionData m = mGData.getMotion(i);
				if (m == null)
					continue;

				if (m.largeImg) {
					MotionInfo info = new MotionInfo();
					info.recommand_power = m.recommand_point;
					info.motionImg = m.image;
					info.result_power = 0;
					mMotions.add(info);
				}
			}
			mMotionCount = mMotions.size();
		}

		// From this line on, the reset is shared by the first start and by retry.
		mPlayDate = Utils.getCurrentTime();
		mPlayTime = 0;
		mState = -1;
		mCurrentRound = 0;
		mSuccess = false;

		// This reload is needed on retry, because the previous countdown has run mDelay down to
		// -1.
		mDelay = mTData.delay;

		// The tag holds the running board total as an Integer. createWorkout and resultRunnable
		// cast it back, so it has to be set to 0 here before any hit is counted.
		mBoardView.setText("0");
		mBoardView.setTag(0);
		mRoundView.setText("" + mCurrentRound);
		mDelayView.setText("" + mDelay);
		mTotalView.setText("" + mTData.round);
		// The limit is shown as minutes and seconds; for example, 90 shows as "01:30".
		mPlayView.setText(String.format("%02d:%02d", mLimitTime / 60, mLimitTime % 60));

		playAction(0, 0);

		// The arrays are allocated once with mTotalRound slots and reused on retry, where they are
		// filled with -1 again.
		if (mPowerResult == null)
			mPowerResult = new int[mTotalRound];

		for (int i = 0; i < mTotalRound; i++)
			mPowerResult[i] = -1;

		if (mHitResult == null)
			mHitResult = new int[mTotalRound];

		for (int i = 0; i < mTotalRound; i++)
			mHitResult[i] = -1;

		// BLE is set up only once per activity. Below API 18 the method returns before creating
		// it, so mBleControl stays null, and onResume and onPause check for that.
		if (mBleControl == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				return bRet;

			mBleControl = new BLEControl2(BPlayActivity.this);
			mBleControl.initService();
			mBleControl.setBLEListener(new BLEControl2.onBleListener() {

				@Override
				public void onStateChanged(int state, String address) {
					Log.i("TPlayActivity", "onStateChanged:" + state);
					Log.i("activityVisible", "activityVisible:" + activityVisible);
					// activityVisible is static and is cleared in onPause, so a disconnect while
					// this screen is in the background shows no dialog.
					if (activityVisible == false) return;
					if (state == BLEControl.STATE_DISCONNECTED) {
						CustomAlertDialog.makeNoTitleAlertDialog(BPlayActivity.this, MainActivity.getMsgBluetoothDisconnection(BPlayActivity.this)).show();
					} 
				}

				@Override
				public void onPower(int sensor, int power) {
					// Each reading moves play forward by exactly one round, and the sensor number
					// is not used. Readings that arrive during the countdown, a pause or the
					// result are dropped.
					if (mState == 1)
						playAction(mCurrentRound + 1, power);
				}

				@Override
				public void onTest(String data) {
				}

				@Override
				public void onDeviceInfo(BluetoothDevice device) {
				}

				@Override
				public void onBattery(String address, int battery) {	}
			});

		}

		return bRet;
	}

	/**
	 * The workaround game gets a fixed 230 dp square avatar pinned to the bottom. Other games size
	 * the avatar and the side image from a fixed 230 dp height and push the board stack over with
	 * left padding.
	 */
	private void initControl() {

		if (mGData.name != null && mGData.name.equalsIgnoreCase(WorkaroundKeyWord)) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utils.getDipToPixel(this, 230),
					Utils.getDipToPixel(this, 230));
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mImgCenter.setLayoutParams(param);
		} else {
			// The multiply comes before the divide so integer math keeps its precision. For
			// example, with fixedHeight 690 px and IMAGE_HEIGHT 750, avatarSize = 690*660/750 =
			// 607 and avatarSizeSpace = 690*361/750 = 332.
			int fixedHeight = Utils.getDipToPixel(this, 230);
			// widths scaled from the 750 px high source images
			int avatarSize = fixedHeight * 660 / Config.IMAGE_HEIGHT;
			int avatarSizeSpace = fixedHeight * 361 / Config.IMAGE_HEIGHT;
			
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(avatarSize, RelativeLayout.LayoutParams.MATCH_PARENT);
			mImgCenter.setLayoutParams(param);
			param = new RelativeLayout.LayoutParams(avatarSizeSpace, RelativeLayout.LayoutParams.MATCH_PARENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mImgHoldManTop.setLayoutParams(param);

			// The height is 0 with a weight, so the bottom image gets this weight's share of the
			// parent LinearLayout's height.
			LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(avatarSizeSpace, 0, 255 + 101);
			mImgHoldManBottom.setLayoutParams(linearParam);

			setDrawable(mImgCenter, Utils.BitmapToDrawable(this, Utils.getBitampInAsset(this, mMotions.get(0).motionImg, getSampleSize(this))));

			View view = findViewById(R.id.img_avatar_parent);
			// This is the free width between the avatar and the side image, minus the width of the
			// board stack. For example, on a 1080 px wide screen with 607 and 332 px images the
			// gap is 141 px. Three boards at 3 px per dp take 21 + 2*15 = 51 px, so the padding is
			// 90 px.
			int avatar_view_padding = getGapWidth(this, avatarSize, avatarSizeSpace) - getSongpanWidth(mMaxBoard);

			if (mMaxBoard > 0 && avatar_view_padding > 0)
				view.setPadding(avatar_view_padding, 0, 0, 0);
		}

		mBtnBluetooth.setBackgroundResource(R.drawable.play_bluetooth_on);
	}
	
	/**
	 * View.setBackground exists only from API 16, so older devices use the deprecated
	 * setBackgroundDrawable.
	 */
	void setDrawable(View v, Drawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			v.setBackgroundDrawable(drawable);
		else
			v.setBackground(drawable);
	}

	/**
	 * The first board is 7 dp wide and each further board adds its 5 dp offset, the same width and
	 * step that readyRunnable uses. For example, three boards give 7 + 2*5 = 17 dp.
	 */
	int getSongpanWidth(int songpanCnt) {
		int ret = Utils.getDipToPixel(this, 7) + (songpanCnt - 1) * Utils.getDipToPixel(this, 5);
		return ret;
	}

	/**
	 * The screen width in pixels that the avatar and the side image leave free.
	 */
	int getGapWidth(Context ctx, int avatarSize, int avatarSizeSpace) {
		int ret = Utils.getScreenSize(ctx).x - avatarSize - avatarSizeSpace;
		return ret;
	}

	/**
	 * Any earlier timer is cancelled first, so only one countdown ticks. If the delay is 1 to 3,
	 * its sound plays at once; a longer delay gets its first sound when the countdown reaches 3.
	 */
	private void gotoCountDown() {
		mState = 0;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mDelayLayout.setVisibility(View.VISIBLE);

		// play
		if (mDelay == 3)
			playSound("sound/start3.mp3", 0);
		else if (mDelay == 2)
			playSound("sound/start2.mp3", 0);
		else if (mDelay == 1)
			playSound("sound/start1.mp3", 0);
		;
		mTimer = new Timer();
		// The first tick comes one second after the start, and then one comes every second.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the decrement, the view update and
				// the switch to play are moved to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mDelay--;
						// play
						if (mTData.delay >= 3 && mDelay == 3)
							playSound("sound/start3.mp3", 0);
						else if (mTData.delay == 2 && mDelay == 2)
							playSound("sound/start2.mp3", 0);
						else if (mTData.delay == 1 && mDelay == 1)
							playSound("sound/start1.mp3", 0);
						;

						mDelayView.setText("" + mDelay);

						// Play starts on the tick that takes mDelay below 0, so a delay of 3
						// switches to play four seconds after the countdown starts, once 0 has
						// been shown for a second.
						if (mDelay < 0) {
							gotoPlay();
						}
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Called when the countdown ends, when Play is pressed during a pause, and from onResume in
	 * state 1. mPlayTime is not reset here, so the clock carries on from where it stopped.
	 */
	private void gotoPlay() {
		mState = 1;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mDelayLayout.setVisibility(View.GONE);
		mBtnPause.setBackgroundResource(R.drawable.x_btn_pause);
		mBtnPlay.setVisibility(View.GONE);

		mImgCenter.setVisibility(View.VISIBLE);

		// The avatar goes back to the first motion frame so play starts from the idle pose. The
		// old path keeps its current frame.
		if (!getIntent().getBooleanExtra(WorkaroundKeyWord, false))
			setDrawable(mImgCenter, Utils.BitmapToDrawable(this, Utils.getBitampInAsset(this, mMotions.get(0).motionImg, getSampleSize(this))));

		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mPlayTime++;
						if (!mIsContinueMode) {
							// This shows the time left. For example, with a 90 s limit, tick 30
							// shows 01:00. Once mPlayTime passes the limit, the text is no longer
							// updated.
							if (mLimitTime >= mPlayTime)
								mPlayView.setText(String.format("%02d:%02d", (mLimitTime - mPlayTime) / 60,
										(mLimitTime - mPlayTime) % 60));

							// The check uses equality, so the timeout fires on exactly one tick.
							// showResult also cancels the timer.
							if (mLimitTime == mPlayTime) {
								showResult(false, "" + getString(R.string.try_again));
							}
						} else {
							mPlayView.setText(String.format("%02d:%02d", mPlayTime / 60, mPlayTime % 60));
						}
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * The Pause button turns into a close button here, and onClickButton finishes the activity
	 * when it is pressed in any state other than 1.
	 */
	private void gotoPause() {
		mState = 2;

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mDelayLayout.setVisibility(View.GONE);
		mBtnPause.setBackgroundResource(R.drawable.x_btn_close);
		mBtnPlay.setVisibility(View.VISIBLE);
	}

	private void showResult(boolean success, String message) {
		// The state check makes repeated calls do nothing, for example a timeout arriving after
		// the final round has already ended play.
		if (mState != 3) {
			mState = 3;
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			mSuccess = success;
			mResultMessage = message;

			// The dialog appears 2000 ms later. onPause removes this post, and onResume posts it
			// again while mState is still 3.
			handler.postDelayed(resultRunnable, 2000);
		}
	}

	Runnable resultRunnable = new Runnable() {

		@Override
		public void run() {
			// State 4: the result is saved and shown, so a resume does not post it again.
			mState = 4;
			playSound("sound/b_end.mp3", 0);
			// The workout is saved before anything is shown. If the save fails, a toast is shown
			// and the activity finishes without a dialog.
			final WorkoutData wData = writeWorkoutToDB();
			if (wData == null) {
				Toast.makeText(BPlayActivity.this, getString(R.string.message_save_failed), Toast.LENGTH_LONG).show();
				finish();
			} else {
				// RESULT_OK is set once the save succeeds, so the caller sees success whichever
				// button is pressed next.
				setResult(RESULT_OK);
				String title_message = "";
				if (mSuccess)
					title_message = "" + "<BIG><font size='60' color='#0a64bc'><b>"+ getResources().getString(R.string.success) + "!</b></font></BIG>";
				else
					title_message = "" + "<BIG><font size='60' color='#e64b4b'><b>"+ getString(R.string.try_again) + "</b></font></BIG>";

				String playerEmail = PersonalSetting.getInstance(BPlayActivity.this).getEmail();
				// The player's name on the dialog comes from the user record looked up by the
				// stored email.
				UserData user = KungfuModel.getUser(BPlayActivity.this, playerEmail);

				String str_playtime = getResources().getString(R.string.play_time) + " : " + String.format("%02d:%02d", wData.playtime/60, wData.playtime%60);

				int boardTotal = (Integer)mBoardView.getTag();

				String str_broken_board = getResources().getString(R.string.pine_boards) + " : " + boardTotal;
				String str_totalpower = getResources().getString(R.string.total_power) + " : " + wData.totalpower;
				CustomAlertDialog.makeNoTitleAlertDialog(BPlayActivity.this, title_message, user.name, str_playtime, str_broken_board, str_totalpower,
						getString(R.string.retry), getString(R.string.result), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog is read from the button's tag and dismissed only if
								// it is there.
								Dialog dialog = (Dialog) v.getTag();
								if (dialog != null)
									dialog.dismiss();

								// Retry runs in this order: show the boards again, free the
								// player, reset through initData(null), which sets mState back to
								// -1, and then start stacking and counting down again. mBleControl
								// already exists, so no second BLE connection is made.
								handler.postDelayed(hideRunnable, 0);
								releasePlayer(true);
								initData(null);
								initAction();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Dialog dialog = (Dialog) v.getTag();
								if (dialog != null)
									dialog.dismiss();

								// The result screen's return goes to onActivityResult, which
								// closes this activity as well.
								releasePlayer(true);
								if (wData != null) {
									Intent intent = new Intent(BPlayActivity.this, BResultActivity.class);
									intent.putExtra("transaction", mTData);
									intent.putExtra("workout", wData);
									intent.putExtra("result", true);
									// REQUEST_RESULT_ACTIVITY is matched in onActivityResult,
									// which then closes this screen too.
									startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
								}
							}
						}).show();
			}
		}
	};

	/**
	 * Hides the hit labels after a hit and shows the board stack again. In continue mode the
	 * labels stay visible.
	 */
	Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			if (!mIsContinueMode) {
				mBoard1View.setVisibility(View.INVISIBLE);
				mBoard2View.setVisibility(View.INVISIBLE);
			}
			findViewById(R.id.layout_songpan).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Handles the buttons' click callbacks. Pause in any state other than play closes the screen,
	 * which covers the countdown, the stacking, a pause and the result.
	 */
	public void onClickButton(View view) {
		switch (view.getId()) {
		case R.id.btnPause:
			if (mState == 1)
				gotoPause();
			else
				finish();
			break;
		case R.id.btnPlay:
			gotoPlay();
			break;
		case R.id.img_avatar:
		case R.id.img_avatar_parent:
            // simulated hit when no sensor is used
            if( Config.enableBLS == false ){
                int min = 1;
                // nextInt(200) gives 0 to 199, so the simulated power is 1 to 200, and it drives
                // the next round just like a sensor reading.
                int power = (new Random()).nextInt(200) + min;
                playAction(mCurrentRound + 1, power);
            }
			break;
		case R.id.btnBluetooth:
			MainActivity.showBLEDeviceInfo(this);
			break;
		case R.id.help_b_close:
			// The flag is saved before the overlay closes, so later sessions skip the help and
			// start straight away.
			setBooleanRegistry("help_bmode", true);
			mHelpLayout.setVisibility(View.GONE);
			initAction();
			break;
		}
	}

	@Override
	protected void onResume() {
		// BLE listening starts again when the screen returns; onPause unregisters it.
		if (mBleControl != null) 
			mBleControl.register();

		// A countdown interrupted by onPause is not restarted here, since its timer was cancelled.
		// State 3 posts the result that onPause removed; states -1 and 4 start nothing.
		if (mState != 0) {
			if (mState == 1)
				gotoPlay();
			else if (mState == 2)
				gotoPause();
			else if (mState == 3)
				handler.postDelayed(resultRunnable, 2000);
		}
		super.onResume();
		// The flag is set after super.onResume, and the BLE disconnect dialog checks it.
		activityVisible = true;
	}

	@Override
	protected void onPause() {
		// The timer is cancelled so the countdown or play clock stops while the screen is hidden.
		// onResume starts play again in state 1, but a countdown in state 0 is not resumed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		// Stops any sound and resets the player but keeps the instance, so the next sound can
		// reuse it.
		releasePlayer(false);
		handler.removeCallbacks(readyRunnable);
		handler.removeCallbacks(hideRunnable);
		handler.removeCallbacks(resultRunnable);
		handler.removeCallbacks(songpanGoneRunnable);
		handler.removeCallbacks(songpanStackRunnable);
		handler.removeCallbacks(readyRunnableOld);

		if( mBleControl != null )
			mBleControl.unRegister();

		super.onPause();
		activityVisible = false;
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(readyRunnable);
		handler.removeCallbacks(hideRunnable);
		handler.removeCallbacks(resultRunnable);
		handler.removeCallbacks(songpanGoneRunnable);
		handler.removeCallbacks(songpanStackRunnable);
		handler.removeCallbacks(readyRunnableOld);
		// also drops pending sounds, so no player is built after the release below
		handler.removeCallbacksAndMessages(null);
		// The timer thread would otherwise keep posting ticks into a destroyed activity.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		// The image paths are cleared so no later decode can load them.
		if (mMotions != null) {
			for (MotionInfo info : mMotions)
				info.motionImg = null;
		}

		// This is the only place in the normal lifecycle where the MediaPlayer is released and set
		// to null.
		releasePlayer(true);
		super.onDestroy();
	}

	/**
	 * Handles one hit. It is ignored unless mState is 1, and it is ignored if the target round
	 * equals the current round, for example the playAction(0, 0) call that follows a reset.
	 */
	private void playAction(int targetRound, int power) {
		if (mState != 1)
			return;

		if (mCurrentRound == targetRound)
			return;

		// Rounds up to mTotalRound are scored into the per-round arrays by showPoint.
		if (targetRound <= mTotalRound) {
			handler.removeCallbacks(hideRunnable);
			mCurrentRound = targetRound;
			mImgCenter.setVisibility(View.VISIBLE);
			mRoundView.setText("" + targetRound);
			if (targetRound > 0)
				showPoint(targetRound, power);

			// Timed mode ends with success on the last round. Continue mode has no end here and
			// goes on into the branch below.
			if (targetRound == mTotalRound && !mIsContinueMode)
				showResult(true, "Action End!");
		} else {
			// Rounds past mTotalRound are reached only in continue mode, because in timed mode
			// mState is already 3 by then. They add to the board total, but nothing is stored in
			// the per-round arrays, which have only mTotalRound slots.
			handler.removeCallbacks(hideRunnable);
			mCurrentRound = targetRound;
			mImgCenter.setVisibility(View.VISIBLE);
			PersonalSetting setting = PersonalSetting.getInstance(this);
			// result[0] is the number of boards broken, which is added to the total, and result[1]
			// is the effect level.
			int[] result = TransactionData.getBrokenBoard(power, mMaxBoard, setting.getGender(), setting.getGrade());
			showEffectOnLevel(result[1], result[0], targetRound);

			// The text and the tag hold the same running total. The text is parsed to add to it,
			// and the tag is what createWorkout reads.
			int newValue = Integer.parseInt(mBoardView.getText().toString());
			newValue += result[0];
			mBoardView.setText("" + newValue);
			mBoardView.setTag(newValue);
			mBoard2View.setText("" + result[0]);
			mBoard1View.setVisibility(View.VISIBLE);
			mBoard2View.setVisibility(View.VISIBLE);
			handler.postDelayed(hideRunnable, 1000);
		}
	}

	/**
	 * Scores a round inside the limit. It plays the effect, stores the power and broken count at
	 * index targetRound - 1, and adds the count to the board total.
	 */
	private boolean showPoint(int targetRound, int power) {
		PersonalSetting setting = PersonalSetting.getInstance(this);

		mRoundView.setText("" + targetRound);
		int result[] = TransactionData.getBrokenBoard(power, mMaxBoard, setting.getGender(), setting.getGrade());
		showEffectOnLevel(result[1], result[0], targetRound);

		mPowerResult[targetRound - 1] = power;
		mHitResult[targetRound - 1] = result[0];

		int newValue = Integer.parseInt(mBoardView.getText().toString());
		newValue += result[0];

		mBoardView.setText("" + newValue);
		mBoardView.setTag(newValue);
		mBoard2View.setText("" + result[0]);
		mBoard1View.setVisibility(View.VISIBLE);
		mBoard2View.setVisibility(View.VISIBLE);
		// On the last round the labels are not hidden, so the final score stays on screen until
		// the result dialog.
		if (mCurrentRound < mTotalRound)
			handler.postDelayed(hideRunnable, 1000);

		return true;
	}

	/**
	 * Level 4 is the only level that uses the max break frames. Levels 4, 3 and 2 also flash the
	 * background with a red, orange or green gradient, and level 1 plays a sound with no flash.
	 */
	private void showEffectOnLevel(int level, int result, int round) {
		String message = "";
		String sound = "";
		Drawable[] layers = new Drawable[2];
		layers[0] = getResources().getDrawable(R.drawable.defaultcolor);
		TransitionDrawable transitionDrawable;

		if (level == 4) {
			layers[1] = getResources().getDrawable(R.drawable.red_gradient);
			transitionDrawable = new TransitionDrawable(layers);
			setDrawable(mBackView, transitionDrawable);

			transitionDrawable.startTransition(800);
			transitionDrawable.reverseTransition(800);
			transitionDrawable.setCrossFadeEnabled(true);

			message = getString(R.string.perfect);
			sound = "sound/hit4.mp3";

			if (getIntent().getBooleanExtra(WorkaroundKeyWord, false))
				showHitAnimation(true);
			else
				showHitAnimation(true, result, round);
		} else if (level == 3) {
			layers[1] = getResources().getDrawable(R.drawable.orange_gradient);
			transitionDrawable = new TransitionDrawable(layers);
			setDrawable(mBackView, transitionDrawable);

			transitionDrawable.startTransition(800);
			transitionDrawable.reverseTransition(800);
			transitionDrawable.setCrossFadeEnabled(true);

			message = getString(R.string.excellent);
			sound = "sound/hit3.mp3";

			if (getIntent().getBooleanExtra(WorkaroundKeyWord, false))
				showHitAnimation(false);
			else
				showHitAnimation(false, result, round);
		} else if (level == 2) {
			layers[1] = getResources().getDrawable(R.drawable.green_gradient);
			transitionDrawable = new TransitionDrawable(layers);
			setDrawable(mBackView, transitionDrawable);

			transitionDrawable.startTransition(800);
			transitionDrawable.reverseTransition(800);
			transitionDrawable.setCrossFadeEnabled(true);

			message = getString(R.string.good);
			sound = "sound/hit2.mp3";

			if (getIntent().getBooleanExtra(WorkaroundKeyWord, false))
				showHitAnimation(false);
			else
				showHitAnimation(false, result, round);
		} else if (level == 1) {
			message = getString(R.string.try_again) + "!";
			sound = "sound/hit1.mp3";

			if (getIntent().getBooleanExtra(WorkaroundKeyWord, false))
				showHitAnimation(false);
			else
				showHitAnimation(false, result, round);
		} else {
			// Level 0, or any value other than 1 to 4, leaves the sound path empty, and
			// playSound's runnable skips an empty path.
			message = getString(R.string.try_again) + "!";
			if (getIntent().getBooleanExtra(WorkaroundKeyWord, false))
				showHitAnimation(false);
			else
				showHitAnimation(false, result, round);
		}

		// Continue mode shows the rating label in capitals.
		if (mIsContinueMode)
			mBoard1View.setText(message.toUpperCase());
		else
			mBoard1View.setText(message);

		// The hit sound is posted 100 ms after the hit animation starts.
		if (sound != null)
			playSound(sound, 100);
	}

	/**
	 * Builds the workout record from the current session. The game id is fixed to "bmode01", the
	 * limit fields are 0, and wid stays null until writeWorkoutToDB assigns one.
	 */
	private WorkoutData createWorkout(TransactionData t, GameData g) {
		WorkoutData data = new WorkoutData();
		data.wid = null;
		data.tid = t.tid;
		data.gid = "bmode01";
		data.email = t.email;
		data.tmode = t.tmode;
		data.title = g.name;
		data.zh_title = g.name_zh;
		data.date = mPlayDate;
		data.playtime = mPlayTime;
		data.success = mSuccess;
		data.resultMessage = mResultMessage;
		data.limitpower = 0;
		data.limittime = 0;
		// The cast needs the Integer tag that initData sets before play.
		data.brokenboard = (Integer)mBoardView.getTag();

		setWorkoutData(data);

		return data;
	}

	/**
	 * This aggregates over the rounds that were played. For example, powers {120, 80, -1} with
	 * hits {3, 2, -1} give max 120, min 80, total 200, and results "120;3/80;2/-1;-1/". Unplayed
	 * rounds still appear in results.
	 */
	private void setWorkoutData(WorkoutData w) {
		int[] result = new int[3];

		w.results = "";

		// Max, Min, Total
		result[0] = 0;
		// 10000 is a sentinel value for the minimum. If no round was played, it is still there at
		// the end and minpower is saved as 0.
		result[1] = 10000;
		result[2] = 0;

		for (int i = 0; i < mTotalRound; i++) {
			if (mPowerResult[i] >= 0) {
				if (result[0] < mPowerResult[i])
					result[0] = mPowerResult[i];
				if (result[1] > mPowerResult[i])
					result[1] = mPowerResult[i];
				result[2] += mPowerResult[i];
			}

			// Each round is written as "power;hits" followed by File.separator, which is "/" on
			// Android.
			w.results += "" + mPowerResult[i] + ";" + mHitResult[i] + File.separator;
		}

		w.maxpower = result[0];
		w.minpower = result[1] == 10000 ? 0 : result[1];
		w.totalpower = result[2];
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a return from the result screen closes this activity, passing RESULT_OK on to the
		// caller.
		if (requestCode == MainActivity.REQUEST_RESULT_ACTIVITY) {
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private MediaPlayer mMediaPlayer;
	private boolean isPlaying = false;

	/**
	 * The sound flag is checked when the post runs, not when it is scheduled. Each sound goes to
	 * the same single player, so a new sound cuts off the one before it.
	 */
	private void playSound(final String audioFile, int timeDelay) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mTData.sound && audioFile != null && audioFile.length() > 0)
					preparePlayer(audioFile);
			}
		}, timeDelay);
	}

	/**
	 * Reuses one MediaPlayer. It is created if needed, reset, loaded from an asset and prepared
	 * asynchronously, and onPrepared starts the sound. It returns false when loading or preparing
	 * fails.
	 */
	private boolean preparePlayer(String audioFile) {
		if (mMediaPlayer == null)
			mMediaPlayer = new MediaPlayer();
		// Stops any sound that is playing and resets the player. Without release the instance
		// stays, so the null check below passes.
		releasePlayer(false);

		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Returning false makes MediaPlayer call the completion listener too, and that
			// listener only resets the player again.
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					releasePlayer(false);
					return false;
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					releasePlayer(false);
				}
			});

			// Playback starts only once the async prepare has finished. If start throws, the
			// player is reset.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						mMediaPlayer.start();
						isPlaying = true;
						return;
					} catch (Exception e) {
						Log.i("Mediaplayer", e.getMessage());
					}
					releasePlayer(false);
				}
			});

			try {
				AssetFileDescriptor afd = getAssets().openFd(audioFile);
				// The offset and length select this one file inside the APK, because the asset
				// file descriptor points into the package.
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed as soon as setDataSource returns, because
				// MediaPlayer holds its own reference.
				afd.close();
			} catch (IllegalStateException e) {
				Log.i("Mediaplayer", "IllegalStateException");
				// This exception releases the player and sets it to null, so the next call to
				// preparePlayer builds a new one.
				releasePlayer(true);
				return false;
			} catch (IOException e) {
				releasePlayer(false);
				Log.i("Mediaplayer", e.getMessage());
				return false;
			}

			try {
				// prepareAsync returns at once. onPrepared or the error listener runs later on
				// this activity's main thread.
				mMediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				if (e != null) {
					Log.i("Mediaplayer", "prepareAsync error : " + e.getMessage());
				} else {
					Log.i("Mediaplayer", "prepareAsync error :" + "IllegalStateException");
				}
				releasePlayer(false);
				return false;
			}
		}
		return true;
	}

	/**
	 * With clear false, the player is stopped and reset for reuse. With clear true, it is also
	 * released and set to null. Both paths clear isPlaying.
	 */
	public void releasePlayer(boolean clear) {
		if (mMediaPlayer != null) {
			// stop is called only while playing, and any exception from it is ignored so the reset
			// still runs.
			if (mMediaPlayer.isPlaying()) {
				try {
					mMediaPlayer.stop();
				} catch (Exception e) {
				}
			}
			mMediaPlayer.reset();
			if (clear) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		isPlaying = false;
	}

	/**
	 * Stacks the old-style boards at the bottom, one per run. When mMaxBoard is reached, or the
	 * layout is missing, it shows broken frame 3 and starts the countdown.
	 */
	Runnable readyRunnableOld = new Runnable() {

		@Override
		public void run() {
			RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_songpan);
			if (parent != null && parent.getChildCount() < mMaxBoard) {
				ImageView songpan = new ImageView(BPlayActivity.this);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utils.getDipToPixel(BPlayActivity.this, 100),
						Utils.getDipToPixel(BPlayActivity.this, 20));
				// Each board sits 9 dp above the one before it. For example, the third board,
				// added when two children exist, gets an 18 dp bottom margin.
				param.bottomMargin = parent.getChildCount() * Utils.getDipToPixel(BPlayActivity.this, 9);
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

				songpan.setLayoutParams(param);
				songpan.setBackgroundResource(R.drawable.songpan);
				parent.addView(songpan);

				// Boards appear 200 ms apart. After the last one there is a 750 ms pause before
				// the final run, which takes the else branch.
				handler.postDelayed(readyRunnableOld, (parent.getChildCount() == mMaxBoard ? 750 : 200));
			} else {
				setDrawable(mImgCenter, mBDrawables[3]);
				gotoCountDown();
			}
		}
	};

	/**
	 * Stacks the vertical boards from the right edge, one per run, each sliding down as it
	 * appears, and starts the countdown once mMaxBoard boards are present.
	 */
	Runnable readyRunnable = new Runnable() {

		@Override
		public void run() {
			RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_songpan);
			if (parent != null && parent.getChildCount() < mMaxBoard) {
				ImageView songpan = new ImageView(BPlayActivity.this);
				final int height_factor = 140;
				final int width_factor = 7;

				View vv = findViewById(R.id.layout_songpan_top);
				int actual_height = vv.getHeight(); // px

				// The board height is scaled from the side image's current pixel height with
				// integer math. For example, a height of 788 px gives 788*140/394 = 280 px.
				int songpan_height = actual_height * height_factor / (512 - 118); // px
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utils.getDipToPixel(BPlayActivity.this, width_factor),
						songpan_height);
				// Each board is shifted 5 dp further left than the one before it, so child index 0
				// sits at the right edge.
				param.rightMargin = parent.getChildCount() * Utils.getDipToPixel(BPlayActivity.this, 5);
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				songpan.setLayoutParams(param);
				songpan.setBackgroundResource(R.drawable.pine_boards);

				Animation anim = setLayoutAnimSlidedown();
				songpan.startAnimation(anim);

				parent.addView(songpan);

				handler.postDelayed(readyRunnable, (parent.getChildCount() == mMaxBoard ? 750 : 200));
			} 
			else 
				gotoCountDown();
		}
	};

	/**
	 * Needs mBDrawables to be loaded, because it builds a looping ready animation from slots 0 to
	 * 2 with 250 ms per frame.
	 */
	private void showReadyAnimationOld() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mDelayLayout.setVisibility(View.GONE);
		mBtnPause.setBackgroundResource(R.drawable.x_btn_pause);
		mBtnPlay.setVisibility(View.GONE);

		mImgCenter.setVisibility(View.VISIBLE);
		AnimationDrawable anim = new AnimationDrawable();
		anim.addFrame(mBDrawables[0], 250);
		anim.addFrame(mBDrawables[1], 250);
		anim.addFrame(mBDrawables[2], 250);
		anim.setOneShot(false);

		setDrawable(mImgCenter, anim);

		anim.start();

		RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_songpan);
		// The old stack is cleared before the boards are rebuilt for a new run.
		parent.removeAllViews();
		parent.setVisibility(View.VISIBLE);
		handler.postDelayed(readyRunnableOld, 150);
	}

	private void showReadyAnimation() {
		// Here the workaround case is matched by game name, while initAction picks the old path
		// from the intent extra.
		if (mGData == null || mGData.name == null || mGData.name.equalsIgnoreCase(WorkaroundKeyWord))
			return;

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_songpan);
		parent.removeAllViews();
		parent.setVisibility(View.VISIBLE);

		handler.postDelayed(readyRunnable, 150);
	}

	/**
	 * Returns a 300 ms slide that starts 220 px above the view's final position. The offset is
	 * absolute pixels, so it does not scale with density.
	 */
	public Animation setLayoutAnimSlidedown() {

		AnimationSet set = new AnimationSet(true);
		Animation animation = null;

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -220.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});

		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		return animation;
	}

	/**
	 * The old-style hit shows broken frame 3, then frame 5 for a max hit or frame 4 otherwise. It
	 * returns to frame 3 only if another round follows, and an effect overlay plays at the same
	 * time.
	 */
	private void showHitAnimation(boolean isMax) {

		// show hit animation
		AnimationDrawable anim = new AnimationDrawable();
		anim.addFrame(mBDrawables[3], 100);
		anim.addFrame(mBDrawables[isMax ? 5 : 4], 500);
		// The condition comes down to mCurrentRound < mTotalRound or mIsContinueMode.
		if (mCurrentRound < mTotalRound && !mIsContinueMode || mIsContinueMode)
			anim.addFrame(mBDrawables[3], 100);
		anim.setOneShot(true);
		setDrawable(mImgCenter, anim);

		ImageView imgEffect = (ImageView) findViewById(R.id.imgEffect);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgEffect.getLayoutParams();
		// The effect view is sized to the effect image's own size before its animation is
		// attached.
		param.width = mBDrawables[isMax ? 7 : 6].getIntrinsicWidth();
		param.height = mBDrawables[isMax ? 7 : 6].getIntrinsicHeight();
		param.bottomMargin = isMax ? Utils.getDipToPixel(this, 0) : Utils.getDipToPixel(this, 0);
		imgEffect.setLayoutParams(param);

		AnimationDrawable anim2 = new AnimationDrawable();
		anim2.addFrame(getResources().getDrawable(R.drawable.transparent), 250);
		anim2.addFrame(mBDrawables[isMax ? 7 : 6], 350);
		anim2.addFrame(getResources().getDrawable(R.drawable.transparent), 200);
		anim2.setOneShot(true);

		setDrawable(imgEffect, anim2);

		anim.start();
		anim2.start();

		// The board stack is hidden 400 ms into the hit. hideRunnable or a retry shows it again.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.layout_songpan).setVisibility(View.GONE);
			}
		}, 400);
	}

	/**
	 * Plays the motion frames in order, 100 ms for the first and 180 ms for each after it, then
	 * goes back to the idle frame if another round follows. Every frame is decoded from its asset
	 * again on each hit.
	 */
	private void showHitAnimation(boolean isMax, int result, int round) {

		// show hit animation
		AnimationDrawable anim = new AnimationDrawable();
		for (int i = 0; i < mMotionCount; i++) {
			// For the workaround game, a max hit takes frame 2's image in slot 1 and frame 2 is
			// then skipped. A normal hit keeps frame 1 and also skips frame 2, so that game needs
			// at least three motions.
			if (mGData.name != null && mGData.name.equalsIgnoreCase(WorkaroundKeyWord) && i == 1) {
				if (isMax)
					anim.addFrame(Utils.BitmapToDrawable(this, 
							Utils.getBitampInAsset(this, mMotions.get(i + 1).motionImg, getSampleSize(this))), i == 0 ? 100 : 180);
				else
					anim.addFrame(Utils.BitmapToDrawable(this, 
							Utils.getBitampInAsset(this, mMotions.get(i).motionImg, getSampleSize(this))), i == 0 ? 100 : 180);
			} else if (mGData.name != null && mGData.name.equalsIgnoreCase(WorkaroundKeyWord) && i == 2)
				continue; // workaround for the fist 1 motion frames
			else
				anim.addFrame(Utils.BitmapToDrawable(this, 
						Utils.getBitampInAsset(this, mMotions.get(i).motionImg, getSampleSize(this))), i == 0 ? 100 : 180);
		}

		if (mCurrentRound < mTotalRound && !mIsContinueMode || mIsContinueMode)
			anim.addFrame(Utils.BitmapToDrawable(this, 
					Utils.getBitampInAsset(this, mMotions.get(0).motionImg, getSampleSize(this))), 100);

		anim.setOneShot(true);
		setDrawable(mImgCenter, anim);
		anim.start();

		// Only games other than the workaround game break boards on screen, once the motion
		// animation has finished.
		if (mGData.name != null && !mGData.name.equalsIgnoreCase(WorkaroundKeyWord))
			checkIfAnimationDone(anim, result, isMax, round);
	}

	/**
	 * Polls every 300 ms until the animation shows its last frame, then replaces the broken boards
	 * with a break animation. It then schedules the boards to be hidden and, if play continues,
	 * the stack to be rebuilt.
	 */
	private void checkIfAnimationDone(final AnimationDrawable anim, int result, final boolean isMax, int round) {
		final int brokenCnt = result;
		final int curRound = round;

		int timeBetweenChecks = 300;
		// The Handler binds to the calling thread's looper. Each poll calls this method again, so
		// each retry makes a new Handler.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				// Compares the current frame with the last frame, which a one-shot animation stays
				// on once it has finished.
				if (anim.getCurrent() == anim.getFrame(anim.getNumberOfFrames() - 1))
				{

					RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_songpan);
					views = new ArrayList<View>();
					// Boards are taken from the highest child index down. For example, with
					// mMaxBoard 5 and brokenCnt 3 these are children 4, 3 and 2, and child 2
					// becomes v.
					for (int i = 0; i < brokenCnt; i++) {
						if (brokenCnt <= mMaxBoard)
							views.add(parent.getChildAt(mMaxBoard - i - 1));
					}
					View v = null;
					// With zero boards broken, or more broken than are stacked, the list is empty.
					// get(-1) then throws, v stays null, and nothing else happens for this hit.
					try {
						v = views.get(views.size() - 1);
					} catch (Exception e) {
						Log.e("BPlayDebug", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!![songpan null]!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}
					if (v != null) {

						int songpanCount = views.size();
						if (songpanCount < 1)
							return;

						// Every board collected before v is hidden, leaving v to show the whole
						// break.
						for (View vv : views) {
							if (vv == null || vv.equals(v))
								break;

							if (vv != null)
								vv.setVisibility(View.GONE);
						}

						// These are the widths of the break images for each count, scaled by 7/20
						// to dp. For example, three boards on a normal break give 56*7/20 = 19 dp,
						// and the height is fixed at 68 dp.
						final int[] breakBoard_normal_width_ratio = { 0, 28, 42, 56, 70, 84, 98, 112, 124, 140 };
						final int[] breakBoard_max_width_ratio = { 0, 28, 42, 56, 70, 84, 98, 112, 126, 140, 154 };

						RelativeLayout.LayoutParams param = null;

						if (isMax) {
							param = new RelativeLayout.LayoutParams(Utils.getDipToPixel(BPlayActivity.this,
									breakBoard_max_width_ratio[brokenCnt] * 7/20),
									Utils.getDipToPixel(BPlayActivity.this, 68));
						} else {
							param = new RelativeLayout.LayoutParams(Utils.getDipToPixel(BPlayActivity.this,
									breakBoard_normal_width_ratio[brokenCnt] * 7/20),
									Utils.getDipToPixel(BPlayActivity.this, 68));
						}
						// v keeps its own right margin, so the wider break image grows leftward
						// from that board's position.
						param.rightMargin = ((RelativeLayout.LayoutParams) v.getLayoutParams()).rightMargin;
						param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						param.addRule(RelativeLayout.CENTER_VERTICAL);
						v.setLayoutParams(param);

						AnimationDrawable anim2 = new AnimationDrawable();
						int duration = 100;

						// For example, a count of 3 uses slots 31 to 34 for a normal break or 36
						// to 39 for a max break.
						int idx = brokenCnt * 10; // pine to broken
						if (isMax) {
							anim2.addFrame(mBDrawables[idx + 6], duration);
							anim2.addFrame(mBDrawables[idx + 7], duration);
							anim2.addFrame(mBDrawables[idx + 8], duration);
							anim2.addFrame(mBDrawables[idx + 9], duration);
						} else {
							anim2.addFrame(mBDrawables[idx + 1], duration);
							anim2.addFrame(mBDrawables[idx + 2], duration);
							anim2.addFrame(mBDrawables[idx + 3], duration);
							anim2.addFrame(mBDrawables[idx + 4], duration);
						}

						anim2.setOneShot(true);

						setDrawable(v, anim2);
						anim2.start();

						// Pending hide, restack and stacking posts are cleared first, so an
						// earlier hit or the ready sequence cannot interfere.
						handler.removeCallbacks(songpanGoneRunnable);
						handler.removeCallbacks(songpanStackRunnable);
						handler.removeCallbacks(readyRunnable);
						handler.postDelayed(songpanGoneRunnable, 400);

						// The stack is rebuilt 500 ms later only if another round follows, or
						// always in continue mode.
						if ((curRound < mTotalRound && !mIsContinueMode) || mIsContinueMode) {
							handler.removeCallbacks(songpanStackRunnable);
							handler.postDelayed(songpanStackRunnable, 500);
						}
					}
				} else {
					checkIfAnimationDone(anim, brokenCnt, isMax, curRound);
				}
			}
		}, timeBetweenChecks);
	}

	/**
	 * Hides every board collected by the latest checkIfAnimationDone, including v once its four
	 * 100 ms break frames have played.
	 */
	Runnable songpanGoneRunnable = new Runnable() {
		public void run() {
			if (views != null) {
				for (View v : views) {
					if (v != null)
						v.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Rebuilds the full board stack at once, without the slide animation, using the same sizes and
	 * offsets as readyRunnable.
	 */
	Runnable songpanStackRunnable = new Runnable() {
		public void run() {
			RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_songpan);
			parent.removeAllViews();
			parent.setVisibility(View.VISIBLE);
			int i = 0;
			while (parent != null && parent.getChildCount() < mMaxBoard) {
				ImageView songpan = new ImageView(BPlayActivity.this);
				final int height_factor = 140;
				final int width_factor = 7;

				View vv = findViewById(R.id.layout_songpan_top);
				int actual_height = vv.getHeight(); // px

				int songpan_height = actual_height * height_factor / (512 - 118); // px
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utils.getDipToPixel(BPlayActivity.this, width_factor), songpan_height);
				param.rightMargin = parent.getChildCount() * Utils.getDipToPixel(BPlayActivity.this, 5);
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				songpan.setLayoutParams(param);
				songpan.setBackgroundResource(R.drawable.pine_boards);

				parent.addView(songpan);
				i++;
				// Caps the loop at 100 boards.
				if (i == 100)
					return;
			}
		}
	};

	/**
	 * Shared between checkIfAnimationDone, which fills it, and songpanGoneRunnable, which hides
	 * what it holds.
	 */
	ArrayList<View> views;

	/**
	 * Saves the workout and updates its transaction. It returns the saved record, or null if the
	 * insert does not report an index of 0 or higher.
	 */
	private WorkoutData writeWorkoutToDB() {
		WorkoutData wData = createWorkout(mTData, mGData);

		if (wData != null) {
			if (wData.wid == null) {
				// The id is the letter w followed by the current time string.
				wData.wid = "w" + Utils.getCurrentTime();
			}

			if (KungfuModel.addWorkout(this, wData, false) > -1) {
				// The in-memory transaction is updated too, so a retry in this session starts from
				// the new count and max.
				mTData.workouts++;

				int max = wData.maxpower > mTData.maxpower ? wData.maxpower : mTData.maxpower;
				mTData.maxpower = max;
				KungfuModel.updateWorkoutInTransaction(this, wData.tid, mTData.workouts, max);
				return wData;
			}
		}

		return null;
	}

	/**
	 * Back closes the screen at once in every state. onPause and onDestroy then stop the timer,
	 * the sounds and the posted runnables.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Reads a flag from the HELP_PREF store and returns false when it is absent, so the help
	 * overlay appears on first use.
	 */
	public boolean getBooleanRegistry(String strKey) {
		// Commit writes synchronously.
		SharedPreferences pref = getSharedPreferences("HELP_PREF", MODE_PRIVATE);
		return pref.getBoolean(strKey, false);
	}

	/**
	 * Stores a flag in HELP_PREF.
	 */
	public void setBooleanRegistry(String strKey, boolean isValue) {
		SharedPreferences pref = getSharedPreferences("HELP_PREF", MODE_PRIVATE);

		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(strKey, isValue);
		editor.commit();
	}
	
	/**
	 * The field is static, so it is shared by every instance. onResume sets it and onPause clears
	 * it, and the BLE listener reads it.
	 */
	public static boolean activityVisible = false;
	
	/**
	 * Sets the same static flag that onResume sets.
	 */
	public static void activityResumed() {
		activityVisible = true;
	}

	/**
	 * Clears the same static flag that onPause clears.
	 */
	public static void activityPaused() {
		activityVisible = false;
	}
}
