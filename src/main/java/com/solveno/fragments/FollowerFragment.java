/*
 * Shows a list of followers in a vertical RecyclerView, using a JSONArray that callers supply
 * through updateData. The array starts empty; onCreateView wires the views and calls loadData,
 * which binds a new CommonRecycleViewAdapter over the current array together with the host
 * listener.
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

import org.json.JSONArray;

public class FollowerFragment extends Fragment {
    private OnMainActivityFragmentListener mListener;

    private Context context;

    private RecyclerView recyclerView;
    private View follower_nothing;

    private JSONArray followerList = new JSONArray();

    public FollowerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_follower, container, false);
        context = view.getContext();

        follower_nothing = view.findViewById(R.id.follower_nothing);
        recyclerView = (RecyclerView) view.findViewById(R.id.follower_recycle_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setFocusable(false);

        loadData();

        return view;
    }

    /**
     * Needs the views from onCreateView. The empty-state view is hidden on every call, even when
     * the array has no entries, and a new adapter is built each time rather than notifying the old
     * one.
     */
    public void loadData(){
        follower_nothing.setVisibility(View.GONE);
        recyclerView.setAdapter(new CommonRecycleViewAdapter(followerList,mListener));
    }

    /**
     * Only swaps the reference; nothing on screen changes until loadData runs again.
     */
    public void updateData(JSONArray data){
        followerList = data;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.followers));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; onAttach runs before onCreateView, so the adapter
        // receives it already set.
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
