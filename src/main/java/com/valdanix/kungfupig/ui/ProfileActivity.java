/*
 * Shows and edits one user's profile: name, email, weight, birth date, gender, grade and two
 * images. The user is passed in, loaded by email, or absent, and when absent the screen is a blank
 * form for a new user. initData fills the views and initControl decides which of them can be
 * edited. onClickButton routes taps to pickers, the photo menu, deleteUser or done. done validates
 * through checkValidate, adds or updates the user through KungfuModel, keeps PersonalSetting in
 * step and returns the user to the caller with setResult. mNew, mUserData, mProfile and
 * mBackProfile are carried across recreation by onSaveInstanceState and onRestoreInstanceState.
 */
package com.valdanix.kungfupig.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valdanix.kungfupig.BaseApplication;
import com.valdanix.kungfupig.ImageUtil;
import com.valdanix.kungfupig.ImageUtils;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.base.CustomAlertDialog;
import com.valdanix.kungfupig.base.CustomEditTextView;
import com.valdanix.kungfupig.base.PhotoActivity;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.UserData;

import java.util.regex.Pattern;

public class ProfileActivity extends PhotoActivity {
	/**
	 * Intent extra keys. The first carries a serialized UserData, the second an email used to load
	 * the user only when no UserData is given, and the third an editable flag.
	 */
	public static final String INTENT_PARAM_USER = "user";
	public static final String INTENT_PARAM_EMAIL = "email";
	public static final String INTENT_PARAM_EDIT = "editable";
	
	boolean mEditable =  true;
	/**
	 * True when no user could be found. It turns the right button into save instead of delete and
	 * leaves the email field enabled.
	 */
	boolean mNew = false;
	
	UserData mUserData;
	
	CustomEditTextView mEditName;
	TextView mEditWeight;
	CustomEditTextView mEditEmail;
	TextView mGender;
	TextView mGrade;
	TextView mBirth;
	
	/**
	 * mProfile is the path of the rounded profile image and mBackProfile the path of the full
	 * background image; done writes both into the saved user.
	 */
	String mProfile;
	String mBackProfile;
	DatePickerDialog mDatePicker;
	InputMethodManager inputManager;

	/**
	 * Passes two canvas transformers to the base class. Each one scales the canvas by how far the
	 * sliding menu is open.
	 */
	public ProfileActivity() {
    	super(R.string.title_pager,
				new SlidingMenu.CanvasTransformer() {

					public void transformCanvas(Canvas canvas, float percentOpen) {
						// At percentOpen 0 the scale is 0.8, at 0.5 it is 0.9 and at 1 it is full
						// size, pivoting on the canvas centre.
						float scale = (float) (percentOpen * 0.2 + 0.8);
						canvas.scale(scale, scale, canvas.getWidth() / 2,
								canvas.getHeight() / 2);
					}
				}, new SlidingMenu.CanvasTransformer() {

					public void transformCanvas(Canvas canvas, float percentOpen) {
						// Grows from half size when closed to full size when open, pivoting on the
						// left edge at mid-height.
						float scale = (float) (percentOpen * 0.5 + 0.5);
						canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
					}
				});
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_profile);
    	
    	mEditName = (CustomEditTextView) findViewById(R.id.edit_name);
    	mEditWeight = (TextView) findViewById(R.id.edit_weight);
    	mEditEmail =(CustomEditTextView) findViewById(R.id.edit_email);
    	mGender = (TextView) findViewById(R.id.txtGender);
    	mGrade = (TextView) findViewById(R.id.txtGrade);
    	mBirth = (TextView) findViewById(R.id.txtBirth);
    	
