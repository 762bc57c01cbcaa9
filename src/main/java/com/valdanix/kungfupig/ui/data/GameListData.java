/*
 * Holds one mode's list of GameData with its title and image; the count and index lookups return 0
 * and null when the list is null.
 */
package com.valdanix.kungfupig.ui.data;

import java.util.ArrayList;

public class GameListData {
	public String gmode;
	public String title;
	public String image;
	
	protected ArrayList<GameData> mGameList;
	
	public GameListData() {
		super();
		init();
	}
	
	protected void init() {
		mGameList = new ArrayList<GameData>();
	}
	
	/**
	 * Recreates the list if it is null, for example when a subclass's init did not create it.
	 */
	public void addGame(GameData Game) {
		if (mGameList == null)
			mGameList = new ArrayList<GameData>();
		mGameList.add(Game);
	}

	public ArrayList<GameData> getGameDataList() {
		return mGameList;
	}
	
	public int getCount() {
		return (mGameList != null) ? mGameList.size() : 0;
	}

	public GameData getGameData(int index) {
		return (mGameList != null) ? mGameList.get(index) : null;
	}
}
