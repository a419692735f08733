/*
 * Shows a list of nearby users, each tagged with an "onlineStatus" taken from a user-id-to-status
 * map stored in the DB. The list arrives through setNearbyData, which may run before or after the
 * view exists. onCreateView renders whatever list is held at that moment. updateNearbyList writes
 * into views that onCreateView created, so it must run after it. Every render recomputes the
 * statuses in place and builds a fresh adapter that forwards events to the host listener.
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
import com.solveno.util.DB;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link OnMainActivityFragmentListener} interface
 * to handle interaction events.
 */
public class NearbyFragment extends Fragment {

    // mark : -- properties
    private OnMainActivityFragmentListener mListener;
    private Context context;
    private String TAG = "__Log:";
    /**
     * Null until setNearbyData is called; a null array and an empty array both show the nothing
     * view.
     */
    private JSONArray data = null;
    private View nearby_nothing;
    private RecyclerView recyclerView;
    private AVLoadingIndicatorView loader;

    public NearbyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);
        context = view.getContext();

        loader = (AVLoadingIndicatorView) view.findViewById(R.id.nearby_loader);
        loader.show();
        nearby_nothing = view.findViewById(R.id.nearby_nothing);
        recyclerView = (RecyclerView) view.findViewById(R.id.nearby_recycle_view);

        // check for data
        if(data==null || data.length()<1){
            nearby_nothing.setVisibility(View.VISIBLE);
        }else{
            // Reapplies the stored statuses, so changes saved since setNearbyData are picked up
            // when the view is built.
            data = modifyForOnlineUsers(data);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new CommonRecycleViewAdapter(data,mListener));
            recyclerView.setFocusable(false);
        }

        loader.hide();
        loader.setVisibility(View.GONE);

        // Both host callbacks run on every view creation. The tab notice is repeated in onResume,
        // which also runs when the fragment resumes without its view being rebuilt.
        if(mListener!=null){ mListener.nearbyFragmentInterection(); }
        // update selected tab info
        if(mListener!=null) mListener.onHomeFragmentTabInteraction("TAB_NEARBY_PRESSED");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.nearby_friends));
         // update selected tab info
        if(mListener!=null) mListener.onHomeFragmentTabInteraction("TAB_NEARBY_PRESSED");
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

    // setter
    public void setNearbyData(JSONArray nearbyObj){
        this.data = nearbyObj;
        // modifyForOnlineUsers reads the DB through the context field, which is assigned only in
        // onCreateView.
        data = modifyForOnlineUsers(data);

    }

    public void updateNearbyList(){
        if(data==null || data.length()<1){
            // The non-empty branch hides the nothing view explicitly, so a list that was empty on
            // an earlier render switches back to showing rows.
            nearby_nothing.setVisibility(View.VISIBLE);
        }else{
            nearby_nothing.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setVisibility(View.VISIBLE);
            data = modifyForOnlineUsers(data);
            recyclerView.setAdapter(new CommonRecycleViewAdapter(data,mListener));
            recyclerView.setFocusable(false);
        }

        loader.hide();
        loader.setVisibility(View.GONE);
    }

    // retrieve useonoffstatus and compare with orig & populate it
    private JSONArray modifyForOnlineUsers(JSONArray list){
        String onlineuserids = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_USERS_ON_OFF_STATUS");

        // parse json-string to jsonobject
        JSONObject onlineUsers = new JSONObject();
        // If the stored string cannot be parsed, onlineUsers stays an empty object and every user
        // is marked "offline".
        try {
            onlineUsers = new JSONObject(onlineuserids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(int i=0;i<list.length();i++){
            try {
                // Items are changed in place and the same array is returned, so any holder of the
                // array sees the new statuses. For example, the map {"42":"online"} gives items
                // with userid "42" and "7" the values "online" and "offline". An item without
                // "userid" throws; the error is logged and the item keeps its old fields.
                JSONObject tmp = list.getJSONObject(i);
                // put 'onlineStatus' in json
                String userid = tmp.getString("userid");
                if (onlineUsers.has(userid)) {
                    tmp.put("onlineStatus",onlineUsers.getString(userid));
                } else {
                    tmp.put("onlineStatus","offline");
                }
                // replace the json in list
                list.put(i,tmp);
            } catch (JSONException e) {e.printStackTrace();}
        }
        return list;
    }
}
