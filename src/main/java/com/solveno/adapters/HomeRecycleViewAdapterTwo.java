/*
 * Shows a home list of users from a JSON array with the same row content and click actions as the
 * followings list, plus an online-status icon on each row. The caller can replace the array,
 * extend it, or change users' status while the list is shown. Status changes are written into the
 * row's JSON object under "onlineStatus" and followed by notifyItemChanged, so the row is rebound
 * and onBindViewHolder picks the icon from that key. Rows are matched to users by their "userid"
 * string, and the Context captured in onCreateViewHolder is used during binding.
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
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display items and makes a call to the
 * specified {@link OnMainActivityFragmentListener}.
 */
public class HomeRecycleViewAdapterTwo extends RecyclerView.Adapter<HomeRecycleViewAdapterTwo.ViewHolder> {

    /**
     * Replaced by InsertMoreData and updateUsers; null counts as an empty list and makes every
     * status method return at once.
     */
    private JSONArray mValues;
    private String TAG="HomeAdapter__Log:";
    private final OnMainActivityFragmentListener mListener;
    private Context context;

    public HomeRecycleViewAdapterTwo(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_single_item_two, parent, false);
        context=view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Starts empty so that a failed row read makes the later lookups throw JSONException,
        // which is caught; the status icon then falls back to offline.
        JSONObject data = new JSONObject();
        // Reset before reading because holders are reused, so a row missing "name" or "image_name"
        // gets a default picture instead of the previous row's photo.
        holder.contentUrl = "";

