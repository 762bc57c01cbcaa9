/*
 * Plays the T-mode and B-mode screens end to end. A user and a transaction are stored, the main
 * screen connects to a StandInSensor, and a game is opened from a pager page. Strikes are then
 * sent until the result is saved to KungfuModel and shown in a dialog. The sounds setup counts
 * media preparation and start events in the shared prepared and started fields. Each test keeps
 * the same order: connect, open the game, close the help overlay, wait out the countdown, strike,
 * then wait for the result; continue-mode runs check that nothing is saved.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.sensor.StandInSensor;
import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.TransactionData;
import com.valdanix.kungfupig.ui.data.WorkoutData;
import com.valdanix.kungfupig.ui.data.WorkoutListData;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The T-mode and B-mode play screens, struck through the stand-in sensor; their pass and result rules. */
public class PlayTest extends AppTest {
	/**
	 * E is the user email that also prefixes transaction ids, and A is the sensor address that
	 * every strike is sent from.
	 */
	static final String E = "kim@example.com", A = "AA:BB:CC:DD:EE:01";
	StandInSensor sensor;
	int prepared, started;

	@Before
	public void sounds() {
		// Every media source gets a 1000 ms duration. prepared counts each source set up and
		// started counts each one that plays past 1 ms, which the B-mode test reads to confirm
		// that sounds were used.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			prepared++;
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			info.scheduleEventAtOffset(1, (mp, shadow) -> started++);
			return info;
		});
	}

	/** The main screen with the stand-in sensor found and connected through its menu row. */
	private MainActivity connectedMain() {
		sensor = StandInSensor.on(app);
		sensor.add("KFP Sensor", A);
		MainActivity main = start(MainActivity.class, intent(MainActivity.class));
		// Three seconds pass before the sensor advertises. The first row of the device list it
		// fills is then connected.
		idleFor(3000);
		sensor.advertise();
		idle();
		((ViewGroup) main.findViewById(R.id.layout_Mbluetooth)).getChildAt(0).findViewById(R.id.btnConnect).performClick();
		idle();
		assertTrue(main.isBLEConnected());
		return main;
	}

	/** Taps play (or continue, then OK) on a game of a main screen page and opens the play screen it asks for. */
	private <T extends Activity> T openGame(MainActivity main, int page, int game, boolean continueMode, Class<T> screen) {
		// The page is set without smooth scrolling and given a second so its fragment view exists
		// before the game frame, picked by index among the layout_games children, is read.
		main.mPager.setCurrentItem(page, false);
		idleFor(1000);
		View frame = ((ViewGroup) main.mAdapter.getItem(page).getView().findViewById(R.id.layout_games)).getChildAt(game);
		frame.findViewById(continueMode ? R.id.btnContinue : R.id.btnPlay).performClick();
		idle();
		// Continue mode asks for confirmation first, and answering yes is what starts the play
		// screen.
		if (continueMode) answer(R.id.btn_yes);
		Intent intent = nextStarted(main);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	private void strike(int... powers) {
		for (int power : powers) {
			sensor.strike(A, power);
			idle();
		}
	}

	/** Lets real time pass (play screens tick on a java.util.Timer) until the screen is done with what is awaited. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs up to 100 rounds of a 100 ms sleep plus a 100 ms idle, about 10 s of real time,
		// then fails if the condition still does not hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idleFor(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void countDown(Activity play) throws InterruptedException {
		waitFor(() -> play.findViewById(R.id.layout_delay).getVisibility() == View.GONE);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		return ((TextView) latestDialog().findViewById(R.id.txt_message)).getText().toString();
	}

	private WorkoutData lastWorkout(String mode) {
		// Transaction ids are the email, a backslash and the mode. Index 0 is the newest workout,
		// which the B-mode retry check of maxpower 30 relies on.
		WorkoutListData list = KungfuModel.getWorkouts(app, E + "\\" + mode);
		return list.getCount() == 0 ? null : list.getWorkoutData(0);
	}

	@Test
	public void tModeGameIsStruckSavedAndShown() throws Exception {
		addCurrentUser(E, "Kim", "Male", "Novice");
		KungfuModel.updateInfoInTransaction(app, E + "\\T_MODE", 1, true, "Easy");
		TPlayActivity play = openGame(connectedMain(), 0, 0, false, TPlayActivity.class);
		assertEquals(View.VISIBLE, play.findViewById(R.id.layout_t_help).getVisibility());
		click(play, R.id.help_t_close);
		// Closing the help marks it as seen in HELP_PREF, and the countdown overlay shows next.
		assertTrue(app.getSharedPreferences("HELP_PREF", 0).getBoolean("help_tmode", false));
		assertEquals(View.VISIBLE, play.findViewById(R.id.layout_delay).getVisibility());
		countDown(play);

		// A pause between the strikes goes on from the second motion.
		strike(70);
		click(play, R.id.btnPause);
		click(play, R.id.btnPlay);
		strike(50);
		// The total sums the strikes, 70 + 50 = 120. results keeps each one as 70/50/, and the
		// transaction's maxpower keeps the single strongest, 70.
		assertEquals("120", text(play, R.id.txtTotalPoint));
		idleFor(1500);
		WorkoutData w = lastWorkout("T_MODE");
		assertTrue(w.success);
		assertEquals(120, w.totalpower);
		assertEquals("70/50/", w.results);
		TransactionData t = KungfuModel.getTransactions(app, E, "T_MODE");
		assertEquals(1, t.workouts);
		assertEquals(70, t.maxpower);
		assertTrue(dialogMessage().contains(play.getString(R.string.pass)));
		answer(R.id.btn_no);
		// Declining to play again opens the result screen for the same saved workout.
		Intent result = nextStarted(play);
		assertEquals(TResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(w.wid, ((WorkoutData) result.getSerializableExtra("workout")).wid);
	}

	@Test
	public void tModePassNeedsThePowerWithinTheTime() throws Exception {
		addCurrentUser(E, "Kim", "Male", "Novice");
		KungfuModel.updateInfoInTransaction(app, E + "\\T_MODE", 1, true, "Easy");
		connectedMain();
		GameData game = MainActivity.getGameData(app, "t_easy_1");
		game.getPassCondition("60 kg", "Male", "Novice");
		// The pass time is cut to 1, so even a strike of the full pass power is saved as a failure
		// with the try-again message.
		game.pc_time = 1;
		TPlayActivity play = start(TPlayActivity.class, intent(TPlayActivity.class)
				.putExtra("transaction", KungfuModel.getTransactions(app, E, "T_MODE")).putExtra("game", game));
		click(play, R.id.help_t_close);
		countDown(play);
		strike(game.pc_power);
		waitFor(() -> KungfuModel.getTransactions(app, E, "T_MODE").workouts == 1);
		idleFor(1000);
		WorkoutData w = lastWorkout("T_MODE");
		assertEquals(game.pc_power, w.totalpower);
		assertFalse(w.success);
		assertTrue(dialogMessage().contains(play.getString(R.string.try_again)));

		// A weaker retry fails on power and leaves the transaction's best power as it was.
		answer(R.id.btn_yes);
		countDown(play);
		// The two strikes sum to just below pc_power (for 100, 49 + 50 = 99) and each is weaker
		// than the earlier strike, so the best power stays pc_power.
		strike(game.pc_power / 2 - 1, game.pc_power / 2);
		idleFor(1500);
		assertFalse(lastWorkout("T_MODE").success);
		TransactionData t = KungfuModel.getTransactions(app, E, "T_MODE");
		assertEquals(2, t.workouts);
		assertEquals(game.pc_power, t.maxpower);
	}

	@Test
	public void tModeContinueModeRunsRoundsWithoutSaving() throws Exception {
		addCurrentUser(E, "Kim", "Male", "Novice");
		KungfuModel.updateInfoInTransaction(app, E + "\\T_MODE", 1, true, "Easy");
		TPlayActivity play = openGame(connectedMain(), 0, 0, true, TPlayActivity.class);
		click(play, R.id.help_t_close);
		countDown(play);
		strike(70, 50);
		idleFor(1500);
		// A passed round flashes PASS, then clears and resets the total to 0 for the next round,
		// so a strike of 30 then shows alone.
		assertEquals(play.getString(R.string.pass).toUpperCase(), text(play, R.id.continueMode_result));
		waitFor(() -> text(play, R.id.continueMode_result).isEmpty());
		assertEquals("0", text(play, R.id.txtTotalPoint));
		strike(30);
		assertEquals("30", text(play, R.id.txtTotalPoint));
		assertNull(lastWorkout("T_MODE"));
		assertEquals(0, KungfuModel.getTransactions(app, E, "T_MODE").workouts);
	}

	@Test
	public void bModeStrikesBreakBoardsForTheUserAndAreSaved() throws Exception {
		addCurrentUser(E, "Kim", "Female", "Amateur");
		KungfuModel.updateInfoInTransaction(app, E + "\\B_MODE", 1, true, 3, 2, 30);
		BPlayActivity play = openGame(connectedMain(), 1, 1, false, BPlayActivity.class);
		assertEquals(View.VISIBLE, play.findViewById(R.id.layout_b_help).getVisibility());
		click(play, R.id.help_b_close);
		idleFor(2000);
		assertEquals(3, ((ViewGroup) play.findViewById(R.id.layout_songpan)).getChildCount());
		countDown(play);

		strike(40);
		// Each strike maps to a number of boards, 40 giving 2 and 60 giving 3 here, so the count
		// reads 2 and then 5.
		assertEquals("2", text(play, R.id.txtBoard));
		assertEquals("1", text(play, R.id.txtRound));
		strike(60);
		assertEquals("5", text(play, R.id.txtBoard));
		// Leaving and coming back before the result is due still saves and shows it.
		new Instrumentation().callActivityOnPause(play);
		new Instrumentation().callActivityOnResume(play);
		idleFor(2500);
		WorkoutData w = lastWorkout("B_MODE");
		assertTrue(w.success);
		assertEquals(5, w.brokenboard);
		// results store power;boards for each strike, and the minimum, maximum and total come from
		// the powers: 40 and 60 give min 40, max 60 and total 100.
		assertEquals("40;2/60;3/", w.results);
		assertEquals(60, w.maxpower);
		assertEquals(40, w.minpower);
		assertEquals(100, w.totalpower);
		TransactionData t = KungfuModel.getTransactions(app, E, "B_MODE");
		assertEquals(1, t.workouts);
		assertEquals(60, t.maxpower);
		assertTrue(prepared > 0 && started > 0);
		answer(R.id.btn_no);
		assertEquals(BResultActivity.class.getName(), nextStarted(play).getComponent().getClassName());
	}

	@Test
	public void bModeRoundsWithoutStrikeAreKeptAsMinusOne() throws Exception {
		addCurrentUser(E, "Kim", "Female", "Amateur");
		KungfuModel.updateInfoInTransaction(app, E + "\\B_MODE", 1, true, 3, 3, 3);
		BPlayActivity play = openGame(connectedMain(), 1, 0, false, BPlayActivity.class);
		// Game 0 on this page has no layout_songpan_top.
		assertNull(play.findViewById(R.id.layout_songpan_top));
		click(play, R.id.help_b_close);
		idleFor(2000);
		assertEquals(3, ((ViewGroup) play.findViewById(R.id.layout_songpan)).getChildCount());
		countDown(play);
		strike(40);
		// After a strike the board row hides for at least 500 ms and is back by 1100 ms. The retry
		// waits 1100 ms between strikes for the same reason.
		idleFor(500);
		assertEquals(View.GONE, play.findViewById(R.id.layout_songpan).getVisibility());
		idleFor(600);
		assertEquals(View.VISIBLE, play.findViewById(R.id.layout_songpan).getVisibility());
		strike(20);
		// The third round gets no strike and runs until the clock reads 00:00, so it is stored as
		// -1;-1. It adds nothing to the boards (2 + 1 = 3) or to the powers (total 60, min 20).
		waitFor(() -> text(play, R.id.txtPlay).equals("00:00"));
		idleFor(2500);
		WorkoutData w = lastWorkout("B_MODE");
		assertFalse(w.success);
		assertEquals("40;2/20;1/-1;-1/", w.results);
		assertEquals(3, w.brokenboard);
		assertEquals(40, w.maxpower);
		assertEquals(20, w.minpower);
		assertEquals(60, w.totalpower);

		// A weaker retry leaves the transaction's best power as it was.
		answer(R.id.btn_yes);
		// Playing again waits 2 s for the boards, as on the first start.
		idleFor(2000);
		countDown(play);
		strike(30);
		idleFor(1100);
		strike(20);
		waitFor(() -> KungfuModel.getTransactions(app, E, "B_MODE").workouts == 2);
		assertEquals(30, lastWorkout("B_MODE").maxpower);
		assertEquals(40, KungfuModel.getTransactions(app, E, "B_MODE").maxpower);
	}

	@Test
	public void bModeContinueModeKeepsBreakingWithoutSaving() throws Exception {
		addCurrentUser(E, "Kim", "Female", "Amateur");
		KungfuModel.updateInfoInTransaction(app, E + "\\B_MODE", 1, true, 3, 2, 30);
		BPlayActivity play = openGame(connectedMain(), 1, 1, true, BPlayActivity.class);
		click(play, R.id.help_b_close);
		idleFor(2000);
		countDown(play);
		// Continue mode keeps adding boards, 2 + 3 + 2 = 7, yet nothing is saved after the result
		// delay.
		strike(40, 60, 40);
		assertEquals("7", text(play, R.id.txtBoard));
		idleFor(2500);
		assertNull(lastWorkout("B_MODE"));
		assertEquals(0, KungfuModel.getTransactions(app, E, "B_MODE").workouts);
	}
}
