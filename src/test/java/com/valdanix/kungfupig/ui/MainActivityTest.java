/*
 * Drives MainActivity's two pages, T at index 0 and B at index 1, after storing a current user and
 * transaction values through KungfuModel. The helpers read texts from a page's root view and sum
 * up its game frames. Setting screens are opened from the intent MainActivity starts, and their
 * results are handed back through receiveResult. Looper time is advanced after each step, so the
 * page's delayed reloads have run before any text is checked.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.widget.TwoWayGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen's T and B pages and their setting screens. */
public class MainActivityTest extends AppTest {

    private MainActivity main() {
        MainActivity main = start(MainActivity.class, intent(MainActivity.class).putExtra("showmenu", true));
        // Three seconds of looper time let the main screen's delayed work run before the pages are
        // read.
        idleFor(3000);
        return main;
    }

    private static View page(MainActivity main, int i) {
        return ((TechFragment) main.mAdapter.getItem(i)).mRootView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    /** "title power time motions" of each game frame of a page. */
    private static String games(View page) {
        ViewGroup games = page.findViewById(R.id.layout_games);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < games.getChildCount(); i++) {
            View g = games.getChildAt(i);
            TwoWayGridView grid = g.findViewById(R.id.grid_motion);
            s.append(text(g, R.id.txtGameTitle)).append(' ');
            // Power and time are read only when the point text is visible, so a frame without them
            // reads as just its title and motion count.
            if (g.findViewById(R.id.txtGamePoint).getVisibility() == View.VISIBLE)
                s.append(text(g, R.id.txtGamePoint)).append(' ').append(text(g, R.id.txtGameTime)).append(' ');
            // The grid's first child is TwoWayAbsListView's inner row, so its child count is the
            // number of motion views.
            s.append(((ViewGroup) grid.getChildAt(0)).getChildCount()).append(';');
        }
        return s.toString();
    }

