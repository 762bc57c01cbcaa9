/*
 * Holds static settings: the reference image size, game timing, round and power constants, asset
 * paths for the game definitions and sounds, and two mutable flags. The mutable flags are not
 * final and are shared by every class that reads them.
 */
package com.valdanix.kungfupig.ui.data;

public class Config {
	private final static String TAG = "Config";
	
/**
 * Not final, so it can be changed at run time, and the change is seen everywhere.
 */
public static boolean enableBLS = true;
	
	
//++ for screen	
	public static final int IMAGE_WIDTH = 750;
	/**
	 * Reference image size in pixels. MotionListAdaptor divides IMAGE_WIDTH by the item height to
	 * get the decode sample size.
	 */
	public static final int IMAGE_HEIGHT = 750;

//** Game Configuration
	public static final String GAMEMODE = "Easy";
	public static final int START_DELAY = 3;
	public static final int PLAYTIME = 30;
	public static final int ROUND = 10;
	public static final int BOARD = 10;
	public static final int BROKEN_POWER = 15;

	/**
	 * Three rising power thresholds: 50, 100 and 150.
	 */
	public static final int POWER_LEVEL_1 = 50;
	public static final int POWER_LEVEL_2 = 100;
	public static final int POWER_LEVEL_3 = 150;
	
//++Game definition files	
	public static final String B_GAME = "bgame/bgame.xml";
	/**
	 * The T game has one definition file for each of three difficulties, while the B game has a
	 * single file.
	 */
	public static final String T_GAME_EASY = "tgame/tgame_easy.xml";
	public static final String T_GAME_NORMAL = "tgame/tgame_standard.xml";
	public static final String T_GAME_HARD = "tgame/tgame_hard.xml";
	
//++For language
	public static final String CHINESE = "zh";
	
	public static final String PREFIX_ASSET = "asset://";	// Prefix for accessing local file
	public static final boolean SOUND_ONOFF = true;
	/**
	 * Mutable static counter shared across the whole process.
	 */
	public static int count = 0;
	
	public static final String SOUND_HIT1 = "sound/hit1.mp3";
	public static final String SOUND_HIT2 = "sound/hit2.mp3";
	public static final String SOUND_HIT3 = "sound/hit3.mp3";
	public static final String SOUND_HIT4 = "sound/hit4.mp3";
	
	public static final String SOUND_START_1 = "sound/start1.mp3";
	public static final String SOUND_START_2 = "sound/start2.mp3";
	public static final String SOUND_START_3 = "sound/start3.mp3";
	
	public static final String SOUND_T_FAILED = "sound/failed.mp3";
	public static final String SOUND_T_SUCCESS = "sound/success.mp3";
	
	public static final String SOUND_B_START = "sound/b_start.wav";
	public static final String SOUND_T_START = "sound/t_start.wav";
	public static final String SOUND_B_END = "sound/b_end.mp3";
}
