/*
 * Lists a user's posted audio statuses; each row shows the formatted post time, the like count and
 * an AudioPlayView pointed at CONTENT_URL plus the post's webpost path. The delete button asks for
 * confirmation, then calls WebServices.deleteStatusAudio with the row's postid on a background
 * task. Only the reply "DELETE_STATUS_AUDIO_SUCCESS" removes the row, back on the UI thread
 * through the Activity saved in onCreateViewHolder. Any other reply shows a failure toast. mValues
 * is the JSONArray handed to the constructor, so removals change the caller's array too.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ProfileViewRecyclerViewAdapter extends RecyclerView.Adapter<ProfileViewRecyclerViewAdapter.ViewHolder> {

    private String TAG = "__Log : ";
    /**
     * Each element is read for post_time, like_count, webpost and, on delete, postid.
     */
    private final JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    private Activity activity;
    private Context context;

    public ProfileViewRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_profile_view_single_item, parent, false);
        // The parent's context is kept for dialogs and toasts and cast to Activity for
        // runOnUiThread; a non-Activity context makes the cast throw.
        context = parent.getContext();
        activity = (Activity) context;

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            JSONObject data = mValues.getJSONObject(position);
            holder.mItem = data;
            // post_time is reformatted by formateDateTime and shows blank if it cannot be parsed.
            holder.mIdView.setText(formateDateTime(data.getString("post_time")));
            // A like_count of "12" shows as "12 likes".
            holder.mContentView.setText(data.getString("like_count") + " likes");
            holder.contentUrl = Variables.CONTENT_URL + data.getString("webpost");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // contentUrl is set only inside the try, so after a JSONException the play source is
        // whatever the holder kept from an earlier bind, or null on a fresh holder.
        holder.mAudio.setPlaySource(holder.contentUrl);
        // Rows hidden by a delete are made visible again here, because a recycled holder may still
        // be GONE.
        holder.mView.setVisibility(View.VISIBLE);
        holder.mdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.want_to_delete_status)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                BackgroundTasks.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // postid is read at click time from the item last
                                            // bound to this holder.
                                            String postid = holder.mItem.getString("postid");
                                            WebServices ws = new WebServices();
                                            String msg = ws.deleteStatusAudio(postid);
                                            // Any reply other than this exact string, including a
                                            // differently cased one, counts as a failure.
                                            if (msg.equals("DELETE_STATUS_AUDIO_SUCCESS")) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The row is hidden and its post taken out of
                                                        // mValues, so no other post takes its place.
                                                        holder.mView.setVisibility(View.GONE);
                                                        // The holder's current adapter position is used, not
                                                        // the one it was bound at, because earlier deletions
                                                        // shift rows. With NO_POSITION the holder is no
                                                        // longer tied to a row, and only its view is hidden.
                                                        int pos = holder.getAdapterPosition();
                                                        if (pos != RecyclerView.NO_POSITION) {
                                                            mValues.remove(pos);
                                                            notifyItemRemoved(pos);
                                                        }
                                                        Toast.makeText(context, R.string.successfully_deleted, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    /**
     * Parses datetime with the pattern yyyy-MM-dd HH:mm:ss and reformats it as weekday, day, short
     * month, two-digit year and 12-hour time with an AM/PM marker, both in the default locale and
     * time zone. A time part of 13:05:00 comes out as 01:05 PM. On a ParseException the empty
     * string is returned.
     */
    private String formateDateTime(String datetime) {
        String formatedDate = "";
        SimpleDateFormat formatar = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = null;
        try {
            date = formatar.parse(datetime);
            formatar = new SimpleDateFormat("EEE, d MMM yy, hh:mm aaa");
            formatedDate = formatar.format(date);
            Log.d(TAG, "Formated Date : " + formatedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatedDate;
    }

    /**
     * Caches the row's views; mItem and contentUrl are filled on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final ImageButton mdelete;
        public final AudioPlayView mAudio;
        public JSONObject mItem;
        public String contentUrl;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.profile_view_single_name);
            mContentView = view.findViewById(R.id.profile_view_single_info);
            mdelete = view.findViewById(R.id.profile_view_single_cross);
            mAudio = view.findViewById(R.id.profile_view_single_play);
        }

        @Override
        public String toString() {
            // Adds the like-count text in quotes, for example "… '12 likes'".
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
