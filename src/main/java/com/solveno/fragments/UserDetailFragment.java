/*
 * Shows another user's profile from a JSON string passed in the fragment arguments, and lets the
 * viewer follow or unfollow, block or unblock, call or message that user. The JSON is parsed once
 * in onCreate into item, which every later step reads. onCreateView fills name, info, about,
 * audio, online dot, interests and photo from item. It then checks the shared following and
 * blocked lists on a background task, and only after that check enables the friend and block
 * buttons. Server calls run through IndependentBgService. Every screen change and event goes
 * through the host activity, which must implement OnMainActivityFragmentListener.
 */
package com.solveno.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.solveno.addabaji.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailFragment extends Fragment {
    /**
     * Prefix for every log line this fragment writes.
     */
    private static String TAG = "UserDetail__Log : ";

    private Context context;
    private OnMainActivityFragmentListener mListener;
    /**
     * Argument key under which newInstance stores the profile JSON string and onCreate reads it
     * back.
     */
    private static final String USER_INFO = "USER_INFO";
    /**
     * Parsed profile of the shown user, read for userid, msisdn, gender and the other fields. It
     * stays null if the arguments are missing or hold invalid JSON.
     */
    private JSONObject item = null;
    private WebServices webServices = null;
    /**
     * Chooses between follow and unfollow on a friend-button click. It is only written inside
     * runnables handed to onActivityUpdateUI.
     */
    private boolean isFriend = false;
    /**
     * Chooses between block and unblock on a block-button click, and is updated the same way as
     * isFriend.
     */
    private boolean isBlocked = false;

    private TextView user_detail_about, user_detail_name, user_detail_info, user_detail_profile_block;
    private ImageView user_detail_call, user_detail_im, user_detail_back_img, user_detail_profile_addfrnd, user_detail_online;
    private ProgressDialog progress;
    private com.solveno.customview.AudioPlayView user_detail_profile_audio;
    private FlexboxLayout user_detail_interest_list;
    private View user_detail_interest_title, user_detail_back, user_detail_layout_photo, user_detail_image_viewer_popup, user_detail_image_viewer_body;

    private ImageView image_viewer_box_cross;
    private ViewPager image_viewer;

    public UserDetailFragment() {
    }

    /**
     * Packs the profile JSON string into the arguments bundle, so the fragment gets it back
     * through getArguments after the system recreates it.
     */
    public static UserDetailFragment newInstance(String item) {
        Log.d(TAG, "UserDetailFragment newInstance :" + item);
        UserDetailFragment fragment = new UserDetailFragment();
        Bundle args = new Bundle();
        args.putString(USER_INFO, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webServices = new WebServices();
        if (getArguments() != null) {
            try {
                // A JSONException is only logged, so the later calls that read item run with it
                // still null.
                item = new JSONObject(getArguments().getString(USER_INFO));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the activity title while this page is visible.
        getActivity().setTitle("");
        if (mListener != null) {
            // Tells the host the page is entered. It pairs with USER_DETAIL_PAGE_EXIT in onPause,
            // and both carry the same item.
            mListener.onUserDetailFragmentInteraction(item, "USER_DETAIL_PAGE_ENTER");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListener != null) {
            mListener.onUserDetailFragmentInteraction(item, "USER_DETAIL_PAGE_EXIT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_detail, container, false);
        // Kept in a field because the background runnables, DB calls and toasts below all use this
        // context.
        context = v.getContext();

        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(com.wang.avi.R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        progress.setCancelable(true);


        user_detail_call = (ImageView) v.findViewById(R.id.user_detail_call);
        user_detail_im = (ImageView) v.findViewById(R.id.user_detail_im);

        user_detail_name = (TextView) v.findViewById(R.id.user_detail_name);
        user_detail_info = (TextView) v.findViewById(R.id.user_detail_info);
        user_detail_about = (TextView) v.findViewById(R.id.user_detail_about);
        user_detail_profile_audio = (com.solveno.customview.AudioPlayView) v.findViewById(R.id.user_detail_profile_audio);
        user_detail_profile_audio.setPlayPauseDrawables(R.drawable.icon_profile_play, R.drawable.app_pause_black);
        user_detail_back_img = (ImageView) v.findViewById(R.id.user_detail_back_img);
        user_detail_profile_addfrnd = (ImageView) v.findViewById(R.id.user_detail_profile_addfrnd);
        user_detail_profile_block = (TextView) v.findViewById(R.id.user_detail_profile_block);
        // Both buttons start disabled. isFriend and isBlocked are only correct after the
        // background list check below, so an early click would act on their default false values.
        user_detail_profile_addfrnd.setEnabled(false);
        user_detail_profile_block.setEnabled(false);
        user_detail_interest_list = (FlexboxLayout) v.findViewById(R.id.user_detail_interest_list);
        user_detail_interest_title = (View) v.findViewById(R.id.user_detail_interest_title);
        user_detail_online = (ImageView) v.findViewById(R.id.user_detail_online);
        user_detail_back = (View) v.findViewById(R.id.user_detail_back);
        user_detail_layout_photo = v.findViewById(R.id.user_detail_layout_photo);
        user_detail_image_viewer_popup = v.findViewById(R.id.user_detail_image_viewer_popup);
        user_detail_image_viewer_body = v.findViewById(R.id.user_detail_image_viewer_body);
        image_viewer_box_cross = (ImageView) v.findViewById(R.id.image_viewer_box_cross);
        image_viewer = (ViewPager) v.findViewById(R.id.user_detail_image_viewer);

        user_detail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back control hands off to the activity's normal back handling and does not
                // close the fragment itself.
                getActivity().onBackPressed();
            }
        });

        user_detail_image_viewer_body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image viewer's body or its cross button both hide the whole popup.
                user_detail_image_viewer_popup.setVisibility(View.GONE);
            }
        });

        image_viewer_box_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                user_detail_image_viewer_popup.setVisibility(View.GONE);
            }
        });

        try {
            Log.d(TAG, "UserDetailFragment onCreateView :" + item.toString());
            // GENDER_LIST2 turns the stored gender code into the text shown.
            String gender = Variables.GENDER_LIST2.get(item.getString("gender"));
            String age = GeneralFunctions.calculateAge(item.getString("birthdate"));
            String area = item.getString("area");

            // Builds the info line from gender, age and area. Age and area are each added only
            // when present. For gender label G, age 30 and area A the result is "G; 30;", then a
            // line break, then "A". With a blank age and an area of "null" it is just "G".
            String info = gender;
            if (!age.trim().equals(""))
                info += "; " + age + ";";
            // The "null" check covers a JSON null, which getString returns as the text "null".
            if (!area.equals("null") && !area.trim().equals(""))
                info += System.getProperty("line.separator") + area;

            user_detail_name.setText(item.getString("name"));
            user_detail_info.setText(info);
            user_detail_about.setText(item.getString("about"));



            // The audio player is kept only when webprofile exists and is neither blank nor
            // "null". Its source is CONTENT_URL with the stored path appended.
            if(item.has("webprofile")) {
                String audiourl = item.getString("webprofile");
                if (!audiourl.trim().equals("") && !audiourl.trim().equals("null")) {
                    user_detail_profile_audio.setPlaySource(Variables.CONTENT_URL + item.getString("webprofile"));
                } else {
                    user_detail_profile_audio.setVisibility(View.GONE);
                }
            }else{
                user_detail_profile_audio.setVisibility(View.GONE);
            }


            // The cached status map is a JSON object keyed by userid. A value of "online" or
            // "away" picks that dot, and anything else, including a missing key or unparsable
            // cache, shows offline.
            String onlineuserids = DB.retrieveKey(context, DB.Table.Common, "DB_KEY_USERS_ON_OFF_STATUS");
            String onlineStatus = "offline";
            try {
                JSONObject onlineUsers = new JSONObject(onlineuserids);
                if(onlineUsers.has(item.getString("userid")))
                    onlineStatus = onlineUsers.getString(item.getString("userid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (onlineStatus.equals("online"))
                user_detail_online.setImageResource(R.drawable.app_user_online_circle);
            else if (onlineStatus.equals("away"))
                user_detail_online.setImageResource(R.drawable.app_user_away_circle);
            else
                user_detail_online.setImageResource(R.drawable.app_user_offline_circle);

            // The interest section is hidden by default and shown only when the interest field
            // exists and is not "null".
            user_detail_interest_title.setVisibility(View.GONE);
            user_detail_interest_list.setVisibility(View.GONE);

            if(item.has("interest")) {
                String interests = item.getString("interest");
                if (!interests.equals("null")) {
                    // Interests are stored as one pipe-separated string, so "music|travel" becomes
                    // two tags, each inflated into the flex layout.
                    String interestArray[] = interests.split("\\|");

                    if (interestArray.length > 0) {
                        user_detail_interest_title.setVisibility(View.VISIBLE);
                        user_detail_interest_list.setVisibility(View.VISIBLE);

                        LayoutInflater inflater1 = getActivity().getLayoutInflater();
                        for (int i = 0; i < interestArray.length; i++) {

                            View linearLayout = inflater1.inflate(R.layout.interest_list_text, user_detail_interest_list, false);
                            TextView txtTag = (TextView) linearLayout.findViewById(com.facebook.R.id.text);
                            txtTag.setText(interestArray[i]);
                            user_detail_interest_list.addView(linearLayout);
                        }
                    }
                }
            }

            String imgPath = item.getString("image_name");

            // With no stored image, the placeholder is chosen by gender code: "2" gets the female
            // default and any other code the male default. Otherwise the photo is loaded from
            // CONTENT_URL plus the stored name.
            if (imgPath.equals("null") || imgPath.equals("")) {
                try {
                    String gen = item.getString("gender");
                    if (gen.equals("2")) {

                        Activity a = getActivity();
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                user_detail_back_img.setImageResource(R.drawable.female_default);
                            }
                        });
                    } else {


                        Activity a = (Activity) context;
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                user_detail_back_img.setImageResource(R.drawable.male_default);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                WebImageLoaderService.loadWebImage(context, user_detail_back_img, Variables.CONTENT_URL + imgPath);
            }

            // Runs off the UI thread because it may call the server. Each of the two global lists
            // is fetched and saved to the DB only while it is null, so later screens reuse the
            // cached copy. The shown userid is then looked up by the "user_id" field in each list.
            // Matches set the flags and the button look through onActivityUpdateUI. If the
            // fragment is detached, mListener is null and these updates are skipped.
            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {
                    try {


                    // FOLLOWING_LIST and BLOCKED_LIST are shared through Variables. The click
                    // handlers below replace them after each change, so this null check only fills
                    // them the first time.
                    if (Variables.FOLLOWING_LIST == null) {
                        Variables.FOLLOWING_LIST = webServices.getFollowingList();
                        DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_JSON_LIST", Variables.FOLLOWING_LIST.toString()));
                    }
                    Log.d(TAG, "FOLLOWING_LIST : " + Variables.FOLLOWING_LIST.toString());

                    if (Variables.BLOCKED_LIST == null) {
                        Variables.BLOCKED_LIST = webServices.getBlockedList();
                        DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_BLOCK_JSON_LIST", Variables.BLOCKED_LIST.toString()));
                    }
                    Log.d(TAG, "BLOCKED_LIST : " + Variables.BLOCKED_LIST.toString());


                    boolean flagfriend = GeneralFunctions.isExist(item.getString("userid"), "user_id", Variables.FOLLOWING_LIST);
                    Log.d(TAG, "FRIEND : " + flagfriend);
                    if (flagfriend) {
                        Runnable update = new Runnable() {
                            @Override
                            public void run() {
                                isFriend = true;
                                user_detail_profile_addfrnd.setImageResource(R.drawable.icon_friend_delete);
                            }
                        };
                        if (mListener != null) {
                            mListener.onActivityUpdateUI(update);
                        }

                    }

                    boolean flagblock = GeneralFunctions.isExist(item.getString("userid"), "user_id", Variables.BLOCKED_LIST);
                    Log.d(TAG, "BLOCKED : " + flagblock);
                    if (flagblock) {
                        Runnable update = new Runnable() {
                            @Override
                            public void run() {
                                isBlocked = true;
                                user_detail_profile_block.setText(getContext().getResources().getString(R.string.unblock_user));
                            }
                        };
                        if (mListener != null) {
                            mListener.onActivityUpdateUI(update);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Enabled after the try, so a JSON error while checking the lists does not leave
                // both buttons disabled, and on the UI thread, after the updates above.
                if (mListener != null) {
                    mListener.onActivityUpdateUI(new Runnable() {
                        public void run() {
                            user_detail_profile_addfrnd.setEnabled(true);
                            user_detail_profile_block.setEnabled(true);
                        }
                    });
                }
                }
            });
        } catch (JSONException e) {
            // A missing profile field jumps here and skips the rest of the filling. The button
            // listeners below are still attached, because they are set after this try block.
            e.printStackTrace();
        }
        // The friend button flips its icon, flag and toast at once, without waiting for the
        // server. The server call runs separately as an independent background action.
        user_detail_profile_addfrnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The loader is shown here and hidden again at the end of this same click. It
                    // therefore covers only the scheduling of the action, not the server call.
                    mListener.showHideLoader(true, true);
                }

                if (isFriend) {

                    IndependentBgService.startIndependentAction(context, new Runnable() {
                        // kept so the same action can be rescheduled when the server call fails
                        Runnable runnable_again = this;

                        @Override
                        public void run() {
                            try {
                                // The following list is fetched again and saved after every
                                // attempt, whatever the result. Any result other than
                                // UNFOLLOW_USER_SUCCESS schedules the same runnable again after
                                // 2000 ms, and this repeats until the call succeeds.
                                String result = webServices.saveUnfollower(item.getString("userid"), Variables.USER_INFO_JSON.getString("userid"));

                                Log.d(TAG, "Removed from Friendlist");
                                Variables.FOLLOWING_LIST = webServices.getFollowingList();
                                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_JSON_LIST", Variables.FOLLOWING_LIST.toString()));

                                if (!result.equals("UNFOLLOW_USER_SUCCESS")) {
                                    new Handler().postDelayed(new Runnable() {public void run() {
                                                IndependentBgService.startIndependentAction(context, runnable_again);
                                            }
                                        }, 2000);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // The text is read here on the click's thread, so the UI runnable only has to
                    // show it.
                    final String toastmsg = getContext().getResources().getString(R.string.remove_from_friendlist);

                    Runnable update = new Runnable() {
                        @Override
                        public void run() {
                            isFriend = false;
                            user_detail_profile_addfrnd.setImageResource(R.drawable.icon_friend_add);
                            Toast.makeText(context, toastmsg, Toast.LENGTH_SHORT).show();
                        }
                    };
                    if (mListener != null) {
                        mListener.onActivityUpdateUI(update);
                    }


                } else {

                    IndependentBgService.startIndependentAction(context, new Runnable() {
                        Runnable runnable_again = this;
                        @Override
                        public void run() {
                            try {
                                // Sends both users' userid and msisdn. The retry rule is the same
                                // as for unfollow but keyed on FOLLOW_USER_SUCCESS.
                                String result = webServices.saveNewFollower(item.getString("userid"),
                                        item.getString("msisdn"),
                                        Variables.USER_INFO_JSON.getString("userid"),
                                        Variables.USER_INFO_JSON.getString("msisdn"));
                                Log.d(TAG, "Added to Friendlist");
                                Variables.FOLLOWING_LIST = webServices.getFollowingList();
                                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_JSON_LIST", Variables.FOLLOWING_LIST.toString()));

                                if (!result.equals("FOLLOW_USER_SUCCESS")) {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {IndependentBgService.startIndependentAction(context, runnable_again);
                                        }
                                    }, 2000);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    });

                    final String toastmsg = getContext().getResources().getString(R.string.added_to_friendlist);

                    Runnable update = new Runnable() {
                        @Override
                        public void run() {
                            isFriend = true;
                            user_detail_profile_addfrnd.setImageResource(R.drawable.icon_friend_delete);
                            Toast.makeText(context, toastmsg, Toast.LENGTH_SHORT).show();
                        }
                    };
                    if (mListener != null) {
                        mListener.onActivityUpdateUI(update);
                    }



                }

                if (mListener != null) {
                    mListener.showHideLoader(false, true);
                }
            }
        });

        // The block button works like the friend button: it toggles the UI at once and queues the
        // server call. On top of that it clears the cached home list, because blocking changes
        // which users that list should show.
        user_detail_profile_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (mListener != null) {
                    mListener.showHideLoader(true, true);
                }

                Log.d(TAG, "Block/Unblock : " + isBlocked);
                if (isBlocked) {

                    IndependentBgService.startIndependentAction(context, new Runnable() {
                        Runnable runnable_again = this;

                        @Override
                        public void run() {
                            try {
                                // The blocked list is refreshed and saved after each attempt. A
                                // result other than UNBLOCK_USER_SUCCESS retries the same runnable
                                // after 2000 ms.
                                String result = webServices.saveUnblock(item.getString("userid"), Variables.USER_INFO_JSON.getString("userid"));
                                Variables.BLOCKED_LIST = webServices.getBlockedList();
                                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_BLOCK_JSON_LIST", Variables.BLOCKED_LIST.toString()));

                                if (!result.equals("UNBLOCK_USER_SUCCESS")) {
                                    new Handler().postDelayed(new Runnable() {public void run() {IndependentBgService.startIndependentAction(context, runnable_again);}}, 2000);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    Log.d(TAG, "Successfully Unblocked");

                    final String toastmsg = getContext().getResources().getString(R.string.successfully_unblocked);

                    Runnable update = new Runnable() {
                        @Override
                        public void run() {

                            isBlocked = false;
                            user_detail_profile_block.setText(getContext().getResources().getString(R.string.block_user));
                            Toast.makeText(context, toastmsg, Toast.LENGTH_SHORT).show();
                        }
                    };
                    if (mListener != null) {
                        mListener.onActivityUpdateUI(update);
                    }
                    // clear the cached home list so it gets reloaded
                    JSONArray listdataJsonArray = new JSONArray();
                    // Stores an empty JSON array, "[]", under the home-list key. This is done in
                    // both block branches.
                    DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_HOME_LIST", listdataJsonArray.toString()));

                } else {

                    IndependentBgService.startIndependentAction(context, new Runnable() {
                        Runnable runnable_again = this;

                        @Override
                        public void run() {
                            try {

                                // Sends both users' userid and msisdn, the same as
                                // saveNewFollower.
                                String result = webServices.saveNewBlocker(item.getString("userid"), item.getString("msisdn"),Variables.USER_INFO_JSON.getString("userid"),Variables.USER_INFO_JSON.getString("msisdn"));
                                Variables.BLOCKED_LIST = webServices.getBlockedList();
                                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_BLOCK_JSON_LIST", Variables.BLOCKED_LIST.toString()));

                                // On a result other than BLOCK_THIS_USER_SUCCESS, two nested 2000
                                // ms delays run first. The retry therefore starts 4000 ms after
                                // the failed attempt, not 2000 ms.
                                if (!result.equals("BLOCK_THIS_USER_SUCCESS")) {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    IndependentBgService.startIndependentAction(context, runnable_again);
                                                }
                                            }, 2000);
                                        }
                                    }, 2000);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    Log.d(TAG, "Successfully Blocked");

                    final String toastmsg = getContext().getResources().getString(R.string.successfully_blocked);

                    Runnable update = new Runnable() {
                        @Override
                        public void run() {

                            isBlocked = true;
                            user_detail_profile_block.setText(getContext().getResources().getString(R.string.unblock_user));
                            Toast.makeText(context, toastmsg, Toast.LENGTH_SHORT).show();
                        }
                    };
                    if (mListener != null) {
                        mListener.onActivityUpdateUI(update);
                    }
                    JSONArray listdataJsonArray = new JSONArray();
                    DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_HOME_LIST", listdataJsonArray.toString()));
                }
                if (mListener != null) {
                    mListener.showHideLoader(false, true);
                }


            }
        });
        user_detail_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Calling and messaging are not done here. They are passed to the host as
                    // CALL_THIS_USER or IM_THIS_USER, together with the profile.
                    mListener.onUserDetailFragmentInteraction(item, "CALL_THIS_USER");
                }
            }
        });
        user_detail_im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onUserDetailFragmentInteraction(item, "IM_THIS_USER");
                }
            }
        });

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Attaching to any other context fails at
        // once instead of failing at the first callback.
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserDetailFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the null checks before every listener call skip callbacks that arrive
        // after detach, such as background UI updates and retries.
        mListener = null;
    }

}
