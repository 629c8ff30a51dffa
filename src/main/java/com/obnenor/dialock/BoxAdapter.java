/*
 * Feeds contacts to a list. refresh fills the adapter with every PhoneToShow, or only those marked
 * onServer, and getView binds one contact to a row. Rows are reused, with a ViewHolder kept in
 * each row's tag, so the child view lookup runs only when a row is first inflated.
 */
package com.obnenor.dialock;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;

public class BoxAdapter extends ArrayAdapter<PhoneToShow> {
    Context ctx;
    /**
     * Filter flag from the constructor. It is used only for the first refresh, since later calls
     * pass their own flag.
     */
    boolean dialock_cr;


    public BoxAdapter(Context context,   ArrayList<PhoneToShow> parUsers, boolean dialock) {
        // where specify the layout res as below
        super(context, R.layout.item_list_contacts);
        ctx = context;
        dialock_cr=dialock;
        refresh(dialock_cr, parUsers);
    }


    /**
     * Clears and refills the adapter. Given three contacts of which one has onServer set,
     * parDialock true gives a single row and false adds all three in order. The log line prints
     * the running count of kept contacts.
     */
    public void refresh( boolean parDialock,  ArrayList<PhoneToShow> parAllUsers) {
        clear(); //если надо очистить адаптер
        int cnt = 0;
        if (parDialock) {
            for (int i=0; i<parAllUsers.size(); i++) {
                if (parAllUsers.get(i).onServer) {
                    add(parAllUsers.get(i));
                    cnt++;
                    Log.d("cursor_cnt", "refresh cnt=" + cnt);
                }
            }
        } else {
            for (int i=0; i<parAllUsers.size(); i++) {
                add(parAllUsers.get(i));
            }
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
            view = inflater.inflate(R.layout.item_list_contacts, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }


        PhoneToShow phoneToShow = getItem(position);

        holder.name.setText(phoneToShow.name);
        // Only the first phone is shown, and a contact with an empty phones list throws
        // IndexOutOfBoundsException here.
        holder.textPhoneNumber .setText(phoneToShow.phones.get(0));

        // Only a uri string containing "photo" is loaded as the avatar, and null or any other
        // string gets the default icon. Both branches set an image, so a reused row never keeps
        // the previous contact's picture.
        if (phoneToShow.uri_str!=null && phoneToShow.uri_str.contains("photo")) {
            final Uri uri = Uri.parse(phoneToShow.uri_str);
            holder.avatar.setImageURI(uri);
        }else  {
            holder.avatar.setImageResource(R.drawable.default_user_icon_80px);
        }

        // Contacts on the server get the active or inactive icon depending on serverOnline, and
        // all others get the plus icon.
        if (phoneToShow.onServer) {
            if (phoneToShow.serverOnline) {
                holder.state.setImageResource(R.drawable.circle_active_icon);
            } else {
                holder.state.setImageResource(R.drawable.circle_unactive_icon);
            }

        } else {
            holder.state.setImageResource(R.drawable.circle_plus);

        }

        return view;
    }



    static class ViewHolder {
        @InjectView(R.id.img_face) ImageView avatar;
        @InjectView(R.id.imgState) ImageView state;
        @InjectView(R.id.textName) TextView name;
        @InjectView(R.id.textPhoneNumber) TextView textPhoneNumber;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
