/*
 * Shows the blocked list in a RecyclerView, first from a JSON string cached in the local DB and
 * then from the web service. loadData renders the cache directly, then getBlockListFromServer
 * fetches on a background thread. The fetch overwrites the shared Variables.BLOCKED_LIST and the
 * cache, and hands a re-render to the host's onActivityUpdateUI. The host activity must implement
 * OnMainActivityFragmentListener, which receives those UI Runnables and is passed to the adapter.
 * The views must be looked up in onCreateView before loadData runs.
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

import com.solveno.adapters.BlockedRecycleViewAdapter;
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
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnMainActivityFragmentListener}
 * interface.
 */
public class BlockedFragment extends Fragment {
    private String TAG = "BlockedFragment__Log";

    private int mColumnCount = 1;

    /**
     * Host activity, set in onAttach and cleared in onDetach; background results are not posted
     * while it is null.
     */
    private OnMainActivityFragmentListener mListener;
    private RecyclerView recyclerView;
    private View blocked_nothing;
    private Context context;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BlockedFragment() {
    }

    @SuppressWarnings("unused")
    public static BlockedFragment newInstance() {
        BlockedFragment fragment = new BlockedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blocked, container, false);
        // Taken from the inflated view and reused by the background task for the DB write and the
        // layout manager.
        context = view.getContext();
        recyclerView=(RecyclerView)view.findViewById(R.id.blocked_recycle_view);
        blocked_nothing=view.findViewById(R.id.blocked_nothing);

        // Runs after the view lookups because loadData touches recyclerView and blocked_nothing
        // directly.
        loadData();
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host cannot receive UI Runnables and item events.
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBlockedFragmentInteractionListener");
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
        getActivity().setTitle(getContext().getResources().getString(R.string.block_list));
    }

    /**
     * The network call blocks, so it runs inside BackgroundTasks. Views are never touched here
     * directly; each change is wrapped in a Runnable and given to the host's onActivityUpdateUI.
     */
    private void getBlockListFromServer(){
        Log.d(TAG,"enter getBlockListFromServer");
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                Variables.BLOCKED_LIST=new WebServices().getBlockedList();
                // The fresh list is cached under the same key that loadData reads, so the next
                // open starts from it.
                DB.insertOrUpdate(context, DB.Table.Common,new SimpleObject("DB_KEY_BLOCK_JSON_LIST",Variables.BLOCKED_LIST.toString()));
                // A null or empty result only shows the placeholder; the RecyclerView keeps any
                // adapter set earlier from the cache.
                if (!(Variables.BLOCKED_LIST == null || Variables.BLOCKED_LIST.length()<1)){
                    Runnable r=new Runnable() {
                        @Override
                        public void run() {
                            blocked_nothing.setVisibility(View.GONE);
                            recyclerView.setLayoutManager(new LinearLayoutManager(context));
                            recyclerView.setAdapter(new BlockedRecycleViewAdapter(Variables.BLOCKED_LIST,mListener));
                            recyclerView.setFocusable(false);
                        }
                    };
                    // If the fragment detached during the request, the UI update is skipped, but
                    // the cache has already been written.
                    if(mListener!=null){
                        mListener.onActivityUpdateUI(r);
                    }
                }else{
                    Runnable r=new Runnable() {
                        @Override
                        public void run() {
                            blocked_nothing.setVisibility(View.VISIBLE);
                        }
                    };
                    if(mListener!=null){
                        mListener.onActivityUpdateUI(r);
                    }
                }
            }
        });

    }

    /**
     * Each call renders the cached list at once and then starts another server fetch, so the
     * cached list shows until the server result arrives.
     */
    public void loadData() {
        String blockstr = DB.retrieveKey(context, DB.Table.Common,"DB_KEY_BLOCK_JSON_LIST");
        try {
            // A blank cache or a JSON parse failure leaves Variables.BLOCKED_LIST as it was, for
            // example a list from an earlier fetch.
            if(!blockstr.trim().equals("")) {
                Variables.BLOCKED_LIST = new JSONArray(blockstr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null or zero length shows the placeholder; one or more entries builds a new adapter over
        // the shared array.
        if (!(Variables.BLOCKED_LIST == null ||  Variables.BLOCKED_LIST.length()<1)) {
            blocked_nothing.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new BlockedRecycleViewAdapter(Variables.BLOCKED_LIST,mListener));
            recyclerView.setFocusable(false);
        }else {
            blocked_nothing.setVisibility(View.VISIBLE);
        }
        getBlockListFromServer();
    }

}
