/*
 * Keeps a growable list of WorkoutData that starts empty on construction; addWorkout appends, and
 * readers get the count, an item by index, or the live list itself.
 */
package com.valdanix.kungfupig.ui.data;

import java.util.ArrayList;

public class WorkoutListData
{
	protected ArrayList<WorkoutData> mWorkoutList;

	public WorkoutListData()
	{
		init();
	}

	protected void init()
	{
		mWorkoutList = new ArrayList<WorkoutData>();
	}

	public void addWorkout(WorkoutData Workout)
	{
		// Recreates the list if a subclass init left it null.
		if (mWorkoutList == null)
		{
			mWorkoutList = new ArrayList<WorkoutData>();
		}
		mWorkoutList.add(Workout);
	}

	public ArrayList<WorkoutData>  getWorkoutDataList()
	{
		return mWorkoutList;
	}

	public int getCount()
	{
		return (mWorkoutList != null) ? mWorkoutList.size() : 0;
	}

	public WorkoutData getWorkoutData(int index)
	{
		// An out-of-range index throws IndexOutOfBoundsException.
		return (mWorkoutList != null) ? mWorkoutList.get(index) : null;
	}
}
