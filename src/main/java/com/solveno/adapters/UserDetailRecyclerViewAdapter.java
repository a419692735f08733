/*
 * Shows a list of JSON posts, one row each, with a formatted post time, a like count, an audio
 * player pointed at the post's content URL and a like button. onCreateViewHolder inflates a row
 * and records its Activity. onBindViewHolder fills the row from the JSON object at that position
 * and wires the like button to a background web call. The result of that call is shown as a toast
 * on the UI thread.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.customview.AudioPlayView;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailRecyclerViewAdapter extends RecyclerView.Adapter<UserDetailRecyclerViewAdapter.ViewHolder> {

    private String TAG = "__Log: ";
    /**
     * Held by reference, not copied; getItemCount reads its length live, so changes to the array
     * show only after the adapter is notified.
     */
    private final JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    /**
     * Taken from the row view's context in onCreateViewHolder. The like handler uses it to post
     * toasts back to the UI thread, and it is set before any row is bound or clicked.
     */
    private Activity activity;

    public UserDetailRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_user_detail_single_item, parent, false);

        activity = (Activity)view.getContext();

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            JSONObject data = mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mIdView.setText(formateDateTime(data.getString("post_time")));
            holder.mContentView.setText(data.getString("like_count")+" likes");

            // The row's audio source is the fixed content base followed by the post's webpost
            // value.
            holder.contentUrl = Variables.CONTENT_URL + data.getString("webpost");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sits outside the try, so the player is given a source even when a key was missing from
        // the JSON.
        holder.mAudio.setPlaySource(holder.contentUrl);

        holder.mLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web call blocks, so it runs off the main thread; each toast is posted back
                // with runOnUiThread.
                BackgroundTasks.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sends postid and the poster's msisdn from the item bound to this
                            // holder at click time, plus the signed-in user's msisdn and userid.
                            // Only the exact reply LIKE_STATUS_AUDIO_SUCCESS counts as a like; any
                            // other reply shows the failure toast.
                            if((new WebServices()).likeStatusAudio(holder.mItem.getString("postid"), holder.mItem.getString("msisdn"), "", Variables.USER_INFO.get("msisdn"), Variables.USER_INFO.get("userid")).equals("LIKE_STATUS_AUDIO_SUCCESS")){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "Liked", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else{
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "Failed !", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    /**
     * Turns a server timestamp in yyyy-MM-dd HH:mm:ss into a short label in the device's default
     * locale. For example, an hour field of 14 comes out as 02 with the PM marker, and the year
     * shrinks to two digits. A string that fails to parse yields an empty label rather than an
     * exception.
     */
    private String formateDateTime(String datetime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        String formatedDate = "";
        try {
            date = inputFormat.parse(datetime);
            SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, d MMM yy, hh:mm aaa");
            formatedDate = outputFormat.format(date);
            Log.d(TAG, "Formated Date : " + formatedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatedDate;
    }

    /**
     * Looks up the row's child views once per inflated row. It also keeps the item and audio URL
     * from the last bind, which the like handler reads.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final ImageButton mLike;
        public final AudioPlayView mAudio;
        public JSONObject mItem;
        public String contentUrl;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.user_detail_single_name);
            mContentView = (TextView) view.findViewById(R.id.user_detail_single_info);
            mLike = (ImageButton) view.findViewById(R.id.user_detail_single_like);
            mAudio = (AudioPlayView) view.findViewById(R.id.user_detail_single_play);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
