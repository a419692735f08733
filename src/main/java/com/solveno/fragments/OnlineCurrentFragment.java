/*
 * Shows the list of currently online users read from the DB key "DB_KEY_CURRENT_ONLINE_USER". The
 * public loadData reloads it whenever a caller wants a refresh after the view exists. A public
 * static flag reports visibility: onResume sets it and onDetach clears it. A separate background
 * routine fetches the following list from the web service and saves it to the DB and the shared
 * Variables field. When that list is non-empty, the routine hands a view update to the host
 * activity to run.
 */
package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveno.adapters.CommonRecycleViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A fragment representing a list of users currently online.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnMainActivityFragmentListener}
 * interface.
 */
public class OnlineCurrentFragment extends Fragment {
    private String TAG = "OnlineCurrent__Log";

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnMainActivityFragmentListener mListener;
    private Context context;
    private RecyclerView recyclerView;
    private View nothing;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OnlineCurrentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so supplied arguments without a column
            // count replace the default of 1 with 0.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }


    @Override
    public void onResume(){
        Log.d(TAG,"onResume");
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.online));
        // Stays true while the fragment is paused, since only onDetach in this class sets it back
        // to false.
        IS_OnlineCurrentFragment_VISIBLE = true;
    }

    /**
     * Static, so all instances share it and every reader in the process sees the same flag.
     */
    public static boolean IS_OnlineCurrentFragment_VISIBLE = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.fragment_online_current, container, false);
        context = view.getContext();

        nothing = view.findViewById(R.id.online_current_nothing);
        recyclerView = (RecyclerView) view.findViewById(R.id.online_current_recycle_view);

        // The layout manager is set once here; loadData and the background update only swap
        // adapters.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setFocusable(false);

        // Must follow the two lookups above, because loadData dereferences nothing and
        // recyclerView.
        loadData();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMainActivityFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        IS_OnlineCurrentFragment_VISIBLE = false;
    }


    private void updateFollowingsFromServer(){
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the background task. The view changes below are therefore wrapped in a
                // Runnable and passed to the host's onActivityUpdateUI instead of being made on
                // this thread.
                Variables.FOLLOWING_LIST = new WebServices().getFollowingList();
                // save to db
                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_JSON_LIST", Variables.FOLLOWING_LIST.toString()));
                Log.d(TAG, "goToHomePage FOLLOWING_LIST: "+Variables.FOLLOWING_LIST.length());
                if (Variables.FOLLOWING_LIST.length() > 0) {
                    // show user list
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "updating recycle view");
                            nothing.setVisibility(View.GONE);
                            recyclerView.setAdapter(new CommonRecycleViewAdapter(Variables.FOLLOWING_LIST, mListener));
                        }
                    };
                    // If the fragment has detached, the view update is dropped, though the DB and
                    // Variables.FOLLOWING_LIST were already updated.
                    if(mListener!=null) mListener.onActivityUpdateUI(runnable);
                }
            }
        });
    }

    public void loadData(){
        // retrieve db
        String list = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_CURRENT_ONLINE_USER");
        Log.d(TAG, "onlinelist :"+list);
        JSONArray lisrArray = new JSONArray();
        // A null or empty stored value, or one that fails to parse, leaves an empty array and
        // takes the nothing branch.
        if(list!=null && !list.equals("")){
            try {
                lisrArray = new JSONArray(list);
            } catch (JSONException e) {   e.printStackTrace();  }
        }

        // check for data
        if(lisrArray.length()<1){
            nothing.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // An empty adapter is set even here, so rows from an earlier load do not stay in the
            // hidden list.
            recyclerView.setAdapter(new CommonRecycleViewAdapter(lisrArray, mListener));
        }else{
            nothing.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new CommonRecycleViewAdapter(lisrArray, mListener));
        }
    }
}
