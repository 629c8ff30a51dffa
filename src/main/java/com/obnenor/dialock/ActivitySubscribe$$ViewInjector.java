/*
 * Binds the subscribe screen's widgets to the fields of an ActivitySubscribe and connects four
 * buttons to one click handler. inject looks up each view by id through the finder, casts it to
 * the field's widget type and stores it. reset sets the same fields back to null, so the activity
 * no longer holds the views. Every lookup is required, so inject must run after the layout is set,
 * or a lookup fails.
 */
package com.obnenor.dialock;

import android.view.View;

import butterknife.ButterKnife;

public class ActivitySubscribe$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.obnenor.dialock.ActivitySubscribe target, Object source) {
    View view;
    // The description string is used only in the error raised when the id is not found in the
    // layout.
    view = finder.findRequiredView(source, R.id.textViewName, "field 'textViewName'");
    target.textViewName = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.btnAccept, "field 'btnAccept' and method 'call_Click'");
    target.btnAccept = (android.widget.Button) view;
    // DebouncingOnClickListener ignores repeated clicks in quick succession, so a double tap does
    // not run call_Click twice.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // All four buttons route to the same call_Click, which tells them apart by the clicked
          // view's id.
          target.call_Click(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btnDeny, "field 'btnDeny' and method 'call_Click'");
    target.btnDeny = (android.widget.Button) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.call_Click(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'call_Click'");
    target.btnCancel = (android.widget.Button) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.call_Click(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btnScrumble, "field 'btnScrumble' and method 'call_Click'");
    target.btnScrumble = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.call_Click(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.imageUri, "field 'imageUri'");
    target.imageUri = (android.widget.ImageView) view;
    // The layout id mainLayoutSub is stored in the field mainLayout, so renaming either one must
    // keep this pairing.
    view = finder.findRequiredView(source, R.id.mainLayoutSub, "field 'mainLayout'");
    target.mainLayout = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.textViewDirection, "field 'textViewDirection'");
    target.textViewDirection = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.textViewEncryption, "field 'textViewEncryption'");
    target.textViewEncryption = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.textViewState, "field 'textViewState'");
    target.textViewState = (android.widget.TextView) view;
  }

  /**
   * Clears the same ten fields that inject sets, so a field added to inject needs a matching line
   * here.
   */
  public static void reset(com.obnenor.dialock.ActivitySubscribe target) {
    target.textViewName = null;
    target.btnAccept = null;
    target.btnDeny = null;
    target.btnCancel = null;
    target.btnScrumble = null;
    target.imageUri = null;
    target.mainLayout = null;
    target.textViewDirection = null;
    target.textViewEncryption = null;
    target.textViewState = null;
  }
}
