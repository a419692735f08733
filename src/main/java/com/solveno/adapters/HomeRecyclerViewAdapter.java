/*
 * Feeds a RecyclerView with user cards from a JSONArray, sizing each card to a third of the
 * display width and showing a name, a picture and an online dot. Tapping the picture shows an
 * action box for three seconds. The box's profile and call buttons pass the bound user object and
 * an action string to the OnMainActivityFragmentListener. The array is the shared state:
 * InsertMoreData swaps in a longer array, and the three online-status methods change the
 * onlineStatus key of matching rows in place. Those methods rebind only the changed rows, and
 * onBindViewHolder reads that key to color the dot.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<HomeRecyclerViewAdapter.ViewHolder> {

    private String TAG = "__Log:";
    /**
     * Rows in display order. Binding reads the name, image_name, onlineStatus and gender keys, and
     * the status methods match rows on userid. InsertMoreData replaces the whole array.
     */
    private JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    /**
     * Taken from the most recently inflated row and cast to Activity during binding, so rows must
     * be inflated from an Activity context.
     */
    private Context context;
    private static Handler animActionBox = new Handler();
    private static Runnable animActionBoxExecutor;

    public HomeRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_single_item, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {


        //custom single item view size
        int width = Variables.DISPLAY_WIDTH / 3;
        // Example: a DISPLAY_WIDTH of 1080 gives a card 360 px wide and 450 px tall (ratio 1.25),
        // and an action box 108 px high (30% of the width).
        int height = (int) (width * (1.25));

        int actionBoxH = (int)(width * .30);

        holder.mBox.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        // The action box spans the full width and is pinned to the bottom of its RelativeLayout
        // parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBoxH);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        holder.mActionBox.setLayoutParams(params);
        //custom single item view size

        JSONObject data = new JSONObject();
        // Reset before parsing so a recycled holder does not keep the previous row's picture path
        // when this row's image_name or name is missing.
        holder.contentUrl = "";
        try {
            data = mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mName.setText(data.getString("name"));
            holder.contentUrl = data.getString("image_name") + "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every bind starts at the disabled color, so a recycled dot never stays lit. Only an
        // onlineStatus of exactly "online" switches to the primary color, and a missing key leaves
        // the dot disabled.
        holder.mOnline.setColorFilter(ContextCompat.getColor(context, R.color.appThemeDisable));
        try {
            if (data.getString("onlineStatus").equals("online")) {
                holder.mOnline.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDarkest));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Profile pic :" + holder.contentUrl);
        // Null, the text "null" or an empty path all count as having no picture and fall back to a
        // gender default: "2" picks the female image and any other value picks the male one.
        if (holder.contentUrl == null || holder.contentUrl.equals("null") || holder.contentUrl.equals("")) {
            try {
                if (data.getString("gender").equals("2")) {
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
        } else
            WebImageLoaderService.loadWebImage(context, holder.mProPic, Variables.CONTENT_URL+holder.contentUrl);

        // isAnimRunning makes taps do nothing while the box is showing, so each holder has at most
        // one pending hide callback. After 3000 ms the box is hidden and the flag is cleared.
        holder.mProPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!holder.isAnimRunning) {
                    holder.isAnimRunning = true;
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.mActionBox.setVisibility(View.VISIBLE);
                            holder.mActionBox.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.isAnimRunning = false;
                                    holder.mActionBox.setVisibility(View.GONE);
                                }
                            }, 3000);
                        }
                    });
                }
            }
        });

        holder.mProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons read holder.mItem when clicked, so they pass the row the holder
                // shows at that moment.
                if (mListener != null)
                    mListener.onHomeFragmentInteraction(holder.mItem, "PROFILE_PICTURE");
            }
        });

        holder.mCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onHomeFragmentInteraction(holder.mItem, "CALL_THIS_USER");
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    /**
     * Expects moreItems to hold the current rows first and the new ones after them, because only
     * positions from the old count onward are reported as inserted. Example: with 12 rows shown, a
     * 20-row array reports 8 insertions starting at position 12.
     */
    public void InsertMoreData(JSONArray moreItems) {
        Log.d(TAG, "Loading More...");
        int prevoiuscount = getItemCount();
        mValues = moreItems;
        notifyItemRangeInserted(prevoiuscount, mValues.length() - prevoiuscount);
    }

    /**
     * Only ever moves rows to online. A row whose userid GeneralFunctions.isExist finds in
     * onlineUsers, and which is not already online, is marked online and rebound. Rows not in the
     * list keep their status. A missing onlineStatus counts as offline, and a row without a userid
     * is skipped through the outer catch.
     */
    public void updateForOnlineUsers(JSONArray onlineUsers) {

        Log.d(TAG, "Displaying Online Users...");
        for (int i = 0; i < mValues.length(); i++) {
            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");
                String onlinestatus = "offline";
                try {
                    onlinestatus = tmp.getString("onlineStatus");
                } catch (JSONException e) {
                }
                if (GeneralFunctions.isExist(userid, onlineUsers) &&
                        !onlinestatus.equals("online")) {

                    tmp.put("onlineStatus", "online");
                    // tmp is the object held in the array, so put has already changed it; writing
                    // it back at index i keeps the same entry.
                    mValues.put(i, tmp);
                    notifyItemChanged(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks every row whose userid equals newuserid as online and rebinds it, even when it is
     * already online. A null newuserid throws NullPointerException at the first row.
     */
    public void addNewOnlineUser(String newuserid) {
        Log.d(TAG, "Adding New Online User...");
        for (int i = 0; i < mValues.length(); i++) {
            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");
                if (newuserid.equals(userid)) {
                    tmp.put("onlineStatus", "online");
                    mValues.put(i, tmp);
                    notifyItemChanged(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like addNewOnlineUser but sets onlineStatus to offline, so the next bind draws the dot
     * in the disabled color.
     */
    public void addOfflineUser(String newuserid) {
        Log.d(TAG, "Adding Offline User...");
        for (int i = 0; i < mValues.length(); i++) {
            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");
                if (newuserid.equals(userid)) {
                    tmp.put("onlineStatus", "offline");
                    mValues.put(i, tmp);
                    notifyItemChanged(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the row's views and per-row state. mItem and contentUrl are rewritten on each bind,
     * and isAnimRunning guards the action-box timer across taps.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mName;
        public final ImageView mProPic, mOnline;
        public final View mBox, mActionBox;
        public final ImageView mProfile, mCall;

        public JSONObject mItem;
        public String contentUrl;

        public Handler mAnimHandler;
        public Runnable mAnimTickExecutor;
        public int animTime, animInitPos, animStayTime, animWidth, animIncrement;
        public boolean isBoxVisible = false;
        public boolean isAnimRunning = false;

        public ViewHolder(View view) {
            super(view);
            mAnimHandler = new Handler();
            mView = view;
            mName = (TextView) view.findViewById(R.id.home_single_name);
            mProPic = (ImageView) view.findViewById(R.id.home_single_pic);
            mOnline = (ImageView) view.findViewById(R.id.home_single_online);
            mProfile = (ImageView) view.findViewById(R.id.home_single_profile);
            mCall = (ImageView) view.findViewById(R.id.home_single_call);
            mActionBox = view.findViewById(R.id.home_single_profile_call_box);
            mBox = view.findViewById(R.id.home_single_box);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
