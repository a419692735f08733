/*
 * Shows a list of other users' profiles, with free-text search, gender and age filters, and live
 * online, away and offline marks on each row. On creation, the list cached under DB_KEY_HOME_LIST
 * is shown at once and tagged with the stored online states. More rows come from WebServices in
 * pages of homeItemLoadLimit, fetched on BackgroundTasks when the list is scrolled to its end, and
 * the new rows are applied through the activity's onActivityUpdateUI. Search and filter results
 * swap in their own adapter and scroll listener; an empty search puts back the home list and its
 * listener. The isLoading flag and the shared layoutManager tie the paging paths together.
 */
package com.solveno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.solveno.adapters.CommonRecycleViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attaching throws unless the host context implements OnMainActivityFragmentListener. Many
 * callbacks check mListener for null, so results that arrive after onDetach are dropped.
 */
public class HomeFragment extends Fragment {
    private String TAG = "HomeFragment__Log:";

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnMainActivityFragmentListener mListener;
    /**
     * Guards paging for both the home listener and the filter listener. It is set true when a load
     * starts and set false in the UI runnable that appends the rows.
     */
    private boolean isLoading = false;
    private boolean isSecond = false;
    /**
     * Page size. The home request asks for rows from the current length up to length plus this
     * value. The filter request passes it as the last argument.
     */
    private int homeItemLoadLimit = 100;

    LinearLayoutManager layoutManager;

    /**
     * onPause shuts this down and clears it whenever it is set.
     */
    private ScheduledExecutorService onlineUsersThreadScheduledExecutor = null;

    MixpanelAPI mixpanel;
    private WebServices webServices;
    /**
     * Filter results so far. Each page is merged into it, and its length is the offset for the
     * next filter request.
     */
    private JSONArray filterList;
    /**
     * Home rows, kept in DB_KEY_HOME_LIST. A background thread replaces it in
     * getHomeListFromServer, and UI runnables read it.
     */
    private JSONArray homeList;
    /**
     * Gender code sent to the filter: "1" male, "2" female, "3" both, as set by the radio
     * listener.
     */
    private String gender;
    private String age_start;
    private String age_end;
    private Context context;
    /**
     * Past search terms, kept as one pipe-joined string under DB_KEY_SEARCH_RECORD_LIST and fed to
     * the autocomplete adapter.
     */
    private String[] srckeys;
    private AutoCompleteTextView home_search_input;
    private List<String> agelimit;
    private List<String> genders;

    private View home_filter_box;
    private View home_nothing;
    private AVLoadingIndicatorView home_more_item_loader;
    private TextView search_age_to;
    private TextView search_age_from;
    private RecyclerView recyclerView;
    private View filter_btn;
    private RadioGroup search_gender;
    private CrystalRangeSeekbar search_age_range;
    private View home_search_icon;
    private ProgressDialog progress;
    private String selectedGender;
    private String selectedAge;
    /**
     * Written by the posted runnables in both scroll listeners just before the end-of-list check.
     */
    private int totalItemCount;
    private int visibleItemCount;
    private int pastVisiblesItems;
    private CommonRecycleViewAdapter homeRecyclerViewAdapter;
    private View home_search_box;
    /** Loads more home rows at the end of the list; on only while the home list is shown. */
    private RecyclerView.OnScrollListener homeScrollListener;

    /**
     * Android needs a public no-argument constructor to recreate the fragment.
     */
    public HomeFragment() {
    }

