/*
 * Runs phone login in two steps: the entered number is sent to the server to request an SMS, then
 * the entered code is sent for verification. Progress lives in app.tutState: 0 while entering the
 * number, 1 while entering the code and 2 once verified. A button click dispatches on that state,
 * and the server callbacks set the next state before calling SetAppearance, which relabels the
 * views or, at 2, saves the phone and closes the activity. A receiver that is registered between
 * onStart and onStop also reruns SetAppearance when an update-state broadcast arrives.
 */
package com.obnenor.dialock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class fragment_tut_three extends Fragment {

    /**
     * Filled by ButterKnife.inject in onCreateView; they are null until then.
     */
    @InjectView(R.id.btnLogin)Button btnLogin;
    @InjectView(R.id.editNumberLogin)EditText editNumberLogin;
    @InjectView(R.id.textViewRegInfo)TextView regInfo;

    private MySuperApp app;

    /**
     * Digits-only form of the accepted number, which is what is sent to the server.
     */
    private String phone = "";
    private String numberCode ="";
    private String textLogin ="";
    private String textCode = "";
    /**
     * Number as returned by MakeValidNumberUprade; it becomes the saved phone once the code is
     * verified.
     */
    private String validPhone ="";

    BroadcastReceiver mBroadcastReceiver;

    /**
     * Matches the update-state broadcast that the receiver below listens for.
     */
    IntentFilter intentFilter = new IntentFilter(
            "android.intent.action.myBroadcast_UpdateState");

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_tut_three, container, false);
        ButterKnife.inject(this, v);
        app = (MySuperApp)getActivity().getApplicationContext();
        // Every new view starts at number entry, even if an earlier attempt had reached the code
        // step.
        app.tutState = 0;

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Depends on app being set in onCreateView, which runs before this method.
        numberCode = app.selfInfo.phone;

        textLogin = getString(R.string.textLogin_Login);
        textCode = getString(R.string.textLogin_Code);

        regInfo.setText(getString(R.string.insert_number));
        app.tutState = 0;
        SetAppearance();

        // Created here and registered in onStart. Because onStart follows onViewCreated, the
        // receiver exists by the time it is registered.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // отображаем номер телефона в зависимоти от состояния  SetAppearance()
                SetAppearance();
            }
        };
    }



    @Override
    public void onResume() {
        super.onResume();
        app.LogAmplitude("LOGIN",true,"tutorial_scrolled",true, "true");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop, or the receiver is either registered
        // twice or left registered after the fragment stops.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * State 2 saves the phone, broadcasts, and finishes the activity on every call, so it must
     * only be reached once. Other states just relabel the views. The texts come from the
     * application, so a reply that arrives after the fragment left its activity still lands.
     */
    public void SetAppearance(){
        Log.d("tag_sms","set appearence");
        switch(app.tutState){

            case 0:
                // ввод номера телефона
                editNumberLogin.setText(numberCode);
                btnLogin.setText(textLogin);
                regInfo.setText(app.getString(R.string.insert_number));
                break;
            case 1:
                // The same field is reused for the SMS code, so it is cleared first.
                editNumberLogin.setText("");
                btnLogin.setText(textCode);
                regInfo.setText(app.getString(R.string.insert_sms_code));
                break;
            case 2:
                // validPhone was set when the server accepted the number in state 0.
                app.selfInfo.phone = validPhone;
                app.SaveSettings();
                app.sendBroadcast(
                new Intent("android.intent.action.myBroadcast_startActivityStart").
                            putExtra("startString", "verifyComplete"));
                if (getActivity() != null) getActivity().finish();
                //start next tutorial layout
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
     getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @OnClick(R.id.btnLogin)
    public void OnClick(View view) {
       switch (app.tutState){
           case 0:
               String phoneRead = editNumberLogin.getText().toString();  /// get number from editNumberLogin
               // MakeValidNumberUprade signals a rejected number with the text "noneValid".
               phoneRead = app.MakeValidNumberUprade(phoneRead);
               if (!phoneRead.equals("noneValid"))  // number is valid- ready for send  // making code from number
               {
                   validPhone = phoneRead;
                   phone = clearNumber(phoneRead);
                   Log.d("tag_sms", "login for number =" + phone);
                   Log.d("tag_sms", "validPhone=" + validPhone);
                   //send to server
                   SendSmsClass sendMess = new SendSmsClass();
                   sendMess.phone = phone;
                   // The call is asynchronous. The state changes only in the callback, so the
                   // views keep showing the number step until the reply arrives.
                   app.service.sendSms( sendMess, new Callback<JsonResult>() {
                        @Override
                        public void success(JsonResult jsonResult, Response response) {
                            //   подготовить данные для отображения и ждать обратного отклика

                            if (jsonResult.status == true)
                            {
                                app.tutState = 1;
                            }  // число подтверждения получено
                            else
                            {
                                app.tutState = 0;
                                // The fragment may have left its activity by the time the reply
                                // comes; the toast is then skipped.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.check_connection),//"номер не отправлен на сервер. \nпроверьте интернет соединение."
                                                Toast.LENGTH_LONG).show();
                                }
                            }  // ошибка в получении телефона
                            Log.d("tag_sms", "jsonResult.status =  " + jsonResult.status+" app.tutState="+app.tutState);
                            // The state is set before relabelling so that SetAppearance shows the
                            // matching step.
                            SetAppearance();
                            app.LogAmplitude("LOGIN",jsonResult.status,"phone_entered",true, "true");
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            app.tutState = 0;
                            Log.d("tag_sms", "error=  " + error);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.check_connection),//"сервер не доступен. \nпроверьте интернет соединение."
                                        Toast.LENGTH_LONG).show();
                            }
                            SetAppearance();
                            app.LogAmplitude("LOGIN",false,"phone_entered",true, "true");
                        } });
               }
               else
               { app.tutState = 0;
                   // An invalid number leaves the state at 0 and only shows a toast; nothing is
                   // sent.
                   Toast.makeText(getActivity(), getString(R.string.number_invalid),Toast.LENGTH_LONG).show();
                SetAppearance();
               }
               break;
           case 1:

                // In state 1 the edit field holds the SMS code.
                String codeRead = editNumberLogin.getText().toString();
                Log.d("tag_sms", "verify code =  " + codeRead+"  now sent");
                // phone is already digits only, so clearNumber returns it unchanged; for example
                // 79161234567 stays 79161234567.
                VerifiSmsClass verifySms = new VerifiSmsClass();verifySms.code = codeRead; verifySms.phone = clearNumber(phone);
                  // parseInt only checks that the text reads as an int. Empty text, letters, or a
                  // code too long for an int (such as eleven digits) go to the catch, and the raw
                  // text is what gets sent.
                  try
                    {
                        // проверка, что код состоит из цифр
                        Integer.parseInt(codeRead);
                        //sent to server
                        app.service.verifySmsCode(verifySms, new Callback<JsonResult>() {
                            @Override
                            public void success(JsonResult jsonResult, Response response) {
                                // если число верное то переходи тогда далее;
                                if (jsonResult.status ==true)
                                {
                                    // Moving to state 2 makes the next SetAppearance save the
                                    // phone and finish the activity.
                                    app.tutState = 2;
                                } // число подтверждения получено
                                else{
                                    app.tutState = 1;
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity().getBaseContext(), getString(R.string.error_sms_code),//"ошибка кода подтверждения."
                                            Toast.LENGTH_LONG).show();
                                    }
                                }// ошибка в получении телефона
                                Log.d("tag_sms", "jsonResult.status =  " + jsonResult.status+" app.tutState="+app.tutState);
                                SetAppearance();
                                app.LogAmplitude("LOGIN",jsonResult.status,"code_entered",true, "true");
                            }
                            @Override
                            public void failure(RetrofitError error) {
                                // On a network failure the code step is kept so the user can
                                // retry.
                                app.tutState = 1;
                                Log.d("tag_sms", "error=  " + error);
                                SetAppearance();
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.check_connection), //"сервер не доступен. \nпроверьте интернет соединение."
                                        Toast.LENGTH_LONG).show();
                                }
                                app.LogAmplitude("LOGIN",false,"code_entered",true, "true");
                            } });

                    } catch (NumberFormatException e) {
                      // The state stays at 1, so this redraw only relabels the code step.
                      SetAppearance();
                         Toast.makeText(getActivity(), getString(R.string.error_sms_code),//"ошибка кода подтверждения."
                             Toast.LENGTH_LONG).show();
                   }

           break;

       }
    }

    /**
     * Keeps every character except "+", space and "-"; for example "+7 916-123" becomes "7916123".
     * Other characters, such as brackets, pass through.
     */
    private String clearNumber(String phoneReq) {
        String number = "";
        for (int i = 0; i< phoneReq.length(); i++)
        {
            String parsDigit = phoneReq.substring(i, i + 1);
            if (!parsDigit.equals("+") & !parsDigit.equals(" ") & !parsDigit.equals("-"))
                number += parsDigit;
        }
        return number;
    }
}
