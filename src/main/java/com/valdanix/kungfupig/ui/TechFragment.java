/*
 * A retained fragment that shows one of two technique screens, chosen by the mode set before its
 * view is created, and routes taps on its views to other activities. onCreateView picks a layout
 * from the mode and sets a motion image. setTransactionData then fills the summary texts from a
 * transaction record and calls loadGame, which builds one card per game from the game list held
 * statically by MainActivity, or refreshes the cards already present. Each card's buttons carry
 * its GameData as a view tag, which onClickButton reads to start a play activity, animate the
 * moves or offer continue mode. resetTechData clears the record and the cards so the next
 * setTransactionData builds them again.
 */
package com.valdanix.kungfupig.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.valdanix.kungfupig.BaseApplication;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.MainActivity.TECH_MODE;
import com.valdanix.kungfupig.ui.data.Config;
import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.MotionData;
import com.valdanix.kungfupig.ui.data.MotionListAdaptor;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.widget.TwoWayGridView;

public class TechFragment extends Fragment
{
	/**
	 * Record whose fields fill the summary texts and are passed to play activities; null until
	 * setTransactionData runs, and null again after resetTechData.
	 */
	TransactionData mTransactionData;
	/**
	 * Chooses the layout, the motion image and which activity a tap opens. setMode must be called
	 * before onCreateView, because the layout is chosen only there.
	 */
	private TECH_MODE mMode = TECH_MODE.TECHOMODE_NONE;
	LinearLayout 	mRootView;
	/**
	 * Set true by setTransactionData and false by resetTechData; nothing in this class reads it.
	 */
	boolean mIsData = false;
	/**
	 * Current Y rotation of the avatar in degrees; each rotateLeftFrag call animates from here to
	 * 180 more, e.g. 0 to 180, then 180 to 360.
	 */
	int start=0;
	public TechFragment()
	{
		// A retained instance keeps mMode and mTransactionData across configuration changes, while
		// onCreateView still inflates a fresh view each time.
		this.setRetainInstance(true);
	}
	
	public void setMode(TECH_MODE type)
	{
		mMode = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		int layout = findLayout(mMode);
		// Inflated without a parent, so the container supplies no layout params for the root view.
		mRootView = (LinearLayout) inflater.inflate(layout, null, false);
		initContents(mRootView);
		return mRootView;
	}
	
	/**
	 * Any mode other than B_MODE, TECHOMODE_NONE included, falls back to the first layout.
	 */
	private int findLayout(TECH_MODE type)
	{
		if (type == TECH_MODE.T_MODE)
		{
			return R.layout.content_techmode1;
		}
		else if (type == TECH_MODE.B_MODE)
		{
			return R.layout.content_techmode2;
		}
		return R.layout.content_techmode1;
	}

