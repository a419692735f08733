/*
 * Shows the signed-in user's profile from the shared Variables.USER_INFO_JSON: a name, a
 * gender/age/area line, the about text, an optional audio clip, interest chips, a cover image and
 * a four-column photo grid. onAttach stores the host activity as a static listener, and UI work
 * started off the view's own callbacks is handed to that listener's onActivityUpdateUI. The about
 * text is edited inline: saving updates the in-memory JSON and the DB cache at once, while the
 * server update runs in the background. The static helpers updateImageList, deleteImageUIchange
 * and changeProPic reach the views through static fields, so they depend on onCreateView having
 * run and on the listener still being attached.
 */
package com.solveno.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.solveno.adapters.ProfileViewPhotoRecyclerViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.customview.AudioPlayView;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.IndependentBgService;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;
import com.solveno.util.WebServices;

import org.json.JSONException;

public class ProfileViewFragment extends Fragment
{
    /**
     * Prefix used by every log call in this class.
     */
    private static String TAG = "__Log:";

    /**
     * newInstance stores nothing under this key, so getInt in onCreate yields its default of 0.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Static, so it is shared by all instances and the static helpers. It is set in onAttach and
     * cleared in onDetach, and every use checks it for null.
     */
    private static OnMainActivityFragmentListener mListener;

    private View profile_view_image_viewer_body;
    /**
     * Static so the static helpers can reach it; it holds the popup inflated by the most recent
     * onCreateView call.
     */
    private static View profile_view_image_viewer_popup;
    private static ViewPager image_viewer;
    private ImageView image_viewer_box_cross;
    private static RecyclerView photoRecyclerView;
    private TextView profile_view_name;
    private TextView profile_view_info;
    private TextView profile_view_about;
    private FlexboxLayout profile_view_interest_list;
    private View profile_view_interest_title;
    private static ImageView profile_view_back_img;
    private View profile_view_edit;
    private View profile_view_back;
    private View profile_view_about_view;
    private View profile_view_about_edit;
    private View profile_view_about_edit_icon;
    private View profile_view_about_save_icon;
    private EditText profile_view_about_input;
    private AudioPlayView profile_view_profile_audio;


    /**
     * Taken from the inflated view in onCreateView; the static helpers use it for DB writes and
     * image loading, and it is cast to Activity for runOnUiThread.
     */
    static Context context;
    private boolean menuOpen = false;
    /**
     * Holds the instance most recently built by newInstance.
     */
    private static ProfileViewFragment fragment;

    public ProfileViewFragment() {
        Log.d(TAG,"ProfileViewFragment()");

    }

