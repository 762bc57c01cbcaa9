/*
 * Holds one user's settings and totals for one technique mode, such as game mode, delay, sound,
 * board count, rounds, play time, workout count and best power, and is serializable so the whole
 * record can be passed around. Static helpers format birth dates and the sound flag, and map a
 * stored mode string back to the TECH_MODE enum. getBrokenBoard picks a threshold table by grade
 * and gender, counts the boards the power clears, and passes that count to getLevel for a level
 * from 0 to 4.
 */
package com.valdanix.kungfupig.ui.data;

import android.content.Context;

import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.ui.MainActivity;

import java.io.Serializable;

public class TransactionData implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set by getDefaultTransaction to the email, a backslash and the mode string; the other
	 * constructors leave it null.
	 */
	public String tid;		// transaction Id
	public String email;
	public String tmode;

	/**
	 * Starts at zero; only the copy constructor and the four-argument constructor set it.
	 */
	public int workouts=0;
	public int maxpower=0;
	public String gmode="Easy";
	/**
	 * The Config defaults here and on the next lines mean a new record starts from the app-wide
	 * settings.
	 */
	public int delay=Config.START_DELAY;
	public boolean sound=true;
	public int board=Config.BOARD;
	public int round=Config.ROUND;
	public int playtime=Config.PLAYTIME;


	
	public TransactionData() {}
	/**
	 * Copies field by field, so the strings are shared, which is harmless because strings are
	 * immutable.
	 */
	public TransactionData(TransactionData trans)
	{	tid			=trans.tid;						// transaction Id
		email		=trans.email;
		tmode		=trans.tmode;
		workouts 	=trans.workouts;
		maxpower 	=trans.maxpower;
		gmode 		=trans.gmode;
		delay 		=trans.delay;
		sound 		=trans.sound;
		board 		=trans.board;						// number of boards
		round 		=trans.round;
		playtime 	=trans.playtime;
	}
	/**
	 * tid stays null here, unlike in getDefaultTransaction.
	 */
	public TransactionData(String email, String techmode) { this.email = email; tmode = techmode; }
	public TransactionData(String email, String techmode, int workout, int power)
	{	this.email = email;
		tmode  = techmode;
		workouts	=workout;
		maxpower	=power;
	}

	public static String getBirthDate(Context context, String birth)
	{
		String retval=null;
		// Only an 8-character yyyyMMdd string is formatted; null or any other length gives null,
		// and non-digit characters make parseInt throw NumberFormatException. Example: "19900512"
		// passes 1990, 5 and 12 to the format_day resource pattern.
		if (birth != null && birth.length() == 8)
		{
			String year = birth.substring(0, 4);
			String month = birth.substring(4, 6);
			String day = birth.substring(6, 8);
			retval = String.format(context.getString(R.string.format_day), Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
		}
		return retval;
	}
	
	// To create default transaction (TransactionData) for the given user and technique mode
	public static TransactionData getDefaultTransaction(String email, MainActivity.TECH_MODE tech)
	{
		TransactionData retval 	= new TransactionData();				// transaction key = <email, transactionmode>		
		// "\\" is a single backslash in Java, so the key is the email, one backslash, then the
		// mode string.
		retval.tid 				= email+"\\"+tech.toString();
		retval.email 			= email;
		retval.tmode 			= tech.toString();
		return retval;
	}
	
	public static MainActivity.TECH_MODE getTechMode(String tmode)
	{
		MainActivity.TECH_MODE retval = MainActivity.TECH_MODE.TECHOMODE_NONE;
		for(MainActivity.TECH_MODE mode : MainActivity.TECH_TYPES)
		{
			// Matching ignores case, and equalsIgnoreCase returns false for null, so a null or
			// unknown string falls through to TECHOMODE_NONE.
			if (mode.toString().equalsIgnoreCase(tmode))
			{
				retval = mode;
				break;
			}
		}
		return retval;
	}

	public static String getSoundtoString(Context context, boolean sound)
	{
		String retVal;
		if (sound)
		{
			retVal = context.getString(R.string.on);
		}
		else
		{
			retVal = context.getString(R.string.off);
		}
		return retVal;
	}

	// Returns {number of broken boards, level} for the given power
	public static int[] getBrokenBoard(int power, int board, String gender, String grade)
	{
		boolean isMale;

		int[] result = new int[2];
		// gender and grade must be non-null. Any gender other than "male" (any case) uses the
		// female table, and an unknown grade falls back to the athlete tables.
		isMale = gender.equalsIgnoreCase("male");
		float[] p;

		if (grade.equalsIgnoreCase("novice"))
		{
			p = isMale?novice_male:novice_female;
		}
		else if (grade.equalsIgnoreCase("amateur"))
		{
			p = isMale?amateur_male:amateur_female;
		}
		else if (grade.equalsIgnoreCase("trainee"))
		{
			p = isMale?trainee_male:trainee_female;
		}
		else if (grade.equalsIgnoreCase("Athlete"))
		{
			p = isMale?athlete_male:athlete_female;
		}
		else
		{
			p = isMale?athlete_male:athlete_female;
		}

		int hit = 0;
		// Scans from the highest board down and stops at the first threshold the power reaches, so
		// hit is the largest count whose threshold is met; each table rises strictly, which this
		// relies on. board must be 0 to 10 because each table holds ten values, and 0 skips the
		// loop and gives hit 0. Example: novice male, board 5, power 45: 57.31 and 49.84 fail and
		// 40.63 passes, so hit is 3 and getLevel(3, 5) gives 2.
		for(int i=board-1; i>=0; i--)
		{
			if (power >= p[i])
			{
				hit = i+1;
				break;
			}
		}
		result[0] = hit;
		result[1] = getLevel(hit, board);

		return result;
	}

	// Maps the number of broken boards out of the total to a level from 0 to 4
	private static int getLevel(int hit, int board)
	{
		int level = 0;
		// For any board count, no hit is level 0 and every board broken is level 4. In between,
		// each count from 2 to 10 has its own mapping to 1–3, and any other count returns 0.
		if (hit == 0)
		{
			return level;
		}
		else if (hit == board)
		{
			level = 4;
			return level;
		}
		// With 2 boards, one hit is level 3, so level 1 and level 2 never occur here.
		if (board == 2)
		{
			if (hit==1) level=3;
			return level;
		}
		else if (board==3)
		{
			if (hit==2) level=3;
			else if (hit==1) level=2;
			return level;
		}
		else if (board==4)
		{
			if (hit==3) level=3;
			else if (hit==2) level=2;
			else if (hit==1) level=1;
			return level;
		}
		else if (board==5)
		{
			if (hit==4) level=3;
			else if (hit==3) level=2;
			else if (hit==2) level=2;
			else if (hit==1) level=1;
			return level;
		}
		else if (board==6)
		{
			if (hit==5) level=3;
			else if (hit==4) level=2;
			else if (hit==3) level=2;
			else if (hit==2) level=1;
			else if (hit==1) level=1;
			return level;
		}
		else if (board==7)
		{
			if (hit==6) level=3;
			else if (hit==5) level=3;
			else if (hit==4) level=2;
			else if (hit==3) level=2;
			else if (hit==2) level=1;
			else if (hit==1) level=1;
			return level;
		}
		else if (board==8)
		{
			if (hit==7) level=3;
			else if (hit==6) level=3;
			else if (hit==5) level=2;
			else if (hit==4) level=2;
			else if (hit==3) level=2;
			else if (hit==2) level=1;
			else if (hit==1) level=1;
			return level;
		}
		else if (board==9)
		{
			if (hit==8) level=3;
			else if (hit==7) level=3;
			else if (hit==6) level=2;
			else if (hit==5) level=2;
			else if (hit==4) level=2;
			else if (hit==3) level=1;
			else if (hit==2) level=1;
			else if (hit==1) level=1;
			return level;
		}
		else if (board==10)
		{
			if (hit==9) level=3;
			else if (hit==8) level=3;
			else if (hit==7) level=3;
			else if (hit==6) level=2;
			else if (hit==5) level=2;
			else if (hit==4) level=2;
			else if (hit==3) level=1;
			else if (hit==2) level=1;
			else if (hit==1) level=1;
			return level;
		}
		return level;
	}

	// Power thresholds for breaking 1..10 boards, per grade and gender
	private static final float[] novice_female 	= {15f, 27.6f, 38.09f, 46.72f, 53.73f, 59.32f, 63.67f, 66.94f, 69.28f, 70.82f};
	private static final float[] novice_male 	= {16f, 29.44f, 40.63f, 49.84f, 57.31f, 63.27f, 67.91f, 71.4f, 73.9f, 75.55f};

	private static final float[] amateur_female = {20f, 36.8f, 50.78f, 62.3f, 71.64f, 79.09f, 84.89f, 89.26f, 92.38f, 94.43f};
	private static final float[] amateur_male 	= {22f, 40.48f, 55.86f, 68.52f, 78.8f, 87.0f, 93.38f, 98.18f, 101.62f, 103.88f};

	private static final float[] trainee_female	= {23f, 43.7f, 62.27f, 78.88f, 93.67f, 106.78f, 118.35f, 128.49f,  137.33f, 144.96f};
	private static final float[] trainee_male 	= {25f, 47.5f, 67.69f, 85.74f, 101.81f, 116.07f, 128.64f, 139.67f,  149.27f, 157.56f};

	private static final float[] athlete_female	= {27f, 51.3f, 73.1f, 92.6f, 109.96f, 125.35f, 138.93f, 150.84f,  161.21f, 170.17f};
	private static final float[] athlete_male 	= {30f, 57f, 81.23f, 102.89f, 122.18f, 139.28f, 154.37f, 167.6f,  179.12f, 189.07f};

}
