/*
 * Lists the active top-up packages in a RecyclerView. onCreateView fetches the list through
 * WebServices inside a BackgroundTasks job. It then passes a Runnable to the host's
 * onActivityUpdateUI, which installs the layout manager and an adapter built from the list and the
 * host listener. The host is bound in onAttach and cleared in onDetach. On each resume the host
 * sets the title and hides the search icon. showHideMessage stores a flag that onCreateView reads,
 * so the flag must be set before the view is created for it to take effect.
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

import com.solveno.adapters.TopupFragmentRecyclerViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.WebServices;

import org.json.JSONArray;

public class TopupFragment extends Fragment {

    private RecyclerView recyclerView;

    private Context context;

    private String TAG = "__Log";

    private OnMainActivityFragmentListener mListener;

    private View topup_text;
    private View fragment_topup_root;
    /**
     * Read only in onCreateView, so a change after the view exists leaves the current view
     * untouched.
     */
    private boolean isMsgShow = false;

    public TopupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.topup_list));
        // The listener is non-null here because onResume falls between onAttach and onDetach.
        mListener.onHomeFragmentInteraction(null,"HOME_PAGE_SEARCH_ICON_HIDE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_topup, container, false);
        context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.topup_recycle_view);
        fragment_topup_root = view.findViewById(R.id.fragment_topup_root);
        topup_text = view.findViewById(R.id.topup_text);

        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                // This fetch runs inside the background job rather than on the thread that called
                // onCreateView.
                final JSONArray packagelist = new WebServices().getActiveTopupList();
                // onDetach may clear the field while the list is fetched; then the list is dropped.
                final OnMainActivityFragmentListener listener = mListener;
                // Reading the field once into a local keeps the null check and the adapter's
                // listener the same object, even if onDetach runs afterwards.
                if (listener != null) listener.onActivityUpdateUI(new Runnable() {
                    @Override
                    public void run() {

                        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        // The adapter receives the listener so that item actions can reach the
                        // host activity.
                        recyclerView.setAdapter( new TopupFragmentRecyclerViewAdapter(packagelist,listener));
                        recyclerView.setFocusable(false);

                    }
                });
            }
        });
        // Visibility is decided once, when the view is inflated, from the flag as it stands at
        // that moment.
        if (isMsgShow) {
            topup_text.setVisibility(View.VISIBLE);
        }else {
            topup_text.setVisibility(View.GONE);
        }

        return view;
    }

    /*
     * Set Callback to the Activity
     * */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            // Fails at attach time, so a host without the interface is caught before onResume
            // calls it.
            throw new RuntimeException(context.toString() + " must implement OnPackageFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only records the flag; the message is shown or hidden the next time onCreateView runs.
     */
    public void showHideMessage(boolean show) {
        isMsgShow = show;
    }
}