	private void initContents(View parent)
	{
		// In either mode the static motion image is set only when BPlayActivity.initBDrawable
		// returns true; otherwise the layout's own image stays.
		if (mMode == TECH_MODE.T_MODE)
		{
			if(BPlayActivity.initBDrawable(getActivity()) == true)
			{
				ImageView imageview = (ImageView) mRootView.findViewById(R.id.img_t_motion);
				imageview.setImageDrawable(MainActivity.getTModeDrawable(getActivity()));
			}
		}
		else if (mMode == TECH_MODE.B_MODE)
		{
			if(BPlayActivity.initBDrawable(getActivity()) == true)
			{
				ImageView imageview = (ImageView) mRootView.findViewById(R.id.img_b_motion);
				imageview.setImageDrawable(MainActivity.getBModeDrawable(getActivity()));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Dispatches clicks by view id. Activities are started through the host activity's
	 * startActivityForResult, so results arrive at MainActivity under the given request code
	 * rather than at this fragment.
	 */
	public void onClickButton(View view)
	{
		switch (view.getId())
		{
		// The workout and power rows both open WorkoutActivity, and only once transaction data is
		// loaded; the mode travels as an enum extra.
		case R.id.layout_workout:
		case R.id.layout_power:
			if(mTransactionData != null)
			{
				Intent intent = new Intent(getActivity(), WorkoutActivity.class);
				intent.putExtra("showmenu", false);
				intent.putExtra("mode", mMode);
				getActivity().startActivityForResult(intent, MainActivity.REQUEST_WORKOUT_ACTIVITY);
			}
			break;
		case R.id.layout_delay:
		case R.id.layout_sound:
		case R.id.layout_board:
		case R.id.layout_round:
			{
				// All four setting rows open the settings activity that matches the current mode.
				Intent intent = null;
				if (mMode == TECH_MODE.T_MODE)
				{
					intent = new Intent(getActivity(), TSettingActivity.class);
				}
				else if(mMode == TECH_MODE.B_MODE)
				{
					intent = new Intent(getActivity(), BSettingActivity.class);
				}
				intent.putExtra("showmenu", false);
				getActivity().startActivityForResult(intent, MainActivity.REQUEST_SETTING_ACTIVITY);	
			}
			break;
		// The list position maps to a stored name: 0 to Easy, 1 to Standard, 2 to Hard; any other
		// position leaves the empty string.
		case R.id.layout_mode:
            CustomAlertDialog.makeCustomListDialog(getActivity(), getResources().getString(R.string.game_mode), getResources().getStringArray(R.array.tgame_mode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String mode = "";
                    switch (which)
                    {
                        case 0:
                            mode = "Easy";
                            break;
                        case 1:
                            mode = "Standard";
                            break;
                        case 2:
                            mode = "Hard";
                            break;
                    }
                    // Saving and reloading happen only when the choice differs from the stored
                    // mode; resetTechData also drops the game views so they can be rebuilt for the
                    // new mode.
                    // No transaction data yet, or just reset: the choice is not saved.
                    if (mTransactionData != null && !mode.equalsIgnoreCase(mTransactionData.gmode))
                    {
                        mTransactionData.gmode = mode;
                        KungfuModel.updateInfoInTransaction(getActivity(),
                                mTransactionData.tid,
                                mTransactionData.delay,
                                mTransactionData.sound,
                                mTransactionData.gmode);
                        resetTechData();
                        ((MainActivity)getActivity()).notifyChangedUser(0, 10L);
                    }
                }
            }).show();
			break;
		case R.id.btnPlay:
			{
				Log.i("BLEInfo", "isBLEConnected() : " + ((MainActivity)getActivity()).isBLEConnected());
				Log.i("BLEInfo", "!Config.enableBLS  : " + (!Config.enableBLS));
				// When Config.enableBLS is true, play needs a BLE connection and a disconnect
				// message is shown instead; when it is false the connection is not checked.
				if( ( !((MainActivity)getActivity()).isBLEConnected() ) && 
						Config.enableBLS == true )
				{
					CustomAlertDialog.makeNoTitleAlertDialog(getActivity(), getActivity().getString(R.string.message_disconnect)).show();				
				}
				else
				{
					// The tag is the GameData that setGameInfo put on this card's button.
					GameData game = (GameData) view.getTag();
					if (game != null)
					{
						if (mMode == TECH_MODE.T_MODE)
						{
							Intent intent = new Intent(getActivity(), TPlayActivity.class);
							intent.putExtra("transaction", mTransactionData);
							intent.putExtra("game", game);
							getActivity().startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
						}
						else if(mMode == TECH_MODE.B_MODE)
						{
							Intent intent = new Intent(getActivity(), BPlayActivity.class);
							intent.putExtra("transaction", mTransactionData);
							intent.putExtra("game", game);
							// In B mode the game named "Fist Punch 1", matched ignoring case, gets
							// an extra boolean flag under its own name.
							if(game.name != null && game.name.equalsIgnoreCase("Fist Punch 1") == true)
							{
								intent.putExtra("Fist Punch 1", true);
							}
							
							getActivity().startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
						}
					}
				}
			}
			break;
		case R.id.btnInfo:
			{
				// sample size so the motion images fit a third of the screen height
				int sampleSize = 1;
				// Integer division: for example a 1920-pixel screen gives a target of 640, and an
				// IMAGE_HEIGHT of 1280 would give a sample size of 2, while 1000 would truncate to
				// 1.
				Point point = Utils.getScreenSize(getActivity());
				if(point != null)
				{
					int height = point.y/3;
					sampleSize = Config.IMAGE_HEIGHT/height;
				}
				GameData game = (GameData) view.getTag();
				if (game != null)
				{
					// Builds a one-shot animation of the game's motion frames, 220 ms each, ending
					// on the first B drawable, so the image rests there once playback stops.
					AnimationDrawable animationDrawable = new AnimationDrawable();
					if (mMode == TECH_MODE.T_MODE)
					{
						// T mode adds every motion, while the B-mode loop below keeps only motions
						// whose defaultAction is set.
						for(int i=0; i<game.getMotionCount(); i++)
						{
							MotionData motion = game.getMotion(i);
							if(motion != null)
							{
								animationDrawable.addFrame(Utils.BitmapToDrawable(getActivity(), Utils.getBitampInAsset(getActivity(), motion.image,sampleSize)), 220);
							}
						}
						animationDrawable.addFrame(BPlayActivity.mBDrawables[0], 220);
						animationDrawable.setOneShot(true);
						ImageView imageview = (ImageView) mRootView.findViewById(R.id.img_t_motion);
						imageview.setImageDrawable(animationDrawable);
					}
					else if (mMode == TECH_MODE.B_MODE)
					{
						for(int i=0; i<game.getMotionCount(); i++)
						{
							MotionData motion = game.getMotion(i);
							if(motion != null )
							{
								if(motion.defaultAction)
									animationDrawable.addFrame(Utils.BitmapToDrawable(getActivity(), Utils.getBitampInAsset(getActivity(), motion.image,sampleSize)), 220);
							}
						}
						animationDrawable.addFrame(BPlayActivity.mBDrawables[0], 220);
						animationDrawable.setOneShot(true);
						ImageView imageview = (ImageView) mRootView.findViewById(R.id.img_b_motion);
						imageview.setImageDrawable(animationDrawable);
					}
					animationDrawable.start();
				}
			}
			break;
		// Continue is blocked under the same BLE rule as Play; otherwise a confirmation dialog
		// comes first.
		case R.id.btnContinue:
			if( ( !((MainActivity)getActivity()).isBLEConnected() ) && 
					  Config.enableBLS ==true)
			{
				CustomAlertDialog.makeNoTitleAlertDialog(getActivity(), getActivity().getString(R.string.message_disconnect)).show();				
			}
			else
			{
				continueModePopUp(view);
			}
			break;
		// Start opens BPlayActivity in any mode, passing only the transaction and no game.
		case R.id.btnStart:
			if( ( !((MainActivity)getActivity()).isBLEConnected() ) && 
					Config.enableBLS == true)
			{
				CustomAlertDialog.makeNoTitleAlertDialog(getActivity(), getActivity().getString(R.string.message_disconnect)).show();				
			}
			else
			{
				Intent intent = new Intent(getActivity(), BPlayActivity.class);
				intent.putExtra("transaction", mTransactionData);
				getActivity().startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
			}
			break;
		}

		// Tapping the motion image itself replays the stock mode animation from MainActivity,
		// replacing any game animation set by the info button.
		if(view.getId() == R.id.img_t_motion)
		{
			AnimationDrawable animationDrawable = MainActivity.getTModeAnimationDrawable(getActivity());
			((ImageView)view).setImageDrawable(animationDrawable);
			animationDrawable.start();
		}
		else if(view.getId() == R.id.img_b_motion)
		{
			AnimationDrawable animationDrawable = MainActivity.getBModeAnimationDrawable(getActivity());
			((ImageView)view).setImageDrawable(animationDrawable);
			animationDrawable.start();
		}
	}

    /**
     * Asks the user to confirm continue mode. OK starts the mode's play activity as btnPlay does,
     * with is_continue_mode added; Cancel only closes the dialog.
     */
    private void continueModePopUp(final View v)
    {
        final View view = v;
        CustomAlertDialog.makeNoTitleAlertDialog(getActivity(),  getString(R.string.app_name),  getString(R.string.continueMode_msg), getString(R.string.ok), getString(R.string.cancel),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // The clicked dialog button's tag is read as the dialog to dismiss; when
                        // the tag is null the dialog is not dismissed here.
                        Dialog dlg = (Dialog)v.getTag();
                        if(dlg != null)
                        {
                            dlg.dismiss();
                        }

                        // Reads the captured Continue button, not the dialog button v, so the game
                        // comes from the tag set by setGameInfo.
                        GameData game = (GameData) view.getTag();
                        if (game != null)
                        {
                            if (mMode == TECH_MODE.T_MODE)
                            {
                                Intent intent = new Intent(getActivity(), TPlayActivity.class);
                                intent.putExtra("transaction", mTransactionData);
                                intent.putExtra("game", game);
                                intent.putExtra("is_continue_mode", true);
                                getActivity().startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
                            }
                            else if(mMode == TECH_MODE.B_MODE)
                            {
                                Intent intent = new Intent(getActivity(), BPlayActivity.class);
                                intent.putExtra("transaction", mTransactionData);
                                intent.putExtra("game", game);
                                intent.putExtra("is_continue_mode", true);
                                if(game.name != null && game.name.equalsIgnoreCase("Fist Punch 1") == true)
                                {
                                    intent.putExtra("Fist Punch 1", true);
                                }
                                getActivity().startActivityForResult(intent, MainActivity.REQUEST_RESULT_ACTIVITY);
                            }
                        }
                    }

                }
                ,
                new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Dialog dlg = (Dialog)v.getTag();
                        if(dlg != null)
                        {
                            dlg.dismiss();
                        }
                    }
                }).show();
    }
	
	/**
	 * Flips the avatar half a turn about its Y axis over 500 ms; returns without effect before the
	 * view exists.
	 */
	private void rotateLeftFrag()
	{
		if (mRootView == null)
			return;
		View view = mRootView.findViewById(R.id.img_avatar);
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "rotationY", start, start+180);
		anim1.setDuration(500).start();
		start+=180;
	}

	/**
	 * Inflates one game card, adds it to layout_games with 16dp side and 6dp vertical margins,
	 * then fills it. hideInfo hides the point and time texts, which loadGameMode requests for B
	 * mode.
	 */
	private void addGameLayout(GameData game, boolean hideInfo)
	{
		if (getActivity() == null || mRootView == null || game == null)
			return;

		LinearLayout games = ((LinearLayout) mRootView.findViewById(R.id.layout_games));
		LinearLayout gameView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_game_frame, null, false);
		if(hideInfo)
		{
			View view = gameView.findViewById(R.id.txtGamePoint);
			if(view != null)
				view.setVisibility(View.GONE);
			view = gameView.findViewById(R.id.txtGameTime);
			if(view != null)
				view.setVisibility(View.GONE);
		}
		// This check comes after the hideInfo step, so a missing games container only stops the
		// card from being added.
		if (games == null || gameView == null)
			return;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(Utils.getDipToPixel(getActivity(), 16), Utils.getDipToPixel(getActivity(), 6), Utils.getDipToPixel(getActivity(), 16),  Utils.getDipToPixel(getActivity(), 6));
		gameView.setLayoutParams(params);
		games.addView(gameView);

		// Passing true builds the card's motion grid, which happens only here when the card is
		// first added.
		setGameInfo(gameView, game, true);
	}

	/**
	 * Fills a card's title, point and time texts, then tags its three buttons and the card itself
	 * with the game so clicks and refreshes can find it. getPassCondition runs with the user's
	 * weight, gender and grade before pc_power and pc_time are shown. bFlag set rebuilds the
	 * motion grid; refreshes pass false and keep the existing adapter.
	 */
	private void setGameInfo(View parent, GameData game, boolean bFlag)
	{
		PersonalSetting personalSetting = PersonalSetting.getInstance(getActivity());
		game.getPassCondition(personalSetting.getWeight(), personalSetting.getGender(), personalSetting.getGrade());
		
		// Shows name_zh when the app reports Chinese and name otherwise; no_data is the fallback
		// resource given to settingTextView.
		Utils.settingTextView(getActivity(), parent, R.id.txtGameTitle, R.string.no_data, (BaseApplication.getInstance().isChineseLanguage(getActivity())?game.name_zh:game.name));
		Utils.settingTextView(getActivity(), parent, R.id.txtGamePoint, R.string.no_data_int, game.pc_power+"");
		Utils.settingTextView(getActivity(), parent, R.id.txtGameTime, R.string.no_data_int, game.pc_time+"");
		
		if(bFlag)
		{
			// The grid gets a new adapter over the game's motions, initialised before it is
			// attached.
			TwoWayGridView motion_list = (TwoWayGridView)parent.findViewById(R.id.grid_motion);
			MotionListAdaptor motionAdaptor = new MotionListAdaptor(getActivity());
			motionAdaptor.setData(game.mMotions);
			motionAdaptor.init();
			motion_list.setAdapter(motionAdaptor);
			motionAdaptor.notifyDataSetChanged();
			motion_list.requestDisallowInterceptTouchEvent(true);
		}
		parent.findViewById(R.id.btnPlay).setTag(game);
		parent.findViewById(R.id.btnInfo).setTag(game);
        parent.findViewById(R.id.btnContinue).setTag(game);
		parent.setTag(game);
	}

	/**
	 * Clears the record and removes every card, so the next loadGameMode sees no children and
	 * builds the cards afresh.
	 */
	public void resetTechData()
	{
		mIsData = false;
		mTransactionData = null;
		if (mRootView != null )
		{
			LinearLayout games = (LinearLayout)mRootView.findViewById(R.id.layout_games);
			if (games != null)
				games.removeAllViews();
		}
	}

	/**
	 * Does nothing before onCreateView has set mRootView, so data passed earlier is not kept.
	 */
	public void setTransactionData(TransactionData data)
	{
		if (mRootView == null )
			return;

		mIsData = true;
		mTransactionData = data;

		Utils.settingTextView(getActivity(), mRootView, R.id.txtWorkout, R.string.no_data_int, data.workouts+"");
		Utils.settingTextView(getActivity(), mRootView, R.id.txtPower, R.string.no_data_int,  data.maxpower+"");
		// Both txtGame here and txtGameMode below show the localized mode name.
		Utils.settingTextView(getActivity(), mRootView, R.id.txtGame, R.string.no_data_int, getGameModeTxt(data.gmode));
		Utils.settingTextView(getActivity(), mRootView, R.id.txtDelay, R.string.no_data_int,  data.delay+"");
        Utils.settingTextView(getActivity(), mRootView, R.id.txtSound, R.string.no_data_int, TransactionData.getSoundtoString(getActivity(), data.sound));
		Utils.settingTextView(getActivity(), mRootView, R.id.txtRound, R.string.no_data_int, data.round+"");
		Utils.settingTextView(getActivity(), mRootView, R.id.txtBoard, R.string.no_data_int,  data.board+"");

		Utils.settingTextView(getActivity(), mRootView, R.id.txtGameMode, R.string.no_data_int, getGameModeTxt(data.gmode));
		loadGame();
	}

	public void loadGame()
	{
		loadGameMode(mMode);
	}

	/**
	 * Loads the mode's games through MainActivity into a static list, mGames for T mode and
	 * mGames2 for B mode. With no cards yet it adds them: B mode adds every game, and T mode only
	 * games whose title matches the stored mode ignoring case, so gmode "Hard" adds only games
	 * titled Hard. With cards present it walks them by tag instead.
	 */
	private void loadGameMode(TECH_MODE mode)
	{
		if (mode == TECH_MODE.T_MODE)
		{
			MainActivity.loadGameData(getActivity(), mode);
			if (MainActivity.mGames != null)
			{
				LinearLayout games = (LinearLayout)mRootView.findViewById(R.id.layout_games);
				boolean existGame = true;
				if (games.getChildCount() > 0) existGame = true;
				else existGame = false;

				if (!existGame)
				{
					for (GameData game : MainActivity.mGames.getGameDataList())
					{
						if (game != null)
						{
							if (game.title.equalsIgnoreCase(mTransactionData.gmode))
								addGameLayout(game, false);
						}
					}
				}
				else
				{
					PersonalSetting personalSetting = PersonalSetting.getInstance(getActivity());
					for (int i=0; i<games.getChildCount(); i++)
					{
						View gameView = games.getChildAt(i);
						if (gameView != null)
						{
							GameData game = (GameData) gameView.getTag();
							if (game != null)
							{
								// Cards whose stored condition no longer matches the user's
								// current weight, gender and grade are refilled without rebuilding
								// their motion grid.
								if(!game.compareUserCondition(personalSetting.getWeight(), personalSetting.getGender(), personalSetting.getGrade()))
								{
									setGameInfo(gameView, game, false);
								}
							}
						}
					}
				}
			}
		}
		else if(mode == TECH_MODE.B_MODE)
		{
			MainActivity.loadGameData(getActivity(), mode);
			if (MainActivity.mGames2 != null)
			{
				LinearLayout games = (LinearLayout)mRootView.findViewById(R.id.layout_games);
				boolean existGame = true;
				if (games.getChildCount() > 0) existGame = true;
				else existGame = false;

				if (!existGame)
				{
					for (GameData game : MainActivity.mGames2.getGameDataList())
					{
						addGameLayout(game, true);
					}
				}
				else
				{
					PersonalSetting personalSetting = PersonalSetting.getInstance(getActivity());
					for (int i=0; i<games.getChildCount(); i++)
					{
						View gameView = games.getChildAt(i);
						if (gameView != null)
						{
							GameData game = (GameData) gameView.getTag();
							if (game != null)
							{
								if(!game.compareUserCondition(personalSetting.getWeight(), personalSetting.getGender(), personalSetting.getGrade()))
								{

								}
							}
						}
					}
				}
			}
		}
	}

    /**
     * Returns the stored name unchanged unless the app reports Chinese. In that case Easy and
     * Standard, matched ignoring case, map to their string resources and any other value maps to
     * the hard string.
     */
    public String getGameModeTxt(String strGameMode)
    {
        String tempStr = strGameMode;
        if (BaseApplication.getInstance().isChineseLanguage(getActivity()))
        {
            if (strGameMode.equalsIgnoreCase("Easy"))
            {
                tempStr = getResources().getString(R.string.easy);
            }
            else if (strGameMode.equalsIgnoreCase("Standard"))
            {
                tempStr = getResources().getString(R.string.standard);
            }
            else
            {
                tempStr = getResources().getString(R.string.hard);
            }
        }
        return tempStr;
    }
}