    /**
     * Builds the fragment with an empty arguments Bundle.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String projectToken = getResources().getString(R.string.project_token);
        // Analytics client for the project token in resources, used by the search and filter
        // tracking events.
        mixpanel = MixpanelAPI.getInstance(getContext(), projectToken);
        webServices = new WebServices();

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // onAttach runs before onCreate, so the listener is normally set here, and the activity is
        // told that the home tab is active.
        if(mListener != null){
            mListener.onHomeFragmentTabInteraction("TAB_HOME_PRESSED");
        }
    }

    /**
     * Wires every view and listener, loads the cached home list, builds the adapter through
     * refresh and sets the title. The layout manager must be set before refresh, because the
     * scroll listener reads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_item, container, false);

        context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.home_recycle_view);
        home_search_box = view.findViewById(R.id.home_search_box);
        home_search_input = (AutoCompleteTextView) view.findViewById(R.id.home_search_input);
        home_search_icon = view.findViewById(R.id.home_search_icon);
        search_age_range = (CrystalRangeSeekbar) view.findViewById(R.id.search_age_range);
        search_gender = (RadioGroup) view.findViewById(R.id.search_gender);

        search_age_from = (TextView) view.findViewById(R.id.search_age_from);
        search_age_to = (TextView) view.findViewById(R.id.search_age_to);
        filter_btn = view.findViewById(R.id.filter_btn);
        home_filter_box = view.findViewById(R.id.home_filter_box);
        home_nothing = view.findViewById(R.id.home_nothing);
        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(com.wang.avi.R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        progress.setCancelable(true);

        // These defaults match the checked "both" radio button and the full age range. Pressing
        // filter without touching the controls sends gender "3", ages "18" to "100".
        gender = "3";
        age_start = "18";
        age_end = "100";

        search_gender.check(R.id.search_gender_both);

        search_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.search_gender_male){
                    gender = "1";
                } else if(checkedId == R.id.search_gender_female){
                    gender = "2";
                } else if(checkedId == R.id.search_gender_both){
                    gender = "3";
                }
            }
        });

        // The age strings come from the Number's own toString, so the labels show exactly the text
        // that is later sent to the filter request.
        search_age_range.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                age_start = String.valueOf(minValue);
                age_end = String.valueOf(maxValue);
                search_age_from.setText(age_start);
                search_age_to.setText(age_end);
            }
        });


        home_more_item_loader = (AVLoadingIndicatorView) view.findViewById(R.id.home_more_item_loader);

        // The loader stays visible until refresh hides it for cached rows or a server page
        // finishes loading.
        home_more_item_loader.show();

        // split takes a regex, and a bare | would mean alternation, so it is escaped. For example,
        // "anna|raj" gives ["anna", "raj"]. A null or empty value leaves the field without an
        // adapter.
        String srclist = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_SEARCH_RECORD_LIST");
        if (srclist != null && !srclist.equals("" )) {
            srckeys = srclist.split("\\|");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, srckeys);
            home_search_input.setAdapter(adapter);
        }

        // The Done key starts the same search as the icon. Returning false lets the default editor
        // handling run as well.
        home_search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String srcinput = home_search_input.getText().toString();
                    addSearchResult(srcinput);
                }
                return false;
            }
        });

        // Reset on each new view so that a load left pending on an earlier view cannot block
        // paging here.
        isSecond = false;
        isLoading = false;

        // The search runs first. The tracking event needs the user's "name", and if that key is
        // missing the JSONException only skips tracking.
        home_search_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String srcinput = home_search_input.getText().toString();
                addSearchResult(srcinput);
                try {
                    JSONObject filterSearch = new JSONObject();
                    filterSearch.put("Searching name", Variables.USER_INFO_JSON.getString("name"));
                    filterSearch.put("Searched name", srcinput);
                    mixpanel.track("Search-friends", filterSearch);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Search friend exception: " + e.getMessage());
                }
            }
        });

        // Shows the activity loader, which showFilterResult's background thread hides. It then
        // closes the filter box and tracks the chosen criteria against the user's own gender and
        // age.
        filter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.showHideLoader(true, false);
                }
                showFilterResult(gender, age_start, age_end);
                home_filter_box.setVisibility(View.GONE);
                try {
                    JSONObject filterSearch = new JSONObject();
                    filterSearch.put("Searching person", Variables.USER_INFO_JSON.getString("name"));
                    // Gender codes are turned into labels through GENDER_LIST2, both for the
                    // current user and for the searched gender.
                    filterSearch.put("Searching gender", Variables.GENDER_LIST2.get(Variables.USER_INFO_JSON.getString("gender")));
                    filterSearch.put("Searching age", GeneralFunctions.calculateAge(Variables.USER_INFO_JSON.getString("birthdate")));
                    filterSearch.put("Searched gender", Variables.GENDER_LIST2.get(gender));
                    filterSearch.put("Searched age_start", age_start);
                    filterSearch.put("Searched age_end", age_end);
                    mixpanel.track("Filter-friends", filterSearch);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Filter friend exception: " + e.getMessage());
                }
            }
        });

        // An empty filterList makes the first filter request start at offset 0.
        filterList = new JSONArray();
        homeList = new JSONArray();

        // Loads whatever home rows are cached, which may be an empty array.
        homeList = getHomeListData(homeItemLoadLimit - 1);

        // One layout manager shared by every scroll listener on this RecyclerView.
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        refresh();

        // The title and the page-visible flag are set only while the main activity is visible.
        if(Variables.IS_MAIN_ACTIVITY_VISIBLE) {
            getActivity().setTitle(com.wang.avi.R.string.app_name);
            Variables.IS_HOME_PAGE_VISIBLE = true;
        }

        return view;
    }

    /**
     * An empty input puts back the home list adapter and homeScrollListener, after clearing any
     * search or filter listener. Any other input is stored in the history and sent to the server
     * search.
     */
    private void addSearchResult(String srcinput) {
        home_nothing.setVisibility(View.GONE);
        // The soft keyboard is hidden with the focused view's window token. With no focused view
        // there is nothing to hide.
        View v = getActivity().getCurrentFocus();
        if (v != null)
        {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        if(srcinput.length() == 0){
            homeRecyclerViewAdapter = new CommonRecycleViewAdapter(homeList, mListener);
            recyclerView.setAdapter(homeRecyclerViewAdapter);
            recyclerView.setFocusable(false);
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(homeScrollListener);
        }else {
            // Copied into an ArrayList because Arrays.asList has a fixed size, and add on it would
            // throw UnsupportedOperationException.
            ArrayList<String> strings = new ArrayList<String>();
            if(srckeys != null) {
                strings = new ArrayList<String>(Arrays.asList(srckeys));
            }
            // Duplicates are not stored. If the history holds "anna" and "anna" is searched again,
            // the DB is left as is, but the search still runs.
            if (!strings.contains(srcinput)) {
                strings.add(srcinput);
                // The new list is joined, stored, and re-split so that srckeys and the
                // autocomplete stay in step with the DB.
                String joined = TextUtils.join("|", strings);
                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_SEARCH_RECORD_LIST", joined));
                srckeys = joined.split("\\|");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, srckeys);
                home_search_input.setAdapter(adapter);
            }

            // Searches by name for the current user. If "userid" is missing, the JSONException
            // skips the search.
            try {
                showSearchResult(srcinput, Variables.USER_INFO_JSON.getString("userid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"enter onAttach");
        super.onAttach(context);
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnHomeFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG,"enter onDetach");
        mListener = null;
        super.onDetach();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        Log.d(TAG, "setMenuVisibility of HomeFragment");
    }

    /**
     * Marks the page as hidden, asks the activity to hide its search icon, and stops the executor
     * if one is running.
     */
    @Override
    public void onPause() {
        Log.d(TAG,"enter onPause");
        super.onPause();

        Variables.IS_HOME_PAGE_VISIBLE = false;
        if(mListener != null){
            mListener.onHomeFragmentInteraction(null, "HOME_PAGE_SEARCH_ICON_HIDE");
        }

        if(onlineUsersThreadScheduledExecutor != null) {
            onlineUsersThreadScheduledExecutor.shutdownNow();
            onlineUsersThreadScheduledExecutor = null;
        }
    }

    /**
     * Undoes onPause: sets the title, marks the page visible, shows the search icon and reports
     * the home tab again.
     */
    @Override
    public void onResume() {
        Log.d(TAG,"enter onResume");
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(com.wang.avi.R.string.app_name));
        Variables.IS_HOME_PAGE_VISIBLE = true;
        if(mListener != null){
            mListener.onHomeFragmentInteraction(null, "HOME_PAGE_SEARCH_ICON_SHOW");
        }

        if(mListener != null){
            mListener.onHomeFragmentTabInteraction("TAB_HOME_PRESSED");
        }
    }

    /**
     * Reads the cached JSON string, and on a JSONException returns an empty array. It also assigns
     * the result to the homeList field as well as returning it.
     */
    private JSONArray getHomeListData(int limit) {
        Log.d(TAG,"enter getHomeListData");
        String homeliststr = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_HOME_LIST");
        homeList = new JSONArray();
        try {
            homeList = new JSONArray(homeliststr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"getHomeListData : "+homeList.length() +"|"+ homeList.toString());

        return homeList;
    }

    /**
     * The states that BackgroundService keeps under DB_KEY_USERS_ON_OFF_STATUS, a JSON object
     * mapping userid to a status string; empty when nothing is stored.
     */
    private JSONObject getStoredOnlineUsers() {
        JSONObject onlineUsers = new JSONObject();
        try {
            onlineUsers = new JSONObject(DB.retrieveKey(context, DB.Table.Common, "DB_KEY_USERS_ON_OFF_STATUS"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return onlineUsers;
    }

    /**
     * Changes each row object in place and returns the same array. A row whose userid is a key in
     * onlineUsers gets that status, and every other row gets "offline". For example, with
     * {"42":"away"}, user 42 becomes "away" and all other users become "offline". A row that is
     * not an object or has no userid throws a JSONException, which is caught for that row alone,
     * so the loop goes on.
     */
    private JSONArray modifyForOnlineUsers(JSONArray homeList, JSONObject onlineUsers){
        for(int i = 0; i < homeList.length(); i++){
            try {
                JSONObject tmp = homeList.getJSONObject(i);
                String userid = tmp.getString("userid");
                if(onlineUsers.has(userid)){
                    tmp.put("onlineStatus", onlineUsers.getString(userid));
                } else {
                    tmp.put("onlineStatus", "offline");
                }
                homeList.put(i, tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return homeList;
    }

    /**
     * Forwards to the adapter. Before any adapter exists, the update is ignored.
     */
    public void addNewOnlineUser(String userid){
        if(homeRecyclerViewAdapter != null) {
            homeRecyclerViewAdapter.addNewOnlineUser(userid);
        }
    }

    public void addOfflineUser(String userid){
        if(homeRecyclerViewAdapter != null){
            homeRecyclerViewAdapter.addOfflineUser(userid);
        }
    }

    public void addAwayUser(String userid){
        if(homeRecyclerViewAdapter != null){
            homeRecyclerViewAdapter.addAwayUser(userid);
        }
    }

    /**
     * Runs off the UI thread. With 100 rows cached, it requests "100" to "200", merges the reply
     * into homeList by userid and stores the result in the DB. The UI part then gives the adapter
     * the merged list with online states, scrolls to index 100 (previousend + 1) and clears
     * isLoading.
     */
    private void getHomeListFromServer(){
        Log.d(TAG,"enter getHomeListFromServer");
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                int previousend = homeList.length()-1;
                JSONArray homelistnew = webServices.getHomeList(homeList.length()+"", (homeList.length() + homeItemLoadLimit)+"");
                homeList = GeneralFunctions.concatUniqueJsonArray(homeList, homelistnew, "userid");
                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_HOME_LIST", homeList.toString()));
                Log.d(TAG,"goToHomePage HOME_LIST: "+homeList.length());

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Updates the existing adapter instead of replacing it.
                        homeRecyclerViewAdapter.updateUsers(modifyForOnlineUsers(homeList, getStoredOnlineUsers()));
                        recyclerView.scrollToPosition(previousend + 1);
                        isLoading = false;
                        home_more_item_loader.hide();
                    }
                };
                if(mListener != null) {
                    mListener.onActivityUpdateUI(runnable);
                }
            }
        });
    }

    /**
     * Toggles the search box. Opening it closes the filter box, just as showFilterBox does the
     * reverse.
     */
    public void showSearchBar() {
        if(home_search_box.getVisibility() == View.VISIBLE) {
            home_search_box.setVisibility(View.GONE);
        } else {
            home_filter_box.setVisibility(View.GONE);
            home_search_box.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Results replace the adapter, and no scroll listener is added, so search results never page.
     * homeList is left untouched, so an empty search can put it back.
     */
    private void showSearchResult(final String name, final String userid) {
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                final JSONArray data = new WebServices().getHomeSearchResult(name, userid);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        homeRecyclerViewAdapter = new CommonRecycleViewAdapter(data, mListener);
                        recyclerView.setAdapter(homeRecyclerViewAdapter);
                        recyclerView.setFocusable(false);
                        recyclerView.clearOnScrollListeners();
                    }
                };
                if(mListener!=null){
                    mListener.onActivityUpdateUI(runnable);
                }
            }
        });
    }

    /**
     * Hides home_nothing, then fetches the first page for these criteria on a background thread.
     * The UI part installs a new adapter and, when there are results, a paging listener that
     * captures these same criteria.
     */
    private void showFilterResult(final String gender, final String age_start, final String age_end) {
        home_nothing.setVisibility(View.GONE);
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                // Emptied first, so getFilteredData starts at offset 0 and does not merge with an
                // earlier filter's rows.
                filterList = new JSONArray();
                filterList = getFilteredData(gender, age_start, age_end);

                // Hides the loader that the filter button showed.
                if(mListener != null){
                    mListener.showHideLoader(false, false);
                }

                // An empty result shows home_nothing with an empty adapter. No scroll listener is
                // left in this branch, so no further pages are requested.
                if(filterList.length() < 1){
                    if(mListener != null){
                        mListener.showHideLoader(false, false);
                    }
                    if(mListener != null){
                        mListener.onActivityUpdateUI(new Runnable() {
                            @Override
                            public void run() {
                                home_nothing.setVisibility(View.VISIBLE);
                                homeRecyclerViewAdapter = new CommonRecycleViewAdapter(filterList, mListener);
                                recyclerView.setAdapter(homeRecyclerViewAdapter);
                                recyclerView.setFocusable(false);
                                recyclerView.clearOnScrollListeners();
                            }
                        });
                    }
                } else {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            homeRecyclerViewAdapter = new CommonRecycleViewAdapter(filterList, mListener);
                            recyclerView.setAdapter(homeRecyclerViewAdapter);
                            recyclerView.setFocusable(false);
                            // Only this filter's listener pages on; the home list's and an
                            // earlier filter's would load their own rows into these results.
                            recyclerView.clearOnScrollListeners();
                                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recycler, int newState) {
                                        // Same end-of-list test as the home listener, but against
                                        // filterList. With 100 results, it fires when row 99 is
                                        // fully visible and scrolling has stopped.
                                        int lastItemPos = layoutManager.findLastCompletelyVisibleItemPosition();
                                        Log.d(TAG, "LastPos " + lastItemPos + "|" + (filterList.length() - 1));
                                        // The isLoading flag is shared with the home list's
                                        // listener, so only one of the two loads can run at a time.
                                        if (!isLoading && newState == RecyclerView.SCROLL_STATE_IDLE && lastItemPos == filterList.length() - 1) {
                                            Log.d(TAG, "Loading to more");
                                            isLoading = true;
                                            home_more_item_loader.show();
                                            // Posting defers the count check until the
                                            // RecyclerView has settled after the scroll.
                                            recyclerView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    visibleItemCount = layoutManager.getChildCount();
                                                    totalItemCount = layoutManager.getItemCount();
                                                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                                                    int lastVisiblesItems = layoutManager.findLastVisibleItemPosition();
                                                    // For example, 5 children starting at position 95 of
                                                    // 100 gives 100 >= 100, so the next page loads.
                                                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                                        home_more_item_loader.show();
                                                        BackgroundTasks.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Fetches the next page with the captured criteria,
                                                                // using the current filterList length as the offset,
                                                                // and merges it in.
                                                                filterList = getFilteredData(gender, age_start, age_end);
                                                                Runnable runnable = new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        int previousend = filterList.length() - 1;
                                                                        // The adapter receives the whole merged list, not
                                                                        // just the new page.
                                                                        homeRecyclerViewAdapter.InsertMoreData(filterList);
                                                                        recyclerView.scrollToPosition(previousend + 1);
                                                                        isLoading = false;
                                                                        home_more_item_loader.hide();
                                                                    }
                                                                };
                                                                if (mListener != null) {
                                                                    mListener.onActivityUpdateUI(runnable);
                                                                }
                                                            }
                                                        });

                                                    }
                                                }
                                            });
                                        }
                                    }
                                });

                        }
                    };

                    if(mListener != null) {
                        mListener.onActivityUpdateUI(runnable);
                    }
                }
            }
        });
    }

    /**
     * Requests homeItemLoadLimit rows from offset filterList.length(), merges them with filterList
     * by userid and passes the result to sortJsonArray on "webprofile" with false. If "userid" is
     * missing from the user info, the JSONException leaves an empty array.
     */
    private JSONArray getFilteredData(final String gender, final String age_start, final String age_end) {
        JSONArray finalData = new JSONArray();
        try {
            String userid = Variables.USER_INFO_JSON.getString("userid");
            JSONArray data = new WebServices().getFilterResult(userid, gender, age_start, age_end, filterList.length()+"", homeItemLoadLimit+"");
            finalData = GeneralFunctions.concatUniqueJsonArray(filterList, data, "userid");
            finalData = GeneralFunctions.sortJsonArray(finalData, "webprofile", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return finalData;
    }

    /**
     * Toggles the filter box. Opening it closes the search box.
     */
    public void showFilterBox() {
        if(home_filter_box.getVisibility() == View.VISIBLE) {
            home_filter_box.setVisibility(View.GONE);
        } else {
            home_search_box.setVisibility(View.GONE);
            home_filter_box.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the adapter from homeList, with the stored online states, and shows cached rows at
     * once. The server is asked for rows only when the list is empty; otherwise the loader that
     * onCreateView showed is hidden.
     */
    public void refresh(){
        homeList = modifyForOnlineUsers(homeList, getStoredOnlineUsers());
        homeRecyclerViewAdapter = new CommonRecycleViewAdapter(homeList, mListener);
        recyclerView.setAdapter(homeRecyclerViewAdapter);
        recyclerView.setFocusable(false);

        if(homeList.length() > 0){
            home_more_item_loader.hide();
        } else {
            getHomeListFromServer();
        }
        // The listener is kept in homeScrollListener so that an empty search can attach it again
        // after search or filter results have cleared the listeners.
        recyclerView.addOnScrollListener(homeScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recycler, int newState) {
                // With 100 home rows, this fires when row 99 is fully visible and scrolling has
                // stopped, and only while no other load is running.
                int lastItemPos = layoutManager.findLastCompletelyVisibleItemPosition();
                Log.d(TAG, "LastPos " + lastItemPos +"|"+ (homeList.length()-1));
                if(!isLoading && newState == RecyclerView.SCROLL_STATE_IDLE && lastItemPos == homeList.length()-1){
                    Log.d(TAG,"Loading to more");
                    isLoading = true;
                    home_more_item_loader.show();
                    // Posting lets the layout settle before the item counts are read.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            visibleItemCount = layoutManager.getChildCount();
                            totalItemCount = layoutManager.getItemCount();
                            pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                            int lastVisiblesItems = layoutManager.findLastVisibleItemPosition();
                            // The visible count plus the first visible position reaching the total
                            // confirms the end of the list before the next server page is
                            // requested.
                            if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                getHomeListFromServer();
                            }
                        }
                    });
                }
            }
        });


    }
}
