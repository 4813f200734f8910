/*
 * Shows one text tab per ViewPager page inside a horizontal scroller and keeps the tab row and the
 * pager in step. setViewPager builds the tabs from the adapter's titles, links each tab to its
 * page and listens for page changes. markTab then restyles every tab and scrolls the chosen one
 * toward the middle.
 */
package com.dortenia.avtools;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of text tabs, one per page of a ViewPager. Tapping a tab shows its page, and the tab of
 * the current page is selected, bold and fully opaque.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private LinearLayout tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Few tabs share the whole width; many tabs scroll.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        // The strip is the scroller's only child, and every tab goes into it.
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Call after the pager has its adapter: the tabs are made from the adapter's page titles.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Calling this again rebuilds the tabs from the current adapter.
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels; for example, a density of 2 gives 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // WRAP_CONTENT width with weight 1 shares any spare width evenly once the strip fills
            // the viewport.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        // Styles the starting tab now, because onPageSelected fires only on later changes.
        markTab(pager.getCurrentItem());
    }

    private void markTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean current = i == position;
            tab.setSelected(current);
            tab.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(current ? 1f : 0.6f);
        }
        // getChildAt gives null for a position that has no tab, for example when the adapter has
        // no pages.
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab. With a 1080 px scroller and a 200 px tab at left 1500, it scrolls
            // to 1500 - (1080 - 200) / 2 = 1060. The scroller clamps targets that fall outside its
            // range.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }
}
