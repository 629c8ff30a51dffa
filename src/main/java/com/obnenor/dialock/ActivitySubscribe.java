/*
 * Shows one call with a single contact and drives it through the shared state held in the
 * MySuperApp application object. onCreate reads the peer's address, port and phone from
 * app.connectionSub, fills in the name, picture and route labels, and registers a receiver that
 * refreshes the screen when other code broadcasts changes. SetAppearance maps app.state and the
 * encryption flag onto button visibility, texts and colors. call_Click moves app.state on, sends
 * the matching command to the peer, and logs the call's end to call history and Amplitude. The
 * lifecycle methods record whether this screen is visible in app.activityFlags.aSubs_state.
 */
package com.obnenor.dialock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.amplitude.api.Amplitude;
import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivitySubscribe extends Activity {
	@InjectView(R.id.textViewName) TextView textViewName;
	@InjectView(R.id.btnAccept) Button btnAccept;
	@InjectView(R.id.btnDeny) Button btnDeny;
	@InjectView(R.id.btnCancel) Button btnCancel;
    @InjectView(R.id.btnScrumble) ImageButton btnScrumble;
	@InjectView(R.id.imageUri) ImageView imageUri;
	@InjectView(R.id.mainLayoutSub)LinearLayout mainLayout;
	@InjectView(R.id.textViewDirection) TextView textViewDirection;
	@InjectView(R.id.textViewEncryption) TextView textViewEncryption;
	@InjectView(R.id.textViewState) TextView textViewState;

	/**
	 * These are copies taken once in onCreate, so later changes to connectionSub are not seen
	 * through them; call_Click reads connectionSub directly where it sends commands.
	 */
	private int status;
	private String v_IP;
	private String v_PORT;
	private String phone;
	private int versionBuild;
    private BroadcastReceiver mReceiver;

    MySuperApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The action bar feature must be requested before setContentView so that getActionBar
        // returns a bar that can then be hidden.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
		setContentView(R.layout.activity_subscribe);
		// This must follow setContentView so the required view lookups find the layout's widgets.
		ButterKnife.inject(this);

        app = (MySuperApp) getApplicationContext();

        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.mybroadcast");

        // Each broadcast first re-applies SetAppearance from the current app.state, then updates
        // the route label and the time text only when those extras are present; a missing extra
        // leaves its label unchanged.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String msg_for_me = intent.getStringExtra("some_msg");
                SetAppearance();

                String s = intent.getStringExtra("direction");
                if (s != null) {

                    // Any value other than "direct" or "server" leaves the route label as it was.
                    if (s.equals("direct"))
                        textViewDirection.setText(getString(R.string.sub_txt_call_dir_direct));
                    if (s.equals("server"))
                        textViewDirection.setText(getString(R.string.sub_txt_call_dir_server));
                }
                if (msg_for_me != null) Log.d("TAG_comm",msg_for_me);
                String timeCall = intent.getStringExtra("timeCall");
                if (timeCall != null) {
                    textViewState.setText(timeCall);
                }

            }
        };

        // The receiver stays registered for the activity's whole life and is unregistered in
        // onDestroy, because it writes to this screen's views.
        registerReceiver(mReceiver, intentFilter);
		v_IP = app.connectionSub.valid_ip;
		v_PORT = app.connectionSub.valid_port;
		phone =  app.connectionSub.phone;
		status =  app.connectionSub.statusOnline;
		versionBuild =  app.connectionSub.versionBuild;
        app.phoneCall = phone;



        // A peer address equal to the configured relay_ip means the call goes through the server;
        // any other address is shown as direct. v_IP must not be null here.
        if (v_IP.equals(MySuperApp.setting("relay_ip"))){
            textViewDirection.setText(getString(R.string.sub_txt_call_dir_server));
        }else{
            textViewDirection.setText(getString(R.string.sub_txt_call_dir_direct));
        }

		Log.d("TAG_comm", "from activity" + v_IP);
		Log.d("TAG_comm", "from activity" + v_PORT);
        // If the contact has a stored picture URI it is shown; otherwise the launcher icon is
        // used.
        if (app.FindUri(phone) != null) {
            imageUri.setImageURI(Uri.parse(app.FindUri(phone)));
        }else{
            imageUri.setImageResource(R.drawable.ic_launcher);
        }

        // LogState and the "after" line only write app.state to the debug log.
        LogState("tag_subact", app.state);
        SetAppearance();
        Log.d("tag_subact", "after" + app.state);
        textViewName.setText(app.FindName(app.connectionSub.phone));

        // Clears the flag that marks a start from a push notification and saves the settings
        // straight away.
        app.fFlags.startFromPush = false;
        app.SaveSettings();

	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // aSubs_state follows this screen's lifecycle: 0 resumed, 1 paused, 2 stopped, -1
        // destroyed. Clearing sessionPhone and sessionCall here leaves no active call session.
        app.activityFlags.aSubs_state = -1;
        app.SaveStartAction();
        app.fFlags.sessionPhone = "";
        app.fFlags.sessionCall = false;
    }
	@Override
	protected void onPause() {
		super.onPause();
        if(app.AmplitudeFlag) {
            Amplitude.getInstance().endSession();
        }
        app.activityFlags.aSubs_state = 1;


	}


	/**
	 * SetAppearance runs from onCreate, from every broadcast and after most clicks. States outside
	 * 0 to 3 leave the buttons as they are but still restyle for encryption. Case 2 vibrates for
	 * 1000 ms every time it runs, including on each broadcast received while ringing.
	 */
	public void SetAppearance(){
	switch (app.state){
		case 0:
            btnScrumble.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.INVISIBLE);
			btnAccept.setText("Call");
			btnDeny.setText(getString(R.string.item_cancel));
			break;
		case 1:
            textViewState.setText(getString(R.string.sub_txt_subCall));
            btnScrumble.setVisibility(View.VISIBLE);
            btnAccept.setVisibility(View.INVISIBLE);
            btnDeny.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(getString(R.string.item_cancel));
			break;
		case 2:
            textViewState.setText(getString(R.string.sub_txt_pick_up));
            btnScrumble.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.INVISIBLE);
			btnAccept.setVisibility(View.VISIBLE);
			btnDeny.setVisibility(View.VISIBLE);
			btnAccept.setText(getString(R.string.sub_answer));
			btnDeny.setText(getString(R.string.item_cancel));
            app.vibration(1000L);
            break;
		case 3:
            btnAccept.setVisibility(View.INVISIBLE);
			btnDeny.setVisibility(View.INVISIBLE);
            btnScrumble.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(getString(R.string.sub_end_call));
			break;
	}
        // Encrypted calls get a blue background with color_text as the text color. Unencrypted
        // calls use color_text as the background and Offline as the text color.
        if (app.fFlags.encryptCalls){
            textViewEncryption.setText(getString(R.string.sub_txt_crypt_on));
            mainLayout.setBackgroundResource(R.color.systemBlue);
            btnScrumble.setBackgroundResource(R.drawable.button_white_text);
            textViewName.setTextColor(getResources().getColor(R.color.color_text));
            textViewState.setTextColor(getResources().getColor(R.color.color_text));
            textViewDirection.setTextColor(getResources().getColor(R.color.color_text));
            textViewEncryption.setTextColor(getResources().getColor(R.color.color_text));
        }else{
            textViewEncryption.setText(getString(R.string.sub_txt_crypt_off));
            mainLayout.setBackgroundResource(R.color.color_text);
            btnScrumble.setBackgroundResource(R.drawable.button_black_text);
            textViewName.setTextColor(getResources().getColor(R.color.Offline));
            textViewState.setTextColor(getResources().getColor(R.color.Offline));
            textViewDirection.setTextColor(getResources().getColor(R.color.Offline));
            textViewEncryption.setTextColor(getResources().getColor(R.color.Offline));
        }

		// Other code can set flag_close_activity to close this screen at its next refresh. The
		// flag is reset before finish so the screen closes only once.
		if (app.flag_close_activity) 
		{
			app.flag_close_activity = false;
			this.finish();
		}
	}
	@OnClick({R.id.btnAccept,R.id.btnDeny,R.id.btnCancel,R.id.btnScrumble})
	public void call_Click(View v) {
	switch(v.getId()){
		case R.id.btnScrumble:
			// Only the flag flips here; the colors follow through the SetAppearance call at the
			// end of the method.
			app.fFlags.encryptCalls = !app.fFlags.encryptCalls;

				break;
		case R.id.btnAccept:
			if (!app.fFlags.waitFromOffline) app.fFlags.waitFromOffline = false;
		    if (!app.fFlags.directCallNow) app.fFlags.directCallNow = false;
			// Accept acts only while ringing (state 2): it stops the ring, moves to talking (3),
			// stores the voice address, sends call_accept, then calls recordVoice and Noise. In
			// any other state it only refreshes the screen. Both branches return, so the
			// SetAppearance at the end of the method is not reached.
			switch (app.state){
				case 2:
	            	app.PlaySound_stop();
                    app.state = 3;
                    app.running_call = true;
                    app.voice_IP = v_IP;
                    app.voice_Port = v_PORT;
                    app.SendMessage("call_accept",app.connectionSub.valid_ip, app.connectionSub.valid_port, "command", app.connectionSub.phone);
                    app.recordVoice();
                    app.Noise();
                    SetAppearance();
                    return;
				default:
					SetAppearance();
					return;
			}
		case R.id.btnDeny:
			// Deny in idle (0) just closes the screen. While ringing (2) it stops the ring, sends
			// call_deny, writes the call to the history database, logs CALL_ENDED with reason
			// COMPLETED and broadcasts a history update before closing. Other states only refresh.
			switch (app.state){
			case 0:
                app.state = 0;
                finish();
				break;
			case 2:
				app.PlaySound_stop();
                app.state = 0;
                app.SendMessage("call_deny", app.connectionSub.valid_ip, app.connectionSub.valid_port, "command", app.connectionSub.phone);
                app.dbControl.addRec_calls(app.phoneCall, app.dateCall, String.valueOf(app.periodCall), app.isMine);
				JSONObject eventProperties = new JSONObject();
				try {
					eventProperties.put("REASON", "COMPLETED");
				} catch (JSONException exception) {
				}
				Amplitude.getInstance().logEvent("CALL_ENDED",eventProperties);
                Intent intentHis = new Intent("android.intent.action.myBroadcast_UpdateHistory").putExtra("some_msg", "update history");
                sendBroadcast(intentHis);
			    finish();
				break;
			}
			if (!app.fFlags.waitFromOffline) app.fFlags.waitFromOffline = false;
		    if (!app.fFlags.directCallNow) app.fFlags.directCallNow = false;
			break;
		case R.id.btnCancel:
			// Cancel while inviting (1) ends an outgoing call; while talking (3) it hangs up.
			switch (app.state){
			case 1:
				app.PlaySound_stop();
				// A normal invite sends call_cancel to the peer and asks the service to drop the
				// proxy. While waiting for an offline peer, it sends a MISSED_CALL_PUSH to
				// waitPhone instead and resets the wait flag and waitPhone. Both branches record
				// the call in history.
				if (!app.fFlags.waitFromOffline) {
                    app.state = 0;
                    app.SendMessage("call_cancel", app.connectionSub.valid_ip, app.connectionSub.valid_port, "command", app.connectionSub.phone);
                    app.dbControl.addRec_calls(app.phoneCall,app.dateCall, String.valueOf(app.periodCall),app.isMine);
                    // Both callbacks are empty, so the result of expelProxy does not affect this
                    // screen.
                    app.service.expelProxy(app.clientProxy, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement element, Response response) {
                        }
                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
				}
				else {
					app.state= 0;
					app.dbControl.addRec_calls(app.phoneCall,app.dateCall, String.valueOf(app.periodCall),app.isMine);
                    app.service.sendPush(new PushCallTo(app.waitPhone, app.selfInfo.phone, "MISSED_CALL_PUSH"), new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement element, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });

					app.fFlags.waitFromOffline = false;
					app.waitPhone = "waitPhone";
				}
				JSONObject eventProperties = new JSONObject();
				try {
					eventProperties.put("REASON", "CANCELED");
				} catch (JSONException exception) {
				}
				Amplitude.getInstance().logEvent("CALL_ENDED",eventProperties);
                Intent intentHis = new Intent("android.intent.action.myBroadcast_UpdateHistory").putExtra("some_msg", "update history");
                sendBroadcast(intentHis);
				finish();
				break;
			case 3:
                // Plays the end tone once, leaves talking, sends call_end and releases the proxy.
                // This branch writes no history record and sends no history broadcast.
                app.PlaySound_start(false, R.raw.call_end);
                app.state = 0;
                app.running_call = false;
                app.SendMessage("call_end", app.connectionSub.valid_ip, app.connectionSub.valid_port, "command", app.connectionSub.phone);
                app.service.expelProxy(app.clientProxy, new Callback<JsonElement>() {
                                        @Override
                                        public void success(JsonElement element, Response response) {
                                        }
                                        @Override
                                        public void failure(RetrofitError error) {
                                        }
                });
				// eventProperties was declared in the case 1 block. A variable declared in a
				// switch stays in scope for the later cases, so it is reassigned here rather than
				// declared again.
				eventProperties = new JSONObject();
				try {
					eventProperties.put("REASON", "COMPLETED");
				} catch (JSONException exception) {
				}
				Amplitude.getInstance().logEvent("CALL_ENDED",eventProperties);
                finish();
				break;
			}
			if (!app.fFlags.waitFromOffline) app.fFlags.waitFromOffline = false;
		    if (!app.fFlags.directCallNow) app.fFlags.directCallNow = false;
			break;
		}
		// Refreshes the screen after scramble, deny and cancel, and also runs when finish has
		// already been called.
		SetAppearance();
	}

    @Override
    protected void onResume() {
        super.onResume();
        app.activityFlags.aSubs_state = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.activityFlags.aSubs_state = 2;
        app.decDieCounter();

        app.SaveStartAction();
    }
    @Override
    protected void onStart() {
        super.onStart();
        if(app.AmplitudeFlag) {
            Amplitude.getInstance().startSession();
        }
        // onStart and onStop bracket the visible period with incDieCounter and decDieCounter, and
        // each saves the start action. The Amplitude session is started here and ended in onPause.
        app.incDieCounter();
        app.SaveStartAction();
    }
    /**
     * Maps a state code to a label for the debug log; unknown codes log "state not init". The
     * labels give the meaning of the app.state values used above: -1 loading, 0 idle, 1 inviting,
     * 2 ringing, 3 talking, 4 messaging.
     */
    public void LogState(String TAG, int state) {
        String str_state = "state not init";
        switch (state) {
            case -1:
                str_state = "state_loading  -1";
                break;
            case 0:
                str_state = "state_idle      0";
                break;
            case 1:
                str_state = "state_inviting  1";
                break;
            case 2:
                str_state = "state_ringing   2";
                break;
            case 3:
                str_state = "state_talking   3";
                break;
            case 4:
                str_state = "state_messaging 4";
                break;
        }
        Log.d(TAG, str_state);
    }
    /**
     * Back does nothing, so the call screen is left only through its buttons or through
     * flag_close_activity.
     */
    @Override
    public void onBackPressed() {
    }


}
