/*
 * Shows every interest from the locally stored interest list in a four-column grid, marks the ones
 * the user already has, and saves a new choice. The user's current interests are the "|"-separated
 * "interest" field of the shared Variables.USER_INFO_JSON. onCreateView turns them into
 * Variables.INTEREST_JSON, a map from each interest name to "true" or "false", which the save
 * button reads back. On save, the "true" keys are joined with "|", written into USER_INFO_JSON and
 * the local Common table, and sent to the server. The server task starts itself again two seconds
 * after any reply other than SAVE_INTEREST_SUCCESS.
 */
package com.solveno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveno.adapters.InterestRecycleViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.DB;
import com.solveno.util.IndependentBgService;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class InterestFragment extends Fragment {
    private OnMainActivityFragmentListener mListener;
    private Context context;
    private View interest_save;
    private RecyclerView recyclerView;
    private ProgressDialog progress;
    private String TAG = "InterestFragment__Log:";

    public InterestFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_interest, container, false);
        context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.interest_recycle_view);
        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(com.wang.avi.R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        progress.setCancelable(false);
        JSONArray interestData=new JSONArray();
        String intereststr=DB.retrieveKey(context, DB.Table.Common, "DB_KEY_INTEREST_JSON_LIST");
        // With nothing stored under the key, interestData stays empty, the grid is never set up
        // and only the save button is active.
        if(!intereststr.trim().equals("")){
            try {
                String userInterests = "";
                if(Variables.USER_INFO_JSON.has("interest")){
                    userInterests=Variables.USER_INFO_JSON.getString("interest");
                }
                // Example: "Music|Travel" splits into Music and Travel; an absent or empty field
                // yields one empty string, which matches no name, so every interest becomes
                // "false".
                String[] split = userInterests.split("\\|");
                List<String> interestList=Arrays.asList(split);
                // Rebuilt from scratch on every view creation, so selections not yet saved are
                // discarded.
                Variables.INTEREST_JSON=new JSONObject();
                JSONObject tmp=new JSONObject();
                interestData=new JSONArray(intereststr);
                for(int i=0; i<interestData.length(); i++){
                    tmp=interestData.getJSONObject(i);
                    // Example: stored names Music, Sport and Travel with user interests
                    // "Music|Travel" give Music→true, Sport→false, Travel→true.
                    if(interestList.contains(tmp.getString("interestName"))){
                        Variables.INTEREST_JSON.put(tmp.getString("interestName"),"true");
                    }else {
                        Variables.INTEREST_JSON.put(tmp.getString("interestName"),"false");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, interestData.toString());
        if (interestData.length() > 0) {
            // Four interests per row.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 4);
            recyclerView.setLayoutManager(layoutManager);
            RecyclerView.Adapter recyclerViewAdapter = new InterestRecycleViewAdapter(interestData, mListener);
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerView.setFocusable(false);
        }
        interest_save = view.findViewById(R.id.interest_save);
        interest_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps do not start more saves until the local save below is
                // done.
                interest_save.setEnabled(false);
                if (mListener != null) {
                    mListener.showHideLoader(true,false);
                }
                try {
                    String seperator="", interestStr="";
                    // Only values exactly equal to "true" are joined; their order follows
                    // org.json's key iteration, which is not guaranteed. Example: Music→true,
                    // Sport→false, Travel→true gives "Music|Travel", possibly in the other order.
                    Iterator<String> iter = Variables.INTEREST_JSON.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (Variables.INTEREST_JSON.getString(key).equals("true")) {
                            interestStr += seperator + key;
                            seperator="|";
                        }
                    }
                    //Save Interest into Server Database, retrying after 2 seconds on failure
                    IndependentBgService.startIndependentAction(context, new Runnable(){
                        // The field initialiser captures this anonymous Runnable itself, so the
                        // delayed retry can start the very same task again.
                        Runnable runnable_again=this;
                        @Override
                        public void run() {
                            try {
                                // Sends whatever the shared user JSON holds under "interest" when
                                // this runs, rather than interestStr directly; the put further
                                // down is what places the new value there.
                                String resp = new WebServices().saveInterest(Variables.USER_INFO_JSON.getString("userid"), Variables.USER_INFO_JSON.getString("interest"));
                                Log.d(TAG,"Interest of User save : "+resp);
                                // Any reply other than SAVE_INTEREST_SUCCESS schedules another
                                // attempt after 2000 ms, with no cap on attempts; a JSONException,
                                // such as a missing userid, ends the task without a retry.
                                if(!resp.equals("SAVE_INTEREST_SUCCESS")){
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            IndependentBgService.startIndependentAction(context,runnable_again);
                                        }
                                    },2000);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The shared user object is updated and then persisted whole under
                    // DB_USER_INFO_KEY, so the local copy matches what the server task sends.
                    Variables.USER_INFO_JSON.put("interest", interestStr);
                    //Save Interest  into Local Database
                    DB.insertOrUpdate(context,DB.Table.Common,new SimpleObject("DB_USER_INFO_KEY",Variables.USER_INFO_JSON.toString()));
                    // The button, the loader and the success callback all proceed without waiting
                    // for the server reply.
                    interest_save.setEnabled(true);
                    if (mListener != null) {
                        mListener.showHideLoader(false,false);
                    }
                    if(mListener!=null){
                        mListener.onInterestFragmentInteraction(null,"SAVE_INTEREST_SUCCESS");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
