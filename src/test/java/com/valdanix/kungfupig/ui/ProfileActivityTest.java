/*
 * Exercises the profile screen against KungfuModel and PersonalSetting. It covers creating the
 * first user, refusing incomplete or duplicate input field by field, editing and deleting another
 * user from their profile, and the clear icon in the name field. Input goes through the private
 * helpers, which type text, pick list items by index and set the birth date in its picker dialog.
 * The screen's right button submits or deletes, and the top-left button saves and leaves.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.TransactionListData;
import com.valdanix.kungfupig.ui.data.UserData;
import com.valdanix.kungfupig.ui.data.WorkoutData;
import com.valdanix.kungfupig.ui.data.WorkoutListData;

import org.junit.Test;

/** The profile screen: create (and its validation), edit, delete; the clear icon. */
public class ProfileActivityTest extends AppTest {

	@Test
	public void creatingTheFirstUserStoresItWithDefaultsAndOpensMain() {
		ProfileActivity p = start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("showmenu", false));
		fill(p, "Kim", "kim@example.com");
		// Submitting stores the user, creates its T_MODE and B_MODE transactions in that order,
		// makes it the current user and opens the main screen with the menu.
		click(p, R.id.btnRight);
		UserData u = KungfuModel.getUser(app, "kim@example.com");
		assertEquals("Kim Female 19900102 80 kg Athlete", u.name + " " + u.gender + " " + u.birth + " " + u.weight + " " + u.grade);
		TransactionListData ts = KungfuModel.getTransactions(app, u.email);
		assertEquals(2, ts.getCount());
		assertEquals("T_MODE", ts.getTransactionData(0).tmode);
		assertEquals("B_MODE", ts.getTransactionData(1).tmode);
		assertEquals("Kim", PersonalSetting.getInstance(app).getName());
		Intent next = nextStarted(p);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("showmenu", false));
		assertTrue(p.isFinishing());
	}

	@Test
	public void eachMissingOrWrongFieldIsToldAndNothingIsStored() {
		// A user with the email entered last already exists, so the final refusal is the duplicate
		// one. The checks run in field order, and each dialog names the first gap.
		addUser("kim@example.com", "Kim", "Male", "Novice");
		ProfileActivity p = start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("showmenu", false));
		refused(p, R.string.message_empty_name);
		type(p, R.id.edit_name, "Lee");
		refused(p, R.string.message_empty_email);
		type(p, R.id.edit_email, "lee@example");
		refused(p, R.string.message_invalid_email);
		type(p, R.id.edit_email, "kim@example.com");
		refused(p, R.string.message_empty_gender);
		pick(p, R.id.layout_gender, 0);
		refused(p, R.string.message_empty_birth);
		birth(p);
		refused(p, R.string.message_empty_weight);
		pick(p, R.id.layout_weight, 0);
		refused(p, R.string.message_empty_grade);
		pick(p, R.id.layout_grade, 0);
		refused(p, R.string.message_duplicate_user);
		assertEquals("Kim", KungfuModel.getUser(app, "kim@example.com").name);
		assertFalse(PersonalSetting.getInstance(app).existUser());
	}

	@Test
	public void editingAnotherUserSavesTheChangesAndAnswersUpdated() {
		addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
		ProfileActivity p = profileOf(addUser("lee@example.com", "Lee", "Female", "Amateur"));
		type(p, R.id.edit_name, "Lee Ann");
		// Item 4 of the weight list is 80 kg, as the stored weight shows.
		pick(p, R.id.layout_weight, 4);
		// The top-left button saves the edit and returns code -1001 with the updated user, while
		// the current user's name is left untouched.
		click(p, R.id.btnMenu);
		assertEquals(-1001, shadowOf(p).getResultCode());
		assertEquals("Lee Ann", ((UserData) shadowOf(p).getResultIntent().getSerializableExtra("user")).name);
		UserData u = KungfuModel.getUser(app, "lee@example.com");
		assertEquals("Lee Ann Female 80 kg Amateur", u.name + " " + u.gender + " " + u.weight + " " + u.grade);
		assertEquals("Kim", PersonalSetting.getInstance(app).getName());
		assertTrue(p.isFinishing());
	}

	@Test
	public void deletingAnotherUserTakesItsWorkoutsAndTransactions() {
		UserData kim = addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
		UserData lee = addUser("lee@example.com", "Lee", "Female", "Amateur");
		workout(kim.email);
		workout(lee.email);
		// On the current user's own profile the delete button is hidden.
		assertEquals(View.GONE, profileOf(kim).findViewById(R.id.btnRight).getVisibility());
		ProfileActivity p = profileOf(lee);
		// Confirming the delete returns -1000 and removes that user with its transactions and
		// workouts. The other user's two transactions and one workout are left in place.
		click(p, R.id.btnRight);
		answer(R.id.btn_yes);
		assertEquals(-1000, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
		assertNull(KungfuModel.getUser(app, lee.email));
		assertEquals(0, KungfuModel.getTransactions(app, lee.email).getCount());
		assertEquals(2, KungfuModel.getTransactions(app, kim.email).getCount());
		WorkoutListData left = KungfuModel.loadWorkouts(app);
		assertEquals(1, left.getCount());
		assertEquals(kim.email, left.getWorkoutData(0).email);
	}

	@Test
	public void typingShowsTheClearIconAndTouchingItClears() {
		ProfileActivity p = start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("showmenu", false));
		TextView name = (TextView) p.findViewById(R.id.edit_name);
		// Index 2 of the compound drawables is the right-hand one, the clear icon.
		assertNull(name.getCompoundDrawables()[2]);
		name.setText("Kim");
		assertNotNull(name.getCompoundDrawables()[2]);
		// A touch near the left edge keeps the text. A touch just inside the right padding, over
		// the icon, clears the text and hides the icon.
		touch(name, 1);
		assertEquals("Kim", name.getText().toString());
		touch(name, name.getWidth() - name.getPaddingRight() - 1);
		assertEquals("", name.getText().toString());
		assertNull(name.getCompoundDrawables()[2]);
	}

	/** Fills a new profile: name, email, Female, 1990-01-02, 80 kg, Athlete. */
	static void fill(ProfileActivity p, String name, String email) {
		type(p, R.id.edit_name, name);
		type(p, R.id.edit_email, email);
		pick(p, R.id.layout_gender, 1);
		birth(p);
		pick(p, R.id.layout_weight, 4);
		pick(p, R.id.layout_grade, 3);
	}

	private ProfileActivity profileOf(UserData user) {
		return start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("showmenu", false)
				.putExtra("editable", false).putExtra("user", user));
	}

	/**
	 * Each refusal shows the message, keeps the screen open and leaves only the one user stored
	 * beforehand.
	 */
	private void refused(ProfileActivity p, int message) {
		click(p, R.id.btnRight);
		assertEquals(p.getString(message), ((TextView) latestDialog().findViewById(R.id.txt_message)).getText().toString());
		assertFalse(p.isFinishing());
		assertEquals(1, KungfuModel.loadUsers(app).getCount());
	}

	private static void type(ProfileActivity p, int id, String text) {
		((TextView) p.findViewById(id)).setText(text);
	}

	/**
	 * Tapping the row opens a list dialog, and the item is chosen by index.
	 */
	private static void pick(ProfileActivity p, int id, int item) {
		click(p, id);
		chooseItem(item);
	}

	private static void birth(ProfileActivity p) {
		click(p, R.id.layout_birth);
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		// Months in the picker start at 0, so 0 is January.
		picker.updateDate(1990, 0, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void workout(String email) {
		WorkoutData w = new WorkoutData();
		// The wid is built from the email so each user's workout has its own id. The tid follows
		// the email-backslash-mode form of transaction ids.
		w.wid = "w" + email;
		w.email = email;
		w.tmode = "T_MODE";
		w.tid = email + "\\T_MODE";
		w.date = "20240101120000";
		KungfuModel.addWorkout(app, w, false);
	}

	private static void touch(View v, int x) {
		// Sends only a down event, at height 1 and the given x.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
	}
}