    	// Runs only on first creation. After recreation, onRestoreInstanceState refills the views
    	// and reapplies initControl instead.
    	if(savedInstanceState == null) {
    		initData(getIntent());
    	}
    }
    
	@Override
    public void initData(Intent intent) {
    	super.initData(intent);
		// Without a menu the menu button shows an arrow, and onClickButton makes it save and close
		// instead of opening a menu.
		if (!mShowMenu) {
			findViewById(R.id.btnMenu).setBackgroundResource(
					R.drawable.arrow);
		}

		if (intent != null) {
			// Lookup order is the serialized user first, then a database lookup by email. If both
			// are absent, mUserData stays null and mNew is set below.
			mUserData = (UserData) intent.getSerializableExtra(INTENT_PARAM_USER);
			if(mUserData == null) {
				String email = intent.getStringExtra(INTENT_PARAM_EMAIL);
				if(email != null) {
					mUserData = KungfuModel.getUser(this, email);
				}
			}
			mEditable = intent.getBooleanExtra(INTENT_PARAM_EDIT, true);
		}
		mEditable = true;
		if(mUserData == null) {
			mNew = true;
		}

		if (mUserData != null) {
			mEditName.setText(mUserData.name);
			mEditEmail.setText(mUserData.email);
			mEditWeight.setText(mUserData.weight);
			// The raw birth value goes into the tag and a formatted date into the text. done and
			// onSaveInstanceState read the tag, so the two must stay paired.
			mBirth.setText(UserData.getBirthDate(this, mUserData.birth));
			mBirth.setTag(mUserData.birth);
			
			// Gender and grade are shown as display text. done turns that text back into stored
			// values with getGenderTxt and getGradeTxt.
			Utils.settingTextView(
					this,
					R.id.txtGender,
					R.string.no_data,
					BaseApplication.getInstance()
							.getGenderTxt_zh(mUserData.gender));
			Utils.settingTextView(
					this,
					R.id.txtGrade,
					R.string.no_data,
					BaseApplication.getInstance()
							.getGradeTxt_zh(mUserData.grade));
			
			mProfile = mUserData.profile;
			mBackProfile = mUserData.backProfile;
			
			Utils.settingBackProfile(this, R.id.img_back_profile, R.drawable.bg_profile_default_01, mBackProfile);
			Utils.settingProfile(this, R.id.img_profile, R.drawable.icon_camera01, mProfile);
		} else {
			// A new user gets only the default background, and the profile image view keeps its
			// layout default.
			Utils.settingBackProfile(this, R.id.img_back_profile, R.drawable.bg_profile_default_01, null);
		}
		initControl();
    }
    
    private void initControl() {
    	View rightButton = findViewById(R.id.btnRight);
		// The right button saves for a new user and deletes for an existing one.
		rightButton.setBackgroundResource(mNew ? R.drawable.btn_ok_off : R.drawable.btn_delete_off);
		// Hides the delete button when this user is the one held in PersonalSetting, so the
		// current user cannot be deleted from here.
		if(mUserData != null && PersonalSetting.getInstance(this).compareUser(mUserData.email)) {
			rightButton.setVisibility(View.GONE);
		}
    	mEditName.setEnabled(mEditable);
    	// For an existing user the name starts unfocusable so it does not take focus on open. The
    	// touch listener makes it focusable on first touch and returns false so normal touch
    	// handling still places the cursor.
    	mEditName.setFocusable(mNew);
		mEditName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
		        v.requestFocus();
		        v.setFocusableInTouchMode(true);
				return false;
			}
		});
    	// Email is the key for updates and deletes, so it can only be typed for a new user.
    	mEditEmail.setEnabled(mNew);
    	mEditWeight.setEnabled(mEditable);

		findViewById(R.id.layout_email).setEnabled(mEditable);
		findViewById(R.id.layout_gender).setEnabled(mEditable);

		findViewById(R.id.layout_weight).setEnabled(mEditable);;
		findViewById(R.id.layout_birth).setEnabled(mEditable);

		findViewById(R.id.layout_grade).setEnabled(mEditable);;
    }
    
    @Override
    public void onClickButton(View v) {
    	switch(v.getId()) {
    	// With a menu this opens it. Otherwise it saves without force and closes only when done
    	// returns true, so a failed validation keeps the screen open.
    	case R.id.btnLeft:
    	case R.id.btnMenu:
    		if(mShowMenu) {
        		showMenu();
        	} else {
        		if(done(false)) {
        			finish();	
        		}
        	}
    		break;
    	case R.id.btnRight:
			// Passing force skips done's early exit for a blank name or email, so a new user must
			// pass full validation before the screen closes.
			if (mNew) {
				if (done(true)) {
					finish();
				}
			} else {
				deleteUser();
			}

			break;
    	case R.id.btnCamera:
    	case R.id.img_profile:
    		if(mEditable) {
    			// Asks for a square crop whose width and height are both profile_size.
    			createPhotoMenuList(getString(R.string.app_name), true, getResources().getDimensionPixelSize(R.dimen.profile_size), getResources().getDimensionPixelSize(R.dimen.profile_size));
    		}
    		break;
    	case R.id.layout_gender:
			selectGender();
    		break;
    	case R.id.layout_grade:
    		selectGrade();
    		break;
    	case R.id.layout_birth:
			Utils.showCalendar(mDatePicker, this, mBirth).show();
    		break;
    	case R.id.layout_weight:
    	case R.id.edit_weight:
    		selectWeight();
    		break;
    	default:
    		super.onClickButton(v);
    	}
    }
    
    /**
     * Checks fields in a fixed order: name, email present, email format, gender, birth, weight and
     * grade. The first failure shows its message, focuses its view and returns false; true means
     * every check passed.
     */
    private boolean checkValidate() {
    	boolean result = false;
    	String sName = mEditName.getText().toString();
    	String sEmail =  mEditEmail.getText().toString();
    	String sWeight = mEditWeight.getText().toString();
    	String sBirth = mBirth.getText().toString();
    	String sGender = mGender.getText().toString();
    	String sGrade = mGrade.getText().toString();
    	
    	if(sName == null || sName.length() == 0) {
    		CustomAlertDialog.makeNoTitleAlertDialog(this, getString(R.string.message_empty_name)).show();
    		mEditName.requestFocus();
    	} else {
    		if(mProfile != null && mProfile.length() == 0) {
    		}
    		if(sEmail == null || sEmail.length() == 0) {
    			CustomAlertDialog.makeNoTitleAlertDialog(this, getString(R.string.message_empty_email)).show();
    			mEditEmail.requestFocus();
    		} else {
    			String pattern = "[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+";
    			if(!Pattern.matches(pattern, sEmail.trim())) {
    				CustomAlertDialog.makeNoTitleAlertDialog(this, getString(R.string.message_invalid_email)).show();
    				mEditEmail.requestFocus();
    			} else if(sGender == null || sGender.length() == 0) {
    				CustomAlertDialog.makeNoTitleAlertDialog(this, getString(R.string.message_empty_gender)).show();
    				mGender.requestFocus();
    			} else if(sBirth == null || sBirth.length() == 0) {
    				CustomAlertDialog.makeNoTitleAlertDialog(this, getString(R.string.message_empty_birth)).show();
    				mBirth.requestFocus();
    			} else if(sWeight == null || sWeight.length() == 0) {
    				CustomAlertDialog.makeNoTitleAlertDialog(this, getString(R.string.message_empty_weight)).show();
    				mEditWeight.requestFocus();
    			} else if(sGrade == null || sGrade.length() == 0) {
    				CustomAlertDialog.makeNoTitleAlertDialog(this, getString(R.string.message_empty_grade)).show();
    				mGrade.requestFocus();
    			} else {
    				result = true;
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Asks for confirmation first. On yes it removes the user's data by email and returns
     * RESULT_DELETED with the user.
     */
    public void deleteUser() {
		if (mUserData != null) {
			CustomAlertDialog.makeNoTitleAlertDialog(
					this,
					getString(R.string.app_name),
					String.format(
							getString(R.string.question_delete_user),
							mUserData.name), getString(R.string.yes),
					getString(R.string.no),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is read from the clicked view's tag and dismissed only if
							// present.
							Dialog dlg = (Dialog) v.getTag();
							if (dlg != null) {
								dlg.dismiss();
							}
							// Workouts and transactions are deleted before the user record itself,
							// all keyed by the same email.
							KungfuModel
									.deleteWorkoutsOfUser(
											ProfileActivity.this,
											mUserData.email);

							KungfuModel
							.deleteTransaction(
									ProfileActivity.this,
									mUserData.email);
							KungfuModel.deleteUser(
									ProfileActivity.this,
									mUserData.email);
										Intent intent = new Intent();
											intent.putExtra(INTENT_PARAM_USER, mUserData);
											// RESULT_DELETED tells the caller the returned user was
											// deleted.
											setResult(MainActivity.RESULT_DELETED, intent);
											finish();
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Dialog dlg = (Dialog) v.getTag();
											if (dlg != null) {
												dlg.dismiss();
											}
										}
									}).show();
		}
    }
    
    /**
     * The InputMethodManager is fetched once and cached for both hideKeyboard and showKeyboard.
     * Both act through the name field.
     */
    protected void hideKeyboard() {
		if(inputManager == null) {
			inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);	
		}
		inputManager.hideSoftInputFromWindow(mEditName.getWindowToken(),
				0);
	}
    
    protected void showKeyboard() {
		if(inputManager == null) {
			inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);	
		}
		inputManager.showSoftInput(mEditName,
				0);
	}
    
    @Override
    protected void applyImage(final String imagePath) {
    	Log.i("couple", "applyImage:" + imagePath);
    	// A null or empty path is ignored and leaves both image paths unchanged.
    	if(imagePath != null && imagePath.length() > 0) {
    		final Context activity = this;
    		runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String profileImagePath = KungfuModel.createProfilePath(ProfileActivity.this);
		    		// Moves the picked file to a fresh profile path. If the move fails, the
		    		// original path is kept as the background.
		    		if (Utils.moveFile(imagePath, profileImagePath)) {
		    			mBackProfile = profileImagePath;
		    		} else {
		    			mBackProfile = imagePath;
		    		}
		    		Utils.settingBackProfile(ProfileActivity.this, R.id.img_back_profile, R.drawable.bg_profile_default_01, mBackProfile);
		    		
		    		// The background file is decoded, rounded to profile_size and stored as a PNG
		    		// that becomes mProfile. If decoding or rounding returns null, mProfile keeps
		    		// its old value while mBackProfile has already changed.
		    		final Bitmap bitmap = ImageUtils.getFileBitmap(mBackProfile);
		    		if (bitmap != null) {
						Bitmap bmp = ImageUtil.getRoundedCornerImage(bitmap,
								activity.getResources().getDimension(R.dimen.profile_size));
						if (bmp != null) {
							String profileRoundPath = KungfuModel
									.createProfileRoundPath(ProfileActivity.this);
							ImageUtils.storePNGImage(bmp,
									profileRoundPath);
							mProfile = profileRoundPath;
							Utils.settingProfile(ProfileActivity.this, R.id.img_profile, R.drawable.icon_camera02, profileRoundPath);
						}
		    		}
				}
    		});
    	}
    }
    
    @Override
    protected void applyImage(final Bitmap bitmap) {
    	final ImageView imageView = (ImageView) findViewById(R.id.img_profile);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(bitmap);
    		}
		});
    }
    
    private void selectGender() {
		CustomAlertDialog.makeCustomListDialog(this,
				getResources().getString(R.string.mid_gender),
				getResources().getStringArray(R.array.gender),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 sets male and 1 sets female, matching the order of
						// R.array.gender. Any other index leaves the text unchanged.
						switch (which) {
						case 0:
							mGender.setText(getString(R.string.male));
							break;
						case 1:
							mGender.setText(getString(R.string.female));
							break;
						default:
							break;
						}
					}

				}).show();
	}
    
    private void selectGrade() {
		CustomAlertDialog.makeCustomListDialog(this,
				getResources().getString(R.string.mid_class),
				getResources().getStringArray(R.array.grade),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes 0 to 3 map to novice, amateur, trainee and athlete and must
						// match the order of R.array.grade. Other indexes leave the text
						// unchanged.
						switch (which) {
						case 0:
							mGrade.setText(getString(R.string.novice));
							break;
						case 1:
							mGrade.setText(getString(R.string.amateur));
							break;
						case 2:
							mGrade.setText(getString(R.string.trainee));
							break;
						case 3:
							mGrade.setText(getString(R.string.athlete));
							break;
						default:
							break;
						}
					}

				}).show();
	}
    
	private void selectWeight() {
		final String[] weights = getResources().getStringArray(R.array.weight1);
		CustomAlertDialog.makeCustomListDialog(this,
				getResources().getString(R.string.mid_weight),
				weights,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen array entry is copied as is, so the saved weight is that
						// exact string.
						mEditWeight.setText(weights[which]);
					}

				}).show();
	}
	
	/**
	 * Returns true when the screen may close and false when a message was shown and the user must
	 * stay.
	 */
	private boolean done(boolean force) {
    	// Without force, a new-user form with a blank name or email closes without validating or
    	// saving. For example, pressing back on an empty form just leaves.
    	if(mNew && !force) { // create user screen
    		String name = mEditName.getText().toString();
	    	String email =  mEditEmail.getText().toString();
	    	if(name.length() == 0 || email.length() == 0) {
	    		// do nothing, close activity
	    		return true;	
	    	}
    	} 
    	if(checkValidate()) {
    		String name = mEditName.getText().toString();
	    	String email =  mEditEmail.getText().toString();
	    	String weight = mEditWeight.getText().toString();
	    	// Birth comes from the tag, not from the formatted display text.
	    	String birth = (String) mBirth.getTag();
	    	String gender = BaseApplication.getInstance().getGenderTxt(mGender.getText().toString());
	    	String grade = BaseApplication.getInstance().getGradeTxt(mGrade.getText().toString());
	    	// Null image paths become empty strings before the UserData is built.
	    	if(mProfile == null) {
	    		mProfile = "";
	    	}
	    	if(mBackProfile == null) {
	    		mBackProfile = "";
	    	}
    		UserData user = new UserData(email, name, gender, weight, birth, mProfile, grade, mBackProfile);
			if (mNew) {
				// A new user whose email already exists is rejected and the email field is
				// focused.
				UserData data = KungfuModel.getUser(this, email);
				if (data != null) {
					CustomAlertDialog.makeNoTitleAlertDialog(this,
							getString(R.string.message_duplicate_user)).show();
					mEditEmail.requestFocus();
					return false;
				} else {
					KungfuModel.addUser(this, user, false);
					
				} 
			} else {
				// If compareTo finds the edited user equal to the loaded one, nothing is written,
				// no result is set and the screen may close.
				if(mUserData != null && !mUserData.compareTo(user)) {
					KungfuModel.updateInfoInUser(this, email, name, gender, mProfile, grade, birth, weight, mBackProfile);	
				} else {
					return true;
				}
			}
			// check current user
			PersonalSetting ps = PersonalSetting.getInstance(this);
			// When no current user exists yet, this user becomes the current one. MainActivity is
			// started with the menu in T_MODE and this screen finishes.
			if (!ps.existUser()) {
				ps.setUser(email, name, weight, grade, gender, birth, mProfile, mBackProfile);
				
				Intent main = new Intent(this, MainActivity.class);
				main.putExtra("showmenu", true);
				main.putExtra(
						"mode",
						MainActivity.TECH_MODE.T_MODE);
				startActivity(main);
				finish();

				Toast.makeText(this,
						user.name + getString(R.string.message_save_default_user), Toast.LENGTH_LONG).show();
				return true;
			} else {
				
				// If the saved user is the current one, the copy in PersonalSetting is refreshed.
				// The caller then gets RESULT_OK for a new user or RESULT_CHANGED for an update.
				if(ps.compareUser(email)) {
					ps.setUser(email, name, weight, grade, gender, birth, mProfile, mBackProfile);
				}
				Intent intent = new Intent();
				intent.putExtra(INTENT_PARAM_USER, user);
				// RESULT_OK marks a new user; RESULT_CHANGED marks an update.
				setResult(mNew ? RESULT_OK : MainActivity.RESULT_CHANGED, intent);
				Toast.makeText(this,
						getString(R.string.message_save_success), Toast.LENGTH_LONG).show();
				return true;
			}
    	}
    	return false;
	}
	
    @Override
    public void onBackPressed() {
    	if(done(false)) {
    		super.onBackPressed();
    	}
    }
    
    /* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
    
    /* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the flags, the loaded user, both image paths and the text shown in each field.
		// Birth is saved from the tag under the key "brith", which the restore reads back.
		outState.putBoolean("new", mNew);
		outState.putBoolean("editable", mEditable);
		outState.putSerializable("userdata", mUserData);
		outState.putString("profile", mProfile);
		outState.putString("backprofile", mBackProfile);
		outState.putString("name", mEditName.getText().toString());
		outState.putString("email", mEditEmail.getText().toString());
		outState.putString("weight", mEditWeight.getText().toString());
		outState.putString("gender", mGender.getText().toString());
		outState.putString("grade", mGrade.getText().toString());
		outState.putString("brith", (String)mBirth.getTag());
		super.onSaveInstanceState(outState);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads back the same keys as onSaveInstanceState. It then calls initControl again,
		// because initData is skipped on recreation and the enabled states and right button would
		// otherwise not be set.
		mNew = savedInstanceState.getBoolean("new");
		mEditable = savedInstanceState.getBoolean("editable");
		mUserData = (UserData) savedInstanceState.getSerializable("userdata");
		mProfile = savedInstanceState.getString("profile");
		mBackProfile = savedInstanceState.getString("backprofile");
		mEditName.setText(savedInstanceState.getString("name"));
		mEditEmail.setText(savedInstanceState.getString("email"));
		mEditWeight.setText(savedInstanceState.getString("weight"));
		mGender.setText(savedInstanceState.getString("gender"));
		mGrade.setText(savedInstanceState.getString("grade"));
		mBirth.setText(UserData.getBirthDate(this, savedInstanceState.getString("brith")));
		mBirth.setTag(savedInstanceState.getString("brith"));
		initControl();
		super.onRestoreInstanceState(savedInstanceState);
	}

}
