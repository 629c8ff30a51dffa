/*
 * Binds the fragment's list view and empty-state text from the inflated layout by id and casts
 * them to their field types; inject runs from onCreateView through ButterKnife.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class Fragment_History$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.obnenor.dialock.Fragment_History target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listViewHistory, "field 'listViewHistory'");
    target.listViewHistory = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'emptyElem'");
    target.emptyElem = (android.widget.TextView) view;
  }

  /**
   * Nulls both view fields so the fragment keeps no references to a destroyed layout.
   */
  public static void reset(com.obnenor.dialock.Fragment_History target) {
    target.listViewHistory = null;
    target.emptyElem = null;
  }
}
