/*
 * Shows a JSON array of users, each with name, gender and age, an optional voice clip, a profile
 * picture, an online indicator, and call and message buttons that hand the row's JSON to the
 * listener with an action string. Presence updates also land here. The update and add methods find
 * rows by userid, write a new onlineStatus into that row's JSON and notify that position, and the
 * next bind turns the status into an indicator icon. updateUsers swaps the whole array, and
 * InsertMoreData grows it when the new array starts with the rows already shown.
 */
package com.solveno.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CommonRecycleViewAdapter extends RecyclerView.Adapter<CommonRecycleViewAdapter.ViewHolder> {

    /**
     * Replaced by InsertMoreData and updateUsers; the presence methods edit its JSON objects in
     * place.
     */
    private JSONArray mValues;
    private String TAG = "CommonAdapter__Log:";
    private final OnMainActivityFragmentListener mListener;
    private Context context;

    public CommonRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.common_list_adapter, parent, false);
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
            // A missing key throws and skips the rest of this block, including the icon and enable
            // resets, so those views keep their state from the previous bind.
            data = mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mIdView.setText(data.getString("name"));
            holder.contentUrl = data.getString("image_name");

            holder.mAudio.setPlayPauseDrawables(R.drawable.icon_voice, R.drawable.app_pause_black);
            // Hidden with INVISIBLE when the key is absent or its trimmed value is empty or the
            // text null that org.json gives for a JSON null.
            if (holder.mItem.has("webprofile"))
            {
                String audiourl = holder.mItem.getString("webprofile");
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

            String gender = Variables.GENDER_LIST2.get(data.getString("gender"));
            String age = GeneralFunctions.calculateAge(data.getString("birthdate"));
            holder.mInfo.setText(gender + ", " + age);

            // Icons and enabled state are set on every bind; a recycled row would otherwise keep
            // the last user's state.
            holder.mCall.setImageResource(R.drawable.icon_call);
            holder.mIM.setImageResource(R.drawable.icon_chat);

            holder.mInfo.setText(gender + ", " + age);
            holder.mCall.setEnabled(true);
            holder.mIM.setEnabled(true);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!(holder.contentUrl.equals("null")) && !(holder.contentUrl.equals("")))
        {
            WebImageLoaderService.loadWebImage(context,holder.mProPic, Variables.CONTENT_URL+holder.contentUrl);
        }
        else {
            try{
                // propic is effectively final, so the runnable can capture it; gender code 2 gives
                // the female placeholder and any other value the male one.
                int propic = (data.getString("gender").equals("2")) ? R.drawable.female_default : R.drawable.male_default;
                Runnable UIupdate = new Runnable() {
                    @Override
                    public void run() {
                        holder.mProPic.setImageResource(propic);
                    }
                };
                // The placeholder goes through the listener's UI callback; with no listener it is
                // never set, and the row keeps the image of its previous user.
                if (null != mListener) {
                    mListener.onActivityUpdateUI(UIupdate);
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }

        }


        // Each listener reads holder.mItem only when tapped, so it reports the user bound to the
        // row at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCommonListInteraction(holder.mItem,"PROFILE_PICTURE");
                }
            }
        });

        holder.mCall.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCommonListInteraction(holder.mItem,"CALL_THIS_USER");
                }
            }
        });

        holder.mIM.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCommonListInteraction(holder.mItem,"IM_THIS_USER");
                }
            }
        });

        try {
            // Rows without onlineStatus hide the indicator with GONE; online and away get their
            // own circles, and any other value, offline included, gets the offline circle.
            if (data.has("onlineStatus")) {
                String onoff = data.getString("onlineStatus");

                if (onoff.equals("online")) {
                    Log.d(TAG, "Updating UI for online");
                    holder.mOnline.setVisibility(View.VISIBLE);
                    holder.mOnline.setImageResource(R.drawable.app_user_online_circle);
                } else if(onoff.equals("away")){
                    Log.d(TAG, "Updating UI for away");
                    holder.mOnline.setVisibility(View.VISIBLE);
                    holder.mOnline.setImageResource(R.drawable.app_user_away_circle);
                }
                else {
                    Log.d(TAG, "Updating UI for offline");
                    holder.mOnline.setVisibility(View.VISIBLE);
                    holder.mOnline.setImageResource(R.drawable.app_user_offline_circle);
                }
            } else holder.mOnline.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero rows; the presence methods return early in the same case.
        return mValues == null ? 0 : mValues.length();
    }

    /**
     * moreItems must be the whole list with the current rows first, since only positions from the
     * old count onward are announced: with 20 rows shown and 35 in moreItems, positions 20 to 34
     * are inserted.
     */
    public void InsertMoreData(JSONArray moreItems)
    {
        Log.d(TAG,"Loading More...");
        int prevoiuscount = this.getItemCount();
        mValues = moreItems;

        this.notifyItemRangeInserted(prevoiuscount,mValues.length() - prevoiuscount);
    }

    /**
     * Marks as online each row whose userid appears in onlineUsers and is not online yet; it never
     * downgrades a row, and a row with no status counts as offline, so it is upgraded too.
     */
    public void updateForOnlineUsers(final JSONArray onlineUsers)
    {
        Log.d(TAG,"Displaying Online Users ");
        if (mValues == null) return ;
        for(int i = 0; i < mValues.length(); i++){
            try {
                JSONObject tmp = mValues.getJSONObject(i);
                String userid = tmp.getString("userid");

                String onlinestatus = "offline";
                try{
                    onlinestatus = tmp.getString("onlineStatus");
                }catch (JSONException ex){
                    // no status yet: treat as offline
                }


                if (GeneralFunctions.isExist(userid, onlineUsers) && !onlinestatus.equals("online")) {
                    tmp.put("onlineStatus", "online");
                    // Puts back the same object it just read; only notifyItemChanged makes the row
                    // rebind with the new status.
                    mValues.put(i,tmp);
                    notifyItemChanged(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * onlineUsers maps a userid to a status. Both statuses stay empty unless the row already has
     * onlineStatus and the map has its id, so rows missing either one are left alone. Example: a
     * row marked away whose id maps to online is set to online and rebound, and one whose id maps
     * to away is untouched.
     */
    public void updateForOnlineUsers(final JSONObject onlineUsers)
    {
        Log.d(TAG,"Displaying Online Users...");
        if (mValues == null) return ;
            for(int i = 0; i < mValues.length(); i++){
                try {
                    JSONObject tmp = mValues.getJSONObject(i);
                    String userid = tmp.getString("userid");
                    String oldonlinestatus = "";
                    String newonlinestatus = "";
                    try{
                        if(tmp.has("onlineStatus") && onlineUsers.has(userid)){
                            oldonlinestatus = tmp.getString("onlineStatus");
                            newonlinestatus = onlineUsers.getString(userid);
                        }

                    }catch (JSONException ex ){
                        ex.printStackTrace();
                    }


                    if (!oldonlinestatus.equals(newonlinestatus)) {
                        tmp.put("onlineStatus", newonlinestatus);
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
     * Marks every row with this userid as online; unlike the offline and away methods, the loop
     * does not stop at the first match.
     */
    public void addNewOnlineUser(String newuserid)
    {
        Log.d(TAG,"Adding New Online User : "+newuserid);
        if (mValues == null) return ;
            for(int i = 0; i < mValues.length(); i++){
                try {
                    JSONObject tmp = mValues.getJSONObject(i);
                    String userid = tmp.getString("userid");
                    if (newuserid.equals(userid))
                    {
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
     * Sets offline on the first row with this userid only, then stops.
     */
    public void addOfflineUser(String newuserid)
    {
        Log.d(TAG,"Adding Offline User: "+newuserid);
        if (mValues == null) return ;
            for(int i = 0; i < mValues.length(); i++){
                try {
                    JSONObject tmp = mValues.getJSONObject(i);
                    String userid = tmp.getString("userid");
                    if (newuserid.equals(userid))
                    {
                        tmp.put("onlineStatus","offline");
                        mValues.put(i,tmp);
                        notifyItemChanged(i);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

    }

    /**
     * Works like addOfflineUser but writes away, stopping after the first matching row.
     */
    public void addAwayUser(String newuserid)
    {
        Log.d(TAG,"Adding Away User: "+newuserid);
        if (mValues == null) return ;
            for(int i = 0; i < mValues.length(); i++){
                try {
                    JSONObject tmp = mValues.getJSONObject(i);
                    String userid = tmp.getString("userid");
                    if (newuserid.equals(userid))
                    {
                        tmp.put("onlineStatus","away");
                        mValues.put(i,tmp);
                        Log.d(TAG,"notifyItemChanged: away "+newuserid);
                        notifyItemChanged(i);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

    }

    /**
     * Takes the new array as given and rebinds every row, since rows may have changed in any way.
     */
    public void updateUsers(JSONArray homeList) {
        mValues = homeList;
        notifyDataSetChanged();
    }


    /**
     * Holds the row's views plus the JSON and picture name of the user bound last; both are
     * overwritten on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        private final TextView mInfo;
        public final ImageView mProPic;
        public final ImageView mOnline;
        public final ImageView mCall;
        public final ImageView mIM;

        public JSONObject mItem;
        public String contentUrl;
        private final AudioPlayView mAudio;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.single_name);
            mInfo = (TextView) view.findViewById(R.id.single_info);
            mProPic = (ImageView) view.findViewById(R.id.single_pic);
            mOnline = (ImageView) view.findViewById(R.id.single_online);
            mCall = (ImageView) view.findViewById(R.id.single_call);
            mIM = (ImageView) view.findViewById(R.id.single_im);
            mAudio  = (AudioPlayView) view.findViewById(R.id.single_audio);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
