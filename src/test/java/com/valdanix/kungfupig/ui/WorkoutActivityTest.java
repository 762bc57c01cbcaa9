/*
 * Stores three workouts for one user, two in T_MODE and one in B_MODE, with dates out of insertion
 * order. It reaches WorkoutActivity from the main screen's history button. Page 0 of its pager
 * lists the T_MODE workouts and page 1 the B_MODE ones, and a tap opens TResultActivity or
 * BResultActivity. Deleting a workout, either by long press or from a result screen, is checked in
 * the database, in the list, in the mode's transaction count and in the history's RESULT_DELETED
 * result.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.PersonalSetting;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.WorkoutData;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;

/** The workout history and the result screens it opens. */
public class WorkoutActivityTest extends AppTest {
    private static final String E = "kim@example.com";
    private WorkoutActivity history;

    /**
     * Every test starts on a history reached the way a user reaches it, by starting the intent
     * that MainActivity itself started.
     */
    @Before
    public void storeWorkouts() {
        addCurrentUser(E, "Kim", "Female", "Novice");
        store(workout("T_MODE", "w1", "20240101101500", "t_easy_1", "Jab Straight", "40/30", 70, 0, 0, 0, false));
        store(workout("T_MODE", "w2", "20240301101500", "t_easy_2", "Jab Hook", "100/90", 190, 25, 100, 90, true));
        store(workout("B_MODE", "w3", "20240201101500", "b_fist_1", "Fist Punch 1", "150;5/-1;-1/90;2/", 240, 20, 150, 90, false));
        MainActivity main = start(MainActivity.class, intent(MainActivity.class).putExtra("showmenu", true));
        idleFor(3000);
        click(main, R.id.btnMHistory1);
        history = start(WorkoutActivity.class, nextStarted(main));
        idleFor(2000);
    }

    /**
     * All workouts share the same limit power of 81, limit time of 30 and broken board count of 5,
     * and a tid made of the email and the mode joined by one backslash; only the arguments vary.
     */
    private static WorkoutData workout(String mode, String wid, String date, String gid, String title, String results,
            int total, int time, int max, int min, boolean success) {
        WorkoutData w = new WorkoutData();
        w.email = E;
        w.tmode = mode;
        w.tid = E + "\\" + mode;
        w.wid = wid;
        w.date = date;
        w.gid = gid;
        w.title = title;
        w.results = results;
        w.totalpower = total;
        w.playtime = time;
        w.maxpower = max;
        w.minpower = min;
        w.success = success;
        w.limitpower = 81;
        w.limittime = 30;
        w.brokenboard = 5;
        return w;
    }

    private void store(WorkoutData w) {
        assertTrue(KungfuModel.addWorkout(app, w, false) > -1);
    }

    /**
     * Switches the pager only when it is on another page and then waits for that page's fragment;
     * the list is read from the fragment's root view, so it shows that fragment's own adapter.
     */
    private ListView list(int page) {
        if (history.mPager.getCurrentItem() != page) {
            history.mPager.setCurrentItem(page, false);
            idleFor(1000);
        }
        return ((WorkoutFragment) history.mAdapter.getItem(page)).mRootView.findViewById(R.id.list_workout);
    }

    /** The texts of a row or a screen's views, joined by spaces. */
    private static String texts(View parent, int... ids) {
        StringBuilder s = new StringBuilder();
        // Each id must name a TextView in the parent, or the cast fails.
        for (int id : ids) s.append(s.length() > 0 ? " " : "").append(((TextView) parent.findViewById(id)).getText());
        return s.toString();
    }

    /** Taps a row of a history page; returns the result screen it starts. */
    private Intent tap(int page, int row) {
        ListView list = list(page);
        // Passes the row index as both position and id, so the workout the history opens is chosen
        // from that index.
        list.performItemClick(list.getChildAt(row), row, row);
        return nextStarted(history);
    }

