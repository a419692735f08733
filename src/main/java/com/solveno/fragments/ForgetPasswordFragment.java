/*
 * Drives a two-step password-reset request by phone number inside the login flow. The first panel
 * takes a country code from a fixed spinner list and a local number; the phone button checks it
 * and swaps to a confirmation panel showing the combined number, from which the change button goes
 * back and the yes button sends the request. sendResetPassToMobile calls the server on a
 * background task and, only on the exact success reply, shows a toast, records the number in the
 * shared user JSON and asks the host to move to the "SIGNUP_LOGIN" step. The host must implement
 * LoginActivityInteractionListener, which also runs UI work on the main thread.
 */
package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.interfaces.LoginActivityInteractionListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ForgetPasswordFragment extends Fragment {

    private String TAG = "ForgetPassword__Log";
    private LoginActivityInteractionListener mListener;
    private Context context;

    private EditText forgetpass_mobile;
    private View forgetpass_phone_btn;
    private View forgetpass_confirm;
    private View forgetpass_mobile_input;
    private View forgetpass_yes_btn;
    private View forgetpass_change_btn;
    private Spinner country_spinner;
    private List<String> countrylist;

    /**
     * Digits of the selected dialing code without the plus sign; set only by the spinner listener,
     * so it stays null until a selection callback fires.
     */
    String countryCode;
    /**
     * Built in the phone button handler and read by the yes button, so the confirmation panel and
     * the request use the same value.
     */
    private String mobileno;
    private TextView forgetpass_mobile_conf;

    public ForgetPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        context = view.getContext();

        forgetpass_mobile_input = view.findViewById(R.id.forgetpass_mobile_input);
        forgetpass_phone_btn = view.findViewById(R.id.forgetpass_phone_btn);
        forgetpass_confirm = view.findViewById(R.id.forgetpass_confirm);
        forgetpass_yes_btn = view.findViewById(R.id.forgetpass_yes_btn);
        forgetpass_change_btn = view.findViewById(R.id.forgetpass_change_btn);

        forgetpass_mobile_conf = (TextView) view.findViewById(R.id.forgetpass_mobile_conf);
        forgetpass_mobile = (EditText) view.findViewById(R.id.forgetpass_mobile);
        country_spinner = (Spinner) view.findViewById(R.id.country_spinner);

        //create country drawdown data
        countrylist = new ArrayList<String>();
        // Spinner positions follow this order, and onItemSelected maps a position back to an entry
        // here.
        countrylist.add("+880");
        countrylist.add("+60");
        countrylist.add("+65");
        countrylist.add("+66");
        countrylist.add("+94");
        countrylist.add("+95");

        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, countrylist);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country_spinner.setAdapter(adapter);

        country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Strips the plus sign: selecting "+60" stores "60".
                countryCode = countrylist.get(i).replaceAll("\\+","");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        forgetpass_phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Country digits and typed text are joined with no separator: "60" plus "123"
                // gives "60123". The text is used untrimmed here even though the emptiness check
                // below trims it.
                mobileno = countryCode + forgetpass_mobile.getText().toString();

                // A blank or whitespace-only number keeps the input panel and only shows a toast
                // through the host.
                if(forgetpass_mobile.getText().toString().trim().equals("")){
                    if (mListener != null) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                Toast.makeText(context, R.string.pls_enter_mob_no, Toast.LENGTH_LONG).show();
                            }
                        };
                        mListener.onLoginUpdateUI(runnable);
                    }
                } else {

                    // Shows the number to confirm and swaps panels; the request is not sent until
                    // the yes button is pressed.
                    forgetpass_mobile_conf.setText(mobileno);

                    forgetpass_mobile_input.setVisibility(View.GONE);
                    forgetpass_confirm.setVisibility(View.VISIBLE);
                }

                //finally hide keyboard if its open
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Runs on both branches, using the clicked button's window token.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Returns to the input panel; mobileno is rebuilt on the next phone button press.
        forgetpass_change_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetpass_confirm.setVisibility(View.GONE);
                forgetpass_mobile_input.setVisibility(View.VISIBLE);
            }
        });


        forgetpass_yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendResetPassToMobile(mobileno);
            }
        });

        return view;
    }

    private void sendResetPassToMobile(final String mobileno) {
        BackgroundTasks.execute(new Runnable() {
            public void run() {

                // Runs off the main thread. Any reply other than the exact success string ends the
                // task with no message to the user.
                String send_sms_resp =  (new WebServices()).forgetPassword(mobileno);
                if (send_sms_resp.equals("RESET_PASSWORD_SUCCESS")) {

                    Log.d(TAG,"RESET_PASSWORD_SUCCESS");

                    // Copied once into a local so a detach on the main thread cannot null it
                    // between the check and the three uses below.
                    final LoginActivityInteractionListener listener = mListener;
                    if (listener != null) {

                        Runnable runnable = new Runnable() {
                            public void run() {
                                Toast.makeText(context, R.string.new_pass_sent_to_phone, Toast.LENGTH_LONG).show();
                            }
                        };
                        listener.onLoginUpdateUI(runnable);

                        // The log-in that follows checks this number.
                        try {
                            // Put in place before the step change so the value is present when
                            // that step starts; a JSONException is only printed and the step
                            // change still happens.
                            Variables.USER_INFO_JSON.put("msisdn", mobileno);
                        } catch (JSONException e) {	e.printStackTrace();	}
                        listener.onLoginFragmentInteraction("SIGNUP_LOGIN");
                    }

                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginActivityInteractionListener) {
            mListener = (LoginActivityInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoginActivityInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
