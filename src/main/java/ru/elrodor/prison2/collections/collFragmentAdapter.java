/*
 * Feeds a two-page pager with the collection fragment and the wish-list fragment it was given,
 * titled from CONTENT.
 */
package ru.elrodor.prison2.collections;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class collFragmentAdapter extends FragmentPagerAdapter {
    protected static final String[] CONTENT = new String[] { "Нычки", "Малява" };
    public CollectionFragment cF;
    public WishListFragment wF;
    private int mCount = CONTENT.length;

    public collFragmentAdapter(FragmentManager fm, CollectionFragment cF, WishListFragment wF) {
        super(fm);
        this.cF = cF;
        this.wF = wF;
    }

    @Override
    public int getCount() {
      return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The modulo keeps any position inside the two titles.
      return CONTENT[position % CONTENT.length];
    }

    /**
     * Returns the same instances every time; any position other than 0 or 1 gives null.
     */
    @Override
    public Fragment getItem(int position) {
    	Fragment f;
    	switch (position) {
    		case 0:
    			f = cF;
    			break;
    		case 1:
    			f = wF;
    			break;
    		default:
    			f = null;
    			break;
    	}
    	return f;
    }
}
