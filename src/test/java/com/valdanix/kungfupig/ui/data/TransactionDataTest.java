/*
 * Pins TransactionData.getBrokenBoard, which maps a strike's power, a board count, a gender and a
 * grade to a pair: the boards broken and a level from 0 to 4. The first test checks each grade's
 * edge powers for both genders with ten boards. The second checks the level for a novice male at
 * smaller board counts.
 */
package com.valdanix.kungfupig.ui.data;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The B-mode rule: boards broken by a strike's power for a grade and gender, and the level of the break. */
public class TransactionDataTest {

	@Test
	public void eachGradeAndGenderHasItsOwnThresholds() {
		// grade, then per gender (male, female): the first threshold and the power that breaks all 10 boards
		Object[][] tables = {
				{ "Novice", 16, 76, 15, 71 }, { "Amateur", 22, 104, 20, 95 }, { "Trainee", 25, 158, 23, 145 },
				{ "Athlete", 30, 190, 27, 171 }, { "Master", 30, 190, 27, 171 } };
		for (Object[] t : tables) {
			for (int g = 0; g < 2; g++) {
				// Gender is given as MALE here and as Male below, so finding the male table must
				// not depend on letter case.
				String grade = (String) t[0], gender = g == 0 ? "MALE" : "Female", what = grade + " " + gender;
				int first = (Integer) t[1 + 2 * g], all = (Integer) t[2 + 2 * g];
				// With ten boards, one below the first threshold breaks nothing, the threshold
				// breaks one board at level 1, one below the top breaks nine at level 3, and the
				// top breaks all ten at level 4.
				assertArrayEquals(what, new int[] { 0, 0 }, TransactionData.getBrokenBoard(first - 1, 10, gender, grade));
				assertArrayEquals(what, new int[] { 1, 1 }, TransactionData.getBrokenBoard(first, 10, gender, grade));
				assertArrayEquals(what, new int[] { 9, 3 }, TransactionData.getBrokenBoard(all - 1, 10, gender, grade));
				assertArrayEquals(what, new int[] { 10, 4 }, TransactionData.getBrokenBoard(all, 10, gender, grade));
			}
		}
		assertArrayEquals(new int[] { 2, 1 }, TransactionData.getBrokenBoard(57, 10, "Male", "Athlete"));
	}

	@Test
	public void levelFollowsTheShareOfTheBoardsBroken() {
		// powers that break exactly 0..8 boards of a novice male
		int[] power = { 0, 16, 30, 41, 50, 58, 64, 68, 72 };
		// boards, broken, level
		int[][] cases = { { 2, 1, 3 }, { 3, 1, 2 }, { 3, 2, 3 }, { 4, 1, 1 }, { 4, 2, 2 }, { 4, 3, 3 }, { 5, 2, 2 }, { 6, 2, 1 },
				{ 7, 5, 3 }, { 8, 5, 2 }, { 8, 6, 3 }, { 9, 3, 1 }, { 9, 6, 2 }, { 10, 6, 2 }, { 10, 7, 3 } };
		// The broken count depends only on power, as long as it fits within the board count. The
		// level depends on both, and not as a plain ratio: 2 of 3 boards gives level 3, but 6 of 9
		// gives level 2.
		for (int[] c : cases)
			assertArrayEquals(c[0] + " boards", new int[] { c[1], c[2] }, TransactionData.getBrokenBoard(power[c[1]], c[0], "Male", "Novice"));
		// A power far past the top is capped at the board count, and breaking every board gives
		// level 4 at any count; 15, one below the novice male's first threshold of 16, breaks
		// none.
		assertArrayEquals(new int[] { 3, 4 }, TransactionData.getBrokenBoard(500, 3, "Male", "Novice"));
		assertArrayEquals(new int[] { 0, 0 }, TransactionData.getBrokenBoard(15, 3, "Male", "Novice"));
	}
}
