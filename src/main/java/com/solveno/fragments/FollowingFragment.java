/*
 * Shows the accounts the user follows, first from a local cache and then from the server. loadData
 * parses the JSON stored under DB_KEY_USER_JSON_LIST into the shared static
 * Variables.FOLLOWING_LIST, binds it or shows the empty view, and then starts
 * updateFollowingsFromServer. That background job refetches the list, overwrites the cache under
 * the same key and, when entries came back, rebinds the RecyclerView through the host's UI runner.
 * The host must implement OnMainActivityFragmentListener, which also receives a tab-highlight
 * message on create and on each resume.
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

public class FollowingFragment extends Fragment {

    private OnMainActivityFragmentListener mListener;
    private String TAG = "Following__Log";
    private Context context;

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;

    private RecyclerView recyclerView;
    private View following_nothing;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FollowingFragment() {
    }

    public static FollowingFragment newInstance() {
        FollowingFragment fragment = new FollowingFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The column count is read only when arguments were set.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // onAttach runs before onCreate, so the listener is normally already set here.
        if (mListener != null) {
            //change active tab icon of home fragment
            mListener.onHomeFragmentTabInteraction("TAB_FRIEND_PRESSED");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.friends));

        // Sent again on every resume, not only on first creation, so the home tab icon is set each
        // time this screen shows.
        if (mListener != null) {
            //change active tab icon of home fragment
            mListener.onHomeFragmentTabInteraction("TAB_FRIEND_PRESSED");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_following, container, false);

        context = view.getContext();

        following_nothing = view.findViewById(R.id.following_nothing);
        recyclerView = (RecyclerView) view.findViewById(R.id.following_recycle_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.setFocusable(false);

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
        mListener = null;
    }

    /**
     * Runs on a BackgroundTasks worker. The fetched array replaces the shared static list before
     * it is cached, so other readers of Variables.FOLLOWING_LIST see it at once.
     */
    private void updateFollowingsFromServer() {
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {

                Variables.FOLLOWING_LIST = (new WebServices()).getFollowingList();//update following list

                //store followings list in db
                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_JSON_LIST", Variables.FOLLOWING_LIST.toString()));

                Log.d(TAG, "goToHomePage FOLLOWING_LIST: " + Variables.FOLLOWING_LIST.length());

                // An empty server reply still overwrites the cache and the static list but leaves
                // the list on screen as it was, so the empty view is not brought back here.
                if (Variables.FOLLOWING_LIST.length() > 0) {

                    Runnable runnable = new Runnable() {
                        public void run() {
                            Log.d(TAG, "updating recycle view");

                            following_nothing.setVisibility(View.GONE);

                            recyclerView.setAdapter(new CommonRecycleViewAdapter(Variables.FOLLOWING_LIST, mListener));
                        }
                    };


                    // The view change must happen on the main thread; if the fragment has detached
                    // meanwhile, the listener is null and the update is dropped.
                    if (mListener != null) {
                        mListener.onActivityUpdateUI(runnable);
                    }
                }
            }
        });
    }

    public void loadData(){
        String followinglist = DB.retrieveKey(context,DB.Table.Common,"DB_KEY_USER_JSON_LIST");

        Log.d(TAG,"followinglist :"+followinglist);
        // Null and empty text both count as no cache; on those or on unparseable text the static
        // list keeps whatever it held before, such as a list loaded by an earlier screen.
        if(followinglist != null && !followinglist.equals("")){
            try {
                Variables.FOLLOWING_LIST = new JSONArray(followinglist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With one or more cached entries the list is shown at once; the server refresh below
        // still runs either way and may replace it.
        if(Variables.FOLLOWING_LIST != null && Variables.FOLLOWING_LIST.length() >= 1){
            following_nothing.setVisibility(View.GONE);
            recyclerView.setAdapter(new CommonRecycleViewAdapter(Variables.FOLLOWING_LIST,mListener));
        } else {
            following_nothing.setVisibility(View.VISIBLE);
        }

        //then updated following list from server and then refresh the list
        updateFollowingsFromServer();
    }
}
