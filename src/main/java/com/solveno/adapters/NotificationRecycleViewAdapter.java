/*
 * Renders notification rows from a JSON array: an HTML message, a time shown as a clock time for
 * today or a date otherwise, colors for read or unread, and a collapsible full text. Tapping the
 * collapse view toggles between the short and the full text. While a row is expanded, a click on
 * the expand area depends on the row type and goes to the listener, opening followers from the
 * item's "info" array, the profile edit view or the audio edit screen. insertMoreData swaps in a
 * longer array that keeps the old rows at their positions and announces only the added tail. The
 * Context stored in onCreateViewHolder supplies every color.
 */
package com.solveno.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRecycleViewAdapter extends RecyclerView.Adapter<NotificationRecycleViewAdapter.ViewHolder> {

    private Context context;
    private String TAG = "NotifiAdapter__Log";
    /**
     * Replaced as a whole by insertMoreData rather than appended to.
     */
    private JSONArray mValues;
    private OnMainActivityFragmentListener mListener;

    public NotificationRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_notification_single_item, parent, false);
        // Captured here because onBindViewHolder and its click handlers need it for ContextCompat
        // color lookups.
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        JSONObject data = new JSONObject();
        try {

            data = mValues.getJSONObject(position);
            holder.mItem = data;

            // Kept on the holder so the collapse handler can pick the expand action without
            // reading the JSON again.
            holder.mType = holder.mItem.getString("type");
            String bodyData = holder.mItem.getString("message");

            Spanned spanned;

            // FROM_HTML_MODE_LEGACY on Android N and later gives the same result as the
            // single-argument form used on older versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(bodyData, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(bodyData);
            }

            holder.mTxt.setText(spanned);

            String notificationTime = data.getString("time");

            try {
                // The stored time is expected as "dd MMM yyyy hh:mm a" in the default locale and
                // time zone; if parsing fails, the raw string is shown unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                Date parseTime = sdf.parse(notificationTime);
                Date currentTime = new Date(System.currentTimeMillis());

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");    //Time - 12 hour format

                // Comparing the dd/MM/yyyy strings tests for the same calendar day: a notice from
                // today shows as, say, 02:30 PM, while an older one shows only its day, month and
                // year.
                if (dateFormat.format(parseTime).equals(dateFormat.format(currentTime))) {
                    notificationTime = timeFormat.format(parseTime);
                } else {
                    notificationTime = dateFormat.format(parseTime);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.mTime.setText(notificationTime);

            // Any readStatus other than "read" gets the darker unread colors, and "read" the row
            // layout's colors.
            if (!data.getString("readStatus").equals("read")) {
                holder.mName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDarkest));
                holder.mTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                holder.mTime.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryLight));
            } else {
                holder.mName.setTextColor(ContextCompat.getColor(context, R.color.appThemeText));
                holder.mTxt.setTextColor(ContextCompat.getColor(context, R.color.appThemeDarkGray));
                holder.mTime.setTextColor(ContextCompat.getColor(context, R.color.appThemeDisable));
            }

            // A row starts collapsed, with the short text showing.
            holder.mExpand.setVisibility(View.GONE);
            holder.mTxt.setVisibility(View.VISIBLE);

            // A new toggle handler is set on every bind; it captures this row's spanned text and
            // holder, so it always shows the text bound most recently.
            holder.mCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An expanded row collapses back to the short text; a collapsed row fills the
                    // full view, makes links in it clickable, and sets the expand area's handler
                    // by type.
                    if (holder.mExpand.getVisibility() == View.VISIBLE) {
                        holder.mExpand.setVisibility(View.GONE);
                        holder.mTxt.setVisibility(View.VISIBLE);
                    } else {
                        holder.mTxt.setVisibility(View.GONE);
                        // The full text is filled only when the row is opened, and
                        // LinkMovementMethod lets taps on links in the HTML go through.
                        holder.mTxtFull.setText(spanned);
                        holder.mTxtFull.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.mExpand.setVisibility(View.VISIBLE);

                        Log.d(TAG, holder.mType);

                        // The type string must match exactly, and other types set no handler here.
                        if (holder.mType.equals("Follower Notification")) {
                            holder.mExpand.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (null != mListener) {
                                        // Notify the active callbacks interface (the activity, if the fragment is attached to
                                        // one) that an item has been selected.
                                        try {
                                            // "info" holds a JSON array stored as a string, which
                                            // is parsed here before it is handed on; with no
                                            // "info" key nothing happens, and malformed text ends
                                            // in the catch below.
                                            if (holder.mItem.has("info")) {
                                                String gettingFollowersData = holder.mItem.getString("info");

                                                JSONArray followers_array = new JSONArray(gettingFollowersData);

                                                mListener.onNotificationFragmentInteraction(followers_array, "MAIN_ACTIVITY_GO_TO_FOLLOWERS");
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else if (holder.mType.equals("ProfileEdit Notification")) {
                            holder.mExpand.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (null != mListener) {
                                        // Notify the active callbacks interface (the activity, if the fragment is attached to
                                        // one) that an item has been selected.
                                        mListener.onProfileViewFragmentInteraction("PROFILE_VIEW_EDIT", null);
                                    }
                                }
                            });
                        } else if (holder.mType.equals("VoiceUpdate Notification")) {
                            holder.mExpand.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (null != mListener) {
                                        // Notify the active callbacks interface (the activity, if the fragment is attached to
                                        // one) that an item has been selected.
                                        mListener.onProfileEditFragmentInteraction("PROFILE_EDIT_AUDIO", null);
                                    }
                                }
                            });
                        }


                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    /**
     * newItems is the whole list with the old rows first: with 20 rows already shown and 30 in
     * newItems, rows 20 to 29 are reported as inserted. The count is new minus old, so newItems is
     * expected to be at least as long as the current array.
     */
    public void insertMoreData(JSONArray newItems) {
        int olditemcount = mValues.length();
        int newitemcount = newItems.length();
        mValues = newItems;
        notifyItemRangeInserted(olditemcount, newitemcount - olditemcount);
    }

    /**
     * Holds the row's views, while mItem and mType are rewritten on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final TextView mTxt;
        public final TextView mTxtFull;
        /**
         * mCollapse is the tap target that toggles the row, and mExpand is shown while the row is
         * open and hidden while it is closed, in turn with mTxt.
         */
        public final View mCollapse;
        public final View mExpand;
        public final TextView mTime;
        public JSONObject mItem;
        public String mType;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = (TextView) view.findViewById(R.id.notification_single_name);
            mTxt = (TextView) view.findViewById(R.id.notification_single_txt);
            mTime = (TextView) view.findViewById(R.id.notification_single_time);
            mTxtFull = (TextView) view.findViewById(R.id.notification_single_txt_full);
            mCollapse = view.findViewById(R.id.notification_single_collapse);
            mExpand = view.findViewById(R.id.notification_single_expand);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