        try {
            data =  mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mIdView.setText(data.getString("name"));
            // A JSON null comes back from getString as "null", hence the two-way check below.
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

        // The listeners read holder.mItem at click time, so they report the record the holder last
        // stored; the action strings match those of the followings list.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onHomeFragmentInteraction(holder.mItem,"PROFILE_PICTURE");
                }
            }
        });

        holder.mCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onHomeFragmentInteraction(holder.mItem,"CALL_THIS_USER");
                }
            }
        });

        holder.mIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onHomeFragmentInteraction(holder.mItem,"IM_THIS_USER");
                }
            }
        });

        // "online" and "away" get their own icons and any other value shows offline. A missing key
        // also shows offline, as the status updates read it.
        try {
            String onoff= data.getString("onlineStatus");

            if(onoff.equals("online")) {
                Log.d(TAG, "Updating UI for online");
                holder.mOnline.setImageResource(R.drawable.app_user_online_circle);
            } else if(onoff.equals("away")) {
                Log.d(TAG, "Updating UI for away");
                holder.mOnline.setImageResource(R.drawable.app_user_away_circle);
            }
            else {
                Log.d(TAG, "Updating UI for offline");
                holder.mOnline.setImageResource(R.drawable.app_user_offline_circle);
            }
        } catch (JSONException e) {
            holder.mOnline.setImageResource(R.drawable.app_user_offline_circle);
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return mValues == null ? 0:mValues.length();
    }


    /**
     * Takes the whole new list, not just the added items, and announces only the tail as inserted,
     * so moreItems must begin with the rows already shown. Example: with 20 rows shown, a 30-item
     * array gives notifyItemRangeInserted(20, 10).
     */
    public void InsertMoreData(JSONArray moreItems) {
        Log.d(TAG,"Loading More...");
        int prevoiuscount = getItemCount();
        mValues=moreItems;
        notifyItemRangeInserted(prevoiuscount, mValues.length()-prevoiuscount);
    }



    /**
     * Only promotes rows to "online": a listed user who is not yet online is changed and rebound,
     * while unlisted users keep their status. A row without "userid" fails inside its own try, and
     * the loop moves on.
     */
    public void updateForOnlineUsers(JSONArray onlineUsers){
        Log.d(TAG,"Displaying Online Users ");

        if(mValues==null) return;

        for (int i = 0; i < mValues.length(); i++) {

            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");
                String onlinestatus="offline";
                try {
                    onlinestatus = tmp.getString("onlineStatus");
                }catch (JSONException jsonex) {
                    // missing status is treated as offline
                }
                if (GeneralFunctions.isExist(userid, onlineUsers) == true) {
                    if(!onlinestatus.equals("online")){
                        tmp.put("onlineStatus","online");
                        mValues.put(i,tmp);
                        notifyItemChanged(i);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onlineUsers maps a userid to a status string. A row changes only if it already has
     * "onlineStatus" and its userid is a key in the map; otherwise both values stay empty and
     * compare equal. Example: a row marked "online" whose userid maps to "away" becomes "away" and
     * is rebound. The new value is stored as given, and binding shows offline for anything but
     * "online" or "away".
     */
    public void updateForOnlineUsers(JSONObject onlineUsers) {
        Log.d(TAG,"Displaying Online Users...");

        if(mValues==null) return;
        for (int i = 0; i < mValues.length(); i++) {

            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");
                String oldonlinestatus="";
                String newonlinestatus = "";
                try {
                    if(tmp.has("onlineStatus") && onlineUsers.has(userid)) {
                        oldonlinestatus = tmp.getString("onlineStatus");
                        newonlinestatus = onlineUsers.getString(userid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (!oldonlinestatus.equals(newonlinestatus)) {
                         tmp.put("onlineStatus",newonlinestatus);
                         mValues.put(i,tmp);
                        Log.d(TAG,"notifyItemChanged: "+newonlinestatus+" "+userid);
                         notifyItemChanged(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Marks every row with this userid online and rebinds it, even if it was already online;
     * unlike addOfflineUser and addAwayUser it does not stop at the first match.
     */
    public void addNewOnlineUser(String newuserid){
        Log.d(TAG,"Adding New Online User : "+newuserid);

        if(mValues==null) return;

        for (int i = 0; i < mValues.length(); i++) {

            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");

                if (newuserid.equals(userid)) {
                    tmp.put("onlineStatus","online");
                    mValues.put(i,tmp);
                    notifyItemChanged(i);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Sets only the first row with this userid to "offline", rebinds it and stops, so a later
     * duplicate row is left unchanged.
     */
    public void addOfflineUser(String newuserid){

        Log.d(TAG,"Adding Offline User: "+newuserid);

        if(mValues==null) return;

        for (int i = 0; i < mValues.length(); i++) {

            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");

                if (newuserid.equals(userid)) {

                    tmp.put("onlineStatus","offline");
                    mValues.put(i,tmp);
                    notifyItemChanged(i);
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same as addOfflineUser, but the status written is "away".
     */
    public void addAwayUser(String newuserid){
        Log.d(TAG,"Adding Away User: "+newuserid);

        if(mValues==null) return;

        for (int i = 0; i < mValues.length(); i++) {

            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");

                if (newuserid.equals(userid)) {
                    tmp.put("onlineStatus","away");
                    mValues.put(i,tmp);
                    Log.d(TAG,"notifyItemChanged: away "+newuserid);
                    notifyItemChanged(i);
                    return ;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Swaps in the new list and rebinds every visible row, so the new array need not relate to the
     * old one.
     */
    public void updateUsers(JSONArray homeList){
        this.mValues=homeList;
        notifyDataSetChanged();
    }

    /**
     * Same view lookup as the followings row plus the status icon mOnline; contentUrl and mItem
     * change on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        private final TextView mInfo;
        public final ImageView mProPic;
        public final ImageView mOnline;
        public final View mCall;
        public final ImageButton mIM;
        private final AudioPlayView mAudio;
        public String contentUrl;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.home_single_name);
            mInfo = (TextView) view.findViewById(R.id.home_single_info);
            mProPic = (ImageView) view.findViewById(R.id.home_single_pic);
            mOnline = (ImageView) view.findViewById(R.id.home_single_online);
            mCall = view.findViewById(R.id.home_single_call);
            mIM = (ImageButton) view.findViewById(R.id.home_single_im);
            mAudio= (AudioPlayView) view.findViewById(R.id.home_single_audio);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
