/*
 * Lists nearby users from a JSON array, each row showing the name, a gender label with age, an
 * audio clip and a profile picture. The picture comes from the web when the item has an image
 * name, and otherwise falls back to a default chosen by gender. Taps on the row, the call view and
 * the message button all go to the listener's onSearchFragmentInteraction with a fixed action
 * string and the bound JSON object. The Context captured in onCreateViewHolder is cast to Activity
 * for the default pictures, so the list has to live in an Activity.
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

public class NearbyRecycleViewAdapter extends RecyclerView.Adapter<NearbyRecycleViewAdapter.ViewHolder> {

    private Context context;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private JSONArray mValues;
    private OnMainActivityFragmentListener mListener;

    public NearbyRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        this.mValues = items;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_nearby_single_item, parent, false);
        // The inflated view carries the parent's Context, which is later used for image loading
        // and cast to Activity.
        context = view.getContext();

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Starts empty so the fallback below can still read it when getJSONObject throws;
        // getString("gender") then throws too, and the picture is left unchanged.
        JSONObject data = new JSONObject();
        // Reset on every bind so a reused holder never carries the previous row's image name into
        // the check below.
        holder.contentUrl = "";
        try {
            data = mValues.getJSONObject(position);
            holder.mItem = data;

            holder.mIdView.setText(data.getString("name"));
            // The image check below reads contentUrl even when this block threw. If that happens
            // before this line, contentUrl stays empty and a default picture is shown.
            holder.contentUrl = data.getString("image_name");

            holder.mAudio.setPlayPauseDrawables(R.drawable.app_volume_up_black, R.drawable.app_pause_black);
            // The audio path from "webprofile" is relative and gets the Variables.CONTENT_URL
            // prefix, like the profile picture.
            holder.mAudio.setPlaySource(Variables.CONTENT_URL + data.getString("webprofile"));

            // The label is looked up by the raw gender code, and the row text becomes "<label>,
            // <age>".
            String gender = Variables.GENDER_LIST2.get(data.getString("gender"));
            String age = GeneralFunctions.calculateAge(data.getString("birthdate"));

            holder.mInfo.setText(gender + ", " + age);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both the string "null", which is what getString returns for a JSON null value, and the
        // empty string mean no web picture.
        if (!holder.contentUrl.equals("null") && !holder.contentUrl.equals("")) {
            WebImageLoaderService.loadWebImage(context, holder.mProPic, Variables.CONTENT_URL + holder.contentUrl);
        } else {
            try {
                if (data.getString("gender").equals("2")) {      //female
                    // runOnUiThread runs the Runnable at once when called on the UI thread, where
                    // binding happens, so the default image is set before this method returns.
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.female_default);
                        }
                    });
                } else {                                        //male or unknown
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.male_default);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // All three handlers read holder.mItem at click time, so each reports the item bound to
        // this holder most recently.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to
                    // one) that an item has been selected.
                    mListener.onSearchFragmentInteraction("PROFILE_PICTURE", holder.mItem);
                }
            }
        });

        holder.mCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to
                    // one) that an item has been selected.
                    mListener.onSearchFragmentInteraction("CALL_THIS_USER", holder.mItem);
                }
            }
        });

        holder.mIM.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to
                    // one) that an item has been selected.
                    mListener.onSearchFragmentInteraction("IM_THIS_USER", holder.mItem);
                }
            }

        });

    }


    @Override
    public int getItemCount() {
        return mValues == null ? 0 : mValues.length();
    }

    /**
     * Caches the row's views once per holder; contentUrl and mItem are rewritten on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final ImageView mProPic;
        public final View mCall;
        public final ImageButton mIM;
        public String contentUrl;
        /**
         * These fields are private, yet the outer adapter can still write them because ViewHolder
         * is a nested class.
         */
        private final TextView mInfo;
        private final AudioPlayView mAudio;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.nearby_single_name);
            mInfo = (TextView) view.findViewById(R.id.nearby_single_info);
            mProPic = (ImageView) view.findViewById(R.id.nearby_single_pic);
            mCall = view.findViewById(R.id.nearby_single_call);
            mIM = (ImageButton) view.findViewById(R.id.nearby_single_im);
            mAudio = (AudioPlayView) view.findViewById(R.id.nearby_single_audio);
        }

        @Override
        public String toString() {
            return super.toString() ;
        }
    }
}
