package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveno.adapters.NotificationRecycleViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link OnMainActivityFragmentListener} interface
 * to handle interaction events.
 * Use the {@link NotificationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationFragment extends Fragment {

    // mark : -- properties
    private OnMainActivityFragmentListener mListener;
    private Context context;
    private String TAG = "NotifiFragment__Lg";

    NotificationRecycleViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private View nothing;

    /**
     * Builds the fragment with no arguments. The Bundle is never attached.
     */
    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    public NotificationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        context = view.getContext();

        nothing = view.findViewById(R.id.notification_nothing);
        recyclerView = (RecyclerView) view.findViewById(R.id.notification_recycle_view);

        // go for recyclerview
        JSONArray notification = getNotificationData();

        if(notification==null || notification.length()<1){
            nothing.setVisibility(View.VISIBLE);
        }else{
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            // Reverse layout places index 0 at the bottom, so items appear in the reverse of their
            // stored order.
            mLayoutManager.setReverseLayout(true);
            mLayoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(mLayoutManager);

            recyclerViewAdapter = new NotificationRecycleViewAdapter(notification, mListener);
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerView.setFocusable(false);
            // Marking as read happens after the adapter is built. setAllNotificationRead works on
            // a fresh copy from the DB, so the displayed array keeps its original readStatus
            // values.
            setAllNotificationRead();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.notification));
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

    public void updateItems(){
        Log.d(TAG,"enter updateItems");
        // go for recyclerview
        JSONArray notification = getNotificationData();
        try {
            if(notification==null || notification.length()<1){
                // now show nothing message
                nothing.setVisibility(View.VISIBLE);
            }else if(recyclerViewAdapter==null){
                // No adapter yet means the list was empty until now, so onCreateView created none.
                // The adapter and layout manager are built here.
                // hide nothing-text view
                nothing.setVisibility(View.GONE);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                mLayoutManager.setReverseLayout(true);
                mLayoutManager.setStackFromEnd(true);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerViewAdapter = new NotificationRecycleViewAdapter(notification, mListener);
                recyclerView.setAdapter(recyclerViewAdapter);
                recyclerView.setFocusable(false);
                setAllNotificationRead();
            }else{
                // Otherwise the adapter from an earlier build receives the whole array and the
                // list scrolls to the last index.
                recyclerViewAdapter.insertMoreData(notification);
                recyclerView.scrollToPosition(notification.length()-1);
                setAllNotificationRead();
            }
        }catch (Exception e){	e.printStackTrace();   }
    }

    /**
     * Returns null when the stored string is missing or is not a JSON array.
     */
    private JSONArray getNotificationData(){
        String notificatiostr = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_NOTIFICATIONS");
        JSONArray notification = null;
        try {
            notification = new JSONArray(notificatiostr);
        } catch (JSONException e) { e.printStackTrace();  }
        return notification;
    }

    // make all notification read
    private void setAllNotificationRead(){
        // make all notification read
        String notificatiostr = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_NOTIFICATIONS");
        JSONArray notification = null;
        try {
            notification = new JSONArray(notificatiostr);
            for(int i=0;i<notification.length();i++){
                JSONObject tmp = notification.getJSONObject(i);
                tmp.put("readStatus","read");
                notification.put(i,tmp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // update notification into db
        if (notification != null)
            DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_NOTIFICATIONS",notification.toString()));
    }
}
