/*
 * Handles the temporary-password step of sign-up for the msisdn held in Variables.USER_INFO_JSON.
 * Building the view asks the web service to send a temporary password, and the user then enters it
 * for a second web call that checks it. Both calls run as Runnables handed to BackgroundTasks. On
 * a match the password is saved into USER_INFO_JSON and the host listener is told
 * "LOGIN_REGISTRATION". On any other reply, a Runnable that re-enables the button and shows a
 * toast is passed to the host's onLoginUpdateUI.
 */
package com.solveno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.interfaces.LoginActivityInteractionListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONException;

public class SignUpPasswordPopupPage extends Fragment {
    private String TAG = "SignUpPassword__Log";
    private LoginActivityInteractionListener mListener;
    private Context context;
    private TextView mobileno;
    private View signupbtn;
    private EditText password;
    private ProgressDialog progress;

    public SignUpPasswordPopupPage() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up_password_popup_page, container, false);
        context = view.getContext();

        mobileno = (TextView) view.findViewById(R.id.signup_password_mobileno);
        password = (EditText) view.findViewById(R.id.signup_password);
        signupbtn = view.findViewById(R.id.signup_password_btn);

        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(com.wang.avi.R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        // Not cancelable, so the user cannot close it while the check is pending; only the
        // response handling dismisses it.
        progress.setCancelable(false);

        // Runs on every view creation, so recreating the view requests another temporary password.
        sendPassword();

        signupbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the check so repeat taps cannot start parallel requests; only
                // the failure paths enable it again, so after a match it stays disabled.
                signupbtn.setEnabled(false);
                checkPassword();
            }
        });

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signupbtn.setEnabled(false);
                    checkPassword();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginActivityInteractionListener) {
            mListener = (LoginActivityInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LoginActivityInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void sendPassword() {
        try {
            // Read here and captured as final for the Runnable; a missing msisdn throws
            // JSONException and no request is sent.
            final String msisdn = Variables.USER_INFO_JSON.getString("msisdn");
            String msg = getContext().getResources().getString(R.string.temp_pass_sent_insert);
            // The label shows a fixed string resource, without the msisdn.
            mobileno.setText(msg);
            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {
                    String response = new WebServices().sendTmpPassword(msisdn);
                    // Only success is logged; any other reply is ignored, with no retry and no
                    // message to the user.
                    if(response.equals("SEND_TMP_PASSWORD_SUCCESS")) {
                        Log.d(TAG, "SEND_TMP_PASSWORD_SUCCESS");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkPassword() {
        // Hides the keyboard for whichever view has focus before the dialog appears; with nothing
        // focused, this step is skipped.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        progress.show();
        try {
            final String msisdn = Variables.USER_INFO_JSON.getString("msisdn");
            // Both values are captured before the task starts, and the task sends them to the
            // check call.
            final String pass = password.getText().toString();

            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {
                    String response = new WebServices().checkTmpPassword(msisdn, pass);
                    Log.d(TAG, response);

                    // Replies are compared as exact strings; anything but the two known codes
                    // falls to the generic failure branch.
                    if (response.equals("CHECK_TMP_PASSWORD_SUCCESS")) {
                        progress.dismiss();
                        try {
                            // Stores the verified password in the shared user JSON before the host
                            // is signalled.
                            Variables.USER_INFO_JSON.put("password", pass);
                            // mListener is null after onDetach, so a reply arriving after the
                            // fragment detaches is dropped here.
                            if (mListener != null) { mListener.onLoginFragmentInteraction("LOGIN_REGISTRATION"); }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(response.equals("CHECK_TMP_PASSWORD_NOT_MATCHED")) {
                        // The UI changes are wrapped in a Runnable and handed to the host's
                        // onLoginUpdateUI rather than run directly inside this task.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                signupbtn.setEnabled(true);
                                Toast.makeText(context, R.string.pass_not_matched, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (mListener != null) { mListener.onLoginUpdateUI(r); }
                    }
                    else {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                signupbtn.setEnabled(true);
                                Toast.makeText(context, "Failed!", Toast.LENGTH_LONG).show();
                            }
                        };
                        if (mListener != null) { mListener.onLoginUpdateUI(r); }
                    }
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
