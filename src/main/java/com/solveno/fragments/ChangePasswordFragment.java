/*
 * Lets a signed-in user change their password. It checks the typed old password against the copy
 * in Variables.USER_INFO_JSON, checks that the two new fields match, then sends the change to the
 * web service on a background thread. Each outcome is reported with a Toast inside a Runnable
 * passed to the host's onActivityUpdateUI. The host's loader is shown when the button is pressed
 * and hidden again once a result is known. On success, the in-memory user JSON and its DB copy are
 * updated before the host is asked to navigate with PROFILE_VIEW_EDIT.
 */
package com.solveno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnMainActivityFragmentListener} interface
 * to handle interaction events.
 */
public class ChangePasswordFragment extends Fragment {
    private String TAG="ChangePassword__Log:";
    private Context context;
    /**
     * Host activity from onAttach; every UI effect and navigation here goes through it and is
     * skipped when it is null.
     */
    private OnMainActivityFragmentListener mListener;
    private ProgressDialog progress;
    private View change_pass_update;
    private EditText change_pass_old;
    private EditText change_pass_new;
    private EditText change_pass_renew;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        // Kept in a field because the background Runnable uses it for the DB write and its Toasts.
        context = view.getContext();
        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(com.wang.avi.R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

        change_pass_old=(EditText) view.findViewById(R.id.change_pass_old);
        change_pass_new=(EditText) view.findViewById(R.id.change_pass_new);
        change_pass_renew=(EditText) view.findViewById(R.id.change_pass_renew);
        change_pass_update=view.findViewById(R.id.change_pass_update);
        change_pass_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    // Shown first, so the loader covers both the local checks and the network
                    // call.
                    mListener.showHideLoader(true,false);
                }
                final String oldpass=change_pass_old.getText().toString();
                final String newpass=change_pass_new.getText().toString();
                String renwepass=change_pass_renew.getText().toString();
                try {
                    // getString throws JSONException if USER_INFO_JSON lacks either key. That
                    // lands in the outer catch, which only hides the loader, with no Toast.
                    String pass=Variables.USER_INFO_JSON.getString("password");
                    final String userid=Variables.USER_INFO_JSON.getString("userid");
                    // The old password is checked locally before any request. The server checks it
                    // too and reports PASSWORD_UPDATE_NOT_MATCHED.
                    if(oldpass.equals(pass)){
                        // Exact string comparison with no trimming, so two empty new fields count
                        // as a match.
                        if(newpass.equals(renwepass)){
                            // The request blocks, so it runs off the UI thread; the field values
                            // were copied into final locals above for use inside it.
                            BackgroundTasks.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String response=new WebServices().saveUpdatedPassword(userid,oldpass,newpass);
                                    // Three outcomes: success, old password rejected by the
                                    // server, and any other response shown as a generic failure.
                                    if(response.equals("PASSWORD_UPDATE_SUCCESS")){
                                        try {
                                            // Updated in memory before the whole JSON is written
                                            // back under DB_USER_INFO_KEY, so the next local
                                            // old-password check and the next load use the new
                                            // value.
                                            Variables.USER_INFO_JSON.put("password",newpass);
                                            DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_USER_INFO_KEY",Variables.USER_INFO_JSON.toString()));
                                            Runnable r=new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context,R.string.pass_updated,Toast.LENGTH_LONG).show();
                                                }
                                            };
                                            if(mListener!=null){
                                                mListener.onActivityUpdateUI(r);
                                                // Navigation is requested after the success Toast is
                                                // queued, so the message follows the user to the
                                                // profile screen.
                                                mListener.onProfileViewFragmentInteraction("PROFILE_VIEW_EDIT",null);
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }else if(response.equals("PASSWORD_UPDATE_NOT_MATCHED")){
                                        Runnable r=new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context,R.string.old_pass_incorrect,Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        if(mListener!=null){
                                            mListener.onActivityUpdateUI(r);
                                        }
                                    }else{
                                        Runnable r=new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context,R.string.pass_update_failed,Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        if(mListener!=null){
                                            mListener.onActivityUpdateUI(r);
                                        }
                                    }
                                    // Runs after whichever branch above, including after a
                                    // JSONException in the success branch.
                                    if(mListener!=null){
                                        mListener.showHideLoader(false,false);
                                    }
                                }
                            });

                        }else{
                            Runnable r=new Runnable() {
                                @Override
                                public void run() {
                                    // The new and repeated passwords differ, so no request is
                                    // sent.
                                    Toast.makeText(context,R.string.new_pass_not_matched,Toast.LENGTH_LONG).show();
                                }
                            };
                            if(mListener!=null){
                                mListener.onActivityUpdateUI(r);
                                mListener.showHideLoader(false,false);
                            }
                        }
                    }else{
                        Runnable r=new Runnable() {
                            @Override
                            public void run() {
                                // The local old-password check failed, so no request is sent.
                                Toast.makeText(context,R.string.old_pass_incorrect,Toast.LENGTH_LONG).show();
                            }
                        };
                        if(mListener!=null){
                            mListener.onActivityUpdateUI(r);
                            mListener.showHideLoader(false,false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(mListener!=null){
                        mListener.showHideLoader(false,false);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.update_pass);
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"enter onAttach");
        super.onAttach(context);
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHomeFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        Log.d(TAG,"enter onDetach");
        // Cleared before super.onDetach, so a background task still running afterwards skips its
        // UI posts and loader calls.
        mListener = null;
        super.onDetach();
    }

}