    /**
     * Builds the fragment with an empty arguments Bundle and records it in the static field.
     */
    public static ProfileViewFragment newInstance() {
       fragment = new ProfileViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"ProfileViewFragment() onCreate()");

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // onAttach runs before onCreate, so the listener is normally set by this point.
        if (mListener != null)
        {
            mListener.onHomeFragmentTabInteraction("TAB_NEWSFEED_PRESSED");
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.profile));
        if (mListener != null)
        {
            mListener.onHomeFragmentTabInteraction("TAB_NEWSFEED_PRESSED");
            // Paired with the EXIT call in onPause; both pass the same shared user JSON.
            mListener.onUserDetailFragmentInteraction(Variables.USER_INFO_JSON, "USER_DETAIL_PAGE_ENTER");
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();
        if (mListener != null)
        {
            mListener.onUserDetailFragmentInteraction(Variables.USER_INFO_JSON, "USER_DETAIL_PAGE_EXIT");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG,"ProfileViewFragment() onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile_view, container, false);
        // Saved for the static helpers, which have no fragment instance to ask for a context.
        context = view.getContext();

        profile_view_image_viewer_popup = view.findViewById(R.id.profile_view_image_viewer_popup);
        profile_view_image_viewer_body = view.findViewById(R.id.profile_view_image_viewer_body);
        image_viewer_box_cross = (ImageView) view.findViewById(R.id.image_viewer_box_cross);
        image_viewer = (ViewPager) view.findViewById(R.id.profile_view_image_viewer);
        photoRecyclerView = (RecyclerView) view.findViewById(R.id.profile_view_photo_recycleview);
        profile_view_interest_title = (View) view.findViewById(R.id.profile_view_interest_title);
        profile_view_interest_list = (FlexboxLayout) view.findViewById(R.id.profile_view_interest_list);

        profile_view_name = (TextView) view.findViewById(R.id.profile_view_name);
        profile_view_info = (TextView) view.findViewById(R.id.profile_view_info);
        profile_view_about = (TextView) view.findViewById(R.id.profile_view_about);
        profile_view_profile_audio = (AudioPlayView)view.findViewById(R.id.profile_view_profile_audio);
        // Icons the audio view swaps between for its play and pause states.
        profile_view_profile_audio.setPlayPauseDrawables(R.drawable.icon_profile_play,R.drawable.app_pause_black);

        profile_view_back_img = (ImageView) view.findViewById(R.id.profile_view_back_img);

        profile_view_edit = (View) view.findViewById(R.id.profile_view_edit);
        profile_view_back = (View) view.findViewById(R.id.profile_view_back);
        profile_view_about_view = (View) view.findViewById(R.id.profile_view_about_view);
        profile_view_about_edit = (View) view.findViewById(R.id.profile_view_about_edit);
        profile_view_about_edit_icon = (View) view.findViewById(R.id.profile_view_about_edit_icon);
        profile_view_about_save_icon = (View) view.findViewById(R.id.profile_view_about_save_icon);
        profile_view_about_input = (EditText) view.findViewById(R.id.profile_view_about_input);
        // The back arrow defers to the activity's own back handling.
        profile_view_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        // All profile fields are read inside one try, so a missing key throws and skips everything
        // after it. For example, a JSON without "area" leaves the name, info and about views
        // unset.
        try
        {
            Log.d(TAG,"Profile View :" + Variables.USER_INFO_JSON.toString());

            // Maps the stored gender code to display text through GENDER_LIST2.
            String genderS =  Variables.GENDER_LIST2.get(Variables.USER_INFO_JSON.getString("gender"));

            String age = GeneralFunctions.calculateAge(Variables.USER_INFO_JSON.getString("birthdate"));

            String area = Variables.USER_INFO_JSON.getString("area");
            profile_view_name.setText(Variables.USER_INFO_JSON.getString("name"));

            // Example: gender text "Male", age "25" and area "Area" give "Male; 25;" followed by a
            // line break and "Area". A blank age drops the semicolon part entirely.
            String info = genderS;
            if (!age.trim().equals(""))
            {
                info += "; " + age + ";";

            }

            // The text "null" stands for a JSON null and is treated the same as an empty area.
            if (!area.equals("null")&&!area.trim().equals(""))
            {
                info  +=System.getProperty("line.separator") + area;
            }

            profile_view_info.setText(info);

            profile_view_about.setText(Variables.USER_INFO_JSON.getString("about"));

            // Both are hidden first and shown only once the interest string splits into entries.
            profile_view_interest_list.setVisibility(View.GONE);
            profile_view_interest_title.setVisibility(View.GONE);

            // The clip is played from CONTENT_URL plus the stored path. A missing, blank or "null"
            // path hides the audio view instead.
            if (Variables.USER_INFO_JSON.has("webprofile"))
            {
                String audiourl = Variables.USER_INFO_JSON.getString("webprofile");
                if (!audiourl.trim().equals("")&&!audiourl.trim().equals("null"))
                {
                    profile_view_profile_audio.setPlaySource(Variables.CONTENT_URL+audiourl);
                }
                else {
                    profile_view_profile_audio.setVisibility(View.GONE);
                }

            }
            else {
                profile_view_profile_audio.setVisibility(View.GONE);
            }
            if (Variables.USER_INFO_JSON.has("interest"))
            {
                String interest = Variables.USER_INFO_JSON.getString("interest");
                if (interest.trim().equals("null")||interest.trim().equals(""))
                {
                    profile_view_interest_title.setVisibility(View.GONE);

                }
                else {
                    // Interests are stored pipe-separated. For example, "Music| |Art" splits into
                    // three parts, and the blank middle one is skipped below.
                    String[] interestArray = interest.split("\\|");

                    if (interestArray.length>0)
                    {
                        profile_view_interest_title.setVisibility(View.VISIBLE);
                        profile_view_interest_list.setVisibility(View.VISIBLE);

                        LayoutInflater inflater1 = getActivity().getLayoutInflater();

                        for (int i = 0; i<interestArray.length; i++)
                        {
                            // Each chip is inflated against the flexbox so it gets that parent's
                            // layout params, but it is only added once its text proves non-blank.
                            View CategoryListItem = inflater1.inflate(R.layout.interest_list_text, profile_view_interest_list ,false);
                            TextView name = (TextView)CategoryListItem.findViewById(com.facebook.R.id.text);
                            String text= interestArray[i].trim();
                            if (!text.equals(""))
                            {
                                name.setText(text);
                                profile_view_interest_list.addView(CategoryListItem);
                            }

                        }
                    }
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The viewer box is 80% as tall as the screen is wide. For a width of 1080 that gives
        // int(864.0) = 864.
        int popUpImageWindowSize = Variables.DISPLAY_WIDTH;
        int popUpImageWindowSizeH = (int)(popUpImageWindowSize*0.8);
        RelativeLayout profile_view_image_viewer_box = (RelativeLayout)view.findViewById(R.id.profile_view_image_viewer_box);


        ViewGroup.LayoutParams params = profile_view_image_viewer_box.getLayoutParams();
        params.height = popUpImageWindowSizeH;
        profile_view_image_viewer_box.setLayoutParams(params);

        GridLayoutManager layoutManager = new GridLayoutManager(context,4);

        photoRecyclerView.setLayoutManager(layoutManager) ;
        // The grid starts from the cached image list, and updateImageList then fetches a fresh
        // list and swaps in a new adapter.
        photoRecyclerView.setAdapter(new ProfileViewPhotoRecyclerViewAdapter(Variables.GET_IMAGES_JSON_LIST,mListener,profile_view_image_viewer_popup,image_viewer));
        photoRecyclerView.setFocusable(false);
        updateImageList();

        try
        {
            // The cover uses the stored image path when one exists; otherwise it falls back to a
            // default picture chosen by gender.
            String imagepath = Variables.USER_INFO_JSON.getString("image_name");
            if (!imagepath.equals("null")&&!imagepath.equals(""))
            {
                    WebImageLoaderService.loadWebImage(context,profile_view_back_img,Variables.CONTENT_URL+imagepath);
            }
            else
            {

                try
                {
                    String gen = Variables.USER_INFO_JSON.getString("gender");
                    // Either "female" or the code "2" selects the female placeholder; any other
                    // value gets the male one.
                    if (gen.equals("female")||gen.equals("2"))
                    {
                        // context came from the inflated view, so it is the hosting activity and
                        // can post to the UI thread.
                        Activity a = (Activity) context;
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profile_view_back_img.setImageResource(R.drawable.female_default);
                            }
                        });
                    }
                    else
                    {
                        Activity a = (Activity) context;
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profile_view_back_img.setImageResource(R.drawable.male_default);
                            }
                        });
                    }
                }catch(JSONException e1)
                {
                    e1.printStackTrace();
                }



            }





        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Copies the shown text into the input and swaps the read-only row for the edit row.
        profile_view_about_edit_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile_view_about_input.setText(profile_view_about.getText().toString());
                profile_view_about_view.setVisibility(View.GONE);
                profile_view_about_edit.setVisibility(View.VISIBLE);
            }
        });

        profile_view_about_save_icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Captured once as final so the retry runnables always send the text as it was at
                // save time.
                final String newmood = profile_view_about_input.getText().toString();

                // The keyboard is hidden only when some view holds focus, using the clicked icon's
                // window token.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null)
                {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                try
                {
                    // Retries the upload every 2 seconds until the server confirms it
                    IndependentBgService.startIndependentAction (context,new Runnable()
                    {
                        // Keeps a reference to this same Runnable so the delayed retry can
                        // resubmit it unchanged.
                        Runnable runnable_again = this;
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The user id is re-read from the shared JSON on every attempt.
                                // Any status other than the success string schedules another try.
                                String status = new WebServices().setUserMood(Variables.USER_INFO_JSON.getString("userid"),newmood);
                                if (!status.equals("UPDATE_USER_MOOD_SUCCESS"))
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            IndependentBgService.startIndependentAction (context,runnable_again);
                                        }
                                    }, 2000);
                                }

                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    });


                    // The local copy and the DB cache are updated right away, without waiting for
                    // the server to confirm.
                    Variables.USER_INFO_JSON.put("about",newmood);
                    // The whole user JSON is stored as a string under DB_USER_INFO_KEY.
                    DB.insertOrUpdate(context, DB.Table.Common,new SimpleObject("DB_USER_INFO_KEY",Variables.USER_INFO_JSON.toString()));

                    if (mListener != null)
                    {
                        // The success toast and the switch back to the read-only row go through
                        // the listener. If the fragment is detached, the data still changes but
                        // these views are not updated.
                        mListener.onActivityUpdateUI(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.mood_update_success, Toast.LENGTH_LONG).show();

                                profile_view_about.setText(newmood);
                                profile_view_about_view.setVisibility(View.VISIBLE);
                                profile_view_about_edit.setVisibility(View.GONE);
                            }


                        });
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }




            }
        });


        profile_view_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               if (mListener != null)
               {
                   // The host handles the edit request; no payload is passed.
                   mListener.onProfileViewFragmentInteraction("PROFILE_VIEW_EDIT",null);
               }
            }
        });



        // Tapping the dimmed backdrop or the cross both close the image popup.
        profile_view_image_viewer_body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profile_view_image_viewer_popup.setVisibility(View.GONE);
            }
        });
        image_viewer_box_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profile_view_image_viewer_popup.setVisibility(View.GONE);
            }
        });

        return view;
    }



    @Override
    public void onAttach(Context context)
    {
        Log.d(TAG,"ProfileViewFragment onAttached");
        super.onAttach(context);
        // The host activity must implement the listener interface, otherwise attaching fails with
        // a RuntimeException.
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnProfileViewFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG,"ProfileViewFragment onDetach");
        super.onDetach();
        // With the listener cleared, the static helpers below skip their UI updates.
        mListener = null;
    }



    /**
     * Fetches the user's image list by msisdn on a background task, replaces the shared list and
     * caches it, then rebuilds the grid's adapter through the listener.
     */
    public static void updateImageList()
    {
        Log.d(TAG,"Updating Image");
        BackgroundTasks.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Get all Images list of user


                    Variables.GET_IMAGES_JSON_LIST = new WebServices().getImageList(Variables.USER_INFO_JSON.getString("msisdn"));
                    // Update Cache Data
                    DB.insertOrUpdate(context, DB.Table.Common,new SimpleObject("DB_KEY_USER_IMG_JSON_LIST",Variables.GET_IMAGES_JSON_LIST.toString()));

                    // A new adapter is built around the new list rather than notifying the old
                    // one, because the shared field now points to a different object.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            photoRecyclerView.setAdapter(new ProfileViewPhotoRecyclerViewAdapter(Variables.GET_IMAGES_JSON_LIST,mListener,profile_view_image_viewer_popup,image_viewer));
                        }
                    };

                    // When the fragment is detached, the list and the cache are still refreshed,
                    // but the grid is left as it was.
                    if (mListener != null)
                    {
                        mListener.onActivityUpdateUI(runnable);

                    }



                }
                    catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

        });

    }

    /**
     * Closes the image popup and reloads the whole list from the server instead of removing the
     * single entry at position.
     */
    public static void deleteImageUIchange(final int position)
    {
        if (mListener != null)
        {
            mListener.onActivityUpdateUI(new Runnable() {
                @Override
                public void run() {
                    profile_view_image_viewer_popup.setVisibility(View.GONE);
                    updateImageList();
                }
            });
        }

    }

    /**
     * Closes the image popup, loads the new cover from CONTENT_URL plus imgPath and shows a
     * confirmation toast. It does nothing while no listener is attached.
     */
    public static void changeProPic(final String imgPath) {
        if (mListener != null) {
            mListener.onActivityUpdateUI(new Runnable() {
                @Override
                public void run() {
                    profile_view_image_viewer_popup.setVisibility(View.GONE);
                    WebImageLoaderService.loadWebImage(context, profile_view_back_img, Variables.CONTENT_URL + imgPath);
                    Toast.makeText(context, R.string.prof_img_updated, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

}
