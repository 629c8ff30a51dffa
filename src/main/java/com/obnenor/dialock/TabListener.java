package com.obnenor.dialock;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

/**
 * Action-bar tab listener shared by all tabs of a screen: a selected tab shows its page.
 */
public class TabListener implements ActionBar.TabListener {

    private final ViewPager pager;

    public TabListener(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (pager.getCurrentItem() != tab.getPosition()) pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
