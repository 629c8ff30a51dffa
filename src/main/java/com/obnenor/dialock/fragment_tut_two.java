/*
 * Supplies the second of three tutorial pages by inflating its layout. It passes false so the
 * fragment framework, not inflate, attaches the view to the container.
 */
package com.obnenor.dialock;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tutorial page 2 of 3.
 */
public class fragment_tut_two extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_tut_two, container, false);
    }
}
