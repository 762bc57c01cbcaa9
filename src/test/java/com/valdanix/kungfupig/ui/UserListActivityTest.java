/*
 * Checks UserListActivity with users stored through AppTest, started with showmenu false. The
 * header shows the current user and the list shows the others. Tapping a row opens ProfileActivity
 * for that user, and the row's set button makes that user current. The add button leads to a
 * ProfileActivity whose result the list takes back.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.UserData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The users list: the current user in the header, the others listed; open, set, add. */
public class UserListActivityTest extends AppTest {

	@Test
	public void othersAreListedAndOneIsOpenedOrMadeCurrent() {
		// Three users, one of them current: the list must leave the current one out and show the
		// other two in the order they were added.
		addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
		addUser("lee@example.com", "Lee", "Female", "Amateur");
		addUser("park@example.com", "Park", "Male", "Athlete");
		UserListActivity list = start(UserListActivity.class, intent(UserListActivity.class).putExtra("showmenu", false));
		assertEquals("Kim", text(list, R.id.txtUser));
		assertEquals("[Lee, Park]", names(list));
		// The click goes to a row built by the adapter's getView, so the row's own listener must
		// start ProfileActivity with the UserData serialized under the key user.
		row(list, 0).performClick();
		Intent open = nextStarted(list);
		assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("lee@example.com", ((UserData) open.getSerializableExtra("user")).email);
		// Setting a user current moves that user into the header and moves the former current user
		// to the end of the list. It also saves the new user in PersonalSetting and sets
		// RESULT_OK.
		row(list, 0).findViewById(R.id.btnSet).performClick();
		assertEquals("Lee", text(list, R.id.txtUser));
		assertEquals("Amateur", text(list, R.id.txtGrade));
		assertEquals("[Park, Kim]", names(list));
		assertEquals("lee@example.com", PersonalSetting.getInstance(app).getEmail());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void addCreatesAUserOnTheProfileScreen() {
		addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
		UserListActivity list = start(UserListActivity.class, intent(UserListActivity.class).putExtra("showmenu", false));
		click(list, R.id.btnAdd);
		Intent add = nextStarted(list);
		// The add intent is started by hand, and the profile's result is handed back through
		// receiveResult, because Robolectric neither runs a started activity nor delivers its
		// result.
		ProfileActivity p = start(ProfileActivity.class, add);
		ProfileActivityTest.fill(p, "Lee", "lee@example.com");
		click(p, R.id.btnRight);
		shadowOf(list).receiveResult(add, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals("[Lee]", names(list));
		assertEquals("Lee", KungfuModel.getUser(app, "lee@example.com").name);
		// Adding a user stores it but must not change the current user.
		assertEquals("Kim", PersonalSetting.getInstance(app).getName());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row with getView and no recycled view, so its listeners are the adapter's own
	 * and no layout pass is needed.
	 */
	private static View row(UserListActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list_user);
		return list.getAdapter().getView(position, null, list);
	}

	private static String names(UserListActivity a) {
		ListView list = (ListView) a.findViewById(R.id.list_user);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((UserData) list.getAdapter().getItem(i)).name);
		return names.toString();
	}
}
