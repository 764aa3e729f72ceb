/*
 * Hosts a collection page and a wish-list page in a ViewPager with sliding tabs. Both fragments
 * are created here and kept in public fields. CollectionFragment reaches the wish-list page
 * through wF to refresh it after an item is added.
 */
package ru.elrodor.prison2.collections;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.SlidingTabLayout;
import ru.elrodor.prison2.Utils;

public class CollectionActivity extends FragmentActivity {
    public CollectionFragment cF;
    public WishListFragment wF;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
        }
        // Both fragments are created before the adapter so the same instances are handed to it and
        // kept reachable through cF and wF.
        wF = new WishListFragment();
        cF = new CollectionFragment();
        setContentView(R.layout.collections_activity);

        Utils.fixBackgroundRepeat(findViewById(R.id.bg));

        collFragmentAdapter mAdapter = new collFragmentAdapter(getSupportFragmentManager(), cF, wF);
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setViewPager(mPager);
        tabs.setViewPager(mPager);
        tabs.setSelectedIndicatorColors(Color.parseColor("#59853f"));
    }
}
