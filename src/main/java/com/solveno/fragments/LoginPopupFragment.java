/*
 * Collects a mobile number, normalizes it and, if it passes the prefix check, stores it in the
 * shared user-info JSON and asks the host activity to continue with "SIGNUP_LOGIN". The button
 * click and the keyboard Done action both lead to the same validation method. onAttach throws
 * unless the host implements the login interaction interface. onDetach clears the listener, so
 * validation checks it for null before calling back.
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
import com.solveno.util.Variables;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link LoginActivityInteractionListener} interface
 * to handle interaction events.
 */
public class LoginPopupFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; null whenever the fragment is not attached to its
     * host.
     */
    private LoginActivityInteractionListener mListener;
    private Context context;
    private String TAG = "LoginPopup__Log";
    private ProgressDialog progress;

    EditText mobile;
    View login_btn;

    public LoginPopupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login_popup, container, false);
        // Kept for the toasts and the input-method lookup in the validation method, which only
        // runs after this view exists.
        context = view.getContext();

        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        progress.setCancelable(false);

        mobile = (EditText) view.findViewById(R.id.login_mobile);
        login_btn = view.findViewById(R.id.login_btn);

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginPressed();
            }
        });

        mobile.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginPressed();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // of Done still runs after validation.
                return false;
            }
        });

        return view;
    }

    // validate the entered mobile number and continue to signup/login
    private void loginPressed(){
        // hide keyboard
        View view = getActivity().getCurrentFocus();
        // getCurrentFocus returns null when no view in the activity has focus; there is then no
        // window token to hide the keyboard from.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }


        // Removes plus signs, spaces and hyphens; any other characters stay. For "+880
        // 1812-345678" this gives "8801812345678".
        String usermobile = mobile.getText().toString().replaceAll("\\+","").replaceAll(" ","").replaceAll("-","");
        if(usermobile.length()>9){
            // Keeps the last ten characters and prefixes "880". Both "01812345678" and
            // "8801812345678" become "8801812345678", whose first five characters "88018" pass the
            // check below. "01712345678" becomes "8801712345678" and gets the required-number
            // toast.
            usermobile = usermobile.substring(usermobile.length()-10);
            usermobile = "880"+usermobile;
            if(usermobile.substring(0,5).equals("88018")){
                // create and insert user-info jsonobj
                try {
                    // Stored before the callback, so the number is already in the shared JSON when
                    // the host handles "SIGNUP_LOGIN". If put throws, the error is logged and the
                    // host is not notified.
                    Variables.USER_INFO_JSON.put("msisdn",usermobile);
                    if(mListener!=null){
                        mListener.onLoginFragmentInteraction("SIGNUP_LOGIN");
                    }
                } catch (JSONException e) {	e.printStackTrace();	}

            }else{
                Toast.makeText(context, R.string.robi_number_required, Toast.LENGTH_LONG).show();
            }
        }else{
            // Input with nine or fewer characters left after stripping ends up here.
            Toast.makeText(context, R.string.mobile_not_valid, Toast.LENGTH_LONG).show();
        }
    }

    // mark : -- lifecycle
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
