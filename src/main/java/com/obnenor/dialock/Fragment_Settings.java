/*
 * Builds the settings tab from layout_settings and ties its controls to the shared application
 * object. The two switches write delHistAfterExit and notUseServer into appfr.fFlags and save the
 * settings at once. The history button deletes call history after a yes/no dialog and then
 * broadcasts an UpdateHistory intent. The forget button stops the network side, clears the stored
 * phone, and restarts at ActivityStart.
 */
package com.obnenor.dialock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Settings tab: history deleted on exit, direct calls only (notUseServer), delete the history now,
 * and forget the account.
 */
public class Fragment_Settings extends Fragment {

    /**
     * Set in onCreateView; every listener below reads it.
     */
    MySuperApp appfr;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_settings, container, false);
        appfr = (MySuperApp) getActivity().getApplicationContext();

        // One listener serves both switches. Any switch other than switchHist is taken to be the
        // server switch.
        CompoundButton.OnCheckedChangeListener flagSwitch = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.switchHist) appfr.fFlags.delHistAfterExit = isChecked;
                else appfr.fFlags.notUseServer = isChecked;
                appfr.SaveSettings();
            }
        };
        Switch switchHist = (Switch) view.findViewById(R.id.switchHist);
        // The stored state is applied before the listener is attached, so filling in the switches
        // does not trigger a save.
        switchHist.setChecked(appfr.fFlags.delHistAfterExit);
        switchHist.setOnCheckedChangeListener(flagSwitch);
        Switch switchNotUseServ = (Switch) view.findViewById(R.id.switchNotUseServ);
        switchNotUseServ.setChecked(appfr.fFlags.notUseServer);
        switchNotUseServ.setOnCheckedChangeListener(flagSwitch);

        view.findViewById(R.id.btnDelHistNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setTitle(getString(R.string.info_alert_title));
                ad.setMessage(getString(R.string.info_del_hist_realy));
                ad.setPositiveButton(getString(R.string.info_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes every row of the calls table right away, then tells any
                        // listening screen to reload its history.
                        appfr.DelAllHistAfterExit();
                        getActivity().sendBroadcast(new Intent("android.intent.action.myBroadcast_UpdateHistory")
                                .putExtra("some_msg", "history deleted"));
                    }
                });
                // A null listener makes "no" only dismiss the dialog.
                ad.setNegativeButton(getString(R.string.info_no), null);
                ad.show();
            }
        });

        view.findViewById(R.id.btnForgetAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ExitProcedure closes the call, the timer and both sockets, and saves. The phone
                // is then cleared and saved again, so upStart does nothing until a new sign-in.
                appfr.ExitProcedure();
                appfr.selfInfo.phone = "";
                appfr.SaveSettings();
                getActivity().finish();
                startActivity(new Intent(getActivity(), ActivityStart.class));
            }
        });
        return view;
    }
}
