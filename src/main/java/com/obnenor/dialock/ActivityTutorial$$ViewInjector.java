/*
 * Binds the tutorial layout's pagerTutorial view to ActivityTutorial.pager, and reset clears it;
 * inject must run after setContentView.
 */
package com.obnenor.dialock;

import android.view.View;

import butterknife.ButterKnife;

public class ActivityTutorial$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.obnenor.dialock.ActivityTutorial target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pagerTutorial, "field 'pager'");
    target.pager = (android.support.v4.view.ViewPager) view;
  }

  public static void reset(com.obnenor.dialock.ActivityTutorial target) {
    target.pager = null;
  }
}
