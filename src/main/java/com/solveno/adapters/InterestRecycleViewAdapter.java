/*
 * Shows interests as square tiles built from a JSON array, each with a name and, when a drawable
 * of the given name exists, an icon. Selection lives in the shared Variables.INTEREST_JSON object,
 * keyed by interest name with the strings "true" or "false". Binding reads that object to pick the
 * selected or unselected look, and tapping a tile flips the look and writes the new value back.
 * onCreateViewHolder stores the Context that binding and the click handler use for resources, so
 * it has to run before any bind, as RecyclerView arranges.
 */
package com.solveno.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.Log;
import com.solveno.util.Variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestRecycleViewAdapter extends RecyclerView.Adapter<InterestRecycleViewAdapter.ViewHolder> {

    /**
     * Each element is an object with "interestName" and "interestImg" strings, and the item count
     * follows its length.
     */
    private final JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    private String TAG = "__Log:";
    /**
     * Set from the parent in onCreateViewHolder and read by onBindViewHolder and by each tile's
     * click handler for colors, drawables and the package name.
     */
    private Context context;

    public InterestRecycleViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_interest_single_item, parent, false);
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            JSONObject data = mValues.getJSONObject(position);

            holder.mItem = data;

            // Integer division gives a square a quarter of the display width less 10 px; for a
            // 1080 px width that is 1080 / 4 - 10 = 260.
            int box_width = (Variables.DISPLAY_WIDTH / 4) - 10;
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(box_width, box_width);
            holder.mView.setLayoutParams(ll);

            holder.mName.setText(data.getString("interestName"));
            String imgresource = data.getString("interestImg");

            // getIdentifier returns 0 when no drawable has that name, and then the image view is
            // left as it was.
            final int checkExistence = context.getResources().getIdentifier(imgresource, "drawable", context.getPackageName());    //Check if the icon is present in resource ot not
            if (checkExistence != 0) {
                holder.mImg.setImageResource(checkExistence);
            }

            // A name missing from INTEREST_JSON reads as "", so the tile gets the unselected look
            // of the row layout.
            if(Variables.INTEREST_JSON.optString(data.getString("interestName")).equals("true")){
                // mClicked mirrors the stored state so the click handler knows which way to
                // toggle.
                holder.mClicked = true;
                holder.mImg.setColorFilter(ContextCompat.getColor(context, R.color.appThemeWhite));
                holder.mName.setTextColor(ContextCompat.getColor(context, R.color.appThemeWhite));
                holder.mBox.setBackground(ContextCompat.getDrawable(context, R.drawable.interest_single_item_border_selected));
            } else {
                holder.mClicked = false;
                holder.mImg.clearColorFilter();
                holder.mName.setTextColor(ContextCompat.getColor(context, R.color.appThemeDarkGray));
                holder.mBox.setBackground(ContextCompat.getDrawable(context, R.drawable.interest_single_item_border));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener is replaced on every bind and reads holder.mItem when clicked, so it acts
        // on whichever item the holder shows at that moment.
        holder.mBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (holder.mClicked){
                        holder.mClicked = false;
                        holder.mImg.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.mName.setTextColor(ContextCompat.getColor(context, R.color.appThemeDarkGray));
                        holder.mBox.setBackground(ContextCompat.getDrawable(context, R.drawable.interest_single_item_border));
                        // put overwrites the entry for this name, so the object holds one value
                        // per interest name; the string "false" fails the equals("true") test in
                        // onBindViewHolder.
                        Variables.INTEREST_JSON.put(holder.mItem.getString("interestName"), "false");
                    }
                    else{
                        holder.mClicked = true;
                        holder.mImg.setColorFilter(ContextCompat.getColor(context, R.color.appThemeWhite));
                        holder.mName.setTextColor(ContextCompat.getColor(context, R.color.appThemeWhite));
                        holder.mBox.setBackground(ContextCompat.getDrawable(context, R.drawable.interest_single_item_border_selected));
                        Variables.INTEREST_JSON.put(holder.mItem.getString("interestName"), "true");
                    }

                    // Logs the whole selection object after each change.
                    Log.d(TAG, Variables.INTEREST_JSON.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * mView is the tile resized in onBindViewHolder, while mBox is the inner area that takes
         * clicks and swaps between the selected and unselected backgrounds.
         */
        public final LinearLayout mBox;
        public final LinearLayout mView;
        public final TextView mName;
        public final ImageView mImg;
        public JSONObject mItem;
        public boolean mClicked = false;

        public ViewHolder(View view) {
            super(view);

            mView = (LinearLayout) view.findViewById(R.id.interest_single_item);
            mName = (TextView) view.findViewById(R.id.interest_title);
            mImg = (ImageView) view.findViewById(R.id.interest_img);
            mBox = (LinearLayout) view.findViewById(R.id.interest_single_box);

        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

}
