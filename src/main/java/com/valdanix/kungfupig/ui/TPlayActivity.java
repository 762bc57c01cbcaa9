/*
 * Runs one timed striking session. It reads a transaction and a game from the launching intent,
 * keeps the game's default motions, counts down, then moves through the motions as hits arrive
 * from a Bluetooth sensor, or from taps on the center image when Config.enableBLS is false. Each
 * hit is scored and added to a running total that lives in mTotalView's text. One Timer drives
 * both the countdown and the play clock, and mState decides which lifecycle and input events take
 * effect. In normal mode a round ends after the last motion or at twice the time limit; the
 * workout is then saved and a dialog offers a retry or the result screen. In continue mode a
 * finished round only shows pass or try again and starts another countdown.
 */
package com.valdanix.kungfupig.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.ImageView;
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

/**
 * Kungfu program class
 */
public class TPlayActivity extends Activity {

    public static final String INTENT_PARAM_TRANSACTION = "transaction";
    public static final String INTENT_PARAM_GAME = "game";
    public static final String INTENT_PARAM_CONTINUE_MODE = "is_continue_mode";

    /**
     * Static, so it is shared by every instance. The BLE listener reads it to decide whether a
     * disconnection alert may be shown. onResume, onPause and the two static helpers at the end of
     * the class set it.
     */
    public static boolean activityVisible; // Variable that keeps track of whether or not the activity is visible.

    View mBackView;
    View mLeftTimeView, mContinueModeCntView;
    View mBtnPlay, mBtnPause, mBtnBluetooth;
    View mHelpLayout, mDelayLayout;
    TextView mPlayView, mLeftView, mLimitView;
    TextView mDelayView, mPassView, mPointView, mTotalView;
    TextView mContinueModeCnt, mContinueModeResult, mContinueModeMsg;

    ImageView mImgLeft, mImgCenter, mImgRight;

    /**
     * Seconds left in the countdown, reloaded from mTData.delay before each countdown. The timer
     * keeps decrementing it, and play starts once it drops below zero.
     */
    int mDelay = 0; //mTData.delay
    int mPlayTime = 0; //sec
    /**
     * Shown as the limit; set to the game's pc_time in normal mode, or to maxContinueModeTime in
     * continue mode.
     */
    int mLimitTime = 60;
    /**
     * Taken from the game's pc_power; used only for display here, since success is checked against
     * mGData.pc_power directly.
     */
    int mPassPoint = 500;
    final int maxContinueModeTime = 0;

    /**
     * Besides the listed values, -1 means no countdown has started yet; playAction does nothing
     * unless this is 1.
     */
    int mState = -1; //0: count, 1: play, 2: pause, 3: finished
    /**
     * Also the number of motions already struck in the round, from 0 to mMotionCount; playAction
     * and motionRunnable show the motion at this index in the center.
     */
    int mCurrentMotion = 0; //current motion index
    int mMotionCount = 0; //motion count
    boolean mSuccess = false;

    TransactionData mTData;
    GameData mGData;
    String mResultMessage;
    /**
     * The one timer shared by countdown and play. Every goto method cancels it before scheduling a
     * new one, so the two clocks never tick at once.
     */
    Timer mTimer;
    /**
     * Created with the activity on the main thread, so every runnable posted here, including
     * delayed sounds and results, runs on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * True when the countdown is the between-rounds one of continue mode, shown in the
     * continue-mode counter instead of the full delay layout.
     */
    boolean mInnerCountDown;
    ArrayList<MotionInfo> mMotions = new ArrayList<MotionInfo>();

    String mPlayDate;

    BLEControl2 mBleControl;
    BLEControl.onBleListener mBleListenr;

    boolean mIsContinueMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake during the session and sets the window brightness to 0.7 on the 0
        // to 1 scale.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.screenBrightness = 0.7f;
        getWindow().setAttributes(params);

        setContentView(R.layout.activity_tplay);
        initControl();

