/*
 * Content provider over one SQLite database with three tables, users, workouts and transactions,
 * each of which has an email column. Every call parses its URI with SqlArguments into a table and
 * a selection and runs that on the helper's database. insert, update and delete notify observers
 * through sendNotify, but only when a row changed and the URI asks for it. Query cursors watch the
 * URI they came from, so they hear those notices.
 */
package com.valdanix.kungfupig.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * SQLite store behind KungfuModel. URIs are content://<authority>/<table> or .../<table>/<id>,
 * with the "notify" query parameter set to "true" when observers are to hear of the change.
 */
public class KungfuProvider extends ContentProvider {

	private static final String DATABASE_NAME = "kungfu.db";
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet; the table and column names come
		 * from KungFuSetting.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + KungFuSetting.TABLE_USERS + " ("
					+ KungFuSetting.Users._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KungFuSetting.Users.EMAIL + " TEXT, "
					+ KungFuSetting.Users.NAME + " TEXT, "
					+ KungFuSetting.Users.BIRTH + " TEXT, "
					+ KungFuSetting.Users.WEIGHT + " TEXT, "
					+ KungFuSetting.Users.GENDER + " TEXT, "
					+ KungFuSetting.Users.GRADE + " TEXT, "
					+ KungFuSetting.Users.PROFILE + " TEXT, "
					+ KungFuSetting.Users.BACKPROFILE + " TEXT)");
			// RESULTS holds the per-round "power;boards" entries that BResultActivity splits on
			// the file separator.
			db.execSQL("CREATE TABLE " + KungFuSetting.TABLE_WORKOUTS + " ("
					+ KungFuSetting.Workouts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KungFuSetting.Workouts.EMAIL + " TEXT, "
					+ KungFuSetting.Workouts.DATE + " TEXT, "
					+ KungFuSetting.Workouts.TMODE + " TEXT, "
					+ KungFuSetting.Workouts.PLAYTIME + " INTEGER, "
					+ KungFuSetting.Workouts.MAXPOWER + " INTEGER, "
					+ KungFuSetting.Workouts.MINPOWER + " INTEGER, "
					+ KungFuSetting.Workouts.TOTALPOWER + " INTEGER, "
					+ KungFuSetting.Workouts.LIMITPOWER + " INTEGER, "
					+ KungFuSetting.Workouts.LIMITTIME + " INTEGER, "
					+ KungFuSetting.Workouts.GID + " TEXT, "
					+ KungFuSetting.Workouts.WID + " TEXT, "
					+ KungFuSetting.Workouts.TID + " TEXT, "
					+ KungFuSetting.Workouts.RESULTS + " TEXT, "
					+ KungFuSetting.Workouts.BROKENBOARD + " INTEGER, "
					+ KungFuSetting.Workouts.RESULTMESSAGE + " TEXT, "
					+ KungFuSetting.Workouts.TITLE + " TEXT, "
					+ KungFuSetting.Workouts.ZH_TITLE + " TEXT, "
					+ KungFuSetting.Workouts.SUCCESS + " TEXT)");
			db.execSQL("CREATE TABLE " + KungFuSetting.TABLE_TRANSACTIONS + " ("
					+ KungFuSetting.Transactions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KungFuSetting.Transactions.TID + " TEXT, "
					+ KungFuSetting.Transactions.EMAIL + " TEXT, "
					+ KungFuSetting.Transactions.TMODE + " TEXT, "
					+ KungFuSetting.Transactions.WORKOUT + " INTEGER, "
					+ KungFuSetting.Transactions.BOARD + " INTEGER, "
					+ KungFuSetting.Transactions.GMODE + " TEXT, "
					+ KungFuSetting.Transactions.MAXPOWER + " INTEGER, "
					+ KungFuSetting.Transactions.PLAYTIME + " INTEGER, "
					+ KungFuSetting.Transactions.SOUND + " TEXT, "
					+ KungFuSetting.Transactions.STARTDELAY + " INTEGER, "
					+ KungFuSetting.Transactions.ROUND + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The table and the selection a URI names: an id segment narrows the selection to that row.
	 */
	private static class SqlArguments {
		final String table;
		final String where;
		final String[] args;

		SqlArguments(Uri uri, String where, String[] args) {
			table = uri.getPathSegments().get(0);
			if (uri.getPathSegments().size() == 1) {
				this.where = where;
				this.args = args;
			} else {
				this.where = TextUtils.isEmpty(where) ? "_id=?" : "_id=? AND (" + where + ")";
				// Null args count as none, so the id alone fills the new array.
				int n = args == null ? 0 : args.length;
				this.args = new String[n + 1];
				this.args[0] = uri.getPathSegments().get(1);
				if (n > 0)
					System.arraycopy(args, 0, this.args, 1, n);
			}
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		SqlArguments args = new SqlArguments(uri, null, null);
		// One segment names a whole table and more name a single row: .../users gives
		// vnd.android.cursor.dir/users.
		return (uri.getPathSegments().size() == 1 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + args.table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		Cursor c = mOpenHelper.getReadableDatabase().query(args.table, projection, args.where, args.args,
				null, null, TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder);
		// Registers the cursor for change notices on this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// An id segment in the URI plays no part in an insert; the new row's URI is rebuilt from
		// the authority, the table and the new id.
		SqlArguments args = new SqlArguments(uri, null, null);
		long rowId = mOpenHelper.getWritableDatabase().insert(args.table, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null URI and no notice.
		if (rowId < 0)
			return null;
		Uri result = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + args.table), rowId);
		sendNotify(uri);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where, args.args);
		// Nothing is announced when no row matched.
		if (count > 0)
			sendNotify(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
		if (count > 0)
			sendNotify(uri);
		return count;
	}

	private void sendNotify(Uri uri) {
		if ("true".equals(uri.getQueryParameter(KungFuSetting.PARAMETER_NOTIFY)))
			getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null);
	}
}
