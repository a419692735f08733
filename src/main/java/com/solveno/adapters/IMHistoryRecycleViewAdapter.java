/*
 * Lists instant-message conversations from a JSONArray, one row per entry. Each row shows the
 * other party's name and picture, the message text or an image marker, the send time and an unread
 * highlight. The other party is the fromUser object for incoming entries and toUser otherwise.
 * That user object is what both the row click and the picture click pass to the listener with
 * "IM_THIS_USER". insertMoreData replaces the whole array.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMHistoryRecycleViewAdapter extends RecyclerView.Adapter<IMHistoryRecycleViewAdapter.ViewHolder> {

    private String TAG = "__Log";
    private JSONArray mValues;
    private OnMainActivityFragmentListener mListener;
    /**
     * Set from the most recently inflated row and cast to Activity when default pictures are set,
     * so rows must come from an Activity context.
     */
    private Context context;

    public IMHistoryRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_imhistory_single_item, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        JSONObject data = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            data = mValues.getJSONObject(position);
            // Any type other than "incoming" is treated as outgoing, so the row shows the
            // recipient.
            user = data.getString("type").equals("incoming") ? data.getJSONObject("fromUser") : data.getJSONObject("toUser");
            // The user object, not the message entry, is what the listener receives on click.
            holder.mItem = user;
            // Both keys are optional. An absent name skips its assignment, and an absent picture
            // gives the default one.
            if(user.has("name"))
                holder.mName.setText(user.getString("name"));
            if(user.has("image_name"))
                holder.contentUrl = user.getString("image_name");
            else holder.contentUrl = null;

            // A message_type of "2" shows the literal "<image>" marker instead of the message
            // text.
            if(data.getString("message_type").equals("2"))
                holder.mTxt.setText("<image>");
            else  holder.mTxt.setText(data.getString("message"));

            // send_time holds epoch milliseconds as a string. Example: "0" formats as "01 Jan 1970
            // 12:00 AM" when the device zone is UTC, and the hour is shown on a 12-hour clock with
            // AM/PM.
            long time = Long.parseLong(data.getString("send_time"));
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
            Date sendTime = new Date(time);
            holder.mTime.setText(sdf.format(sendTime));

            // Messages not marked "read" are drawn in the theme's primary colors, read ones in the
            // row layout's colors.
            if(!data.getString("read_status").equals("read")) {
                holder.mName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDarkest));
                holder.mTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                holder.mTime.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryLight));
            } else {
                holder.mName.setTextColor(ContextCompat.getColor(context, R.color.appThemeText));
                holder.mTxt.setTextColor(ContextCompat.getColor(context, R.color.appThemeDarkGray));
                holder.mTime.setTextColor(ContextCompat.getColor(context, R.color.appThemeDisable));
            }
            // Both listeners are attached only if every key read above is present. A missing type,
            // message_type, message, send_time or read_status sends control to the outer catch, so
            // neither the listeners nor the picture are set during this bind.
            holder.mProPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mListener != null) {
                        mListener.onIMHistoryFragmentInteraction(holder.mItem, "IM_THIS_USER");
                    }
                }
            });

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mListener != null) {
                        mListener.onIMHistoryFragmentInteraction(holder.mItem, "IM_THIS_USER");
                    }
                }
            });

            // Same fallback as the home list: null, the text "null" or an empty path means no
            // picture, and gender "2" picks the female default over the male one.
            if (holder.contentUrl == null || holder.contentUrl.equals("null") || holder.contentUrl.equals("")) {
                try {
                    if (user.getString("gender").equals("2")) {
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.mProPic.setImageResource(R.drawable.female_default);
                            }
                        });
                    } else {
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
            } else {
                WebImageLoaderService.loadWebImage(context, holder.mProPic, Variables.CONTENT_URL + holder.contentUrl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the current array each time, so the count follows whatever array insertMoreData
        // last supplied.
        return mValues.length();
    }

    /**
     * The passed array replaces the current one. It is the whole history built again, where a
     * conversation with a new message moves to the end, so every row is bound again.
     */
    public void insertMoreData(JSONArray newItems) {
        mValues = newItems;
        notifyDataSetChanged();
    }

    /**
     * mView is the view with id imhistory_single_details found in the row; it receives the row
     * click, while mProPic has its own identical click.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final TextView mTxt;
        public final ImageView mProPic;
        public final TextView mTime;
        public JSONObject mItem;
        public String contentUrl;

        public ViewHolder(View view) {
            super(view);
            mView = view.findViewById(R.id.imhistory_single_details);
            mProPic = (ImageView) view.findViewById(R.id.imhistory_single_pic);
            mName = (TextView) view.findViewById(R.id.imhistory_single_name);
            mTxt = (TextView) view.findViewById(R.id.imhistory_single_txt);
            mTime = (TextView) view.findViewById(R.id.imhistory_single_time);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
