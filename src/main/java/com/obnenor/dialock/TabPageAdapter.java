package com.obnenor.dialock;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Page i is fragments[i] and matches action bar tab i. Swiping to a page selects its tab, so the tab
 * count must cover every page.
 */
public class TabPageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    private Fragment[] fragments;
    private Activity context;

    public TabPageAdapter(FragmentManager fm, Fragment[] fragments, Activity context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same fragment instance each time rather than creating a new one.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        ActionBar bar = context.getActionBar();
        // Without an action bar, a page change selects no tab.
        if(bar != null) {
            bar.selectTab(bar.getTabAt(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
