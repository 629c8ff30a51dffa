/*
 * Binds the three views of the Fragment_Contacts layout to that fragment's fields by resource ID,
 * and reset clears them again. Inject must run on the inflated view before any of these fields is
 * read.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

public class Fragment_Contacts$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Fragment_Contacts target, Object source) {
    View view;
    // findRequiredView fails when the ID is absent, and the text names the field in its error
    // message.
    view = finder.findRequiredView(source, R.id.listViewContacts, "field 'listViewContacts'");
    target.listViewContacts = (ListView) view;
    view = finder.findRequiredView(source, R.id.radioGroupPostType, "field 'radioGroup'");
    target.radioGroup = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'emptyElem'");
    target.emptyElem = (TextView) view;
  }

  public static void reset(Fragment_Contacts target) {
    target.listViewContacts = null;
    target.radioGroup = null;
    target.emptyElem = null;
  }
}
