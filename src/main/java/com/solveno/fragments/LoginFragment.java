/*
 * Shows a login form, checks the typed name and password on a background task, and reports the
 * outcome. checkLogin receives only the name; the typed password is then compared with the
 * "password" field of the shared Variables.USER_INFO_JSON. Success goes straight to the host
 * listener. Each failure path posts to the UI thread to show a message, hide the loader and bring
 * back the Next button. The registration link asks the host to switch to registration.
 */
package com.solveno.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment {

    private EditText login_nic_name;
    private EditText login_password;
    private View login_next;
    private View new_registration;
    private OnMainActivityFragmentListener mListener;
    private AVLoadingIndicatorView login_loader;
    private TextView login_msg;
    private String TAG = "__Log:";

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored; the fragment carries no arguments.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        login_msg = (TextView) view.findViewById(R.id.login_msg);
        login_loader =(AVLoadingIndicatorView)view.findViewById(R.id.login_loader);
        login_nic_name = (EditText) view.findViewById(R.id.login_nic_name);
        login_password = (EditText) view.findViewById(R.id.login_password);
        login_next = view.findViewById(R.id.login_next);
        new_registration= view.findViewById(R.id.login_registration);

        final ImageView login_img = (ImageView) view.findViewById(R.id.login_img);
        // Posted so it runs after layout, when layout params exist. The image takes the full
        // display width with a height of three quarters of that; for example, 1080 wide gives 810
        // high.
        login_img.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams=login_img.getLayoutParams();
                layoutParams.width = Variables.DISPLAY_WIDTH ;
                layoutParams.height = (int)(layoutParams.width * 0.75);
                Log.d(TAG,""+layoutParams.width);
                login_img.requestLayout();
            }
        });

        login_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is hidden while the loader shows, so a tap starts at most one request until
                // a failure restores the button.
                login_loader.show();
                login_next.setVisibility(View.GONE);
                // Field text and the activity are captured on the UI thread before the background
                // task starts.
                final String name = login_nic_name.getText().toString();
                final String password = login_password.getText().toString();
                final Activity activity = getActivity();
                BackgroundTasks.execute(new Runnable() {
                    @Override
                    public void run() {
                        WebServices webServices=new WebServices();
                        // Keeps the reference held before checkLogin so a rejected login puts the
                        // shared user object back to that reference.
                        JSONObject previous = Variables.USER_INFO_JSON;
                        String loginresult=webServices.checkLogin(name);
                        // The server sends the account's password with the user; the typed one must match it.
                        // An unknown name gets the same answer.
                        if(loginresult.equals("LOGIN_USER_NOT_EXIST")
                                || (loginresult.equals("LOGIN_SUCCESS") && !password.equals(Variables.USER_INFO_JSON.optString("password")))){
                            Variables.USER_INFO_JSON = previous;
                            // Example: an unknown name returns LOGIN_USER_NOT_EXIST, becomes
                            // LOGIN_PASSWORD_NOT_MATCH and shows the same name/password message as
                            // a wrong password.
                            loginresult = "LOGIN_PASSWORD_NOT_MATCH";
                        }
                        if(loginresult.equals("LOGIN_SUCCESS")){
                            try {
                                Variables.USER_INFO_JSON.put("password", password);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(mListener!=null) {
                                // Called directly from the background thread, not posted to the UI
                                // thread.
                                mListener.onLoginFragmentInteraction(loginresult);
                            }
                        }else if(loginresult.equals("LOGIN_FAILED")){
                            // LOGIN_FAILED shows the login_failed text and hands control back to
                            // the user.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    login_msg.setText(activity.getResources().getString(R.string.login_failed));
                                    login_next.setVisibility(View.VISIBLE);
                                    login_loader.hide();
                                    login_msg.setVisibility(View.VISIBLE);
                                }
                            });
                        }else if(loginresult.equals("LOGIN_PASSWORD_NOT_MATCH")){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    login_msg.setText(activity.getResources().getString(R.string.namepass_not_matched));
                                    login_next.setVisibility(View.VISIBLE);
                                    login_loader.hide();
                                    login_msg.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        });

        new_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration is left to the host; this fragment only reports the tap.
                if (mListener != null) {
                    mListener.onLoginFragmentInteraction("LOGIN_REGISTRATION");
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMainActivityFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
