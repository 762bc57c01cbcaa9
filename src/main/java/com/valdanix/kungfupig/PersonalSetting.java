/*
 * Keeps the signed-in user's profile and a sound flag as cached fields, backed by the "Personal"
 * preference group of BaseSetting. The single instance loads every key once when it is
 * constructed. Getters read only the cache, and setters update it and write through to storage
 * only when asked. save writes all cached fields back, so values set with bSave false are
 * persisted only by a later save(), which setUser and clear also run.
 */
package com.valdanix.kungfupig;

import android.content.Context;
import android.util.Log;

import com.valdanix.kungfupig.ui.data.UserData;

public class PersonalSetting extends BaseSetting {
	private static final String TAG = "PersonalSetting";

	private static final String PREF_NAME_PERSONAL = "Personal";
	private static final String PREF_KEY_SOUND = "sound";
	private static final String PREF_KEY_EMAIL = "email";
	private static final String PREF_KEY_NAME = "name";
	private static final String PREF_KEY_GRADE = "grade";
	private static final String PREF_KEY_WEIGHT = "weight";
	private static final String PREF_KEY_PROFILE = "profile";
	private static final String PREF_KEY_GENDER = "gender";
	private static final String PREF_KEY_BIRTH = "birth";
	private static final String PREF_KEY_BACKPROFILE = "back_profile";

	/**
	 * A lazily created shared instance, so every caller sees the same cached values.
	 */
	private static PersonalSetting mInstance = null;

	private String mEmail;
	private String mName;
	private String mGrade;
	private String mProfile;
	private String mWeight;
	private boolean mSound;
	private String mGender;
	private String mBirth;
	private String mBackProfile;

	protected PersonalSetting(Context context) {
		super(context, PREF_NAME_PERSONAL);

		init();
	}

	public static PersonalSetting getInstance(Context context) {
		if (mInstance == null) {
			// Uses the application context so the singleton does not keep an Activity or other
			// short-lived context alive.
			mInstance = new PersonalSetting(context.getApplicationContext());
		}
		return mInstance;
	}

	public void init() {
		// Sound defaults to false when unset; the string keys use BaseSetting's default.
		mSound = getBooleanRegistry(PREF_KEY_SOUND, false);
		mEmail = getStringRegistry(PREF_KEY_EMAIL);
		mName = getStringRegistry(PREF_KEY_NAME);
		mGrade = getStringRegistry(PREF_KEY_GRADE);
		mProfile = getStringRegistry(PREF_KEY_PROFILE);
		mWeight = getStringRegistry(PREF_KEY_WEIGHT);
		mGender = getStringRegistry(PREF_KEY_GENDER);
		mBirth = getStringRegistry(PREF_KEY_BIRTH);
		mBackProfile = getStringRegistry(PREF_KEY_BACKPROFILE);
	}

	@Override
	public void clear(boolean isAll) {
		// Resets every cached field and then persists that empty state, so existUser returns false
		// afterwards.
		mSound = false;
		mBirth = null;
		mGender = null;
		mBackProfile = null;
		mWeight = null;
		mProfile = null;
		mGrade = null;
		mName = null;
		mEmail = null;

		save();
	}

	@Override
	public void save() {
		// Writes each cached field back, including the sound flag, which no method in this class
		// changes after init.
		setBooleanRegistry(PREF_KEY_SOUND, mSound);
		setStringRegistry(PREF_KEY_EMAIL, mEmail);
		setStringRegistry(PREF_KEY_NAME, mName);
		setStringRegistry(PREF_KEY_GRADE, mGrade);
		setStringRegistry(PREF_KEY_PROFILE, mProfile);
		setStringRegistry(PREF_KEY_GENDER, mGender);
		setStringRegistry(PREF_KEY_BIRTH, mBirth);
		setStringRegistry(PREF_KEY_WEIGHT, mWeight);
		setStringRegistry(PREF_KEY_BACKPROFILE, mBackProfile);
	}

	public void setEmail(String email, boolean bSave) {
		Log.i(TAG, "setEmail : " + email);		
		mEmail = email;
		// With bSave false only the cache changes, and the value reaches storage only on the next
		// save().
		if (bSave)
			setStringRegistry(PREF_KEY_EMAIL, mEmail);
	}

	public void setName(String name, boolean bSave) {
		Log.i(TAG, "setName : " + name);		
		mName = name;
		if (bSave)
			setStringRegistry(PREF_KEY_NAME, name);
	}

	public void setGrade(String grade, boolean bSave) {
		Log.i(TAG, "setGrade : " + grade);		
		mGrade = grade;
		if (bSave)
			setStringRegistry(PREF_KEY_GRADE, mGrade);
	}

	public void setProfile(String proflie, boolean bSave) {
		Log.i(TAG, "setProfile : " + proflie);		
		mProfile = proflie;
		if (bSave)
			setStringRegistry(PREF_KEY_PROFILE, proflie);
	}

	public void setBackProfile(String back, boolean bSave) {
		Log.i(TAG, "setBackProfile : " + back);		
		mBackProfile = back;
		if (bSave)
			setStringRegistry(PREF_KEY_BACKPROFILE, back);
	}

	public void setWeight(String weight, boolean bSave) {
		Log.i(TAG, "setWeight : " + weight);		
		mWeight = weight;
		if (bSave)
			setStringRegistry(PREF_KEY_WEIGHT, weight);
	}

	public void setGender(String gender, boolean bSave) {
		Log.i(TAG, "setGender : " + gender);		
		mGender = gender;
		if (bSave)
			setStringRegistry(PREF_KEY_GENDER, gender);
	}

	public void setBirth(String birth, boolean bSave) {
		Log.i(TAG, "setBirth : " + birth);		
		mBirth = birth;
		if (bSave)
			setStringRegistry(PREF_KEY_BIRTH, birth);
	}

	public String getEmail() {
		return mEmail;
	}

	public String getName() {
		return mName;
	}

	public String getGrade() {
		return mGrade;
	}

	public String getProfile() {
		return mProfile;
	}
	
	public boolean getSound() {
		return mSound;
	}

	public String getWeight() {
		return mWeight;
	}

	public String getBirth() {
		return mBirth;
	}

	public String getGender() {
		return mGender;
	}

	public String getBackProfile() {
		return mBackProfile;
	}

	public boolean existUser() {
		// A user counts as present only with a non-null, non-empty email, and getUser depends on
		// this check.
		return mEmail != null && mEmail.length() > 0;
	}

	public void setUser(String email, String name, String weight, String grade, String gender, String birth, String profile, String back) {
		// Replaces every profile field at once and saves them all; the sound flag keeps its
		// current value.
		mEmail = email;
		mName = name;
		mProfile = profile;
		mWeight = weight;
		mGrade = grade;
		mGender = gender;
		mBirth = birth;
		mBackProfile = back;

		save();
	}

	public UserData getUser() {
		// Returns null when no user is stored; otherwise it returns a new UserData filled from the
		// cached fields, so reassigning its fields does not change this setting.
		UserData user = null;

		if (existUser()) {
			user = new UserData();
			user.email = mEmail;
			user.name = mName;
			user.profile = mProfile;
			user.weight = mWeight;
			user.grade = mGrade;
			user.gender = mGender;
			user.birth = mBirth;
			user.backProfile = mBackProfile;
		}
		return user;
	}

	public boolean compareUser(String email) {
		// The match ignores case, so "Abc" equals "aBC", and it returns false when either side is
		// null.
		return mEmail != null && email != null && mEmail.compareToIgnoreCase(email) == 0;
	}
}
