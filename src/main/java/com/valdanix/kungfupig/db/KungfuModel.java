/*
 * Static helpers that build file paths for photos and read and write three provider tables (users,
 * transactions and workouts) through the app's ContentResolver, converting between Cursor rows or
 * ContentValues and the UI data objects. Each read method queries a KungFuSetting content URI,
 * walks the cursor from its first row to past its last, copies columns by name into a data object,
 * and closes the cursor in a finally block. Writes put each field under its column name and
 * insert, or update by a key column: email for users, tid for transactions, wid for workouts. The
 * tables are tied together only by shared values: transaction rows carry the user's email, and
 * workout rows carry both the email and the tid. addUser also inserts two default transactions,
 * while each delete method removes rows from one table only. Booleans are stored as the strings
 * written by Boolean.toString and read back with Boolean.parseBoolean.
 */
package com.valdanix.kungfupig.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.ui.MainActivity;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.data.TransactionListData;
import com.valdanix.kungfupig.ui.data.UserData;
import com.valdanix.kungfupig.ui.data.UserListData;
import com.valdanix.kungfupig.ui.data.WorkoutData;
import com.valdanix.kungfupig.ui.data.WorkoutListData;

import java.io.File;

public class KungfuModel {
    /**
     * Tag for the log lines written by the delete methods.
     */
    private static final String LOG_TAG = "KungfuModel";

    /**
     * Returns the file-name stem for new photos, taken straight from Utils.getCurrentTime(); the
     * context is not used. Paths built from this stem collide whenever two calls return the same
     * string.
     */
    public static String createPhotoId(Context context){
        return Utils.getCurrentTime();
    }

    /**
     * Builds "<app files dir>/profile/" with a trailing separator so a file name can be appended
     * directly. On first use it creates the folder and any missing parents. The mkdirs result is
     * ignored, so the path is returned even if creation failed.
     */
    public static String createProfileDir(Context context){
        String path = context.getFilesDir() + File.separator + "profile" + File.separator;
        File dir = new File(path);
        if(!dir.exists())
            dir.mkdirs();
        return path;
    }

    /**
     * Builds "<absolute app files dir>/temp/" with a trailing separator. If mkdirs fails, the
     * failure is only logged and the path is still returned, so a caller finds out only when it
     * tries to write there.
     */
    public static String createTempDir(Context context){
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "temp" + File.separator;
        File dir = new File(path);
        // The exists check comes first because mkdirs returns false for a folder that already
        // exists, which would otherwise log a failure on every call after the first.
        if (!dir.exists())
            if (!dir.mkdirs()) {
                Log.i("UserModel", path+" failied!");
            }
        return path;
    }

    /**
     * Builds a "Kungfu" folder path directly under the external storage root returned by
     * Environment, with a trailing separator. mkdir creates only that last level and its result is
     * ignored, so the path is returned whether or not the folder could be made.
     */
    public static String createExternDir(Context context){
        String path = Environment.getExternalStorageDirectory() + File.separator + "Kungfu" + File.separator;
        File myDir = new File(path);
        if (!myDir.exists()) {
            myDir.mkdir();
        }
        return path;
    }

    /**
     * Returns a new ".jpg" path in the profile folder, named by createPhotoId. Any file already at
     * that path is deleted so the caller writes into an empty slot, and the delete result is not
     * checked. The file itself is not created here.
     */
    public static String createProfilePath(Context context){
        String path = createProfileDir(context) + createPhotoId(context) + ".jpg";
        File file = new File(path);
        if(file.exists())
            file.delete();
        return path;
    }

    /**
     * Same steps as createProfilePath but with the "_round.png" suffix, so a stem S gives
     * "S_round.png" next to a possible "S.jpg". It calls createPhotoId again, so its stem may
     * differ from the one an earlier createProfilePath call used.
     */
    public static String createProfileRoundPath(Context context){
        String path = createProfileDir(context) + createPhotoId(context) + "_round.png";
        File file = new File(path);
        if(file.exists())
            file.delete();
        return path;
    }

    /**
     * Path for a photo in the external "Kungfu" folder. Unlike the profile paths, nothing already
     * at that name is deleted, so whoever writes the file replaces or fails on any existing one.
     */
    public static String createPhotoPath(Context context){
        String path = createExternDir(context) + createPhotoId(context) + ".jpg";
        return path;
    }

