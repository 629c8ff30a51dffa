/*
 * Lists FreqContact entries as rows with an avatar, a name and a checkbox, and keeps each row's
 * checked state in a SparseBooleanArray keyed by list position. Rows are reused, so getView
 * rebinds the checkbox from that array, and the adapter itself listens for checkbox changes to
 * write them back. isChecked, setChecked and toggle read and write the same array without touching
 * any row view.
 */
package com.obnenor.dialock;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;

public class BoxAdapterInvite extends ArrayAdapter<FreqContact> implements CompoundButton.OnCheckedChangeListener {
    Context ctx;
    /**
     * Holds the checked state per position, and a position never stored reads as false.
     */
    SparseBooleanArray mCheckStates;


    public BoxAdapterInvite(Context context,   ArrayList<FreqContact> parUsers) {
        // where specify the layout res as below
        super(context, R.layout.item_list_invite);
        ctx = context;
        refresh(parUsers);
        mCheckStates = new SparseBooleanArray(parUsers.size());
        // The first three positions start checked: five contacts give 0, 1 and 2, and two contacts
        // give 0 and 1. States stay tied to positions, and refresh does not reset them.
        for (int i=0; i<Math.min(parUsers.size(), 3); i++) {
            mCheckStates.put(i, true);
        }
    }


    public void refresh( ArrayList<FreqContact> parAllUsers) {
        clear(); //если надо очистить адаптер
        for (int i=0; i<parAllUsers.size(); i++) {
            add(parAllUsers.get(i));
        }
    }


    // each view item
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;         // for optimize the scroll view
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_list_invite, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }


        FreqContact freqContact = getItem(position);

        holder.name.setText(freqContact.getName());
        if (freqContact.getUri()!=null && freqContact.getUri().contains("photo")) {
            final Uri uri = Uri.parse(freqContact.getUri());
            holder.avatar.setImageURI(uri);
        }else  {
            holder.avatar.setImageResource(R.drawable.default_user_icon_80px);
        }

        // The tag must hold the new position before setChecked runs. On a reused row the listener
        // is already attached, and setChecked fires it, which reads the tag, so an old tag would
        // overwrite the previous position's state.
        holder.chBx.setTag(position);
        holder.chBx.setChecked(mCheckStates.get(position, false));
        holder.chBx.setOnCheckedChangeListener(this);
        return view;
    }



    public boolean isChecked(int position) {
        return mCheckStates.get(position, false);
    }

    public void setChecked(int position, boolean isChecked) {
        mCheckStates.put(position, isChecked);

    }

    public void toggle(int position) {
        setChecked(position, !isChecked(position));

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the new state under the position held in the checkbox tag.
        mCheckStates.put((Integer) buttonView.getTag(), isChecked);

    }




    static class ViewHolder {
        @InjectView(R.id.img_face) ImageView avatar;
        @InjectView(R.id.textName) TextView name;
        @InjectView(R.id.chBox) CheckBox chBx;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
