/*
 * Binds fragment_tut_three to its layout. inject looks up three required views in source, stores
 * them in the fragment's fields and routes clicks on the login button to the fragment's OnClick.
 * reset nulls the same three fields, so the fragment holds no views after it.
 */
package com.obnenor.dialock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class fragment_tut_three$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.obnenor.dialock.fragment_tut_three target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.btnLogin, "field 'btnLogin' and method 'OnClick'");
        target.btnLogin = (Button) view;
        // The debouncing listener drops clicks that come right after one that is already being
        // handled, so OnClick does not start two server calls from a double tap.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.OnClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.editNumberLogin, "field 'editNumberLogin'");
        target.editNumberLogin = (EditText) view;
        view = finder.findRequiredView(source, R.id.textViewRegInfo, "field 'regInfo'");
        target.regInfo = (TextView) view;
    }

    public static void reset(com.obnenor.dialock.fragment_tut_three target) {
        target.btnLogin = null;
        target.editNumberLogin = null;
        target.regInfo = null;
    }
}
