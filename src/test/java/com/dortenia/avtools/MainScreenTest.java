/*
 * Checks the tab strip after a full app start through Host.start. There are five tabs, and tapping
 * each one, from last to first, selects it, moves the pager to that page and shows that page's
 * fragment holding a view only that page has.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void eachTabShowsItsView() {
        MainActivity activity = Host.start();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(0);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        String[] titles = {"Audio", "Voice to text", "Text to speech", "Output", "Settings"};
        int[] views = {R.id.button_process, R.id.result_recycler_view, R.id.text_source, R.id.button_clear, R.id.RegBtn};
        assertEquals(5, tabs.getChildCount());
        // Going from the last tab down means every tap moves the pager to a different page, since
        // the pager starts on page 0.
        for (int i = 4; i >= 0; i--) {
            TextView tab = (TextView) tabs.getChildAt(i);
            assertEquals(titles[i], tab.getText().toString());
            tab.performClick();
            Host.idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(tab.isSelected());
            android.app.Fragment shown = ((MainActivity.MainFragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertTrue(shown.getView().isShown());
            assertTrue(shown.getView().findViewById(views[i]) != null);
        }
    }
}
