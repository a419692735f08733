/*
 * Shows people from a search result as list rows. Each row has a name, a gender and age line, an
 * audio clip and a profile picture. Each JSON object in the array fills one row, and missing
 * picture names fall back to a default image chosen by gender. Taps on the row, the call control
 * and the message button go to the shared listener with an action string and that row's JSON
 * object. The context is captured when a row view is inflated and reused while binding.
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

public class SearchResultRecycleViewAdapter extends RecyclerView.Adapter<SearchResultRecycleViewAdapter.ViewHolder> {



    /**
     * Search results, one JSONObject per row, read by key; this may be null, which getItemCount
     * treats as an empty list.
     */
    private JSONArray mValues;
    private OnMainActivityFragmentListener mListener;
    private Context context;
    public SearchResultRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;

    }

    @Override
    public SearchResultRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_search_result_single_item, parent, false);
        // Kept from the inflated row so onBindViewHolder can pass it to the image loader and cast
        // it to Activity; binding relies on at least one row having been created first.
        context = view.getContext();

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject data=new JSONObject();
        // Reset before parsing so a recycled holder never keeps the previous row's picture name;
        // if parsing fails before the image name is read, the default-picture branch below is
        // taken.
        holder.contentUrl = "";
        try {
            data = mValues.getJSONObject(position);
            holder.mItem = data;
            holder.mIdView.setText(data.getString("name"));
            // org.json returns the text "null" for a JSON null value, which is why the check below
            // rejects "null" as well as an empty string.
            holder.contentUrl = data.getString("image_name");
            holder.mAudio.setPlayPauseDrawables(R.drawable.app_volume_up_black,R.drawable.app_pause_black);
            holder.mAudio.setPlayPauseDrawables(R.drawable.app_volume_up_black,R.drawable.app_pause_black);
            holder.mAudio.setPlaySource(Variables.CONTENT_URL+data.getString("webprofile"));
            // The raw gender code is mapped through GENDER_LIST2, and the age is derived from the
            // birth date, so the info line reads "gender, age".
            String gender=Variables.GENDER_LIST2.get(data.getString("gender"));
            String age= GeneralFunctions.calculateAge(data.getString("birthdate"));
            holder.mInfo.setText(gender+", "+age);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a real picture name is fetched from CONTENT_URL plus that name; otherwise the
        // default picture is chosen by gender.
        if ((!holder.contentUrl.equals("null"))&&(!holder.contentUrl.equals(""))) {
            WebImageLoaderService.loadWebImage(context,holder.mProPic, Variables.CONTENT_URL +holder.contentUrl);
        }else{
            try {
                // Gender "2" gets the female default and every other value gets the male one. If
                // getJSONObject failed above, data is still the empty object, so this lookup
                // throws, the exception is caught and the picture is left unchanged.
                if(data.getString("gender").equals("2")) {
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.female_default);
                        }
                    });
                }else{
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            holder.mProPic.setImageResource(R.drawable.male_default);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Listeners are set again on every bind, so a tap always sends the item currently bound to
        // this holder; the action string tells the listener which control was used.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onSearchFragmentInteraction("PROFILE_PICTURE", holder.mItem);
                }
            }
        });
        holder.mCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onSearchFragmentInteraction("CALL_THIS_USER", holder.mItem);
                }
            }
        });
        holder.mIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onSearchFragmentInteraction("IM_THIS_USER", holder.mItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Null-safe, so an adapter built without results shows an empty list.
        return mValues==null?0:mValues.length();
    }

    /**
     * Looks up each child view once per inflated row so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        private final TextView mInfo;
        public final ImageView mProPic;
        public final View mCall;
        public final ImageButton mIM;
        public final AudioPlayView mAudio;
        public String contentUrl;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.search_result_single_name);
            mInfo = (TextView) view.findViewById(R.id.search_result_single_info);
            mProPic = (ImageView) view.findViewById(R.id.search_result_single_pic);
            mCall = view.findViewById(R.id.search_result_single_call);
            mIM = (ImageButton) view.findViewById(R.id.search_result_single_im);
            mAudio = (AudioPlayView) view.findViewById(R.id.search_result_single_audio);
        }

        @Override
        public String toString() {

            return super.toString();
        }
    }
}
