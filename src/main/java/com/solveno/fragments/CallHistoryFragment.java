/*
 * Builds a call history list from the local CallHistory table, leaves out keys found in the
 * blocked-by list from the web service, and shows the rest in a RecyclerView. loadData runs on a
 * background thread. There, getCallDetails fetches the blocked-by list and keeps one entry per
 * stored key, and the result is sorted by its date field. A Runnable passed to the host then sets
 * the adapter or shows the empty placeholder. The host activity must implement
 * OnMainActivityFragmentListener; it also receives loader show and hide requests around the fetch.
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

import com.solveno.adapters.CallHistoryRecyclerViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;
import com.solveno.util.WebServices;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnMainActivityFragmentListener}
 * interface.
 */
public class CallHistoryFragment extends Fragment {
    private String TAG = "__Log:";
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the background task checks it before
     * each UI request.
     */
    private OnMainActivityFragmentListener mListener;
    private View nothing;
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Written on the background thread and read inside the posted Runnable, which sees the sorted
     * array assigned last.
     */
    private JSONArray callHistory;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CallHistoryFragment() {
    }

    @SuppressWarnings("unused")
    public static CallHistoryFragment newInstance() {
        CallHistoryFragment fragment = new CallHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.call_history));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        // Context comes from the inflated view and is used later off the UI thread for DB access
        // and the layout manager.
        context = view.getContext();
        nothing=view.findViewById(R.id.call_history_nothing);
        recyclerView=(RecyclerView)view.findViewById(R.id.call_history_recycle_view);
        // Views are looked up first because the posted Runnable in loadData uses nothing and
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
            throw new RuntimeException(context.toString()
                    + " must implement OnCallHistoryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each CallHistory key maps to a JSON array of calls, and only the element at index length-1
     * is kept. For example, a key holding [a, b, c] adds c. Keys matching a blocked-by entry's
     * name are skipped.
     */
    private JSONArray getCallDetails(Context context) {
        if (mListener != null) {
            // The loader is shown before the blocking network call and hidden after the loop; the
            // context parameter shadows the field of the same name.
            mListener.showHideLoader(true, false);
        }
        WebServices webServices=new WebServices();
        JSONArray blockedByList =(webServices.getBlockedByList());
        Log.d(TAG,"getBlockByListFromServer : "+blockedByList.length()+" : "+blockedByList.toString());
        JSONArray callHistoryDb = new JSONArray();
        Map<String, String> callDB = DB.retrieveAllKeyValue(context, DB.Table.CallHistory);

        for (Map.Entry<String, String> entry : callDB.entrySet()) {
            try {
                Log.d(TAG,entry.getKey()+"|"+entry.getValue());

                // The DB key is compared against the name field of the blocked-by objects.
                if(!GeneralFunctions.isExist(entry.getKey(),"name",blockedByList)){
                    JSONArray tmp=new JSONArray(entry.getValue());
                    callHistoryDb.put(tmp.getJSONObject(tmp.length()-1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mListener != null) {
            mListener.showHideLoader(false, false);
        }
        return callHistoryDb;
    }


    private void loadData() {
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                callHistory=new JSONArray();
                callHistory = getCallDetails(context);
                // Sorting happens after filtering, so blocked-by entries never reach the sort.
                callHistory=GeneralFunctions.sortJsonArray(callHistory,"date",true);
                Log.d(TAG,callHistory.toString());
                // With no host attached, the list is built but never shown.
                if(mListener!=null){
                    mListener.onActivityUpdateUI(new Runnable() {
                        @Override
                        public void run() {
                            // Null or empty shows the placeholder; otherwise a new adapter
                            // replaces any previous one.
                            if (!(callHistory == null ||  callHistory.length()<1)) {
                                nothing.setVisibility(View.GONE);
                                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                recyclerView.setAdapter(new CallHistoryRecyclerViewAdapter(callHistory,mListener));
                                recyclerView.setFocusable(false);
                            }else {
                                nothing.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }


}
