/*
 * Collects free-text feedback and sends it to the server off the main thread, retrying until the
 * server confirms it. A click hides the keyboard, disables the button and shows the host's loader,
 * then queues a self-rescheduling Runnable with IndependentBgService. The UI is restored, the text
 * cleared and a "saved" toast posted right after queuing, without waiting for the server reply.
 * The host activity, which onAttach requires to implement OnMainActivityFragmentListener, supplies
 * the loader and the main-thread runner; onDetach drops it, so every use is null-checked.
 */
package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.IndependentBgService;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONException;

public class FeedbackFragment extends Fragment {

    private String TAG = "SignUpPassword__Log";
    private OnMainActivityFragmentListener mListener;
    private Context context;

    private EditText feedback_text;
    private View feedback_submit;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback,container,false);
        // The view's context is kept for the click handler and the background job, which both run
        // after onCreateView returns.
        context = view.getContext();

        feedback_submit = view.findViewById(R.id.feedback_submit);
        feedback_text = (EditText) view.findViewById(R.id.feedback_text);

        feedback_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //hide keyboard
                View keyboard_view = getActivity().getCurrentFocus();
                if (keyboard_view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keyboard_view.getWindowToken(), 0);
                }

                // Disabled to block repeat taps while the handler runs; it is enabled again before
                // the handler returns.
                feedback_submit.setEnabled(false);

                if (mListener != null) {
                    mListener.showHideLoader(true,false);
                }

                // Read on the main thread and captured as final, so the background Runnable sends
                // exactly what was typed at click time even though the field is cleared just
                // after.
                final String msg = feedback_text.getText().toString();

                IndependentBgService.startIndependentAction(context,new Runnable(){

                    // Holds this same anonymous Runnable so the delayed retry below can resubmit
                    // it; inside the nested Runnable, "this" would mean the inner one.
                    Runnable runnable_again = this;

                    @Override
                    public void run() {
                        try {
                            String resp =  (new WebServices()).saveUserFeedback(Variables.USER_INFO_JSON.getString("userid"), msg);
                            Log.d(TAG,"User Feedback : "+resp);

                            // Any reply other than the exact success string schedules a fresh
                            // attempt 2000 ms later, so the job repeats until the server confirms;
                            // a JSONException reading "userid" ends it with no retry.
                            if(! resp.equals("SAVE_USER_FEEDBACK_SUCCESS")){
                                //something went wrong, so restart action
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        IndependentBgService.startIndependentAction(context,runnable_again);
                                    }
                                }, 2000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // These steps run right after the job is queued, not when it finishes.
                feedback_submit.setEnabled(true);
                feedback_text.setText("");

                if (mListener != null) {
                    mListener.showHideLoader(false,false);
                    // The toast goes through the host so that it is shown on the UI thread.
                    mListener.onActivityUpdateUI(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.user_feedback_saved, Toast.LENGTH_LONG).show();
                        }
                    });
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
                    + " must implement LoginActivityInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.feedback));
    }
}