    /**
     * True only when the users query yields at least one row, because moveToFirst returns false on
     * an empty cursor. A null cursor also gives false, so this cannot tell "no users" from "query
     * failed".
     */
    public static boolean existUsers(Context context){
        boolean result = false;
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(KungFuSetting.Users.CONTENT_URI, null, null, null, null);
        if(c!=null) {
            result = c.moveToFirst();
            c.close();
        }
        return result;
    }

    /**
     * Reads every user row into a UserListData in cursor order. It returns null only when the
     * resolver gives back a null cursor; an empty table gives an empty list.
     */
    public static UserListData loadUsers(Context context){
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(KungFuSetting.Users.CONTENT_URI, null, null, null, null);
        if (null == c)
            return null;
        else {
            UserListData users = new UserListData();
            try {
                // For an empty cursor isAfterLast is already true after moveToFirst, so the loop
                // body never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // The "_id" index is discarded; the call remains a check, because
                    // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                    // missing, and that exception leaves this method.
                    c.getColumnIndexOrThrow("_id");
                    int emailIdx = c.getColumnIndexOrThrow("email");
                    int nameIdx = c.getColumnIndexOrThrow("name");
                    int gradeIdx = c.getColumnIndexOrThrow("grade");
                    int genderIdx = c.getColumnIndexOrThrow("gender");
                    int birthIdx = c.getColumnIndexOrThrow("birth");
                    int profileIdx = c.getColumnIndexOrThrow("profile");
                    int weightIdx = c.getColumnIndexOrThrow("weight");
                    int backIdx = c.getColumnIndexOrThrow("back_profile");
                    UserData e = new UserData();
                    if(null!=e) {
                        e.email = c.getString(emailIdx);
                        e.name = c.getString(nameIdx);
                        e.grade = c.getString(gradeIdx);
                        e.gender = c.getString(genderIdx);
                        e.birth = c.getString(birthIdx);
                        e.profile = c.getString(profileIdx);
                        e.weight = c.getString(weightIdx);
                        e.backProfile = c.getString(backIdx);
                        users.addUser(e);
                    }
                    c.moveToNext();
                }
            } finally {
                // Closing in finally releases the cursor even when a column lookup throws; the
                // exception still reaches the caller.
                c.close();
            }
            return users;
        }
    }

    /**
     * Looks up the user with this email. Each matching row overwrites e, so with several matches
     * the last one wins. With no match e stays null, which is the same result as a null cursor, so
     * callers cannot tell the two apart.
     */
    public static UserData getUser(Context context, String email){
        ContentResolver cr = context.getContentResolver();
        String selection = "email=?";
        Cursor c = cr.query(KungFuSetting.Users.CONTENT_URI, null, selection, new String[]{email}, null);

        if (null == c)
            return null;
        else {
            UserData e = null;
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    c.getColumnIndexOrThrow("_id");
                    int emailIdx = c.getColumnIndexOrThrow("email");
                    int nameIdx = c.getColumnIndexOrThrow("name");
                    int gradeIdx = c.getColumnIndexOrThrow("grade");
                    int genderIdx = c.getColumnIndexOrThrow("gender");
                    int birthIdx = c.getColumnIndexOrThrow("birth");
                    int profileIdx = c.getColumnIndexOrThrow("profile");
                    int weightIdx = c.getColumnIndexOrThrow("weight");
                    int backIdx = c.getColumnIndexOrThrow("back_profile");
                    e = new UserData();
                    if(null!=e) {
                        e.email = c.getString(emailIdx);
                        e.name = c.getString(nameIdx);
                        e.grade = c.getString(gradeIdx);
                        e.gender = c.getString(genderIdx);
                        e.birth = c.getString(birthIdx);
                        e.profile = c.getString(profileIdx);
                        e.weight = c.getString(weightIdx);
                        e.backProfile = c.getString(backIdx);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
            return e;
        }
    }

    /**
     * Inserts a user row and, if the provider returns a URI, seeds that user's default
     * transactions. It returns the row id parsed from the URI, or -1 when the insert returned
     * null.
     */
    public static long addUser(Context context, UserData e, boolean isNotify){
        long ret = -1;
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();

        values.put("email", e.email);
        values.put("name", e.name);
        values.put("gender", e.gender);
        values.put("grade", e.grade);
        values.put("profile", e.profile);
        values.put("birth", e.birth);
        values.put("weight", e.weight);
        values.put("back_profile", e.backProfile);
        // isNotify only picks KungFuSetting's notification URI instead of the plain one; what the
        // provider does differently with it is decided on the provider side.
        Uri uri = cr.insert(isNotify?KungFuSetting.Users.CONTENT_URI_NOTIFICATION:KungFuSetting.Users.CONTENT_URI, values);
        if(uri!=null) {
            //default
            addTransaction(context, TransactionData.getDefaultTransaction(e.email, MainActivity.TECH_MODE.T_MODE), false);
            addTransaction(context,TransactionData.getDefaultTransaction(e.email, MainActivity.TECH_MODE.B_MODE), false);
            // The id is the second path segment of the returned URI: for a URI whose path segments
            // are [name, "12"], ret becomes 12. Integer.parseInt throws NumberFormatException when
            // that segment is not a number or is outside int range, even though ret is a long.
            ret = Integer.parseInt(uri.getPathSegments().get(1));
        }
        return ret;
    }

    /**
     * Overwrites every editable profile column in the row whose email matches; the email itself is
     * never changed here. A null argument writes NULL into its column instead of keeping the old
     * value. The count of updated rows is discarded.
     */
    public static void updateInfoInUser(Context context, String email, String name, String gender, String pic, String grade, String birth, String weight, String back_pic){
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        values.put("name", name);
        values.put("profile", pic);
        values.put("gender", gender);
        values.put("grade", grade);
        values.put("weight", weight);
        values.put("birth", birth);
        values.put("back_profile", back_pic);

        String selection = "email=?";
        cr.update(KungFuSetting.Users.CONTENT_URI, values, selection, new String[]{email});
    }

    /**
     * Deletes user rows with this email and returns true if at least one row was removed. The
     * user's transactions and workouts stay in their tables until deleteTransaction and
     * deleteWorkoutsOfUser are called for the same email.
     */
    public static boolean deleteUser(Context context, String email){
        Log.i(LOG_TAG, "deleteUser:"+email);
        ContentResolver cr = context.getContentResolver();
        String clause = "email=?";
        int ret = cr.delete(KungFuSetting.Users.CONTENT_URI, clause, new String[]{email});
        return ret>0?true:false;
    }




    /**
     * Reads all transaction rows for one email into a TransactionListData in cursor order. Null
     * comes back only for a null cursor; no matches gives an empty list. Numeric columns are read
     * with getInt, and sound is parsed from its stored string.
     */
    public static TransactionListData getTransactions(Context context, String email){
        ContentResolver cr = context.getContentResolver();
        String selection = "email=?";
        Cursor c = cr.query(KungFuSetting.Transactions.CONTENT_URI, null, selection, new String[]{email}, null);
        if (null == c)
            return null;
        else {
            TransactionListData ts = new TransactionListData();
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int idx = c.getColumnIndexOrThrow("tid");
                    int emailIdx = c.getColumnIndexOrThrow("email");
                    int tmodeIdx = c.getColumnIndexOrThrow("t_mode");
                    int maxpowerIndx = c.getColumnIndexOrThrow("max_power");
                    int soundIdx = c.getColumnIndexOrThrow("sound");
                    int delayIdx = c.getColumnIndexOrThrow("start_delay");
                    int workoutIndex = c.getColumnIndexOrThrow("workout");
                    int boardIdx = c.getColumnIndexOrThrow("board");
                    int roundIdx = c.getColumnIndexOrThrow("round");
                    int playTIdx = c.getColumnIndexOrThrow("play_time");
                    int gModeIdx = c.getColumnIndexOrThrow("game_mode");
                    TransactionData t = new TransactionData();
                    if(null!=t) {
                        t.tid = c.getString(idx);
                        t.email = c.getString(emailIdx);
                        t.tmode = c.getString(tmodeIdx);
                        t.maxpower = c.getInt(maxpowerIndx);
                        // Boolean.parseBoolean returns true only for "true" in any letter case;
                        // "false", any other text and NULL all read as false. This matches the
                        // "true"/"false" strings written by addTransaction and the update methods.
                        t.sound = Boolean.parseBoolean(c.getString(soundIdx));
                        t.delay = c.getInt(delayIdx);
                        t.workouts = c.getInt(workoutIndex);
                        t.board = c.getInt(boardIdx);
                        t.round = c.getInt(roundIdx);
                        t.playtime = c.getInt(playTIdx);
                        t.gmode = c.getString(gModeIdx);
                        ts.addTransaction(t);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
            return ts;
        }
    }

    /**
     * Reads the transaction for one email and mode pair. If several rows match, the last one read
     * wins; with no match, or a null cursor, the result is null. addUser inserts one row for each
     * of T_MODE and B_MODE.
     */
    public static TransactionData getTransactions(Context context, String email, String tmode){
        ContentResolver cr = context.getContentResolver();
        String selection = "email=? and t_mode=?";
        Cursor c = cr.query(KungFuSetting.Transactions.CONTENT_URI, null, selection, new String[]{email, tmode}, null);
        if (null == c)
            return null;
        else {
            TransactionData t = null;
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int idx = c.getColumnIndexOrThrow("tid");
                    int emailIdx = c.getColumnIndexOrThrow("email");
                    int tmodeIdx = c.getColumnIndexOrThrow("t_mode");
                    int maxpowerIndx = c.getColumnIndexOrThrow("max_power");
                    int soundIdx = c.getColumnIndexOrThrow("sound");
                    int delayIdx = c.getColumnIndexOrThrow("start_delay");
                    int workoutIndex = c.getColumnIndexOrThrow("workout");
                    int boardIdx = c.getColumnIndexOrThrow("board");
                    int roundIdx = c.getColumnIndexOrThrow("round");
                    int playTIdx = c.getColumnIndexOrThrow("play_time");
                    int gModeIdx = c.getColumnIndexOrThrow("game_mode");
                    t = new TransactionData();
                    if(null!=t) {
                        t.tid = c.getString(idx);
                        t.email = c.getString(emailIdx);
                        t.tmode = c.getString(tmodeIdx);
                        t.maxpower = c.getInt(maxpowerIndx);
                        t.sound = Boolean.parseBoolean(c.getString(soundIdx));
                        t.delay = c.getInt(delayIdx);
                        t.workouts = c.getInt(workoutIndex);
                        t.board = c.getInt(boardIdx);
                        t.round = c.getInt(roundIdx);
                        t.playtime = c.getInt(playTIdx);
                        t.gmode = c.getString(gModeIdx);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
            return t;
        }
    }

    /**
     * Inserts a transaction row using the tid supplied by the caller, since no id is generated
     * here. It returns the provider's row id from the second path segment of the returned URI,
     * with the same NumberFormatException case as addUser, or -1 when the insert returned null.
     */
    public static long addTransaction(Context context, TransactionData t, boolean isNotify){
        long ret = -1;
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();

        values.put("email", t.email);
        values.put("tid", t.tid);
        values.put("t_mode", t.tmode);
        values.put("max_power", t.maxpower);
        values.put("workout", t.workouts);
        // The flag is stored as the string "true" or "false", and the readers convert it back with
        // Boolean.parseBoolean.
        values.put("sound", Boolean.toString(t.sound));
        values.put("start_delay", t.delay);
        values.put("board", t.board);
        values.put("round", t.round);
        values.put("play_time", t.playtime);
        values.put("game_mode", t.gmode);

        Uri uri = cr.insert(isNotify?KungFuSetting.Transactions.CONTENT_URI_NOTIFICATION:KungFuSetting.Transactions.CONTENT_URI, values);
        if(uri!=null)
            ret = Integer.parseInt(uri.getPathSegments().get(1));
        return ret;
    }

    /**
     * Writes the workout count and max power into every transaction row whose tid matches; all
     * other columns keep their values. The count of updated rows is not returned.
     */
    public static void updateWorkoutInTransaction(Context context, String tid, int totalworkout, int power){
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        values.put("workout", totalworkout);
        values.put("max_power", power);
        String selection = "tid=?";
        cr.update(KungFuSetting.Transactions.CONTENT_URI, values, selection, new String[]{tid});
    }

    /**
     * Writes start delay, sound and game_mode for the rows whose tid matches, and leaves board,
     * round and play_time untouched.
     */
    public static void updateInfoInTransaction(Context context, String tid, int delay, boolean flag, String gmode){
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        values.put("start_delay", delay);
        values.put("sound", Boolean.toString(flag));
        values.put("game_mode", gmode);
        String selection = "tid=?";
        cr.update(KungFuSetting.Transactions.CONTENT_URI, values, selection, new String[]{tid});
    }

    /**
     * Overload that writes start delay, sound, board, round and play_time for the matching tid,
     * and leaves game_mode untouched. Both overloads store the sound flag as a string in the same
     * way.
     */
    public static void updateInfoInTransaction(Context context, String tid, int delay, boolean flag, int board, int round, int playtime){
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        values.put("start_delay", delay);
        values.put("sound", Boolean.toString(flag));
        values.put("board", board);
        values.put("round", round);
        values.put("play_time", playtime);
        String selection = "tid=?";
        cr.update(KungFuSetting.Transactions.CONTENT_URI, values, selection, new String[]{tid});
    }

    /**
     * Removes every transaction whose email matches, including both defaults made by addUser, and
     * returns true if any row was deleted. Workouts that refer to those tids are not touched.
     */
    public static boolean deleteTransaction(Context context, String email){
        Log.i(LOG_TAG, "deleteTransaction:"+email);
        ContentResolver cr = context.getContentResolver();
        String clause = "email=?";
        int ret = cr.delete(KungFuSetting.Transactions.CONTENT_URI, clause, new String[]{email});
        return ret>0?true:false;
    }




    /**
     * Reads every workout row of every user, with no filter and no sort order given, into a
     * WorkoutListData. Unlike getWorkouts it does not read zh_title, so that field is never filled
     * in on these objects.
     */
    public static WorkoutListData loadWorkouts(Context context){
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(KungFuSetting.Workouts.CONTENT_URI, null, null, null, null);
        if (null == c)
            return null;
        else {
            WorkoutListData es = new WorkoutListData();
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int widx = c.getColumnIndexOrThrow("wid");
                    int tidx = c.getColumnIndexOrThrow("tid");
                    int temailIdx = c.getColumnIndexOrThrow("email");
                    int tmodeIdx = c.getColumnIndexOrThrow("t_mode");
                    int gidIdx = c.getColumnIndexOrThrow("gid");
                    int titleIdx = c.getColumnIndexOrThrow("title");
                    int dateIdx = c.getColumnIndexOrThrow("date");
                    int successIdx = c.getColumnIndexOrThrow("success");
                    int resultsmsgIdx = c.getColumnIndexOrThrow("result_message");
                    int powerIdx = c.getColumnIndexOrThrow("total_power");
                    int playtimeIdx = c.getColumnIndexOrThrow("playtime");
                    int maxpowerIdx =  c.getColumnIndexOrThrow("max_power");
                    int minpowerIdx = c.getColumnIndexOrThrow("min_power");
                    int resultsIdx = c.getColumnIndexOrThrow("results");
                    int limittimeIdx = c.getColumnIndexOrThrow("limit_time");
                    int limitpowerIdx = c.getColumnIndexOrThrow("limit_power");
                    int brokenboardIdx = c.getColumnIndexOrThrow("broken_board");
                    WorkoutData e = new WorkoutData();
                    if(null!=e) {
                        e.wid = c.getString(widx);
                        e.tid = c.getString(tidx);
                        e.gid = c.getString(gidIdx);
                        e.tmode = c.getString(tmodeIdx);
                        e.email = c.getString(temailIdx);
                        e.title = c.getString(titleIdx);
                        e.date = c.getString(dateIdx);
                        // success is stored as a "true"/"false" string by addWorkout, so anything
                        // other than "true", in any case, reads as false.
                        e.success = Boolean.parseBoolean(c.getString(successIdx));
                        e.resultMessage = c.getString(resultsmsgIdx);
                        e.totalpower = c.getInt(powerIdx);
                        e.playtime = c.getInt(playtimeIdx);
                        e.maxpower = c.getInt(maxpowerIdx);
                        e.minpower = c.getInt(minpowerIdx);
                        e.results = c.getString(resultsIdx);
                        e.limitpower = c.getInt(limitpowerIdx);
                        e.limittime = c.getInt(limittimeIdx);
                        e.brokenboard = c.getInt(brokenboardIdx);
                        es.addWorkout(e);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
            return es;
        }
    }

    /**
     * Reads the workouts of one transaction, sorted by the date column in descending order as the
     * provider compares the stored values. Null comes back only for a null cursor; no matches
     * gives an empty list.
     */
    public static WorkoutListData getWorkouts(Context context, String tid){
        ContentResolver cr = context.getContentResolver();
        String selection = "tid=?";
        Cursor c = cr.query(KungFuSetting.Workouts.CONTENT_URI, null, selection, new String[]{tid}, "date DESC");

        if (null == c)
            return null;
        else {
            WorkoutListData es = new WorkoutListData();
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int widx = c.getColumnIndexOrThrow("wid");
                    int tidx = c.getColumnIndexOrThrow("tid");
                    int temailIdx = c.getColumnIndexOrThrow("email");
                    int tmodeIdx = c.getColumnIndexOrThrow("t_mode");
                    int gidIdx = c.getColumnIndexOrThrow("gid");
                    int titleIdx = c.getColumnIndexOrThrow("title");
                    // This is the only read path that requires and fills zh_title; a provider
                    // without that column makes getColumnIndexOrThrow throw here.
                    int zhTitleIdx = c.getColumnIndexOrThrow("zh_title");
                    int dateIdx = c.getColumnIndexOrThrow("date");
                    int successIdx = c.getColumnIndexOrThrow("success");
                    int resultsmsgIdx = c.getColumnIndexOrThrow("result_message");
                    int powerIdx = c.getColumnIndexOrThrow("total_power");
                    int playtimeIdx = c.getColumnIndexOrThrow("playtime");
                    int maxpowerIdx =  c.getColumnIndexOrThrow("max_power");
                    int minpowerIdx = c.getColumnIndexOrThrow("min_power");
                    int resultsIdx = c.getColumnIndexOrThrow("results");
                    int limittimeIdx = c.getColumnIndexOrThrow("limit_time");
                    int limitpowerIdx = c.getColumnIndexOrThrow("limit_power");
                    int brokenboardIdx = c.getColumnIndexOrThrow("broken_board");
                    WorkoutData e = new WorkoutData();
                    if(null!=e) {
                        e.wid = c.getString(widx);
                        e.tid = c.getString(tidx);
                        e.gid = c.getString(gidIdx);
                        e.tmode = c.getString(tmodeIdx);
                        e.email = c.getString(temailIdx);
                        e.title = c.getString(titleIdx);
                        e.zh_title = c.getString(zhTitleIdx);
                        e.date = c.getString(dateIdx);
                        e.success = Boolean.parseBoolean(c.getString(successIdx));
                        e.resultMessage = c.getString(resultsmsgIdx);
                        e.totalpower = c.getInt(powerIdx);
                        e.playtime = c.getInt(playtimeIdx);
                        e.maxpower = c.getInt(maxpowerIdx);
                        e.minpower = c.getInt(minpowerIdx);
                        e.results = c.getString(resultsIdx);
                        e.limitpower = c.getInt(limitpowerIdx);
                        e.limittime = c.getInt(limittimeIdx);
                        e.brokenboard = c.getInt(brokenboardIdx);
                        es.addWorkout(e);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
            return es;
        }
    }

    /**
     * Reads one workout by wid. If several rows match, the last one read wins; with no match, or a
     * null cursor, the result is null. zh_title is not read here either.
     */
    public static WorkoutData getWorkout(Context context, String wid){
        ContentResolver cr = context.getContentResolver();
        String selection = "wid=?";
        Cursor c = cr.query(KungFuSetting.Workouts.CONTENT_URI, null, selection, new String[]{wid}, null);

        if (null == c)
            return null;
        else {
            WorkoutData e = null;
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int widx = c.getColumnIndexOrThrow("wid");
                    int tidx = c.getColumnIndexOrThrow("tid");
                    int temailIdx = c.getColumnIndexOrThrow("email");
                    int tmodeIdx = c.getColumnIndexOrThrow("t_mode");
                    int gidIdx = c.getColumnIndexOrThrow("gid");
                    int titleIdx = c.getColumnIndexOrThrow("title");
                    int dateIdx = c.getColumnIndexOrThrow("date");
                    int successIdx = c.getColumnIndexOrThrow("success");
                    int resultsmsgIdx = c.getColumnIndexOrThrow("result_message");
                    int powerIdx = c.getColumnIndexOrThrow("total_power");
                    int playtimeIdx = c.getColumnIndexOrThrow("playtime");
                    int maxpowerIdx =  c.getColumnIndexOrThrow("max_power");
                    int minpowerIdx = c.getColumnIndexOrThrow("min_power");
                    int resultsIdx = c.getColumnIndexOrThrow("results");
                    int limittimeIdx = c.getColumnIndexOrThrow("limit_time");
                    int limitpowerIdx = c.getColumnIndexOrThrow("limit_power");
                    int brokenboardIdx = c.getColumnIndexOrThrow("broken_board");
                    e = new WorkoutData();
                    if(null!=e) {
                        e.wid = c.getString(widx);
                        e.tid = c.getString(tidx);
                        e.gid = c.getString(gidIdx);
                        e.tmode = c.getString(tmodeIdx);
                        e.email = c.getString(temailIdx);
                        e.title = c.getString(titleIdx);
                        e.date = c.getString(dateIdx);
                        e.success = Boolean.parseBoolean(c.getString(successIdx));
                        e.resultMessage = c.getString(resultsmsgIdx);
                        e.totalpower = c.getInt(powerIdx);
                        e.playtime = c.getInt(playtimeIdx);
                        e.maxpower = c.getInt(maxpowerIdx);
                        e.minpower = c.getInt(minpowerIdx);
                        e.results = c.getString(resultsIdx);
                        e.limitpower = c.getInt(limitpowerIdx);
                        e.limittime = c.getInt(limittimeIdx);
                        e.brokenboard = c.getInt(brokenboardIdx);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
            return e;
        }
    }

    /**
     * Inserts a workout row with every field, zh_title included, using the wid and tid supplied by
     * the caller. It returns the row id from the second path segment of the returned URI, with the
     * same NumberFormatException case as addUser, or -1 when the insert returned null.
     */
    public static long addWorkout(Context context, WorkoutData e, boolean isNotify){
        long ret = -1;
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        values.put("wid", e.wid);
        values.put("tid", e.tid);
        values.put("email", e.email);
        values.put("t_mode", e.tmode);
        values.put("gid", e.gid);
        values.put("date", e.date);
        values.put("title", e.title);
        values.put("zh_title", e.zh_title);
        // Stored as a string so that the readers' Boolean.parseBoolean turns it back into the same
        // value.
        values.put("success", Boolean.toString(e.success));
        values.put("result_message", e.resultMessage);
        values.put("total_power", e.totalpower);
        values.put("playtime", e.playtime);
        values.put("max_power", e.maxpower);
        values.put("min_power", e.minpower);
        values.put("results", e.results);
        values.put("limit_power", e.limitpower);
        values.put("limit_time", e.limittime);
        values.put("broken_board", e.brokenboard);


        Uri uri = cr.insert(isNotify?KungFuSetting.Workouts.CONTENT_URI_NOTIFICATION:KungFuSetting.Workouts.CONTENT_URI, values);
        if(uri!=null)
            ret = Integer.parseInt(uri.getPathSegments().get(1));
        return ret;
    }

    /**
     * Deletes workout rows with this wid and returns true if at least one row was removed.
     */
    public static boolean deleteWorkout(Context context, String wid){
        Log.i(LOG_TAG, "deleteWorkout:"+wid);
        ContentResolver cr = context.getContentResolver();
        String clause = "wid=?";
        int ret = cr.delete(KungFuSetting.Workouts.CONTENT_URI, clause, new String[]{wid});
        return ret>0?true:false;
    }

    /**
     * Deletes every workout carrying this email, across all of its transactions, and returns true
     * if any row was removed. Together with deleteUser and deleteTransaction, this clears the rows
     * keyed to that email in all three tables.
     */
    public static boolean deleteWorkoutsOfUser(Context context, String email){
        Log.i(LOG_TAG, "deleteWorkout:"+email);
        ContentResolver cr = context.getContentResolver();
        String clause = "email=?";
        int ret = cr.delete(KungFuSetting.Workouts.CONTENT_URI, clause, new String[]{email});
        return ret>0?true:false;
    }
}
