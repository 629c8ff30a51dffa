/*
 * Binds ActivityDialog's three annotated view fields to views found in the given source and can
 * clear them again. ButterKnife.inject(this) in ActivityDialog.onCreate drives this binding.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ActivityDialog$$ViewInjector {
    /**
     * Each view is looked up by id with a field description for the error report, then cast to the
     * field's widget type.
     */
    public static void inject(ButterKnife.Finder finder, final ActivityDialog target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
        target.listView = (ListView) view;
        view = finder.findRequiredView(source, R.id.textViewUserName, "field 'textViewUserName'");
        target.textViewUserName = (TextView) view;
        view = finder.findRequiredView(source, R.id.editTextMessage, "field 'editTextMessage'");
        target.editTextMessage = (EditText) view;
    }

    /**
     * Nulls every field that inject set, so the target no longer holds the views.
     */
    public static void reset(ActivityDialog target) {
        target.listView = null;
        target.textViewUserName = null;
        target.editTextMessage = null;
    }
}
