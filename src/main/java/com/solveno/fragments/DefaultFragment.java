/*
 * Shows the first login screen with sign-in and sign-up buttons, pushing its content block down by
 * about half the screen height. Each button only forwards a fixed action string to the host
 * activity through LoginActivityInteractionListener, which that activity must implement.
 */
package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solveno.addabaji.R;
import com.solveno.interfaces.LoginActivityInteractionListener;
import com.solveno.util.Variables;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginActivityInteractionListener} interface
 * to handle interaction events.
 */
public class DefaultFragment extends Fragment {
    private String TAG="SignUpPassword__Log";
    private LoginActivityInteractionListener mListener;
    private View signin;
    private View signup;
    private FrameLayout default_fragment;
    private Context context;

    public DefaultFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_default, container, false);
        context=view.getContext();
        signin=view.findViewById(R.id.login_signin);
        signup=view.findViewById(R.id.login_signup);
        default_fragment=(FrameLayout) view.findViewById(R.id.default_fragment);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is half of Variables.DISPLAY_HEIGHT minus 50, in raw pixels as setMargins
        // expects. For example, a height of 1920 gives 910.
        int margin=(Variables.DISPLAY_HEIGHT/2)-50;
        params.setMargins(0,margin, 0, 0);
        // Replaces the layout params from the XML, so width is forced to match the parent and
        // height to wrap the content.
        default_fragment.setLayoutParams(params);

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in sends SIGNUP_LOGIN; taps made while detached are ignored.
                if (mListener != null) {
                    mListener.onLoginFragmentInteraction("SIGNUP_LOGIN");
                }
            }
        });
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up sends LOGIN_REGISTRATION; taps made while detached are ignored.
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
        // Throws at attach time if the activity cannot receive these action strings.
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
        // Cleared so that taps after detaching have no host to call.
        mListener = null;
    }


}
