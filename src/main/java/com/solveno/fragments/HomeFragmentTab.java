/*
 * Builds a four-tab bar and turns each tab selection into a call on the host activity's
 * OnMainActivityFragmentListener, passing a tab code and a slide direction. The direction comes
 * from comparing the new position with the static previousTab. That field is shared by every
 * instance and is reset to 0 whenever the view is built. The selected tab's icon is tinted with
 * the theme white and the tab being left gets the unselected colour. Once the bar is ready, the
 * host is told Home was pressed so it can show the first tab's content at once.
 */
package com.solveno.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.Log;

public class HomeFragmentTab extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so the last selected position outlives a single view; onTabSelected compares against
     * it to pick the animation side.
     */
    private static int previousTab=0;
    private Context context;
    private TabLayout tabLayout;
    private String mParam1;
    private String mParam2;
    private OnMainActivityFragmentListener mListener;
    private String TAG = "__Log:";
    public HomeFragmentTab() {
        // Required empty public constructor
        Log.d(TAG,"HomeFragmentTab()");
    }


    /**
     * Factory that packs both strings into the arguments Bundle, which the system hands back after
     * it rebuilds the fragment through the empty constructor.
     */
    public static HomeFragmentTab newInstance(String param1, String param2) {
        Log.d("__Log: ","HomeFragmentTab newInstance()");
        HomeFragmentTab fragment = new HomeFragmentTab();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("__Log: ","HomeFragmentTab onCreate()");
        super.onCreate(savedInstanceState);
        // Arguments are absent when the bare constructor was used instead of newInstance; both
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("__Log: ","HomeFragmentTab onCreateView()");
        View view = inflater.inflate(R.layout.fragment_home_fragment_tab, container, false);
        context = view.getContext();
        // Replaces the reference set in onAttach with the view's context cast to the listener; the
        // cast fails at runtime if that context does not implement it.
        mListener = (OnMainActivityFragmentListener)context;
        tabLayout = (TabLayout) view.findViewById(R.id.home_tab_tabs);
        // The order of these four adds fixes positions 0 to 3, which onTabSelected maps to the
        // TAB_HOME, TAB_FRIEND, TAB_NEWSFEED and TAB_NEARBY codes in that order.
        tabLayout.addTab(tabLayout.newTab().setText("Home").setIcon(R.drawable.tab_home_icon));
        tabLayout.addTab(tabLayout.newTab().setText("Friends").setIcon(R.drawable.tab_friends_icon));
        tabLayout.addTab(tabLayout.newTab().setText("Profile").setIcon(R.drawable.tab_feed_icon));
        tabLayout.addTab(tabLayout.newTab().setText("Nearby").setIcon(R.drawable.tab_nearby_icon));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The first icon is tinted by hand because it is selected before the listener below is
        // added, so onTabSelected never runs for it.
        tabLayout.getTabAt(0).getIcon().setColorFilter(ContextCompat.getColor(context,R.color.appThemeWhite), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(0).select();
        // a new tab row starts at the first tab, whatever an earlier one was left on
        previousTab = 0;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // The position is captured as a final local so the posted Runnable can use it.
                final int position = tab.getPosition();
                Log.d(TAG,"Tab Selected : "+position);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // previousTab is read and overwritten inside the posted block. Moving from
                        // tab 3 to tab 1 gives pre=3 > 1, so RIGHT; moving from 0 to 2, or staying
                        // on the same position, keeps LEFT.
                        int pre=previousTab;
                        previousTab = position;
                        String animationDirection = "TAB_ANIMATION_LEFT";
                        if(pre>position) {
                            animationDirection = "TAB_ANIMATION_RIGHT";
                        }
                        // A position outside 0 to 3 sends no event but still gets the white tint
                        // below.
                        if(position==0){
                            if (mListener != null) {
                                mListener.onHomeFragmentTabInteraction("TAB_HOME_PRESSED",animationDirection);
                            }
                        }else if(position==1){
                            if (mListener != null) {
                                mListener.onHomeFragmentTabInteraction("TAB_FRIEND_PRESSED",animationDirection);
                            }
                        }else if(position==2){
                            if (mListener != null) {
                                mListener.onHomeFragmentTabInteraction("TAB_NEWSFEED_PRESSED",animationDirection);
                            }
                        }else if(position==3){
                            if (mListener != null) {
                                mListener.onHomeFragmentTabInteraction("TAB_NEARBY_PRESSED",animationDirection);
                            }
                        }
                        int tabIconColor = ContextCompat.getColor(context, R.color.appThemeWhite);
                        tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                    }
                });

            }

            // Runs for the tab being left, so after each switch exactly one icon carries the white
            // tint.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG,"Tab Unselected");
                int tabIconColor = ContextCompat.getColor(context, R.color.tabColorUnselected);
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
            }

            // A reselect sends no event and leaves previousTab untouched.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG,"Tab Released");
            }
        });
        // Sent on every view creation with LEFT, matching previousTab having just been reset to 0.
        if(mListener!=null){
            mListener.onHomeFragmentTabInteraction("TAB_HOME_PRESSED","TAB_ANIMATION_LEFT");
        }
        return view;

    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"HomeFragmentTab onAttatch()");
        super.onAttach(context);
        // A host without the listener fails at attach time rather than on the first tab event.
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG,"HomeFragmentTab onDetach()");
        super.onDetach();
    }
}