        // initData returns false when the intent lacks the transaction or the game, and the screen
        // closes. Otherwise the help overlay is shown until its close button has been pressed
        // once; that press is stored under "help_tmode".
        if(initData(getIntent())) {
            if(!getBooleanRegistry("help_tmode")){
                mHelpLayout.setVisibility(View.VISIBLE);
            }else {
                gotoCountDown(false);
            }
        }
        else {
            finish();
        }
    }

    private void initControl() {
        mBackView = findViewById(R.id.layout_play);
        mDelayLayout = findViewById(R.id.layout_delay);
        mHelpLayout = findViewById(R.id.layout_t_help);

        mDelayView = (TextView) findViewById(R.id.txtDelay);
        // mDelay is still 0 here; initData writes the real delay once the transaction is read.
        mDelayView.setText(""+mDelay);
        mPlayView = (TextView) findViewById(R.id.txtPlay);
        mLeftView = (TextView) findViewById(R.id.txtLeft);
        mLimitView = (TextView) findViewById(R.id.txtLimit);
        mPointView = (TextView) findViewById(R.id.txtPoint);
        mTotalView = (TextView) findViewById(R.id.txtTotalPoint);
        mPassView = (TextView) findViewById(R.id.txtPassPoint);

        mBtnPlay = findViewById(R.id.btnPlay);
        mBtnPause = findViewById(R.id.btnPause);
        mBtnBluetooth = findViewById(R.id.btnBluetooth);

        mImgLeft = (ImageView) findViewById(R.id.img_avatar1);
        mImgCenter =(ImageView) findViewById(R.id.img_avatar2);
        mImgRight =(ImageView) findViewById(R.id.img_avatar3);

        mLeftTimeView = findViewById(R.id.leftTime_parent_parent);
        mContinueModeCntView = findViewById(R.id.continueMode_count_parent);
        mContinueModeCnt = (TextView) findViewById(R.id.continueMode_count);
        mContinueModeResult = (TextView) findViewById(R.id.continueMode_result);

        mContinueModeMsg = (TextView) findViewById(R.id.txtMsg);
        mBtnBluetooth.setBackgroundResource(R.drawable.play_bluetooth_on);
    }

    /**
     * Called from onCreate with the intent and from the retry button with null. With null, the
     * intent is not read and mMotions keeps the list built on the first call; only per-round
     * values, labels and hit powers are reset. mTData must already be set, since it is
     * dereferenced either way.
     */
    private boolean initData(Intent data)
    {
        if(data != null) {
            mTData = (TransactionData) data.getSerializableExtra(INTENT_PARAM_TRANSACTION);
            mGData = (GameData) data.getSerializableExtra(INTENT_PARAM_GAME);
            mIsContinueMode = data.getBooleanExtra(INTENT_PARAM_CONTINUE_MODE, false);

            if (mTData == null || mGData == null)
                return false;

            mDelay = mTData.delay;
            mPassPoint = mGData.pc_power;
            // Continue mode has no time limit on screen: the left-time view is hidden and the play
            // timer skips its limit checks.
            if(mIsContinueMode) {
                mLimitTime = maxContinueModeTime;
                mLeftTimeView.setVisibility(View.INVISIBLE);
                mContinueModeCntView.setVisibility(View.VISIBLE);
            } else {
                mLimitTime = mGData.pc_time;
                mLeftTimeView.setVisibility(View.VISIBLE);
                mContinueModeCntView.setVisibility(View.GONE);
            }
            // Only non-null motions flagged defaultAction enter the session, so mMotionCount can
            // be smaller than the game's motion count.
            for (int i = 0; i < mGData.getMotionCount(); i++) {
                MotionData m = mGData.getMotion(i);
                if (m == null || !m.defaultAction)
                    continue;
                MotionInfo info = new MotionInfo();
                info.recommand_power = m.recommand_point;
                info.motionBmp = Utils.getBitampInAsset(this, m.image, 1);
                info.result_power = 0;
                mMotions.add(info);
            }
            mMotionCount = mMotions.size();
        }

        mPlayDate = Utils.getCurrentTime();
        mPlayTime = 0;
        mState = -1;
        mCurrentMotion = 0;
        mSuccess = false;
        // Repeated outside the intent block so that a retry (data null) also restarts the
        // countdown from the full delay.
        mDelay = mTData.delay;

        mTotalView.setTextColor(Color.parseColor("#262626"));
        mLeftView.setTextColor(Color.parseColor("#262626"));
        mDelayView.setText(""+mDelay);
        mTotalView.setText("0");
        mPointView.setText("0");
        mContinueModeMsg.setText("");
        mPassView.setText(""+mPassPoint);
        // Times are shown as minutes:seconds with two digits each; for example, 75 seconds becomes
        // "01:15".
        mPlayView.setText(String.format("%02d:%02d",  (mPlayTime / 60), (mPlayTime % 60)));
        mLeftView.setText(String.format("%02d:%02d",  (mPlayTime / 60), (mPlayTime % 60)));
        mLimitView.setText(String.format("%02d:%02d",  (mLimitTime / 60), (mLimitTime % 60)));
        playAction(0, 0);
        for (MotionInfo info : mMotions) {
            if (info == null)
                continue;
            info.result_power = 0;
        }

        // The BLE control is built only once, and only on API 18 or later. Below that it stays
        // null, which is why the lifecycle methods check it before registering.
        if(mBleControl == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBleControl = new BLEControl2(this);
                mBleControl.initService();
                mBleControl.setBLEListener(new BLEControl2.onBleListener() {
                    @Override
                    public void onStateChanged(int state, String address) {
                        Log.i("TPlayActivity","onStateChanged:"+state);
                        Log.i("activityVisible","activityVisible:"+activityVisible);
                        // A disconnection alert is shown only while this screen is in front; other
                        // state changes are only logged.
                        if (activityVisible && state == BLEControl.STATE_DISCONNECTED) {
                            CustomAlertDialog.makeNoTitleAlertDialog(TPlayActivity.this,MainActivity.getMsgBluetoothDisconnection(TPlayActivity.this)).show();
                        }
                    }

                    @Override
                    public void onBattery(String address, int battery) {

                    }

                    @Override
                    public void onPower(int sensor, int power) {
                        // Hits count only while playing and while motions remain. The device's
                        // reading becomes the power of the motion just struck.
                        if(mState == 1 && mCurrentMotion < mMotionCount)
                            playAction(mCurrentMotion + 1, power);
                    }

                    @Override
                    public void onTest(String data) {
                    }

                    @Override
                    public void onDeviceInfo(BluetoothDevice device) {
                    }
                });
            }
        }
        return true;
    }

    /**
     * Starts the countdown in state 0, replacing any running timer, so onResume calling it again
     * after onCreate restarts the ticks instead of doubling them. A start sound plays right away
     * when the delay is 3 or less. Otherwise the tick plays start3 when the count reaches 3. For
     * example, with delay 5 the ticks show 4, 3, 2, 1, 0, and at -1 (the sixth second) play
     * begins.
     */
    private void gotoCountDown(boolean innerCountDown) {
        mState = 0;
        mInnerCountDown = innerCountDown;
        // Only the between-rounds countdown reloads the full delay here. A countdown resumed from
        // onResume keeps the seconds already counted.
        if(mInnerCountDown && mTData!=null){
            mDelay = mTData.delay;
        }

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if(mInnerCountDown) {
            mContinueModeCnt.setText(""+mDelay);
            String result;
            // mSuccess still holds the outcome of the round that just ended, shown in blue or red
            // beside the next round's counter.
            if(mSuccess) {
                result = getString(R.string.pass);
                mContinueModeResult.setTextColor(Color.parseColor("#0a64bc"));
            } else {
                result = getString(R.string.try_again);
                mContinueModeResult.setTextColor(Color.parseColor("#e64b4b"));
            }
            mContinueModeResult.setText(result.toUpperCase());
        } else {
            mDelayLayout.setVisibility(View.VISIBLE);
        }
        if(mDelay == 3)
            playSound("sound/start3.mp3",0);
        else if(mDelay == 2)
            playSound("sound/start2.mp3",0);
        else if(mDelay == 1)
            playSound("sound/start1.mp3",0);
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so all view and state changes are moved
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDelay--;
                        if(mTData.delay >= 3 && mDelay == 3)
                            playSound("sound/start3.mp3",0);
                        else if(mTData.delay == 2 && mDelay == 2)
                            playSound("sound/start2.mp3",0);
                        else if(mTData.delay == 1 && mDelay == 1)
                            playSound("sound/start1.mp3",0);
                        if(mInnerCountDown) {
                            // When the between-rounds count runs out, the labels are cleared and
                            // the running total reset to 0 before the new round starts.
                            if(mDelay<0) {
                                mContinueModeCnt.setText("");
                                mContinueModeResult.setText("");
                                mTotalView.setText("0");
                                mTotalView.setTextColor(Color.parseColor("#262626"));
                            } else
                                mContinueModeCnt.setText(""+mDelay);
                        }
                        else
                            mDelayView.setText(""+mDelay);
                        if(mDelay < 0) {
                            gotoPlay();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }
    private void gotoPlay() {
        // Read before mState is overwritten: true only when play follows a countdown, false when
        // resuming from pause or from onResume.
        boolean newRound = mState == 0;
        mState = 1;
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mDelayLayout.setVisibility(View.GONE);
        mBtnPause.setBackgroundResource(R.drawable.x_btn_pause);
        mBtnPlay.setVisibility(View.GONE);
        mImgCenter.setVisibility(View.VISIBLE);

        // Only the end of a countdown starts the round at the first motion; a resume from pause or
        // from onResume goes on from the current motion, as mPlayTime and the total do.
        if(newRound)
            playAction(0, 0);

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayTime++;
                        mPlayView.setText(String.format("%02d:%02d",  (mPlayTime / 60), (mPlayTime % 60)));
                        // In continue mode the clock only counts up; no limit, overtime or
                        // time-out applies.
                        if(!mIsContinueMode)
                        {
                            // While within the limit the remaining time is shown. After it, the
                            // overtime is shown in red with a minus sign; for example, limit 60
                            // and play time 75 show "-00:15".
                            if(mLimitTime >= mPlayTime)
                                mLeftView.setText(String.format("%02d:%02d",  ((mLimitTime - mPlayTime) / 60), ((mLimitTime - mPlayTime) % 60)));
                            else{
                                mLeftView.setTextColor(Color.RED);
                                mLeftView.setText(String.format("-%02d:%02d",  ((mPlayTime - mLimitTime) / 60), ((mPlayTime - mLimitTime) % 60)));
                            }
                            //play finished
                            if ((mLimitTime * 2 - mPlayTime) == 0) { //fail
                                showResult(false, "" + getString(R.string.try_again));
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);
    }
    private void gotoPause() {
        mState = 2;
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mDelayLayout.setVisibility(View.GONE);
        mBtnPause.setBackgroundResource(R.drawable.x_btn_close);
        mBtnPlay.setVisibility(View.VISIBLE);
    }
    /**
     * Ends a normal-mode round at most once, guarded by state 3. mSuccess is recomputed from the
     * on-screen total and the clock: the total must reach pc_power and the play time must not pass
     * pc_time. For example, 520 against 500 at 70 seconds with a 60-second limit fails. The save
     * and dialog follow 500 ms later.
     */
    private void showResult(final boolean success, String resultMsg) {
        if(mState == 3)
            return;

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mState = 3;
        mSuccess = false;
        int total = Integer.parseInt(mTotalView.getText().toString());
        if(total >= mGData.pc_power && mPlayTime <= mGData.pc_time)
            mSuccess = true;
        mResultMessage = resultMsg;
        handler.postDelayed(resultRunnable, 500);
    }

    public void onClickButton(View v) {
        switch (v.getId())
        {
            case R.id.btnPause:
                // The same button pauses while playing and closes the screen in any other state,
                // including while paused.
                if(mState == 1)
                    gotoPause();
                else
                    finish();
                break;

            case R.id.btnPlay:
                gotoPlay();
                break;

            case R.id.img_avatar2:
                // Without the sensor, tapping the center image simulates a hit of 1 to 200 points,
                // with the same rules as onPower.
                if(!Config.enableBLS) {
                    Random r = new Random();
                    int point = r.nextInt(200) + 1;
                    if (mState == 1 && mCurrentMotion < mMotionCount)
                        playAction(mCurrentMotion + 1, point);
                }
                break;

            case R.id.btnBluetooth:
                MainActivity.showBLEDeviceInfo(this);
                break;
            case R.id.help_t_close:
                // Stored so the help overlay is skipped on later sessions.
                setBooleanRegistry("help_tmode", true);
                mHelpLayout.setVisibility(View.GONE);
                gotoCountDown(false);
                break;
        }
    }
    @Override
    protected void onResume() {
        // Timers were cancelled in onPause, so each active state restarts its own clock here.
        // States -1 and 3 have no clock to restore.
        if (mBleControl != null)
            mBleControl.register();
        if(mState == 0)
            gotoCountDown(false);
        else if(mState == 1)
            gotoPlay();
        else if(mState == 2)
            gotoPause();

        super.onResume();
        activityVisible = true;
    }
    @Override
    protected void onPause() {
        // Pending handler posts are not dropped here; only the clock stops while the screen is
        // hidden.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mBleControl != null) {
            mBleControl.unRegister();
        }

        super.onPause();
        activityVisible = false;
    }
    @Override
    protected void onDestroy() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mMotions != null) {
            for (MotionInfo info : mMotions) {
                // Drops the motion bitmaps so they are not held by the list after the screen
                // closes.
                info.motionBmp = null;
            }
        }
        releasePlayer(true);

        handler.removeCallbacks(motionRunnable);
        handler.removeCallbacks(resultRunnable);
        // also drops the next round's countdown and pending sounds
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Lays out the three motion images around index n: the center shows motion n, the left shows
     * the next one and the right shows the previous one. An image is hidden when there is no
     * motion at that position. For example, with 3 motions and n = 3, only the right image shows
     * motion 2. Calls with n above mMotionCount change nothing. Each call also clears the per-hit
     * point and message.
     */
    private void showMotions(int nCurrentMotion) {
        if (nCurrentMotion <= mMotionCount) {
            //center image
            if (nCurrentMotion < mMotionCount) {
                MotionInfo m = mMotions.get(nCurrentMotion);
                if (m != null) {
                    mImgCenter.setVisibility(View.VISIBLE);
                    mImgCenter.setImageBitmap(m.motionBmp);
                }
            } else {
                mImgCenter.setVisibility(View.INVISIBLE);
            }

            //left image
            if (nCurrentMotion + 1 < mMotionCount) {
                MotionInfo m = mMotions.get(nCurrentMotion + 1);
                if (m != null) {
                    mImgLeft.setVisibility(View.VISIBLE);
                    mImgLeft.setImageBitmap(m.motionBmp);
                }
            } else {
                mImgLeft.setVisibility(View.INVISIBLE);
            }

            //right image
            if (nCurrentMotion - 1 >= 0) {
                MotionInfo m = mMotions.get(nCurrentMotion - 1);
                if (m != null) {
                    mImgRight.setVisibility(View.VISIBLE);
                    mImgRight.setImageBitmap(m.motionBmp);
                }
            } else {
                mImgRight.setVisibility(View.INVISIBLE);
            }

            mPointView.setText("0");
            mContinueModeMsg.setText("");
        }
    }
    /**
     * Handles a hit only while playing. Index 0 restarts the round at the first motion. A higher
     * index records nPoint on the motion just struck (index - 1), flashes and scores it, and after
     * 800 ms shows the next motion. The struck motion therefore stays centered briefly.
     */
    private void playAction(int nCurrentMotion, int nPoint) {
        if (mState == 1) {
            if (nCurrentMotion == 0) {
                mCurrentMotion = nCurrentMotion;
                showMotions(nCurrentMotion);
            } else if(nCurrentMotion <= mMotionCount) {
                // A hit arriving within 800 ms of the previous one cancels that pending display
                // update and applies it at once, before advancing.
                handler.removeCallbacks(motionRunnable);
                showMotions(mCurrentMotion);
                mCurrentMotion = nCurrentMotion;
                mMotions.get(mCurrentMotion - 1).result_power = nPoint;
                showBackground(nCurrentMotion, nPoint);
                showPoint(nPoint);
                handler.postDelayed(motionRunnable, 800);
            }
        }
    }
    private void showBackground(int nCurrent, int nPoint) {
        // The hit strength picks the flash colour by comparing against Config.POWER_LEVEL_3, then
        // 2, then 1. Each flash crossfades the background for 500 ms, and its sound starts 100 ms
        // after the hit. A hit at or below level 1 gets only the hit1 sound.
        if(nPoint > Config.POWER_LEVEL_3) {
            Drawable[] data = new Drawable[2];
            data[0] = getResources().getDrawable(R.drawable.defaultcolor);
            data[1] = getResources().getDrawable(R.drawable.red_gradient);
            final TransitionDrawable td = new TransitionDrawable(data);
            mBackView.setBackground(td);
            td.startTransition(500);
            td.reverseTransition(500);
            td.setCrossFadeEnabled(true);

            playSound("sound/hit4.mp3",100);
        } else if(nPoint > Config.POWER_LEVEL_2) {
            Drawable[] data = new Drawable[2];
            data[0] = getResources().getDrawable(R.drawable.defaultcolor);
            data[1] = getResources().getDrawable(R.drawable.orange_gradient);
            final TransitionDrawable td = new TransitionDrawable(data);
            mBackView.setBackground(td);
            td.startTransition(500);
            td.reverseTransition(500);
            td.setCrossFadeEnabled(true);

            playSound("sound/hit3.mp3",100);
        } else if(nPoint > Config.POWER_LEVEL_1) {
            Drawable[] data = new Drawable[2];
            data[0] = getResources().getDrawable(R.drawable.defaultcolor);
            data[1] = getResources().getDrawable(R.drawable.green_gradient);
            final TransitionDrawable td = new TransitionDrawable(data);
            mBackView.setBackground(td);
            td.startTransition(500);
            td.reverseTransition(500);
            td.setCrossFadeEnabled(true);

            playSound("sound/hit2.mp3",100);
        } else {
            playSound("sound/hit1.mp3",100);
        }
    }
    private void showPoint(int nPoint) {
        mPointView.setText(""+nPoint);

        // In continue mode each hit is rated against the struck motion's recommended power, using
        // integer percentages. For example, a recommendation of 300 gives thresholds 225, 150 and
        // 75, so 160 rates excellent. If the lookup throws, the recommendation stays 0 and any
        // non-negative hit rates perfect.
        if(mIsContinueMode) {
            String msg;
            int nRecommandPoint = 0;
            try {
                nRecommandPoint = mMotions.get(mCurrentMotion - 1).recommand_power;
            } catch (Exception e) {
            }
            int nPerfect = nRecommandPoint * 75 / 100;
            int nExcellent = nRecommandPoint * 50 / 100;
            int nGood = nRecommandPoint * 25 / 100;
            if (nPoint >= nPerfect) {
                msg = getString(R.string.perfect);
            } else if (nPoint >= nExcellent) {
                msg = getString(R.string.excellent);
            } else if (nPoint >= nGood) {
                msg = getString(R.string.good);
            } else {
                String result = getString(R.string.try_again);
                msg = result + "!";
            }
            mContinueModeMsg.setText(msg.toUpperCase());
        }

        // The running total is kept only in this label's text, and showResult, motionRunnable and
        // the countdown read or reset it there.
        int total = Integer.parseInt(mTotalView.getText().toString());
        mTotalView.setText(""+(total+nPoint));

        // The total turns blue once it reaches the pass power. In continue mode it turns red after
        // the last motion if it falls short.
        if((total+nPoint) >= mGData.pc_power) {
            mTotalView.setTextColor(Color.parseColor("#0a64bc"));
        }else if(mCurrentMotion == mMotionCount && mIsContinueMode) {
            mTotalView.setTextColor(Color.parseColor("#e64b4b"));
        }
    }
    /**
     * Runs once per normal-mode round, after showResult. It plays the outcome sound and saves the
     * workout; if saving fails, it shows a message and closes. Otherwise it shows a dialog with
     * the outcome, the user's name, play time, passing power and total power. Retry resets the
     * round with the same motions, and Result opens the result screen.
     */
    Runnable resultRunnable = new Runnable() {
        @Override
        public void run() {
            //need to write result to db
            playSound( mSuccess ? "sound/success.mp3" : "sound/failed.mp3",0);
            final WorkoutData wData = writeWorkoutToDB();
            if(wData == null) {
                Toast.makeText(TPlayActivity.this, getString(R.string.no), Toast.LENGTH_LONG).show();
                finish();
            } else {
                setResult(RESULT_OK);
                String stitle1 ="";
                if(mSuccess) {
                    stitle1  = "<BIG><font size='60' color='#0a64bc'><b>"+getString(R.string.pass)+"</b></font></BIG>";
                } else {
                    stitle1  = "<BIG><font size='60' color='#e64b4b'><b>"+getString(R.string.try_again)+"</b></font></BIG>";
                }
                String email = PersonalSetting.getInstance(TPlayActivity.this).getEmail();
                UserData u = KungfuModel.getUser(TPlayActivity.this, email);
                String stitle2 = u.name;
                String stitle3 = getResources().getString(R.string.play_time) +" : " + String.format(
                        "%02d:%02d",
                        wData.playtime / 60,
                        wData.playtime % 60);
                String stitle4 = getResources().getString(R.string.passing_power) +" : " + mPassPoint;
                String stitle5 = getResources().getString(R.string.total_power) +" : " + wData.totalpower;
                CustomAlertDialog.makeNoTitleAlertDialog(TPlayActivity.this,
                        stitle1, stitle2, stitle3, stitle4, stitle5,
                        getString(R.string.retry), getString(R.string.result),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Dialog d = (Dialog) v.getTag();
                                if (d != null)
                                    d.dismiss();
                                releasePlayer(true);
                                // null keeps the current transaction, game, motion list and BLE
                                // control, and resets only the per-round values.
                                initData(null);
                                gotoCountDown(false);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Dialog d = (Dialog) v.getTag();
                                if (d != null)
                                    d.dismiss();
                                releasePlayer(true);
                                // REQUEST_RESULT_ACTIVITY makes onActivityResult finish this screen
                                // with RESULT_OK, whatever the result screen returns.
                                if (wData != null) {
                                    Intent intent = new Intent(TPlayActivity.this, TResultActivity.class);
                                    intent.putExtra(INTENT_PARAM_TRANSACTION, mTData);
                                    intent.putExtra("workout", wData);
                                    intent.putExtra(INTENT_PARAM_GAME, mGData);
                                    intent.putExtra("result", true);
                                    startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
                                }
                            }
                        }
                ).show();
            }
        }
    };
    /**
     * Continue mode's end of round: after the outcome sound, a between-rounds countdown leads
     * straight into the next round, with no save or dialog.
     */
    Runnable resultRunnable2 = new Runnable() {
        @Override
        public void run() {
            playSound( mSuccess ? "sound/success.mp3" : "sound/failed.mp3",0);
            gotoCountDown(true);
        }
    };

    /**
     * Posted 800 ms after each hit to show the next motion. When the last motion has been struck,
     * it ends the round. Continue mode decides success from the total alone, with no time check,
     * and skips showResult. State 3 keeps this from firing twice.
     */
    Runnable motionRunnable = new Runnable() {
        @Override
        public void run() {
            showMotions(mCurrentMotion);
            if(mIsContinueMode) {
                if(mCurrentMotion == mMotionCount && mState != 3) {
                    mState = 3;
                    mSuccess = false;
                    int total = Integer.parseInt(mTotalView.getText().toString());
                    if(total >= mGData.pc_power)
                        mSuccess = true;
                    handler.postDelayed(resultRunnable2, 500);
                }
            }
            else if(mCurrentMotion == mMotionCount) {
                showResult(false, "The End!");
            }
        }
    };

    /**
     * Builds the workout record from the transaction, the game and this round's date, play time
     * and outcome. The id is left null for writeWorkoutToDB to fill in.
     */
    private WorkoutData createWorkout(TransactionData t, GameData g) {
        WorkoutData w = new WorkoutData();
        w.wid = null;
        w.tid = t.tid;
        w.gid = g.gid;
        w.email = t.email;
        w.tmode = t.tmode;
        w.title = g.name;
        w.zh_title = g.name_zh;
        w.date = mPlayDate;
        w.playtime = mPlayTime;
        w.success = mSuccess;
        w.resultMessage = mResultMessage;
        w.limitpower = g.pc_power;
        w.limittime = g.pc_time;
        setWorkoutData(w);
        return w;
    }
    /**
     * Only motions struck with a positive power count. For example, powers 120, 0 and 80 give max
     * 120, min 80, total 200 and results "120/80/", with File.separator after each value. The
     * 10000 starting minimum becomes 0 when no motion was struck.
     */
    private void setWorkoutData(WorkoutData w) {
        // p[0]: max, p[1]: min, p[2]: total
        int[] p = new int[3];
        w.results  = "";
        p[0] = 0;
        p[1] = 10000;
        p[2] = 0;
        for (MotionInfo m : mMotions) {
            if (m == null || m.result_power <= 0)
                continue;
            if (p[0] < m.result_power)
                p[0] = m.result_power;
            if (p[1] > m.result_power)
                p[1] = m.result_power;
            p[2] += m.result_power;
            w.results += m.result_power + File.separator;
        }
        w.maxpower = p[0];
        w.minpower = p[1] == 10000 ? 0 : p[1];
        w.totalpower = p[2];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==MainActivity.REQUEST_RESULT_ACTIVITY) {
            // Any return from the result screen closes this one with RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the workout under an id built from the current time. On success it bumps the
     * transaction's workout count, raises its stored max power if this round beat it, and saves
     * those too. A negative return from addWorkout yields null, which the result runnable treats
     * as a failed save.
     */
    private WorkoutData writeWorkoutToDB() {
        WorkoutData w = createWorkout(mTData, mGData);
        if(w != null) {
            if(w.wid == null)
                w.wid = "w" + Utils.getCurrentTime();
            if(KungfuModel.addWorkout(this, w, false) > -1) {
                mTData.workouts++;
                int maxPower = w.maxpower > mTData.maxpower ? w.maxpower : mTData.maxpower;
                mTData.maxpower = maxPower;
                KungfuModel.updateWorkoutInTransaction(this, w.tid, mTData.workouts, maxPower);
            } else //add workout fail
                w = null;
        }
        return w;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Sounds are posted rather than played at once, so even a delay of 0 runs after the current UI
     * work. The transaction's sound flag is read when the post runs, and null or empty names are
     * ignored.
     */
    private void playSound(final String sound, int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTData.sound && sound != null && sound.length() >0)
                    preparePlayer(sound);
            }
        }, delay);
    }

    private MediaPlayer mMediaPlayer;
    private boolean isPlaying = false;

    /**
     * Reuses one MediaPlayer and resets it first, so a new sound cuts off the one playing. The
     * asset is opened by offset and length within the app package, prepared asynchronously and
     * started in onPrepared. Completion or error resets the player for the next sound. Returns
     * false when the source cannot be set or preparation cannot start.
     */
    private boolean preparePlayer(String audioFile) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        releasePlayer(false);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    releasePlayer(false);
                    return false;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    releasePlayer(false);
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    try{
                        mMediaPlayer.start();
                        isPlaying = true;
                    }catch (Exception e){
                        Log.i("Mediaplayer", e.getMessage());
                        releasePlayer(false);
                    }
                }
            });
            try {
                AssetFileDescriptor afd = getAssets().openFd(audioFile);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch (IllegalStateException e){
                Log.i("Mediaplayer", "IllegalStateException");
                // After an IllegalStateException the player is fully released and nulled, so the
                // next call builds a fresh one.
                releasePlayer(true);
                return false;
            } catch (IOException e){
                releasePlayer(false);
                Log.i("Mediaplayer", e.getMessage());
                return false;
            }
            try {
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException e){
                if(e != null)
                    Log.i("Mediaplayer", "prepareAsync error : " + e.getMessage());
                else
                    Log.i("Mediaplayer", "prepareAsync error :"+"IllegalStateException");
                releasePlayer(false);
                return false;
            }
        }
        return true;
    }
    /**
     * With full false the player is only stopped and reset for reuse; with full true it is also
     * released and nulled, as done on destroy and before retry or the result screen.
     */
    public void releasePlayer(boolean full) {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                try{
                    mMediaPlayer.stop();
                }
                catch (Exception e) {

                }
            }
            mMediaPlayer.reset();
            if (full) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        isPlaying = false;
    }

    public boolean getBooleanRegistry(String strKey){
        // Help flags are kept in the private "HELP_PREF" preferences, and a missing key reads as
        // false. commit writes synchronously before returning.
        SharedPreferences pref =  getSharedPreferences("HELP_PREF",Activity.MODE_PRIVATE);
        return pref.getBoolean(strKey,false);
    }

    public void setBooleanRegistry(String strKey, boolean isValue){
        SharedPreferences pref =  getSharedPreferences("HELP_PREF",Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(strKey, isValue);
        editor.commit();
    }

    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
    }
    /**
     * Per-session data for one motion. result_power is the power of the hit on it, or 0 until it
     * is struck; recommand_power is the motion's recommended point used for the continue-mode
     * rating; motionBmp is its image.
     */
    private class MotionInfo {
        public int result_power;
        public int recommand_power;
        public Bitmap motionBmp;
    }
}