    /** Holds a finger on a row past the long-press time, then lifts it. */
    private static void longPress(ListView list, int row) {
        // A point 5 pixels below the row's top and 10 from the left keeps both events inside that
        // row, and the up event's time of 1000 ms matches the idle between the two events.
        float y = list.getChildAt(row).getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        idleFor(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    /**
     * Ends every row with a semicolon, so an empty container gives an empty string and rows never
     * run together.
     */
    private static String rows(ViewGroup rows, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) s.append(texts(rows.getChildAt(i), ids)).append(';');
        return s.toString();
    }

    /** Deletes on a result screen (confirmed) and hands its result back to the history. */
    private void delete(Activity result, String wid) {
        click(result, R.id.btnRight);
        answer(R.id.btn_yes);
        assertTrue(result.isFinishing());
        assertEquals(MainActivity.RESULT_DELETED, shadowOf(result).getResultCode());
        assertNull(KungfuModel.getWorkout(app, wid));
        // Robolectric does not deliver the result screen's result, so it is handed over with that
        // screen's intent; the history must then pass RESULT_DELETED on as its own result.
        shadowOf(history).receiveResult(result.getIntent(), MainActivity.RESULT_DELETED, null);
        idle();
        assertEquals(MainActivity.RESULT_DELETED, shadowOf(history).getResultCode());
    }

    @Test
    public void historyListsNewestFirstOpensResultsAndDeletesOnLongPress() {
        // The later-dated workout, stored second, comes first; txt_value shows Pass for a
        // successful workout and Try again otherwise.
        ListView t = list(0);
        assertEquals("2024.03.01 AM 10:15 Jab Hook Pass;2024.01.01 AM 10:15 Jab Straight Try again;",
                rows(t, R.id.txt_date, R.id.txt_name, R.id.txt_value));
        // Row 1 is the older workout, so the intent must carry w1.
        Intent open = tap(0, 1);
        assertEquals(TResultActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("w1", ((WorkoutData) open.getSerializableExtra("workout")).wid);

        // A long press on the first row must not open a result screen; once confirmed, it deletes
        // w2.
        longPress(t, 0);
        assertNull(nextStarted(history));
        answer(R.id.btn_yes);
        assertNull(KungfuModel.getWorkout(app, "w2"));
        assertEquals(1, t.getAdapter().getCount());
        // The mode's transaction record counts workouts, and the deletion takes that count from 2
        // to 1.
        assertEquals(1, KungfuModel.getTransactions(app, E, "T_MODE").workouts);
        assertEquals(MainActivity.RESULT_DELETED, shadowOf(history).getResultCode());

        // B_MODE rows show the title and the broken-board count where T_MODE rows show a pass
        // text.
        assertEquals("Fist Punch 1 5;", rows(list(1), R.id.txt_name, R.id.txt_value));
        open = tap(1, 0);
        assertEquals(BResultActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("w3", ((WorkoutData) open.getSerializableExtra("workout")).wid);
    }

    @Test
    public void rotatedHistoryShowsItsPagesAndNoUserShowsNone() {
        // A second history is built and then recreated, as on rotation, to check that page 0 comes
        // back with both T_MODE workouts.
        ActivityController<WorkoutActivity> screen = Robolectric.buildActivity(WorkoutActivity.class, history.getIntent()).setup();
        idleFor(2000);
        history = screen.recreate().get();
        idleFor(2000);
        assertEquals(2, list(0).getAdapter().getCount());

        // With the setting cleared there is no current user, so the list gets no adapter at all
        // rather than an empty one.
        PersonalSetting.getInstance(app).clear(true);
        history = start(WorkoutActivity.class, history.getIntent());
        idleFor(2000);
        assertNull(list(0).getAdapter());
    }

    @Test
    public void tResultShowsWorkoutAndDeletesIt() {
        TResultActivity result = start(TResultActivity.class, tap(0, 0));
        // The pass point is the limit power of 81, and play time 25 and limit time 30 are shown as
        // 00:25 and 00:30.
        assertEquals("2024.03.01 AM 10:15 Jab Hook Pass 00:25 00:30 190 81 100 90 95", texts(result.getWindow().getDecorView(),
                R.id.txtDate, R.id.txtTitle, R.id.txtResult, R.id.txtTime, R.id.txtLimitTime, R.id.txtTotalPoint,
                R.id.txtPassPoint, R.id.txtMaxPower, R.id.txtMinPower, R.id.txtAvgPower));
        // The results 100/90 give one motion row per slash-separated value, and each row shows 60
        // as its recommended value.
        assertEquals("60 100;60 90;", rows(result.findViewById(R.id.layout_motions), R.id.txtRecommand, R.id.txtResult));

        delete(result, "w2");
        assertEquals("Jab Straight;", rows(list(0), R.id.txt_name));
        assertEquals(1, KungfuModel.getTransactions(app, E, "T_MODE").workouts);
    }

    @Test
    public void bResultShowsRoundsAndDeletesIt() {
        BResultActivity result = start(BResultActivity.class, tap(1, 0));
        // txtBoard shows the stored brokenboard of 5, and play time 20 is shown as 00:20.
        assertEquals("2024.02.01 AM 10:15 Fist Punch 1 5 00:20 240 150 90", texts(result.getWindow().getDecorView(),
                R.id.txtDate, R.id.txtTitle, R.id.txtBoard, R.id.txtTime, R.id.txtTotalPoint, R.id.txtMaxPower, R.id.txtMinPower));
        // The results string holds one power;boards pair per round, ended by slashes, and a pair
        // of -1 is shown as two dashes, as round 2 shows.
        assertEquals("1 150 5;2 - -;3 90 2;", rows(result.findViewById(R.id.layout_rounds), R.id.txtRound, R.id.txtPower, R.id.txtBoard));

        delete(result, "w3");
        // Deleting the only B_MODE workout leaves page 1 with an empty adapter, unlike the no-user
        // case, which has none, and brings the mode's count to 0.
        assertEquals(0, list(1).getAdapter().getCount());
        assertEquals(0, KungfuModel.getTransactions(app, E, "B_MODE").workouts);
    }
}
