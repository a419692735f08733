/*
 * Renders call log entries from a JSON array: name, formatted call time, an optional voice clip,
 * an arrow for the call type and a profile picture, which comes from the content server or is a
 * placeholder chosen by gender. Each row has three touch targets, the row itself, a call button
 * and a message button. Each hands the row's JSON to the listener with its own action string. The
 * adapter never changes its data after construction; the context captured on inflation is used for
 * drawables, image loading and the Activity cast.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHistoryRecyclerViewAdapter extends RecyclerView.Adapter<CallHistoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Final and never replaced; a null array is allowed and shows an empty list.
     */
    private final JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    private Context context;

    public CallHistoryRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_call_history_single_item, parent, false);
         context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        JSONObject data = new JSONObject();
        // Cleared first so that a parse failure shows a placeholder rather than the previous
        // user's picture.
        holder.contentUrl = "";
        try {
            data = mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mName.setText(data.getString("name"));

            // The date value must hold epoch milliseconds as digits; otherwise parseLong throws
            // NumberFormatException, which is not a JSONException and is not caught below.
            long time = Long.parseLong(data.getString("date"));
            // Formats in the device's default time zone and locale: day, short month name, year
            // and 12-hour time with an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
            Date sendTime = new Date(time);
            holder.mContentView.setText(sdf.format(sendTime));
            holder.contentUrl = data.getString("image_name");

            holder.mAudio.setPlayPauseDrawables(R.drawable.icon_voice, R.drawable.app_pause_black);
            // The clip is hidden with INVISIBLE, which keeps its space, when the key is missing,
            // blank after trimming, or the text null that org.json gives for a JSON null.
            if (data.has("webprofile"))
            {
                String audiourl = data.getString("webprofile");
                if (audiourl.trim().equals("") || audiourl.trim().equals("null")){
                    holder.mAudio.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.mAudio.setVisibility(View.VISIBLE);
                    holder.mAudio.setPlaySource(Variables.CONTENT_URL + data.getString("webprofile"));
                }
            }
            else{
                holder.mAudio.setVisibility(View.INVISIBLE);
            }

            // Only these three type values set the arrow; any other value leaves the icon the
            // recycled row showed before.
            if (data.getString("type").equals("CALL_HISTORY_INCOMING"))
                holder.mArrow.setImageDrawable( ContextCompat.getDrawable(context,R.drawable.app_call_received));
            else if (data.getString("type").equals("CALL_HISTORY_OUTGOING"))
                holder.mArrow.setImageDrawable( ContextCompat.getDrawable(context,R.drawable.app_call_made));
            else if (data.getString("type").equals("CALL_HISTORY_MISSED"))
                holder.mArrow.setImageDrawable( ContextCompat.getDrawable(context,R.drawable.app_call_missed));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the same empty-or-null test as the clip; with no picture name the placeholder
        // depends on whether the gender code is 2.
        if (!(holder.contentUrl.equals("null")) && !(holder.contentUrl.equals("")))
        {
            WebImageLoaderService.loadWebImage(context,holder.mProPic, Variables.CONTENT_URL+holder.contentUrl);
        }else
        {
            try{
                if (data.getString("gender").equals("2")) {
                    // runOnUiThread needs the context to be an Activity; a missing gender key
                    // throws and leaves the image unchanged.
                    final Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.female_default);
                        }
                    });
                } else {
                    final Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.male_default);
                        }
                    });
                }

            }catch (final JSONException ex){
                ex.printStackTrace();
            }

        }



        // Listeners are set again on each bind and read holder.mItem only when tapped, so they
        // report the entry bound to the row at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCallHistoryFragmentInteraction(holder.mItem,"PROFILE_PICTURE");
                }
            }
        });

        holder.mCall.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCallHistoryFragmentInteraction(holder.mItem,"CALL_THIS_USER");
                }
            }
        });

        holder.mIM.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCallHistoryFragmentInteraction(holder.mItem,"IM_THIS_USER");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero rows.
        return mValues == null ? 0 : mValues.length();
    }

    /**
     * Holds the row's views and the JSON and picture name of the last bound entry.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final TextView mContentView;
        public final ImageView mArrow;
        public final ImageView mProPic;
        public final ImageButton mCall;
        public final ImageButton mIM;

        public JSONObject mItem;
        public String contentUrl;
        private final AudioPlayView mAudio;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = (TextView) view.findViewById(R.id.call_history_single_name);
            mContentView = (TextView) view.findViewById(R.id.callhistory_single_info);
            mProPic = (ImageView) view.findViewById(R.id.call_history_single_pic);
            mArrow = (ImageView) view.findViewById(R.id.call_history_single_arrow);
            mCall = (ImageButton) view.findViewById(R.id.callhistory_single_call);
            mIM = (ImageButton) view.findViewById(R.id.callhistory_single_im);
            mAudio  = (AudioPlayView) view.findViewById(R.id.call_history_single_audio);
        }

        @Override
        public String toString() {
            // Adds the formatted call time text to the default description.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }


}
