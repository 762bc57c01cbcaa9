/*
 * Records one workout as WorkoutListAdaptor shows it: owner, mode, a date in yyyyMMddHHmmss form,
 * power and time figures, broken boards, a pass flag and titles in two languages.
 */
package com.valdanix.kungfupig.ui.data;

import java.io.Serializable;

public class WorkoutData implements Serializable
{
	private static final long serialVersionUID = -1778461720402168768L;
	public String gid;
	public String email;
	public String tmode;
	public String wid;
	public String date;
	public int totalpower=0;
	public int playtime=0;
	public int maxpower=0;
	public int minpower=0;
	public int limitpower=0;
	public int limittime = 0;
	public int brokenboard=0;			// broken board
	public boolean success;
	public String results;
	public String title;
	public String zh_title;
	public String tid;
	public String resultMessage;

	public WorkoutData() { }
				
}
