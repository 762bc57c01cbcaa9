/*
 * Holds one user's profile as public string fields, serializable so it can be passed around, with
 * copy and bulk-set helpers, a birth-date formatter and a field-by-field comparison that ignores
 * case.
 */
package com.valdanix.kungfupig.ui.data;

import android.content.Context;

import com.valdanix.kungfupig.R;

import java.io.Serializable;

public class UserData implements Serializable
{
	public String email;
	public String name;
	public String weight;
	public String profile;		// photo filename
	public String backProfile;
	public String grade;
	public String gender;
	public String birth;
	
	
	
	public UserData() { super(); }
	/**
	 * The single-argument form also uses the email as the display name.
	 */
	public UserData(String email) { this.email=email; name=email; }
	
	public UserData(String email, String name, String gender, String weight, String birth, String profile, String grade, String backProfile)
	{	
		this.email 	    = email;	
		this.name 	    = name;
		this.gender     = gender;
		this.weight     = weight;
		this.profile    = profile;
		this.grade      = grade;
		this.birth      = birth;
		this.backProfile	=	backProfile;

	}

	/**
	 * Copies each field reference, including backProfile; setData(UserData) does the same on an
	 * existing object.
	 */
	public UserData(UserData user)
	{
		email 			= user.email;
		name 			= user.name;
		weight  		= user.weight;
		profile 		= user.profile;
		grade 			= user.grade;
		gender 			= user.gender;
		birth 			= user.birth;
		backProfile		= user.backProfile;
	}
	
	public void setData(final UserData user)
	{
		this.email = user.email;
		name 	= user.name;
		weight 	= user.weight;
		profile = user.profile;
		grade 	= user.grade;
		gender 	= user.gender;
		birth 	= user.birth;
		backProfile	=	user.backProfile;
		
	}
	
	public void setData(String email, String name, String gender, String weight, String birth, String profile, String grade, String backProfile)
	{
		this.email = email;
		this.name = name;
		this.gender = gender;
		this.weight = weight;
		this.profile = profile;
		this.grade = grade;
		this.birth = birth;
		this.backProfile	=	backProfile;
	}
	
	public static String getBirthDate(Context context, String birth)
	{
		String retval=null;
		// Needs an 8-character yyyyMMdd string: null or other lengths give null, and non-digits
		// make parseInt throw. It uses the format_day2 resource, not the format_day used by
		// TransactionData.
		if (birth != null && birth.length() == 8)
		{
			String year = birth.substring(0, 4);
			String month = birth.substring(4, 6);
			String day = birth.substring(6, 8);
			retval = String.format(context.getString(R.string.format_day2), Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
		}
		return retval;
	}
	
	
	/**
	 * Returns true only when email, name, profile, grade, gender, birth and weight all match
	 * ignoring case; backProfile is not compared. A null field on this object throws
	 * NullPointerException, while a null field on the argument just gives false.
	 */
	public boolean compareTo(UserData user)
	{
		return email.equalsIgnoreCase(user.email) && name.equalsIgnoreCase(user.name) && profile.equalsIgnoreCase(user.profile) && grade.equalsIgnoreCase(user.grade) && 
				gender.equalsIgnoreCase(user.gender) && birth.equalsIgnoreCase(user.birth) && weight.equalsIgnoreCase(user.weight);
	}
	
}
