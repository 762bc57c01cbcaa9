/*
 * Exercises the content provider through ContentResolver on a fresh app for each test. It checks
 * that an insert returns a table URI whose id is one above the last. It checks that loads keep
 * insertion order while getWorkouts orders by date, newest first. It also checks that only the
 * notification URIs reach observers, and that a row URI limits query, update and delete to that
 * row together with any selection.
 */
package com.valdanix.kungfupig.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.ui.data.WorkoutData;
import com.valdanix.kungfupig.ui.data.WorkoutListData;

import org.junit.Test;

/** The provider's rules the model rests on: ids, order, notification and row URIs. */
public class KungfuProviderTest extends AppTest {

	@Test
	public void insertsAnswerTableAndGrowingIdAndComeBackInInsertionOrder() {
		Uri first = app.getContentResolver().insert(KungFuSetting.Users.CONTENT_URI, user("b@x.com"));
		Uri second = app.getContentResolver().insert(KungFuSetting.Users.CONTENT_URI, user("a@x.com"));
		assertEquals("users", second.getPathSegments().get(0));
		assertEquals(Long.parseLong(first.getLastPathSegment()) + 1, Long.parseLong(second.getLastPathSegment()));
		assertEquals("b@x.com", KungfuModel.loadUsers(app).getUserData(0).email);
		workout("w1", "20240101100000");
		workout("w2", "20240103100000");
		workout("w3", "20240102100000");
		assertEquals("w1 w2 w3", wids(KungfuModel.loadWorkouts(app)));
		// loadWorkouts keeps the insertion order w1 w2 w3, while getWorkouts for tid t puts the
		// newest date first: w2, then w3, then w1.
		assertEquals("w2 w3 w1", wids(KungfuModel.getWorkouts(app, "t")));
	}

	@Test
	public void onlyNotifyingUrisReachObservers() {
		final int[] changes = {0};
		ContentResolver cr = app.getContentResolver();
		// The observer watches the users path together with its descendants, so a notification on
		// any users row URI would also count.
		cr.registerContentObserver(Uri.parse("content://com.valdanix.kungfupig.kungfuprovider/users"), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		cr.insert(KungFuSetting.Users.CONTENT_URI, user("a@x.com"));
		cr.delete(KungFuSetting.Users.CONTENT_URI, null, null);
		// Inserts and deletes through the plain CONTENT_URI send no change notification.
		assertEquals(0, changes[0]);
		cr.insert(KungFuSetting.Users.CONTENT_URI_NOTIFICATION, user("a@x.com"));
		assertEquals(1, changes[0]);
		cr.delete(KungFuSetting.Users.CONTENT_URI_NOTIFICATION, null, null);
		assertEquals(2, changes[0]);
	}

	@Test
	public void rowUriNarrowsQueryUpdateAndDelete() {
		ContentResolver cr = app.getContentResolver();
		long a = Long.parseLong(cr.insert(KungFuSetting.Users.CONTENT_URI, user("a@x.com")).getLastPathSegment());
		long b = Long.parseLong(cr.insert(KungFuSetting.Users.CONTENT_URI, user("b@x.com")).getLastPathSegment());
		Cursor c = cr.query(KungFuSetting.Users.getContentUri(b, false), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("b@x.com", c.getString(c.getColumnIndexOrThrow("email")));
		c.close();
		ContentValues name = new ContentValues();
		name.put("name", "Bea");
		assertEquals(1, cr.update(KungFuSetting.Users.getContentUri(b, false), name, null, null));
		assertEquals("a@x.com", KungfuModel.getUser(app, "a@x.com").name);
		// The row id and the selection are combined, so row a with email b matches nothing and
		// deletes 0 rows.
		assertEquals(0, cr.delete(KungFuSetting.Users.getContentUri(a, false), "email=?", new String[] {"b@x.com"}));
		assertEquals(1, cr.delete(KungFuSetting.Users.getContentUri(a, false), null, null));
		// After row a is deleted, the only user left is b, whose name was updated to Bea.
		assertEquals("Bea", KungfuModel.loadUsers(app).getUserData(0).name);
		assertEquals(1, KungfuModel.loadUsers(app).getCount());
	}

	private static ContentValues user(String email) {
		ContentValues v = new ContentValues();
		v.put("email", email);
		v.put("name", email);
		return v;
	}

	private void workout(String wid, String date) {
		WorkoutData w = new WorkoutData();
		w.wid = wid;
		w.tid = "t";
		w.date = date;
		KungfuModel.addWorkout(app, w, false);
	}

	private static String wids(WorkoutListData list) {
		StringBuilder s = new StringBuilder();
		for (WorkoutData w : list.getWorkoutDataList())
			s.append(s.length() > 0 ? " " : "").append(w.wid);
		return s.toString();
	}
}
