/*
 * Holds the table names, column names and content URIs for the app's provider, in three groups:
 * users, workouts and transactions. Each group builds its URIs from the same authority and table
 * name, plus a "notify" query parameter whose value is the literal text true or false. Constants
 * are package-private, so only classes in this package can use them.
 */
package com.valdanix.kungfupig.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class KungFuSetting {


	/**
	 * Table names that also form the first path segment of each content URI.
	 */
	static final String TABLE_USERS = "users";
	static final String TABLE_WORKOUTS = "workouts";
	static final String TABLE_TRANSACTIONS = "transactions";

	/**
	 * Query parameter added to every URI built below.
	 */
	static final String PARAMETER_NOTIFY = "notify";

	/**
	 * Users columns; BaseColumns adds _ID and _COUNT.
	 */
	static final class Users implements BaseColumns {

		static final String EMAIL = "email";
		static final String NAME = "name";
		static final String BIRTH = "birth";
		static final String WEIGHT = "weight";
		static final String GENDER = "gender";
		static final String GRADE = "grade";
		static final String PROFILE = "profile";
		static final String BACKPROFILE = "back_profile";

		/**
		 * The two fixed URIs differ only in the notify value, false or true.
		 */
		static final Uri CONTENT_URI = Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_USERS + "?" + PARAMETER_NOTIFY + "=false");
		static final Uri CONTENT_URI_NOTIFICATION = Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_USERS + "?" + PARAMETER_NOTIFY + "=true");

		static Uri getContentUri(long id, boolean notify) {
			return Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_USERS + "/" + id + "?" + PARAMETER_NOTIFY + "=" + notify);
		}
	}
	/**
	 * Workout columns; EMAIL and TMODE use the same column names as in the other groups.
	 */
	static final class Workouts implements BaseColumns {

		static final String EMAIL = "email";
		static final String DATE = "date";
		static final String TMODE = "t_mode";
		static final String PLAYTIME = "playtime";
		static final String MAXPOWER = "max_power";
		static final String MINPOWER = "min_power";
		static final String TOTALPOWER = "total_power";
		static final String LIMITPOWER = "limit_power";
		static final String LIMITTIME = "limit_time";
		static final String GID = "gid";
		static final String WID = "wid";
		static final String TID = "tid";
		static final String RESULTS = "results";
		static final String BROKENBOARD = "broken_board";
		static final String RESULTMESSAGE = "result_message";
		static final String TITLE = "title";
		static final String ZH_TITLE = "zh_title";
		static final String SUCCESS = "success";

		static final Uri CONTENT_URI = Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_WORKOUTS + "?" + PARAMETER_NOTIFY + "=false");
		static final Uri CONTENT_URI_NOTIFICATION = Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_WORKOUTS + "?" + PARAMETER_NOTIFY + "=true");

		/**
		 * Same pattern as Users.getContentUri, but with the workouts table.
		 */
		static Uri getContentUri(long id, boolean notify) {
			return Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_WORKOUTS + "/" + id + "?" + PARAMETER_NOTIFY + "=" + notify);
		}
	}

	/**
	 * Transaction columns; note that PLAYTIME maps to "play_time" here but to "playtime" in
	 * Workouts.
	 */
	static final class Transactions implements BaseColumns {

		static final String TID = "tid";
		static final String WORKOUT = "workout";
		static final String BOARD = "board";
		static final String GMODE = "game_mode";
		static final String MAXPOWER = "max_power";
		static final String PLAYTIME = "play_time";
		static final String EMAIL = "email";
		static final String SOUND = "sound";
		static final String STARTDELAY = "start_delay";
		static final String ROUND = "round";
		static final String TMODE = "t_mode";

		static final Uri CONTENT_URI = Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_TRANSACTIONS + "?" + PARAMETER_NOTIFY + "=false");
		static final Uri CONTENT_URI_NOTIFICATION = Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_TRANSACTIONS + "?" + PARAMETER_NOTIFY + "=true");

		/**
		 * Same pattern as the other getContentUri methods, but with the transactions table.
		 */
		static Uri getContentUri(long id, boolean notify) {
			return Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/" + TABLE_TRANSACTIONS + "/" + id + "?" + PARAMETER_NOTIFY + "=" + notify);
		}
	}
}
