/*
 * Lets the signed-in user edit their profile: birthdate, about text and area are edited here, and
 * the screen also shows name, gender, photos, audio profile and interests. setInitValue loads the
 * stored user JSON into the updated* fields, and onResume redraws the screen from them through
 * displayVaues, so setInitValue has to run before the fragment resumes. The save button validates
 * birthdate and area, starts a background upload that retries until the server reports success,
 * and at once writes the new values into Variables.USER_INFO_JSON and the local DB. Static fields
 * hold the listener, context and several views, so the static methods that refresh photos or the
 * header image from outside the fragment act on the most recently created view.
 */
package com.solveno.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends Fragment implements AdapterView.OnItemClickListener,
        PlaceSelectionListener {
    private static String TAG = "ProfileEdit__Log";

    /**
     * Static so the static methods updateImageList, deleteImageUIchange and changeProPic can reach
     * it. It is set in onAttach and cleared in onDetach, and every use checks it for null first.
     */
    private static OnMainActivityFragmentListener mListener;

    private View profile_edit_update, profile_edit_audio_update, profile_edit_info_interest,
            profile_edit_add_img, profile_edit_layout_photo, profile_edit_view_password,
            profile_edit_change_password;

    /**
     * Taken from the inflated view in onCreateView. Static members use it for DB access, toasts
     * and image loading, so they only work after a view has been created.
     */
    static Context context;
    private TextView profile_edit_name, profile_edit_info_gender, profile_edit_about,
            profile_edit_birthdate, profile_edit_info_age, profile_edit_info_area,
            profile_edit_info_password;

    private FlexboxLayout profile_edit_interest_list;
    /**
     * These static views are reassigned on each onCreateView, so the static methods always act on
     * the latest inflated layout.
     */
    private static ImageView profile_edit_back_img;
    private ImageView image_viewer_box_cross;
    private static RecyclerView photoRecyclerView;
    private ProgressDialog progress;
    private static ViewPager image_viewer;
    private static View profile_edit_image_viewer_popup;
    private View profile_edit_image_viewer_body;

    /**
     * handler is created in onCreateView on the UI thread. updateImageList wraps it in a new
     * Messenger each time, so its background work can hand the list refresh back to that thread.
     */
    private static Messenger messenger;
    private static Handler handler;
    private AudioPlayView profile_edit_profile_audio;
    View view;
    private String userid;
    /**
     * setInitValue seeds these from the stored user JSON. On save, birthdate and about are
     * overwritten from the inputs, and onPlaceSelected replaces area, lat and lon. All of them are
     * sent to saveUpdatedProfileInfo.
     */
    private String updatedName, updatedEmail, updatedGender, updatedbd, updatedArea, updatedAreaLat, updatedAreaLon, updatedAbout, updatedCity;
    private String placeId;

    AutoCompleteTextView completeTextView;
    PlaceAutocompleteFragment autocompleteFragment;
    /**
     * Runs parallel to the suggestion list: publishResults replaces both together, so index i here
     * holds the place id of suggestion i, which onItemClick relies on.
     */
    private ArrayList<String> placeIdList = new ArrayList<String>();

    ProfileViewPhotoRecyclerViewAdapter profileViewPhotoRecyclerViewAdapter;

    /**
     * No arguments are set; the fragment reads its data from Variables and the local DB instead.
     */
    public static ProfileEditFragment newInstance() {
        ProfileEditFragment fragment = new ProfileEditFragment();
        return fragment;
    }

    // Empty constructor
    public ProfileEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Redraws the values on every resume, so changes made on pages opened from here show up on
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.up_profile));
        // Set only while the fragment is resumed; onPause clears it.
        Variables.IS_PROFILE_EDIT_VISIBLE=true;
        displayVaues();
    }

    @Override
    public void onPause() {
        super.onPause();
        Variables.IS_PROFILE_EDIT_VISIBLE=false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call may still sit in an old parent, so it is detached
        // before a fresh layout is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_profile_edit, container, false);

            context = view.getContext();

            // Not cancelable, so the user can't dismiss it by tapping outside or pressing back.
            progress = new ProgressDialog(context);
            progress.setTitle(getContext().getResources().getString(R.string.app_name));
            progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
            progress.setCancelable(false);


            profile_edit_image_viewer_popup = view.findViewById(R.id.profile_edit_image_viewer_popup);
            profile_edit_image_viewer_body = view.findViewById(R.id.profile_edit_image_viewer_body);
            image_viewer_box_cross = (ImageView) view.findViewById(R.id.image_viewer_box_cross);
            image_viewer = (ViewPager) view.findViewById(R.id.profile_edit_image_viewer);

            photoRecyclerView = (RecyclerView) view.findViewById(R.id.profile_edit_photo_recycleview);

            profile_edit_name = (TextView) view.findViewById(R.id.profile_edit_name);
            profile_edit_info_gender = (TextView) view.findViewById(R.id.profile_edit_info_gender);
            profile_edit_profile_audio = (AudioPlayView) view.findViewById(R.id.profile_edit_profile_audio);
            profile_edit_profile_audio.setPlayPauseDrawables(R.drawable.app_volume_up_black, R.drawable.app_pause_black);
            profile_edit_back_img = (ImageView) view.findViewById(R.id.profile_edit_back_img);


            profile_edit_audio_update = view.findViewById(R.id.profile_edit_audio_update);
            profile_edit_info_interest = view.findViewById(R.id.profile_edit_info_interest);
            profile_edit_add_img = view.findViewById(R.id.profile_edit_add_img);
            profile_edit_layout_photo = view.findViewById(R.id.profile_edit_layout_photo);


            profile_edit_interest_list = (FlexboxLayout) view.findViewById(R.id.profile_edit_interest_list);

            profile_edit_about = (EditText) view.findViewById(R.id.profile_edit_about);

            profile_edit_birthdate = (TextView) view.findViewById(R.id.profile_edit_birthdate);

            profile_edit_info_password = (TextView) view.findViewById(R.id.profile_edit_info_password);
            profile_edit_view_password = view.findViewById(R.id.profile_edit_view_password);
            profile_edit_change_password = view.findViewById(R.id.profile_edit_change_password);


            completeTextView = (AutoCompleteTextView)
                    view.findViewById(R.id.autocomplete_textview);

            completeTextView.setAdapter(new GooglePlacesAutocompleteAdapter(context, R.layout.list_item));
            completeTextView.setOnItemClickListener(this);

            // PlaceAutocompleteFragment is a framework fragment, so it is found through the
            // activity's framework fragment manager rather than the support one. Its own search
            // button is hidden because onPlaceSelected is the only way an area gets picked.
            autocompleteFragment = (PlaceAutocompleteFragment) getActivity().getFragmentManager().findFragmentById(R.id.autocomplete_fragment);
            autocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_button).setVisibility(View.GONE);
            autocompleteFragment.setOnPlaceSelectedListener(this);

            // Restyles the place input (15sp, no padding, default typeface) so it looks like the
            // other profile fields.
            EditText searchInput = ((EditText) autocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input));
            searchInput.setTextSize(15);
            searchInput.setPadding(0, 0, 0, 0);
            searchInput.setTypeface(Typeface.DEFAULT);

            profile_edit_birthdate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Date today = new Date();
                    Calendar c = Calendar.getInstance();
                    c.setTime(today);
                    c.add(Calendar.YEAR, -13); // Subtract 13 year
                    // setMaxDate below uses this cutoff, so the picker can't select a birthdate
                    // later than 13 years before today.
                    long maxDate = c.getTime().getTime();

                    Calendar newCalendar = Calendar.getInstance();
                    DatePickerDialog fromDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar newDate = Calendar.getInstance();
                            // monthOfYear is zero-based like Calendar's month field, and the
                            // "yyyy-MM-dd" pattern writes it one-based, so month 0 comes out as
                            // "01". Locale.US keeps the digits ASCII for the server.
                            newDate.set(year, monthOfYear, dayOfMonth);
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            profile_edit_birthdate.setText(dateFormatter.format(newDate.getTime()));
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

                    fromDatePickerDialog.getDatePicker().setMaxDate(maxDate);
                    fromDatePickerDialog.show();

                }

            });
            profile_edit_update = view.findViewById(R.id.profile_edit_update);
            profile_edit_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.d(TAG,"Updating profile...");
                    // Hides the soft keyboard from whichever view has focus; when no view has
                    // focus there is no window token, so this step is skipped.
                    View v = getActivity().getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    updatedbd = profile_edit_birthdate.getText().toString();
                    updatedAbout = profile_edit_about.getText().toString();

                    // The birthdate is required. The literal text "null" counts as empty because
                    // the stored JSON can hold that string. The toast is handed to the listener's
                    // onActivityUpdateUI, and the return stops the save.
                    if (updatedbd.trim().equals("") || updatedbd.trim().equals("null")) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.update_dob, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (mListener != null) {
                            mListener.onActivityUpdateUI(runnable);
                        }
                        return;
                    }
                    // updatedArea comes only from setInitValue or onPlaceSelected; typing into
                    // completeTextView does not change it. An empty or "null" area aborts the
                    // save.
                    if (updatedArea.trim().equals("") || updatedArea.trim().equals("null")) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.update_loc, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (mListener != null) {
                            mListener.onActivityUpdateUI(runnable);
                        }
                        return;
                    }

                    if (mListener != null) {
                        mListener.showHideLoader(true, false);
                    }

                    // The upload runs through IndependentBgService. runnable_again captures this
                    // runnable, so on any response other than PROFILE_INFO_UPDATE_SUCCESS it
                    // resubmits itself after 2000 ms. It keeps repeating until the server reports
                    // success.
                    IndependentBgService.startIndependentAction(context, new Runnable() {
                        Runnable runnable_again = this;

                        @Override
                        public void run() {

                            String response = new WebServices().saveUpdatedProfileInfo(userid, updatedName, updatedGender, "0",
                                    updatedEmail, updatedbd, updatedCity, updatedArea, updatedAbout, updatedAreaLat, updatedAreaLon);
                           Log.d(TAG,response);
                            if (response.equals("PROFILE_INFO_UPDATE_SUCCESS")) {
                            } else {
                                new Handler().postDelayed(new Runnable(){
                                    @Override
                                    public void run(){
                                        IndependentBgService.startIndependentAction(context, runnable_again);
                                    }
                                }, 2000);
                            }

                        }
                    });

                        // Runs straight after the upload is started, without waiting for its
                        // result. It copies the new values into the shared user JSON and saves it
                        // under DB_USER_INFO_KEY, so the next setInitValue reads them back.
                        try {
                            Variables.USER_INFO_JSON.put("birthdate", updatedbd);
                            Variables.USER_INFO_JSON.put("about", updatedAbout);
                            Variables.USER_INFO_JSON.put("area", updatedArea);
                            DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_USER_INFO_KEY", Variables.USER_INFO_JSON.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // After the loader is hidden, the listener is sent to the audio editor
                        // when the user has no webprofile yet, and to the home page otherwise.
                        if (mListener != null) {
                            mListener.showHideLoader(false, false);
                            mListener.onActivityUpdateUI(new Runnable() {
                                @Override
                                public void run(){

                                    Toast.makeText(getActivity(), R.string.prof_updated, Toast.LENGTH_LONG).show();
                                    try {
                                        String audio=Variables.USER_INFO_JSON.getString("webprofile");
                                        if (audio.trim().equals("") || audio.trim().equals("null")) {
                                            mListener.onProfileEditFragmentInteraction("PROFILE_EDIT_AUDIO", "");
                                        } else {
                                            mListener.onProfileEditFragmentInteraction("PROFILE_EDIT_HOME", "Profile Updated !");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }


                }
            });


            // The viewer box is sized from the screen width. For example, a width of 1080 gives
            // (int) 864.0 = 864.
            int height = (int) (0.8 * Variables.DISPLAY_WIDTH);
            RelativeLayout profile_edit_image_viewer_box = (RelativeLayout) view.findViewById(R.id.profile_edit_image_viewer_box);
            ViewGroup.LayoutParams layoutParams = profile_edit_image_viewer_box.getLayoutParams();
            layoutParams.height = height;
            profile_edit_image_viewer_box.setLayoutParams(layoutParams);

            // Starts from an empty list, so the adapter gets a valid array even when nothing is
            // cached under DB_KEY_USER_IMG_JSON_LIST.
            Variables.GET_IMAGES_JSON_LIST = new JSONArray();
            try {
                String userimglist = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_USER_IMG_JSON_LIST");
                Log.d(TAG, "userimglist :" + userimglist);
                if (userimglist != null && !userimglist.equals("")) {
                    Variables.GET_IMAGES_JSON_LIST = new JSONArray(userimglist);
                }

                // With no image name (empty or "null"), the header shows a default picture chosen
                // by gender: "female" or "2" gets the female drawable, and anything else gets the
                // male one. Otherwise the image is loaded from CONTENT_URL plus the name.
                String imagepath = Variables.USER_INFO_JSON.getString("image_name");
                if (imagepath.equals("null") || imagepath.equals("")) {
                    try {
                        String gen = Variables.USER_INFO_JSON.getString("gender");
                        if (gen.equals("female") || gen.equals("2")) {
                            Activity activity = (Activity) context;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    profile_edit_back_img.setImageResource(R.drawable.female_default);
                                }
                            });
                        } else {
                            Activity activity = (Activity) context;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    profile_edit_back_img.setImageResource(R.drawable.male_default);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    WebImageLoaderService.loadWebImage(context, profile_edit_back_img, Variables.CONTENT_URL + imagepath);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter receives the popup and pager so it can open the full-size viewer itself.
            // Photos are laid out in 4 columns.
            profileViewPhotoRecyclerViewAdapter = new ProfileViewPhotoRecyclerViewAdapter(Variables.GET_IMAGES_JSON_LIST, mListener, profile_edit_image_viewer_popup, image_viewer);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
            photoRecyclerView.setLayoutManager(layoutManager);
            photoRecyclerView.setAdapter(profileViewPhotoRecyclerViewAdapter);
            photoRecyclerView.setFocusable(false);

            // Both the add button and the header image reveal the photo section and reload the
            // list from the server.
            profile_edit_add_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    profile_edit_layout_photo.setVisibility(View.VISIBLE);

                    updateImageList();

                }
            });
            profile_edit_back_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    profile_edit_layout_photo.setVisibility(View.VISIBLE);

                    updateImageList();

                }
            });


            profile_edit_audio_update.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    GeneralFunctions.saveUserLog(getActivity(), "View Page", "Audio profile edit");
                    if (mListener != null) {
                        mListener.onProfileEditFragmentInteraction("PROFILE_EDIT_AUDIO", "");
                    }
                }
            });

            // Interest editing is reached through the profile-view interaction with the
            // PROFILE_VIEW_INTEREST_PAGE key rather than an edit key.
            profile_edit_info_interest.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    GeneralFunctions.saveUserLog(getActivity(), "View Page", "Edit Interest");

                    if (mListener != null) {
                        mListener.onProfileViewFragmentInteraction("PROFILE_VIEW_INTEREST_PAGE", null);
                    }
                }
            });


            // Tapping the dim body or the cross closes the image viewer popup.
            profile_edit_image_viewer_body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    profile_edit_image_viewer_popup.setVisibility(View.GONE);
                }
            });
            image_viewer_box_cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    profile_edit_image_viewer_popup.setVisibility(View.GONE);
                }
            });

            // Press to reveal: ACTION_DOWN shows the stored password from the user JSON, and
            // ACTION_UP masks it again with asterisks.
            profile_edit_view_password.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            try {
                                Log.d(TAG, "UP");
                                profile_edit_info_password.setText(Variables.USER_INFO_JSON.getString("password"));
                            } catch (JSONException e) {
                                Log.d(TAG, "DOWN");
                                e.printStackTrace();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            profile_edit_info_password.setText("**********");
                            break;
                    }
                    // Returning true consumes the gesture, which is what makes the matching
                    // ACTION_UP reach this listener.
                    return true;
                }
            });


            profile_edit_change_password.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onProfileEditFragmentInteraction("PROFILE_EDIT_CHANGE_PASS", null);
                    }
                }
            });




            // It runs on the thread that created it in onCreateView. It reacts only to the
            // UPDATE_IMAGE_LIST indicator, and it reads the list from Variables because the
            // message carries only the indicator.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.getData().getString("INDICATOR").equals("UPDATE_IMAGE_LIST")) {
                        Log.d(TAG, "Updating Profile Image List");
                        profileViewPhotoRecyclerViewAdapter.updateImageList(Variables.GET_IMAGES_JSON_LIST);
                    }
                }
            };
        } catch (InflateException e) {

        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement OnMainActivityFragmentListener; any other host fails
        // fast with a RuntimeException.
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
        // Cleared so that late callbacks, which all check for null, stop talking to a detached
        // activity.
        mListener = null;
    }

    /**
     * Loads DB_USER_INFO_KEY, parses it into Variables.USER_INFO_JSON and copies the fields the
     * save sends. If a key is missing, getString throws, the rest of the fields keep their
     * previous values, and the exception is only printed.
     */
    public void setInitValue() {

        String userinfo = DB.retrieveKey(context, DB.Table.Common, "DB_USER_INFO_KEY");
        Log.d(TAG, "UserInfo loaded");
        try {
            Variables.USER_INFO_JSON = new JSONObject(userinfo);
            userid = Variables.USER_INFO_JSON.getString("userid");
            updatedName = Variables.USER_INFO_JSON.getString("name");
            updatedGender = Variables.USER_INFO_JSON.getString("gender");
            updatedbd = Variables.USER_INFO_JSON.getString("birthdate");
            updatedEmail = Variables.USER_INFO_JSON.getString("email");
            updatedArea = Variables.USER_INFO_JSON.getString("area");
            updatedAreaLat = Variables.USER_INFO_JSON.getString("location_lat");
            updatedAreaLon = Variables.USER_INFO_JSON.getString("location_lon");
            updatedCity = Variables.USER_INFO_JSON.getString("city");
            updatedAbout = Variables.USER_INFO_JSON.getString("about");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the views from the fields set by setInitValue and from the shared user JSON.
     * GENDER_LIST2 maps the stored gender code to the text shown to the user.
     */
    private void displayVaues() {
        try {
            String gender = Variables.GENDER_LIST2.get(updatedGender);
            GeneralFunctions.calculateAge(Variables.USER_INFO_JSON.getString("birthdate"));

            GeneralFunctions.getFormatedArea(Variables.USER_INFO_JSON.getString("area"), Variables.USER_INFO_JSON.getString("city"));


            // Stored "null" strings become empty, so the inputs show nothing and the save checks
            // treat them as missing.
            if(updatedArea.trim().equals("null")){
                updatedArea="";
            }
            if(updatedbd.trim().equals("null")){
                updatedbd="";
            }

            profile_edit_name.setText(Variables.USER_INFO_JSON.getString("name"));
            profile_edit_info_gender.setText(gender);
            profile_edit_about.setText(updatedAbout);

            profile_edit_birthdate.setText(updatedbd);

            // The audio player is shown only when webprofile exists and is neither blank nor
            // "null"; its source is CONTENT_URL plus that path.
            if (Variables.USER_INFO_JSON.has("webprofile")) {
                String audiourl = Variables.USER_INFO_JSON.getString("webprofile");
                Log.d(TAG, audiourl);
                if (audiourl.trim().equals("") || audiourl.trim().equals("null")) {
                    profile_edit_profile_audio.setVisibility(View.GONE);
                } else {
                    profile_edit_profile_audio.setPlaySource(Variables.CONTENT_URL + audiourl);
                    profile_edit_profile_audio.setVisibility(View.VISIBLE);
                }
            } else {
                profile_edit_profile_audio.setVisibility(View.GONE);
            }

            //show area
            completeTextView.setText(updatedArea);
            // With no area, the place box shows the find-location hint; otherwise it shows the
            // current area text.
            if(updatedArea.equals("")){
                autocompleteFragment.setHint(getContext().getResources().getString(R.string.find_loc));
            }else{
                autocompleteFragment.setText(updatedArea);
            }

            //show interest
            if (Variables.USER_INFO_JSON.has("interest")) {
                String userInterests = Variables.USER_INFO_JSON.getString("interest");
                if (!(userInterests.trim().equals("null") || userInterests.trim().equals(""))) {
                    // Interests are stored as one string split on "|". For example, "Music|
                    // |Travel" splits into "Music", " " and "Travel"; the blank part trims to ""
                    // and is skipped, so two chips are shown. The old chips are removed first so a
                    // resume doesn't duplicate them.
                    String[] split = userInterests.split("\\|");
                    profile_edit_interest_list.removeAllViews();
                    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    for (int i = 0; i < split.length; i++) {
                        View tView = layoutInflater.inflate(R.layout.interest_list_text, profile_edit_interest_list, false);
                        TextView tv = (TextView) tView.findViewById(R.id.text);
                        String txt = split[i].trim();
                        if (!txt.equals("")) {
                            tv.setText(txt);
                            profile_edit_interest_list.addView(tView);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the user's image list by msisdn through BackgroundTasks, caches it in Variables and
     * under DB_KEY_USER_IMG_JSON_LIST, then messages handler so the adapter refresh happens on the
     * handler's thread. It needs onCreateView to have set context and handler.
     */
    public static void updateImageList() {
        Log.d(TAG, "Updating Image");
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Variables.GET_IMAGES_JSON_LIST = new WebServices().getImageList(Variables.USER_INFO_JSON.getString("msisdn"));

                    DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_IMG_JSON_LIST", Variables.GET_IMAGES_JSON_LIST.toString()));

                    Log.d(TAG, "GET_IMAGES_JSON_LIST: " + Variables.GET_IMAGES_JSON_LIST.length());
                    messenger = new Messenger(handler);
                    Message msg = Message.obtain();
                    Bundle data = new Bundle();
                    data.putString("INDICATOR", "UPDATE_IMAGE_LIST");
                    msg.setData(data);
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Closes the image viewer and reloads the photo list from the server; the position argument is
     * not read.
     */
    public static void deleteImageUIchange(int position){
        if (mListener != null) {
            mListener.onActivityUpdateUI(new Runnable() {
                @Override
                public void run(){
                    profile_edit_image_viewer_popup.setVisibility(View.GONE);
                    updateImageList();
                }
            });
        }


    }

    /**
     * Closes the viewer, loads the new header image from CONTENT_URL plus imgPath and confirms
     * with a short toast, all inside the runnable given to the listener.
     */
    public static void changeProPic(final String imgPath){
        if (mListener != null) {
            mListener.onActivityUpdateUI(new Runnable() {
                @Override
                public void run(){
                    profile_edit_image_viewer_popup.setVisibility(View.GONE);
                    WebImageLoaderService.loadWebImage(context, profile_edit_back_img, Variables.CONTENT_URL + imgPath);
                    Toast.makeText(context, R.string.prof_img_updated, Toast.LENGTH_SHORT).show();
                }
            });
        }


    }




    /**
     * Looks up the place id at the same index as the clicked suggestion, using the parallel
     * placeIdList, and shows the description in a toast.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String description = (String) adapterView.getItemAtPosition(position);
        Log.i(TAG, "place id " + placeIdList.get(position));
        placeId = placeIdList.get(position);
        Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
    }

    /**
     * The chosen place becomes the area as name + "," + address. The coordinates are turned into
     * strings by concatenation, so a latitude of 12.5 is stored as "12.5". These values are what
     * the next save sends.
     */
    @Override
    public void onPlaceSelected(Place place) {
        Log.i(TAG, "lat " + place.getLatLng().latitude);
        Log.i(TAG, "long " + place.getLatLng().longitude);
        Log.i(TAG, "full place " + place.getAddress());
        Log.i(TAG, "full place " + place.getName());

        updatedArea = place.getName() + "," + place.getAddress();
        updatedAreaLat = place.getLatLng().latitude + "";
        updatedAreaLon = place.getLatLng().longitude + "";
        Log.i(TAG,"final value: "+updatedArea+" "+updatedAreaLat+" "+updatedAreaLon);
    }

    /**
     * Errors from the place picker are ignored, so the previous area values stay.
     */
    @Override
    public void onError(Status status) {

    }

    /**
     * Suggestions for completeTextView come from the location autocomplete web service. Each
     * filter run replaces both the display texts and the matching place ids.
     */
    class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private ArrayList<String> resultList;

        public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * resultList is filled only by publishResults, so the count reflects the latest filter
         * run.
         */
        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public String getItem(int index) {
            return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns empty results with count 0, which publishResults
                    // treats as nothing to show.
                    if (constraint != null) {
                        JSONArray resultArray = new WebServices().googleLocationAutocomplete(constraint.toString());
                        // null when the place service can't be reached: no suggestions then
                        if (resultArray == null)
                            resultArray = new JSONArray();

                        // Each JSON entry adds its description to list and its place_id to listtmp
                        // at the same index.
                        ArrayList<String> list = new ArrayList<String>(resultArray.length());
                        ArrayList<String> listtmp = new ArrayList<String>();
                        try {
                            for (int i = 0; i < resultArray.length(); i++) {
                                list.add(resultArray.getJSONObject(i).getString("description"));
                                listtmp.add(resultArray.getJSONObject(i).getString("place_id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Both lists go to publishResults, which swaps them in on the UI thread.
                        filterResults.values = new ArrayList[]{list, listtmp};
                        // Both lists travel together in values so that publishResults, which the
                        // Filter runs on the UI thread, swaps them in at the same moment.
                        filterResults.count = list.size();
                    }
                    return filterResults;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.values != null) {
                        resultList = ((ArrayList<String>[]) results.values)[0];
                        placeIdList = ((ArrayList<String>[]) results.values)[1];
                    }
                    // A non-empty result refreshes the dropdown; zero results invalidate it so the
                    // old suggestions disappear.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

}
