/*
 * Shows a terms-and-conditions screen inside a login host activity. Its button asks the host,
 * through LoginActivityInteractionListener, to move on to the registration step. onAttach binds
 * the host as the listener and rejects any host that lacks the interface. onDetach clears the
 * listener, so a click after detach does nothing.
 */
package com.solveno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveno.addabaji.R;
import com.solveno.interfaces.LoginActivityInteractionListener;

public class TermsConditionFragment extends Fragment {

    /*
    * The Activity attached to this Fragment
    * This Fragment is a child to an Activity
    * */
    private LoginActivityInteractionListener mListener;


    private View terms_condition_btn;

    private ProgressDialog progress;

    private Context context;

    private String TAG = "SignUpPassword__Log";

    public TermsConditionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_terms_condition, container, false);

        // get the view's context
        context = view.getContext();

        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        // The dialog cannot be dismissed with the back key or by touching outside it.
        progress.setCancelable(false);

        terms_condition_btn = view.findViewById(R.id.terms_condition_btn);
        terms_condition_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is forwarded only while the fragment is attached; otherwise it is
                // ignored.
                if (mListener != null) {
                    // The string key tells the host which screen to show next.
                    mListener.onLoginFragmentInteraction("LOGIN_REGISTRATION");
                }
            }
        });

        return view;
    }


    /*
  * Set Callback to the Activity
  * */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginActivityInteractionListener) {    // checking the Implementation of the Interface
            mListener = (LoginActivityInteractionListener) context;
        } else {
            // Fails at attach time, so a host without the interface is caught at once rather than
            // on the first click.
            throw new RuntimeException(context.toString() + " must implement LoginActivityInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference releases the detached activity and turns later clicks into
        // no-ops.
        mListener = null;
    }

}
