/*
 * Copies the avatar, name and checkbox views of an invite row into the BoxAdapterInvite.ViewHolder
 * fields by resource id, and nulls the three fields on reset.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BoxAdapterInvite$ViewHolder$$ViewInjector {
  /**
   * A missing id fails with the quoted field name, and a view of another type fails the cast.
   */
  public static void inject(ButterKnife.Finder finder, final BoxAdapterInvite.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_face, "field 'avatar'");
    target.avatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.textName, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.chBox, "field 'chBx'");
    target.chBx = (CheckBox) view;
  }

  public static void reset(BoxAdapterInvite.ViewHolder target) {
    target.avatar = null;
    target.name = null;
    target.chBx = null;
  }
}
