/*
 * A horizontal strip that builds one tab view for each page of a ViewPager's adapter, moves the
 * pager when a tab is clicked and draws a coloured bar under the selected tab. setViewPager reads
 * the adapter's count, so the pager needs its adapter first; it rebuilds the tabs and registers
 * pageListener. A page change reaches select through that listener, and select marks the matching
 * child and invalidates. selectedPosition is the state select writes and dispatchDraw reads to
 * place the bar.
 */
package ru.elrodor.prison2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Полоска вкладок для ViewPager: по вкладке на каждую страницу, нажатие открывает страницу,
 * под выбранной вкладкой рисуется полоска
 */
public class SlidingTabLayout extends LinearLayout {
	private ViewPager viewPager;
	private int selectedPosition = 0;
	/**
	 * The default is a single colour; setSelectedIndicatorColors replaces the array, and
	 * dispatchDraw picks from it by position.
	 */
	private int[] indicatorColors = new int[] { 0xFF33B5E5 };
	private final Paint indicatorPaint = new Paint();
	/**
	 * Bar height in pixels, fixed at construction.
	 */
	private final int indicatorThickness;

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			select(position);
		}
	};

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// 3 dp scaled by the screen density, e.g. 3 × 2.0 = 6 px; the cast drops any fraction.
		indicatorThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics());
	}

	public void setSelectedIndicatorColors(int... colors) {
		indicatorColors = colors;
		invalidate();
	}

	public void setViewPager(ViewPager viewPager) {
		// Вызов может повторяться: старые вкладки и слушатель убираются
		removeAllViews();
		this.viewPager = viewPager;
		// Removing before adding keeps a single registration when the same pager is set again.
		viewPager.removeOnPageChangeListener(pageListener);
		viewPager.addOnPageChangeListener(pageListener);

		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Final copy of i, captured by this tab's click listener.
			final int position = i;
			View tab = Utils.makeTabIndicator(String.valueOf(adapter.getPageTitle(i)), getContext());
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click only moves the pager; the highlight follows when pageListener
					// calls select.
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			addView(tab);
		}
		// Syncs the highlight with the page the pager already shows.
		select(viewPager.getCurrentItem());
	}

	private void select(int position) {
		selectedPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// getChildAt gives null for a position with no tab, e.g. before setViewPager, and then no
		// bar is drawn.
		View tab = getChildAt(selectedPosition);
		if (tab != null) {
			// Colours cycle by position: with two colours, tab 3 uses colors[1].
			indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
			// The bar spans the tab's left to right edge and sits in the bottom indicatorThickness
			// pixels of the strip.
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorThickness, tab.getRight(), getHeight(), indicatorPaint);
		}
	}
}
