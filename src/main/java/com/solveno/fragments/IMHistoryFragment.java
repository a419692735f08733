/*
 * Shows one row per stored instant-message conversation, using the last message of each thread
 * kept in the local IMHistory table. The list is built on a background task. It fetches the
 * blocked-by list from the server, drops threads whose sender or receiver name appears there, and
 * sorts the rest by send_time. It then hands a Runnable to the host activity, which touches the
 * views. loadData creates the layout manager and adapter the first time a non-empty list arrives;
 * updateItems later passes fresh results to that same adapter. The host also shows and hides a
 * loader around each fetch.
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

import com.solveno.adapters.IMHistoryRecycleViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;
import com.solveno.util.WebServices;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IMHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IMHistoryFragment extends Fragment {
    private OnMainActivityFragmentListener mListener;
    private Context context;
    /**
     * Empty-state view, made visible whenever a fetch yields no conversation.
     */
    private View nothing;
    private String TAG="IMHistory__Lg";
    private RecyclerView recyclerView;
    /**
     * Stays null until loadData receives at least one conversation; updateItems branches on this.
     */
    private IMHistoryRecycleViewAdapter recyclerViewAdapter;
    public IMHistoryFragment() {
        // Required empty public constructor
    }

    public static IMHistoryFragment newInstance() {
        IMHistoryFragment fragment = new IMHistoryFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on each resume so it comes back when the user returns to this screen.
        getActivity().setTitle(getContext().getResources().getString(R.string.im_history));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_imhistory, container, false);
        // Kept for the database read and the layout manager, both of which run after this method
        // returns.
        context=view.getContext();
        nothing = view.findViewById(R.id.imhistory_nothing);
        recyclerView = (RecyclerView) view.findViewById(R.id.imhistory_recycle_view);
        // Loading starts only after both views are found, so the posted UI block can use them.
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
                    + " must implement OnMainActivityFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, a result that arrives after detach is dropped and the loader
        // calls are skipped.
        mListener = null;
    }

    /**
     * Runs on a background thread and blocks on the network call. Each stored value is a JSON
     * array of one conversation's messages. Example: a value holding three messages contributes
     * only the third, and only if neither its fromUser.name nor its toUser.name occurs under
     * "name" in the blocked-by list.
     */
    private JSONArray getIMHistoryData(){
        if(mListener!=null){
            mListener.showHideLoader(true,false);
        }
        JSONArray blockedByList = new WebServices().getBlockedByList();
        Log.d(TAG,"getBlockByListFromServer : "+blockedByList.length()+ " : "+blockedByList.toString());
        JSONArray imhistory=new JSONArray();
        List<String> imhistorylist = DB.retrieveAllValue(context,DB.Table.IMHistory);
        Log.d(TAG,imhistorylist.toString());
        for(String str : imhistorylist){
            try {
                JSONArray tmp=new JSONArray(str);
                // An empty stored array makes getJSONObject(-1) throw; that JSONException is
                // caught and the thread skipped, as with a malformed string or a missing user
                // field.
                JSONObject lastItem=tmp.getJSONObject(tmp.length()-1);
                String fromname=lastItem.getJSONObject("fromUser").getString("name");
                String toname=lastItem.getJSONObject("toUser").getString("name");
                if(!(GeneralFunctions.isExist(fromname,"name",blockedByList)) &&
                   !(GeneralFunctions.isExist(toname,"name",blockedByList))){
                    imhistory.put(lastItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Ordering is delegated to GeneralFunctions with the flag true; loadData's reversed layout
        // then decides on-screen order.
        imhistory = GeneralFunctions.sortJsonArray(imhistory,"send_time",true);
        if(mListener!=null){
            mListener.showHideLoader(false,false);
        }
        return imhistory;
    }

    /**
     * Refetches the whole filtered list and hands it to the adapter's insertMoreData; whether rows
     * are appended or replaced is the adapter's choice.
     */
    public void updateItems() {
        Log.d(TAG,"enter updateItems");
        // With no adapter yet (nothing was listed), the list is built as at the start.
        if(recyclerViewAdapter==null){
            loadData();
            return;
        }
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                final JSONArray imhistory=getIMHistoryData();
                if (mListener != null) {
                    mListener.onActivityUpdateUI(new Runnable() {
                        @Override
                        public void run() {
                            // An empty refresh shows the empty-state view but leaves rows already
                            // in the adapter.
                            if(imhistory==null || imhistory.length()<1){
                                nothing.setVisibility(View.VISIBLE);
                            }else {
                                recyclerViewAdapter.insertMoreData(imhistory);
                                // Scrolls to the index one below the fetched count, for example 4
                                // for five conversations.
                                recyclerView.scrollToPosition(imhistory.length()-1);
                            }
                        }
                    });
                }
            }
        });
    }

    private void loadData(){
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                final JSONArray imhistory=getIMHistoryData();
                Log.d(TAG,imhistory.toString());
                // If the fragment detached meanwhile, the result is dropped and no view is
                // touched.
                if (mListener != null) {
                    mListener.onActivityUpdateUI(new Runnable() {
                        @Override
                        public void run() {
                            if(imhistory==null || imhistory.length()<1){
                                nothing.setVisibility(View.VISIBLE);
                            }else {
                                nothing.setVisibility(View.GONE);
                                LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                                // Reverse layout draws rows opposite to array order and
                                // stack-from-end anchors them to the far edge; both are set before
                                // the adapter is attached.
                                mLayoutManager.setReverseLayout(true);
                                mLayoutManager.setStackFromEnd(true);
                                recyclerView.setLayoutManager(mLayoutManager);
                                // Setting the field here is what switches later updateItems calls
                                // to the insert path.
                                recyclerViewAdapter = new IMHistoryRecycleViewAdapter(imhistory, mListener);
                                recyclerView.setAdapter(recyclerViewAdapter);
                                recyclerView.setFocusable(false);
                            }
                        }
                    });
                }
            }
        });
    }
}
