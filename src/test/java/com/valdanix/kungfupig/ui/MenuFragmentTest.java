/*
 * Drives the sliding menu from the main screen and from screens opened without it, checking the
 * summary text, which screen each button opens and with which extras, and whether the top-left
 * button toggles the menu or leaves. Both tests build screens through the shared start, click and
 * nextStarted helpers. The private helpers wrap the usual click-then-inspect step.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.base.CustomAnimation;
import com.valdanix.kungfupig.ui.data.UserData;

import org.junit.Test;

/** The sliding menu: profile summary, its buttons, and the menu or back arrow of btnMenu. */
public class MenuFragmentTest extends AppTest {

	@Test
	public void menuOnTheMainScreenSummarisesTheUserAndOpensEachScreen() {
		addCurrentUser("kim@example.com", "Kim", "Female", "Trainee");
		MainActivity main = start(MainActivity.class, intent(MainActivity.class).putExtra("showmenu", true));
		assertEquals("Kim Trainee Female", text(main, R.id.txtMName) + " " + text(main, R.id.txtMGrade) + " " + text(main, R.id.txtMGender));
		// The menu opens with an animation, so 300 ms pass before checking; by then the content
		// view, child 1, must be shifted right.
		click(main, R.id.btnMenu);
		idleFor(300);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertTrue(main.getSlidingMenu().getChildAt(1).getTranslationX() > 0);
		// The two home buttons only close the menu and switch the pager, the second to page 1 and
		// the first to page 0, so no screen is started.
		click(main, R.id.btnMHome2);
		idleFor(300);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		click(main, R.id.btnMHome1);
		idleFor(300);
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertNull(nextStarted(main));
		opens(main, R.id.btnMHistory1, WorkoutActivity.class);
		assertEquals(MainActivity.TECH_MODE.B_MODE, opens(main, R.id.btnMHistory2, WorkoutActivity.class).getSerializableExtra("mode"));
		opens(main, R.id.btnMSetup1, TSettingActivity.class);
		opens(main, R.id.btnMSetup2, BSettingActivity.class);
		opens(main, R.id.btnMUsers, UserListActivity.class);
		// getBooleanExtra defaults to true here, so the check only passes when the help screen is
		// given start set to false explicitly.
		assertFalse(opens(main, R.id.btnMSetting, HelpActivity.class).getBooleanExtra("start", true));
		assertEquals("kim@example.com", ((UserData) opens(main, R.id.imgMProfile, ProfileActivity.class).getSerializableExtra("user")).email);
		assertFalse(main.isFinishing());
	}

	@Test
	public void screensWithoutMenuShowTheBackArrowAndSwitchOrLeave() {
		addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
		// With showmenu false, btnMenu is drawn as an arrow. On the user list its own menu entry
		// starts nothing, and btnMenu finishes the screen instead of opening the menu.
		UserListActivity users = start(UserListActivity.class, intent(UserListActivity.class).putExtra("showmenu", false));
		assertEquals(R.drawable.arrow, shadowOf(users.findViewById(R.id.btnMenu).getBackground()).getCreatedFromResId());
		click(users, R.id.btnMUsers);
		assertNull(nextStarted(users));
		click(users, R.id.btnMenu);
		assertFalse(users.getSlidingMenu().isMenuShowing());
		assertTrue(users.isFinishing());
		WorkoutActivity history = start(WorkoutActivity.class, intent(WorkoutActivity.class).putExtra("showmenu", false));
		// From the history screen, the second home button goes back to the main screen with the
		// menu shown and B_MODE as the mode, finishing the history screen.
		Intent home = nextStartedBy(history, R.id.btnMHome2);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("showmenu", false));
		assertEquals(MainActivity.TECH_MODE.B_MODE, home.getSerializableExtra("mode"));
		assertTrue(history.isFinishing());
	}

	/**
	 * Clicks a button and asserts that the started screen is the expected class and that showmenu
	 * is false or absent. It returns the intent so callers can check further extras.
	 */
	private static Intent opens(CustomAnimation screen, int button, Class<? extends Activity> target) {
		Intent next = nextStartedBy(screen, button);
		assertEquals(target.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("showmenu", false));
		return next;
	}

	private static Intent nextStartedBy(CustomAnimation screen, int button) {
		click(screen, button);
		return nextStarted(screen);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
