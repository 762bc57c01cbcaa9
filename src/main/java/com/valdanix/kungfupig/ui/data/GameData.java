/*
 * Describes one game: its identifiers and text, its motions, and its pass conditions.
 * getPassCondition(weight, gender, grade) picks the condition for a user, copies its time and
 * power into pc_time and pc_power, and remembers the user values so compareUserCondition can later
 * check whether they are still current.
 */
package com.valdanix.kungfupig.ui.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class GameData implements Serializable {
	
	public String gid;	
	public String name;	
	public String title;	
	public String image;
	public String name_zh;
	
	/**
	 * Stay 0 until getPassCondition finds a matching or default condition.
	 */
	public int pc_time = 0;
	public int pc_power = 0;

	public String userWeight = "";
	public String userGrade = "";
	public String userGender = "";

	public ArrayList<MotionData> mMotions;
	public ArrayList<PassConditionData> mPCs;
	
	public GameData() {
		super();
		mMotions = new ArrayList<MotionData>();
		mPCs = new ArrayList<PassConditionData>();
	}
	
	public void addMotion(MotionData m) {
		mMotions.add(m);
	}

	public void addMotion(String m, int point) {
		// The result point starts at 0.
		MotionData data = new MotionData(m, point, 0);
		mMotions.add(data);
	}

	public MotionData getMotion(int index) {
		return mMotions.get(index);
	}
	
	public int getMotionCount() {
		return mMotions.size();
	}

	public void addPassCondition(PassConditionData pc) {
		mPCs.add(pc);
	}

	public PassConditionData getPassCondition(int index) {
		return mPCs.get(index);
	}
	
	public int getPassConditionCount() {
		return mPCs.size();
	}

	/**
	 * The first default condition is kept as a fallback, and the first non-default condition that
	 * matches ends the search. Example: for the list [default (power 50), female grade 1, male
	 * grade 1] and a male grade 1 user, the third entry is chosen. If nothing matches and there is
	 * no default, pc_time and pc_power keep their old values.
	 */
	public void getPassCondition(String weight, String gender, String grade) {
		PassConditionData okPC = null;
		userWeight = weight;
		userGender = gender;
		userGrade = grade;
		Iterator<PassConditionData> itr = mPCs.iterator();
		while(itr.hasNext()) {
			PassConditionData pc = itr.next();
			if (okPC == null && pc.defaultPC) {
				okPC = pc;
			} else if (!pc.defaultPC && pc.compareToUser(userWeight, gender, grade)) {
				okPC = pc;
				break;
			}
		}
		if (okPC != null) {
			pc_power = okPC.power;
			pc_time = okPC.time;
		}
	}

	/**
	 * Weight is compared case-sensitively, and gender and grade ignoring case, against the values
	 * from the last getPassCondition call.
	 */
	public boolean compareUserCondition(String weight, String gender, String grade) {
		return (weight.equals(userWeight) && gender.equalsIgnoreCase(userGender) 
				&& grade.equalsIgnoreCase(userGrade));
	}
}
