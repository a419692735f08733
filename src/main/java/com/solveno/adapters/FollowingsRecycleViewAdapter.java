/*
 * Binds each JSON user record in the given array to one row of
 * R.layout.fragment_followings_single_item and reports clicks to an
 * OnMainActivityFragmentListener. Each row shows the name, gender and age, an audio clip and a
 * profile picture. A click on the row, the call button or the message button passes the row's JSON
 * object and an action string to the listener. onCreateViewHolder stores the row's Context, which
 * onBindViewHolder then uses as an Activity and for image loading, so binding relies on a holder
 * having been created first.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.customview.AudioPlayView;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display items and makes a call to the
 * specified {@link OnMainActivityFragmentListener}.
 */
public class FollowingsRecycleViewAdapter extends RecyclerView.Adapter<FollowingsRecycleViewAdapter.ViewHolder> {

    /**
     * Holds the array passed in, not a copy, so rows show whatever that array contains; a null
     * array reads as an empty list.
     */
    private final JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    /**
     * Overwritten on each holder creation; the Activity cast in onBindViewHolder requires this
     * context to be an Activity.
     */
    private Context context;

    public FollowingsRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_followings_single_item, parent, false);
        context=view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Starts empty so that if the row can't be read, the gender lookup below throws
        // JSONException and is caught rather than failing on null.
        JSONObject data = new JSONObject();
        // Reset before reading because holders are reused: if "name" or "image_name" is missing,
        // the path stays empty and a default picture is chosen instead of the previous row's
        // photo.
        holder.contentUrl = "";

        try {
            data =  mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mIdView.setText(data.getString("name"));
            // org.json returns a JSON null from getString as the text "null", which is why the
            // check below tests for that string as well as for an empty one.
            holder.contentUrl=data.getString("image_name");

            holder.mAudio.setPlayPauseDrawables(R.drawable.app_volume_up_black, R.drawable.app_pause_black);
            holder.mAudio.setPlaySource(Variables.CONTENT_URL+data.getString("webprofile"));

            // The info line is the label that Variables.GENDER_LIST2 gives for the gender code, a
            // comma, then the age computed from "birthdate".
            String gender   =   Variables.GENDER_LIST2.get(data.getString("gender"));
            String age=    GeneralFunctions.calculateAge(data.getString("birthdate"));
            holder.mInfo.setText(gender+", "+age);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no picture path, gender code "2" selects the female default image and any other
        // code the male one; a real path is loaded from under Variables.CONTENT_URL.
        if(holder.contentUrl.equals("null") || holder.contentUrl.equals("")) {
            try {
                if (data.getString("gender").equals("2")) {
                    Activity act = (Activity) context;
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.female_default);
                        }
                    });

                }else {
                    Activity act = (Activity) context;

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.male_default);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            WebImageLoaderService.loadWebImage(context, holder.mProPic, Variables.CONTENT_URL+holder.contentUrl);
        }

        // The three listeners read holder.mItem when clicked, not when bound, so they report
        // whatever record the holder last stored; with a null listener the clicks do nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onFollowingFragmentInteraction(holder.mItem,"PROFILE_PICTURE");
                }
            }
        });

        holder.mCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onFollowingFragmentInteraction(holder.mItem,"CALL_THIS_USER");
                }
            }
        });

        holder.mIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onFollowingFragmentInteraction(holder.mItem,"IM_THIS_USER");
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues == null ? 0:mValues.length();
    }

    /**
     * Looks up the row's views once at creation; contentUrl and mItem are rewritten on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        private final TextView mInfo;
        public final ImageView mProPic;
        public final View mCall;
        public final ImageButton mIM;
        private final AudioPlayView mAudio;

        public String contentUrl;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.followings_single_name);
            mInfo = (TextView) view.findViewById(R.id.followings_single_info);
            mProPic = (ImageView) view.findViewById(R.id.followings_single_pic);
            mCall = view.findViewById(R.id.followings_single_call);
            mIM = (ImageButton) view.findViewById(R.id.followings_single_im);
            mAudio= (AudioPlayView) view.findViewById(R.id.followings_single_audio);

        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
