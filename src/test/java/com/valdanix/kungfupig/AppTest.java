/*
 * Every subclass runs under Robolectric, and resetApp runs before each test. resetApp nulls
 * PersonalSetting's singleton through reflection and clears the static device list and drawable
 * cache, so no state carries over between tests. The helpers store users through KungfuModel and
 * build activities through their full setup lifecycle. After each click or dialog answer they
 * drain the main looper, so posted work has run before the test checks anything.
 */
package com.valdanix.kungfupig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.BPlayActivity;
import com.valdanix.kungfupig.ui.MenuFragment;
import com.valdanix.kungfupig.ui.data.UserData;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: a fresh app per test (the app's static caches are cleared) and the
 * steps a user takes: start a screen, click, answer dialogs, let time pass.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // mInstance is private, so reflection is needed; setting the static field to null drops
        // the previous test's PersonalSetting object.
        Field instance = PersonalSetting.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MenuFragment.mDevices = null;
        BPlayActivity.mBDrawables = null;
    }

    /** Stores a user with its default transactions and makes it the current user. */
    protected UserData addCurrentUser(String email, String name, String gender, String grade) {
        UserData user = addUser(email, name, gender, grade);
        // The user is stored first and then made current, with weight, birth and the other values
        // taken from the UserData just built.
        PersonalSetting.getInstance(app).setUser(user.email, user.name, user.weight, user.grade, user.gender, user.birth, "", "");
        return user;
    }

    protected UserData addUser(String email, String name, String gender, String grade) {
        // Every user gets the same weight and birth value; only email, name, gender and grade vary
        // between calls.
        UserData user = new UserData(email, name, gender, "60 kg", "19900102", "", grade, "");
        KungfuModel.addUser(app, user, false);
        return user;
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected Intent intent(Class<?> screen) {
        return new Intent(app, screen);
    }

    protected static void idle() {
        // Runs only the tasks already due on the paused main looper; delayed tasks wait for
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the latest list dialog (AlertDialog.Builder with an adapter). */
    protected static void chooseItem(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The row view is built from the list's own adapter, so the item-click listener receives
        // the view, position and id that a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Clicks a button (by id) of the latest popup made by CustomAlertDialog. */
    protected static void answer(int buttonId) {
        latestDialog().findViewById(buttonId).performClick();
        idle();
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call consumes one recorded start, so a second call returns the next started
        // activity, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
