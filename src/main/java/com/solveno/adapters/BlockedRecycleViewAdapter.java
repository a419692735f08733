/*
 * Shows a JSON array of users as rows with name, gender and age, a voice clip and a profile
 * picture, which comes from the content server or is a placeholder chosen by gender. Tapping a row
 * hands its JSON to the listener as a PROFILE_PICTURE event. Tapping unblock shows the loader and
 * starts a background job. The job sends the row user's id and the id from
 * Variables.USER_INFO_JSON, reloads the shared blocked list, and retries every 2000 ms until the
 * server answers success. Meanwhile the click writes both cached lists, removes the row through
 * the listener's UI callback and shows a toast.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.customview.AudioPlayView;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.IndependentBgService;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedRecycleViewAdapter extends RecyclerView.Adapter<BlockedRecycleViewAdapter.ViewHolder> {

    /**
     * Not final: an unblock replaces it with a copy that lacks the removed row, and getItemCount
     * reads its length.
     */
    private JSONArray mValues;
    private String TAG = "__Log";
    private final OnMainActivityFragmentListener mListener;
    /**
     * Overwritten by each newly inflated view; binding casts it to Activity, so the list must live
     * in an Activity or the cast throws ClassCastException.
     */
    private Context context;

    public BlockedRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_blocked_single_item, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        JSONObject data = new JSONObject();
        // Reset before parsing so that a row whose JSON fails before image_name gets the
        // placeholder instead of the previous user's picture URL.
        holder.contentUrl = "";

        try {
            // A missing key throws and skips the rest of this block, so the later views of this
            // row keep what the recycled view showed before.
            data = mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mIdView.setText(data.getString("name"));
            holder.contentUrl = data.getString("image_name");
            holder.mAudio.setPlayPauseDrawables(R.drawable.icon_voice, R.drawable.app_pause_black);
            holder.mAudio.setPlaySource(Variables.CONTENT_URL + data.getString("webprofile"));
            String gender = Variables.GENDER_LIST2.get(data.getString("gender"));
            String age = GeneralFunctions.calculateAge(data.getString("birthdate"));
            holder.mInfo.setText(gender + ", " + age);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // org.json's getString turns a JSON null into the text null, so both that and an empty
        // value mean there is no uploaded picture.
        if (!(holder.contentUrl.equals("null")) && !(holder.contentUrl.equals("")))
        {
            WebImageLoaderService.loadWebImage(context,holder.mProPic, Variables.CONTENT_URL+holder.contentUrl);
        } else
        {

            try {
                // Gender code 2 picks the female placeholder and any other value the male one; a
                // missing gender key throws and leaves the image unchanged.
                if (data.getString("gender").equals("2")) {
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

        // Set visible on every bind because an unblock sets the row GONE and the same view can be
        // rebound to another user.
        holder.mView.setVisibility(View.VISIBLE);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onBlockedFragmentInteraction(holder.mItem,"PROFILE_PICTURE");
                }
            }
        });

        // Unblocking hides the row and takes its entry out of mValues, so a recycled row shows
        // the next user and the unblocked one does not come back.
        holder.mUnblok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request may run again later, when this row shows another user.
                final JSONObject item = holder.mItem;

                if (null != mListener) {
                    // The loader is hidden at the end of this same click handler, not when the
                    // request finishes.
                    mListener.showHideLoader(true, false);
                }
                IndependentBgService.startIndependentAction(context, new Runnable() {

                    // Inside the anonymous class, this is the Runnable itself, so a retry starts
                    // the very same job with the same captured item.
                    Runnable runnable_again  = this;

                    @Override
                    public void run() {
                        try{
                            WebServices webServices = new WebServices();
                            String result = webServices.saveUnblock(item.getString("userid"),
                                    Variables.USER_INFO_JSON.getString("userid"));
                            // Reloaded after every attempt, successful or not, into the shared
                            // static list that the cache write below reads.
                            Variables.BLOCKED_LIST = webServices.getBlockedList();

                            // Any other answer starts the same job again after 2000 ms: two
                            // failures and then a success make three requests with two waits; a
                            // JSONException ends the loop with no retry.
                            if (!result.equals("UNBLOCK_USER_SUCCESS")){ // will try again
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        IndependentBgService.startIndependentAction(context,runnable_again);
                                    }
                                },2000);
                            }
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }


                    }
                });
                // Logged as soon as the job has been started, before its result is known.
                Log.d(TAG,"Successfully Unblocked");

                // Writes BLOCKED_LIST as it stands at this moment; the job started above may not
                // have replaced it yet.
                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_BLOCK_JSON_LIST", Variables.BLOCKED_LIST.toString()));

                final String toastmsg = context.getResources().getString(R.string.successfully_unblocked);
                if (null != mListener) {
                    mListener.onActivityUpdateUI(new Runnable() {
                        @Override
                        public void run() {
                            holder.mView.setVisibility(View.GONE);
                            // The position is read inside the UI runnable, not at click time, so
                            // earlier removals are counted; NO_POSITION means the holder is no
                            // longer bound, and then nothing is removed.
                            int pos = holder.getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION) {
                                // deleteItemAtPos's result is assigned back first, so the count
                                // that notifyItemRemoved checks already matches the view.
                                mValues = GeneralFunctions.deleteItemAtPos(mValues, pos);
                                notifyItemRemoved(pos);
                            }
                            Toast.makeText(context,toastmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // clear the cached home list so it gets reloaded
                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_HOME_LIST", new JSONArray().toString()));

                // Hidden once the local updates are queued; the background job may still be
                // running or waiting to retry.
                if (null != mListener) {
                    mListener.showHideLoader(false, false);
                }

            }
        });




    }

    @Override
    public int getItemCount() {
        return mValues.length();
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
        public final View mUnblok;
        private final AudioPlayView mAudio;

        public JSONObject mItem;
        public String contentUrl;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.blocked_single_name);
            mInfo = (TextView) view.findViewById(R.id.blocked_single_info);
            mProPic = (ImageView) view.findViewById(R.id.blocked_single_pic);
            mUnblok = view.findViewById(R.id.blocked_single_unbloced);
            mAudio  = (AudioPlayView) view.findViewById(R.id.blocked_single_audio);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
