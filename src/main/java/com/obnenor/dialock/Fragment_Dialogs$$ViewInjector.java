/*
 * Binds and clears the two views Fragment_Dialogs uses: inject looks up the list and the
 * empty-state text by id in source through the finder and casts them into the target's fields, and
 * reset sets both back to null.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class Fragment_Dialogs$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.obnenor.dialock.Fragment_Dialogs target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listViewDialogs, "field 'listViewDialogs'");
    target.listViewDialogs = (ListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'emptyElem'");
    target.emptyElem = (TextView) view;
  }

  public static void reset(Fragment_Dialogs target) {
    target.listViewDialogs = null;
    target.emptyElem = null;
  }
}
