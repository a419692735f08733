package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveno.adapters.PackageFragmentRecyclerViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link OnMainActivityFragmentListener} interface
 * to handle interaction events.
 */
public class PackageFragment extends Fragment  {

    private OnMainActivityFragmentListener mListener;
    private String TAG = "__Log";
    private Context context;

    private RecyclerView recyclerView;

    private View fragment_package_root;

    /**
     * Read only in onCreateView. showHideMessage must therefore be called before the view is
     * created to take effect.
     */
    private boolean isShow = false;
    private View package_text;

    public PackageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.package_list));
        // No null check here. mListener is set from onAttach until onDetach, a span that includes
        // onResume.
        mListener.onHomeFragmentInteraction(null, "HOME_PAGE_SEARCH_ICON_HIDE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_package, container, false);
        context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.package_recycle_view);

        fragment_package_root = view.findViewById(R.id.fragment_package_root);

        package_text = view.findViewById(R.id.package_text);

        // show loader
        if(mListener!=null) mListener.showHideLoader(true, true);

        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                // Network call made on the background thread. The list is passed to the adapter
                // unchecked.
                JSONArray packagelist = new WebServices().getActivePackageList();

                // get user package id
                String pkgid = "-1";
                String str = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_USER_SUBSCRIPTION_INFO");
                    try {
                        JSONObject usersubscription = new JSONObject(str);
                        Log.d(TAG, "DB_KEY_USER_SUBSCRIPTION_INFO "+usersubscription.toString());
                        if(usersubscription.has("packageid")) {
                            pkgid = usersubscription.getString("packageid");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                // Copied into a final local so the inner Runnable can capture it.
                final String finalPkgid = pkgid;
                // If the fragment is detached before the fetch finishes, the result is dropped and
                // this fragment does not hide the loader. The runnable keeps the listener it was
                // posted with, as onDetach may clear the field before it runs.
                final OnMainActivityFragmentListener listener = mListener;
                if(listener!=null) listener.onActivityUpdateUI(
                        new Runnable() {
                            @Override
                            public void run() {
                                // hide loader
                                listener.showHideLoader(false, true);
                                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                recyclerView.setAdapter(new PackageFragmentRecyclerViewAdapter(packagelist, listener, finalPkgid));
                                recyclerView.setFocusable(false);
                            }
                });
            }
        });

        // Runs right away, without waiting for the background fetch.
        if(isShow){
            package_text.setVisibility(View.VISIBLE);
        }else{
            package_text.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPackageFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // choose whether the package message text is shown when the view is created
    public void showHideMessage(boolean show){
        isShow = show;

    }

}
