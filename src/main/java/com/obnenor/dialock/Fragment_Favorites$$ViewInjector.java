/*
 * Binds the favorites fragment's two view fields from a root view and clears them again, letting
 * ButterKnife fill the fields without per-view lookup code.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class Fragment_Favorites$$ViewInjector {
  /**
   * Each findRequiredView call looks the id up in source and reports the quoted field name on
   * failure. The result is then cast to the field's widget type.
   */
  public static void inject(ButterKnife.Finder finder, final com.obnenor.dialock.Fragment_Favorites target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listViewFavorites, "field 'listViewFavorites'");
    target.listViewFavorites = (ListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'emptyElem'");
    target.emptyElem = (TextView) view;
  }

  public static void reset(com.obnenor.dialock.Fragment_Favorites target) {
    target.listViewFavorites = null;
    target.emptyElem = null;
  }
}
