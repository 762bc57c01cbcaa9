/*
 * Keeps a static reference to the running Application, set in onCreate and cleared in onTerminate,
 * so code without a Context can reach it through getInstance. The label methods convert gender and
 * grade text only when the device language is Chinese. The _zh variants turn English keys into
 * localized string resources, and the others turn localized text back into English. In any other
 * language, or for null input, they return the argument unchanged.
 */
package com.valdanix.kungfupig;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

/**
 * Application class holding the single running instance and helpers that translate
 * gender and grade labels between English and Chinese.
 */
public class BaseApplication extends Application {

    private static BaseApplication mInstance;


    /**
     * Returns null before onCreate has run and after onTerminate.
     */
    public static BaseApplication getInstance() {
        return mInstance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        mInstance = null;
    }


    /**
     * Compares only the language code of the configuration's locale, so every "zh" locale counts,
     * whatever its region.
     */
    public static boolean isChineseLanguage(Context context) {
        boolean isZH = false;
        String language = "";
        Locale systemLocale = context.getResources().getConfiguration().locale;
        language = systemLocale.getLanguage();
        isZH = language.equalsIgnoreCase("zh");
        return isZH;
    }


    public String getGenderTxt_zh(String strGender) {
        String tempStr = strGender;

        if (strGender == null)
            return tempStr;

        if (isChineseLanguage(getApplicationContext())) {
            // Any value other than "Male" (case-insensitive), including an empty or unknown
            // string, becomes the female label.
            if (strGender.equalsIgnoreCase("Male"))
                tempStr = getResources().getString(R.string.male);
            else
                tempStr = getResources().getString(R.string.female);
        }

        return tempStr;
    }


    public String getGradeTxt_zh(String strGrade) {
        String tempStr = strGrade;

        if (strGrade == null)
            return tempStr;

        if (isChineseLanguage(getApplicationContext())) {
            // Unrecognized grades fall through to the athlete label, so unknown input is not kept
            // as it was.
            if (strGrade.equalsIgnoreCase("Novice"))
                tempStr = getResources().getString(R.string.novice);
            else if (strGrade.equalsIgnoreCase("Amateur"))
                tempStr = getResources().getString(R.string.amateur);
            else if (strGrade.equalsIgnoreCase("Trainee"))
                tempStr = getResources().getString(R.string.trainee);
            else
                tempStr = getResources().getString(R.string.athlete);
        }

        return tempStr;
    }


    public String getGenderTxt(String strGender) {
        String tempStr = strGender;

        if (strGender == null)
            return tempStr;

        if (isChineseLanguage(getApplicationContext())) {
            // Compares against the localized male text, so any other text, including the English
            // "Male", maps to "Female".
            if (strGender.equalsIgnoreCase(getResources().getString(R.string.male)))
                tempStr = "Male";
            else
                tempStr = "Female";
        }

        return tempStr;
    }


    public String getGradeTxt(String strGrade) {
        String tempStr = strGrade;

        if (strGrade == null)
            return tempStr;

        if (isChineseLanguage(getApplicationContext())) {
            // Reverses getGradeTxt_zh by matching the localized resources; text matching none of
            // novice, amateur or trainee yields "Athlete".
            if (strGrade.equalsIgnoreCase(getResources().getString(R.string.novice)))
                tempStr = "Novice";
            else if (strGrade.equalsIgnoreCase(getResources().getString(R.string.amateur)))
                tempStr = "Amateur";
            else if (strGrade.equalsIgnoreCase(getResources().getString(R.string.trainee)))
                tempStr = "Trainee";
            else
                tempStr = "Athlete";
        }

        return tempStr;
    }

}
