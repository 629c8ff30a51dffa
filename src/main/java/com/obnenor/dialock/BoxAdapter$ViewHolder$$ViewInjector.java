/*
 * Copies the four child views of a contact row into the BoxAdapter.ViewHolder fields by resource
 * id, and nulls them again on reset. ButterKnife.inject in the holder's constructor reaches this
 * class by its name.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BoxAdapter$ViewHolder$$ViewInjector {
  /**
   * Each lookup fails with the quoted field name if the id is absent, and each cast fails if the
   * view has another type.
   */
  public static void inject(ButterKnife.Finder finder, final BoxAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_face, "field 'avatar'");
    target.avatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.imgState, "field 'state'");
    target.state = (ImageView) view;
    view = finder.findRequiredView(source, R.id.textName, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.textPhoneNumber, "field 'textPhoneNumber'");
    target.textPhoneNumber = (TextView) view;
  }

  public static void reset(BoxAdapter.ViewHolder target) {
    target.avatar = null;
    target.state = null;
    target.name = null;
    target.textPhoneNumber = null;
  }
}