    /** Opens a setting screen from a row of a page, as MainActivity starts it. */
    private <T extends Activity> T openSetting(MainActivity main, View row, Class<T> screen) {
        tap(row);
        Intent intent = nextStarted(main);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("showmenu", true));
        return start(screen, intent);
    }

    private static void choose(Activity screen, int row, int item) {
        click(screen, row);
        chooseItem(item);
    }

    /** Hands a setting screen's result back to the main screen. */
    private static void back(MainActivity main, Activity setting) {
        assertTrue(setting.isFinishing());
        // receiveResult pairs the result with MainActivity's request by matching this intent,
        // which is the one taken from nextStarted; no result data is passed.
        shadowOf(main).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), null);
        idleFor(1000);
    }

    @Test
    public void tModePageShowsTransactionAndGamesOfItsMode() {
        addCurrentUser("kim@example.com", "Kim", "Female", "Novice");
        // Stores workout count 4 and power 170 under the T_MODE transaction key, which is the
        // email and the mode joined by a backslash.
        KungfuModel.updateWorkoutInTransaction(app, "kim@example.com\\T_MODE", 4, 170);
        MainActivity main = main();
        View t = page(main, 0);
        assertEquals("T-Mode", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        // The 4 and 170 come from the stored transaction; Easy, 3 and On are a new user's
        // defaults.
        assertEquals("4 170 Easy 3 On", text(t, R.id.txtWorkout) + " " + text(t, R.id.txtPower) + " "
                + text(t, R.id.txtGame) + " " + text(t, R.id.txtDelay) + " " + text(t, R.id.txtSound));
        // Each frame reads as title, power, time and motion count; for example, Jab Straight has
        // power 68, time 30 and two motions.
        assertEquals("Jab Straight 68 30 2;Jab Hook 81 30 2;", games(t));

        tap(t.findViewById(R.id.layout_mode));
        // Index 2 of the mode list picks Hard, as the saved gmode below shows.
        chooseItem(2);
        // A second pick before the page has reloaded its data is not saved.
        tap(t.findViewById(R.id.layout_mode));
        chooseItem(1);
        idleFor(1000);
        assertEquals("Hard", KungfuModel.getTransactions(app, "kim@example.com", "T_MODE").gmode);
        assertEquals("Hard", text(t, R.id.txtGame));
        assertTrue(games(t), games(t).startsWith("Four Punch Combo ") && games(t).endsWith(" 4;"));

        View frame = ((ViewGroup) t.findViewById(R.id.layout_games)).getChildAt(0);
        tap(frame.findViewById(R.id.btnInfo));
        AnimationDrawable info = (AnimationDrawable) ((ImageView) t.findViewById(R.id.img_t_motion)).getDrawable();
        // The info animation has one frame more than the four motions of the first Hard game.
        assertEquals(4 + 1, info.getNumberOfFrames());

        for (int button : new int[] {R.id.btnPlay, R.id.btnContinue}) {
            tap(frame.findViewById(button));
            // Without a connected sensor, Play and Continue show this message instead of starting
            // a play screen; OK closes it and nothing starts.
            assertEquals("No sensor is connected.", ((TextView) latestDialog().findViewById(R.id.txt_message)).getText().toString());
            answer(R.id.btn_ok);
            assertNull(nextStarted(main));
        }
    }

    @Test
    public void rotatedMainScreenShowsItsPages() {
        addCurrentUser("kim@example.com", "Kim", "Female", "Novice");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup();
        idleFor(3000);
        // recreate() destroys and rebuilds the activity as a rotation does, so the pages must fill
        // again from stored data.
        MainActivity main = screen.recreate().get();
        idleFor(3000);
        assertEquals("Jab Straight 68 30 2;Jab Hook 81 30 2;", games(page(main, 0)));
    }

    @Test
    public void bModePageShowsTransactionAndBGames() {
        addCurrentUser("lee@example.com", "Lee", "Male", "Amateur");
        // The stored values come back as delay 2, sound Off, board 6 and round 4; the assertion
        // reads them in round, board, delay, sound order.
        KungfuModel.updateInfoInTransaction(app, "lee@example.com\\B_MODE", 2, false, 6, 4, 40);
        MainActivity main = main();
        click(main, R.id.btnMHome2);
        idleFor(1000);
        View b = page(main, 1);
        assertEquals(1, main.mPager.getCurrentItem());
        assertEquals("4 6 2 Off", text(b, R.id.txtRound) + " " + text(b, R.id.txtBoard) + " "
                + text(b, R.id.txtDelay) + " " + text(b, R.id.txtSound));
        assertEquals("Fist Punch 1 2;Palm Strike 2;", games(b));
    }

    @Test
    public void tSettingsAreSavedOnLeavingAndShownOnTPage() {
        addCurrentUser("kim@example.com", "Kim", "Female", "Novice");
        MainActivity main = main();
        View t = page(main, 0);
        TSettingActivity setting = openSetting(main, t.findViewById(R.id.layout_sound), TSettingActivity.class);
        assertEquals("On 3 sec Easy", setting.mSound.getText() + " " + setting.mDelay.getText() + " " + setting.mMode.getText());
        choose(setting, R.id.layout_sound, 1);
        choose(setting, R.id.layout_delay, 4);
        choose(setting, R.id.layout_mode, 1);
        setting.onBackPressed();
        assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
        back(main, setting);

        TransactionData saved = KungfuModel.getTransactions(app, "kim@example.com", "T_MODE");
        assertEquals("false 5 Standard", saved.sound + " " + saved.delay + " " + saved.gmode);
        assertEquals("5 Off Standard", text(t, R.id.txtDelay) + " " + text(t, R.id.txtSound) + " " + text(t, R.id.txtGame));
        assertTrue(games(t), games(t).startsWith("One Two Hook "));
    }

    @Test
    public void bSettingsAreSavedOnLeavingOnlyWhenChanged() {
        addCurrentUser("lee@example.com", "Lee", "Male", "Amateur");
        MainActivity main = main();
        main.mPager.setCurrentItem(1, false);
        idleFor(1000);
        View b = page(main, 1);
        BSettingActivity setting = openSetting(main, b.findViewById(R.id.layout_board), BSettingActivity.class);
        click(setting, R.id.btnLeft);
        // Leaving without a change returns RESULT_CANCELED and shows no toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
        assertNull(ShadowToast.getLatestToast());

        setting = openSetting(main, b.findViewById(R.id.layout_round), BSettingActivity.class);
        choose(setting, R.id.layout_sound, 1);
        choose(setting, R.id.layout_delay, 1);
        choose(setting, R.id.layout_board, 4);
        choose(setting, R.id.layout_round, 2);
        choose(setting, R.id.layout_playtime, 1);
        assertEquals("20 sec", setting.mPlayTime.getText().toString());
        click(setting, R.id.btnLeft);
        back(main, setting);

        TransactionData saved = KungfuModel.getTransactions(app, "lee@example.com", "B_MODE");
        // Sound item 1 stores false, delay item 1 stores 2, board item 4 stores 5, round item 2
        // stores 3 and play-time item 1 stores 20; delay, board and round each store one above the
        // chosen index.
        String values = "false 2 5 3 20";
        assertEquals(values, saved.sound + " " + saved.delay + " " + saved.board + " " + saved.round + " " + saved.playtime);
        TransactionData play = ((TechFragment) main.mAdapter.getItem(1)).mTransactionData;
        // The page's own TransactionData must change as well, not just the database row.
        assertEquals(values, play.sound + " " + play.delay + " " + play.board + " " + play.round + " " + play.playtime);
        assertEquals("Off 2 5 3", text(b, R.id.txtSound) + " " + text(b, R.id.txtDelay) + " "
                + text(b, R.id.txtBoard) + " " + text(b, R.id.txtRound));
    }

    @Test
    public void tPageFollowsTheCurrentUserSetInTheUserList() {
        addCurrentUser("kim@example.com", "Kim", "Female", "Novice");
        // The first user's T transaction is set to Hard, so the Easy shown at the end proves the
        // page switched users.
        KungfuModel.updateInfoInTransaction(app, "kim@example.com\\T_MODE", 3, true, "Hard");
        addUser("lee@example.com", "Lee", "Male", "Athlete");
        MainActivity main = main();
        View t = page(main, 0);
        click(main, R.id.btnMUsers);
        UserListActivity users = start(UserListActivity.class, nextStarted(main));
        // After Set on the first row and the handed-back result, the T page shows Easy and powers
        // above the first user's 68 and 81, so it has reloaded for a different user.
        users.mUserList.getChildAt(0).findViewById(R.id.btnSet).performClick();
        idle();
        users.finish();
        back(main, users);
        assertEquals("Easy", text(t, R.id.txtGame));
        assertEquals("Jab Straight 140 30 2;Jab Hook 168 30 2;", games(t));
    }
}
