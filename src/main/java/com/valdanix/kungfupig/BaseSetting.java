/*
 * Wraps one private SharedPreferences file, named by the constructor, with typed get, set and
 * remove helpers for subclasses. Every setter commits synchronously, so the value is on disk when
 * the call returns. The static helpers read and write the Bluetooth force-on flag in the fixed
 * HELP_PREF file, which is separate from whatever file an instance opens.
 */
package com.valdanix.kungfupig;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class BaseSetting {

    /**
     * Used only by the static Bluetooth helpers; instances use the name passed to their
     * constructor.
     */
    public static final String PREF_NAME = "HELP_PREF";
    public static final String PREF_KEY_BT_ON_FORCE = "BT_ON_FORCE";

    private SharedPreferences mPreference;
    private Context mContext;


    public BaseSetting(Context context, String prefName) {
        mContext = context;
        mPreference = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
    }


    protected String getStringRegistry(String key) {
        // Returns null when the key was never stored.
        return mPreference.getString(key, null);
    }


    protected boolean getBooleanRegistry(String key, boolean init) {
        return mPreference.getBoolean(key, init);
    }


    protected int getIntRegistry(String key) {
        // Returns 0 when the key is absent, so a stored zero cannot be told apart from an unset
        // key.
        return mPreference.getInt(key, 0);
    }


    protected void setStringRegistry(String key, String value) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the caller until the write finishes, unlike
        // apply.
        editor.commit();
    }


    protected void setBooleanRegistry(String key, Boolean value) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    protected void setIntRegistry(String key, int value) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    protected void removeRegistry(String key) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.remove(key);
        editor.commit();
    }


    protected void removeAllRegistry() {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Every setter already commits, so there is nothing left to write here; subclasses that
     * cache values write them.
     */
    public void save() {
    }

    /**
     * Removes every value of this preference file.
     */
    public void clear(boolean isAll) {
        // The isAll argument is ignored; the whole file is cleared in either case.
        removeAllRegistry();
    }

    public static boolean isBtOnForce(Context ctx) {
        // Opens HELP_PREF directly, so no BaseSetting instance is needed; the flag reads false
        // until it has been set.
        SharedPreferences pref = ctx.getSharedPreferences(BaseSetting.PREF_NAME, Activity.MODE_PRIVATE);
        return pref.getBoolean(BaseSetting.PREF_KEY_BT_ON_FORCE, false);
    }

    public static void setBtOnForce(Context ctx,  boolean val) {
        SharedPreferences pref = ctx.getSharedPreferences(BaseSetting.PREF_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_KEY_BT_ON_FORCE, val);
        editor.commit();
    }

}
