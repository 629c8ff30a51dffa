/*
 * Binds ActivityStart's pager field to the view with id pager on inject, failing if that view is
 * absent, and sets the field back to null on reset.
 */
package com.obnenor.dialock;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

public class ActivityStart$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.obnenor.dialock.ActivityStart target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = (ViewPager) view;
  }

  public static void reset(com.obnenor.dialock.ActivityStart target) {
    target.pager = null;
  }
}
