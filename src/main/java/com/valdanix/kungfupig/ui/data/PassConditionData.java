/*
 * One pass condition: a weight range, gender, grade, and the time and power required.
 * compareToUser matches on gender and grade ignoring case, and does not read the weight argument.
 */
package com.valdanix.kungfupig.ui.data;

import java.io.Serializable;

public class PassConditionData implements Serializable {
	public boolean defaultPC = false;
	public int min_weight;	
	public int max_weight;	
	public String gender;	
	public String grade;
	public int time;
	public int power;
	
	public boolean compareToUser(String weight, String gender, String grade) {
		boolean ok = false;
		if (this.gender.equalsIgnoreCase(gender) && this.grade.equalsIgnoreCase(grade)) {
				ok = true;
		}
		return ok;
	}
}
