/*
 * Serializable entry for one motion, with its suggested point and its achieved point.
 */
package com.valdanix.kungfupig.ui.data;

import java.io.Serializable;

public class MotionData implements Serializable {

	public String motion;	
	public int recommand_point = 0;	
	public int result_point = 0;
	public String image;
	/**
	 * Only motions with this flag set are kept by MotionListAdaptor.setData.
	 */
	public boolean defaultAction = false;
	public boolean largeImg = false;	

	public MotionData() {
		super();
	}
	
	public MotionData(String m, int recommand, int result) {
		super();
		this.motion = m;
		this.recommand_point = recommand;
		this.result_point = result;
	}
}
