/*
 * Holds the shared collection counts, the wish list and the levels in one process-wide instance,
 * which is created on the first getInstance call through the holder class.
 */
package ru.elrodor.prison2.collections;

import android.util.Pair;
import android.util.SparseIntArray;

import java.util.ArrayList;

public class collectionsInfo {
	
	private final int COLLECTION_COUNT= 150;
	/**
	 * Indexed as collections.get(cid - 1).get(item - 1) by the wish list screen.
	 */
	private ArrayList<ArrayList<Integer>> collections;
	/**
	 * Each pair holds a cid as first and an item as second.
	 */
	private ArrayList<Pair<Integer, Integer>> wishList;
	private SparseIntArray levels;
	
    private static class LazyHolder {
        private static final collectionsInfo INSTANCE = new collectionsInfo();
    }

    public static collectionsInfo getInstance() {
        return LazyHolder.INSTANCE;
    }
    
    /**
     * Starts with empty lists; fillCollections must run before any count is read.
     */
    public collectionsInfo() {
    	levels = new SparseIntArray();
    	setCollections(new ArrayList<ArrayList<Integer>>(COLLECTION_COUNT));
    	setWishList(new ArrayList<Pair<Integer, Integer>>());
	}
    
    /**
     * Appends 150 separate copies of a seven-zero list. Calling it again without clear appends
     * another 150.
     */
    public void fillCollections(){
    	ArrayList<Integer> zeroCounts = new ArrayList<Integer>(7);
    	for (int i = 0; i < 7; i++) {
    		zeroCounts.add(0);
    	}
    	for (int i = 0; i < COLLECTION_COUNT; i++){
    		collections.add(new ArrayList<Integer>(zeroCounts));
    	}
    }
    
    /**
     * Empties the containers but keeps the same objects, so references handed out by the getters
     * stay current.
     */
    public void clear() {
    	collections.clear();
    	wishList.clear();
    	levels.clear();
    }

	public SparseIntArray getLevels() {
		return levels;
	}

	/**
	 * Returns the live list; callers such as WishListFragment change it in place.
	 */
	public ArrayList<Pair<Integer, Integer>> getWishList() {
		return wishList;
	}

	public void setWishList(ArrayList<Pair<Integer, Integer>> wishList) {
		this.wishList = wishList;
	}

	public ArrayList<ArrayList<Integer>> getCollections() {
		return collections;
	}

	public void setCollections(ArrayList<ArrayList<Integer>> collections) {
		this.collections = collections;
	}
}
