/*
 * Shows the results of a search. showSearchResult takes the criteria object, stores it in item,
 * fetches matches on a background task, and posts the result back to the UI thread. Here it either
 * shows the list or a "nothing found" view. onCreateView reruns showSearchResult when item is
 * already set, so a rebuilt view gets its results again. Tapping the search box asks the host to
 * open the search page.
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
import com.solveno.util.Variables;
import com.solveno.util.WebServices;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends Fragment {
    private OnMainActivityFragmentListener mListener;
    private View search_result_nothing;
    private View search_result_search_box;
    private RecyclerView recyclerView;
    /**
     * Last criteria passed to showSearchResult, kept so a rebuilt view can repeat the search.
     */
    private JSONObject item = null;
    private AVLoadingIndicatorView search_result_loader;
    private Context context;

    public SearchResultFragment() {
        // Required empty public constructor
    }

    public static SearchResultFragment newInstance() {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.search));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        context = view.getContext();

        search_result_loader = (AVLoadingIndicatorView) view.findViewById(R.id.search_result_loader);
        // The loader shows until the posted result handler hides it.
        search_result_loader.show();
        search_result_nothing = view.findViewById(R.id.search_result_nothing);

        search_result_search_box = view.findViewById(R.id.search_result_search_box);
        search_result_search_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Uses the home-fragment callback with a null first argument to ask the host
                    // to open the search page.
                    mListener.onHomeFragmentInteraction(null,"HOME_PAGE_SEARCH");
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.search_result_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        if (item != null) {
            showSearchResult(item);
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
                    + " must implement OnMainActivityFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public void showSearchResult(final JSONObject searchObj) {
        // The criteria are stored before parsing, so even if parsing fails they are kept for the
        // next onCreateView.
        item = searchObj;
        try {
            final String location = searchObj.getString("location");
            final String gender = searchObj.getString("gender");
            final String ageStart = searchObj.getString("age_start");
            final String ageEnd = searchObj.getString("age_end");

            // The value is not used, but getString throws if "userid" is missing, and the catch
            // below then skips the search.
            Variables.USER_INFO_JSON.getString("userid");

            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {

                    // The network request runs on a background task. The UI changes are posted
                    // back with recyclerView.post.
                    final JSONArray data = new WebServices().getSearchResult(location, gender, ageStart, ageEnd);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            search_result_loader.hide();
                            search_result_loader.setVisibility(View.GONE);
                            // A null response or an empty array both count as no results.
                            if (data == null || data.length() < 1) {
                                search_result_nothing.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                // The adapter receives the host listener, so row taps can reach
                                // the activity.
                                recyclerView.setAdapter(new CommonRecycleViewAdapter(data, mListener));
                                recyclerView.setFocusable(false);
                            }

                        }
                    });

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
