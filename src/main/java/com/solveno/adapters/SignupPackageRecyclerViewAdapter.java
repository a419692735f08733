/*
 * Shows the signup packages as a single-choice radio list. The chosen package id is kept in this
 * adapter and copied into the global user info JSON. Tapping a row stores its package id and
 * product id globally, then rebinds every row. Rebinding marks only the row whose id matches the
 * selection with the primary colour and a checked dot. Every other row goes back to the theme text
 * colour and an unchecked dot.
 */
package com.solveno.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.LoginActivityInteractionListener;
import com.solveno.util.Log;
import com.solveno.util.Variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupPackageRecyclerViewAdapter extends RecyclerView.Adapter<SignupPackageRecyclerViewAdapter.ViewHolder> {

    private String TAG="__Log: ";
    private Context context;
    private JSONArray mValues;
    private LoginActivityInteractionListener mListener;
    /**
     * Selection shared by all rows; the starting value "-1" leaves every row unchecked unless some
     * package has that id.
     */
    private String userPackage ="-1";
    public SignupPackageRecyclerViewAdapter(JSONArray items, LoginActivityInteractionListener listener) {
        mValues = items;
        mListener = listener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.signup_package_single_item, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

            try {
                JSONObject itm=mValues.getJSONObject(position);
                // Each bind writes the current selection into USER_INFO_JSON, so the key exists
                // with "-1" even before the user taps anything.
                Variables.USER_INFO_JSON.put("USER_INFO_PACKAGE", userPackage);
                holder.mItem=itm;
                // Title shows name and offer price, e.g. a package "Gold" with offer "100" reads
                // "Gold-100 Tk".
                holder.signup_package_title.setText(itm.getString("packagename")+"-"+itm.getString("packageoffer_tk")+" Tk");
                holder.package_info.setText(itm.getString("package_description"));
                // Captured as final so the click listener below records this row's ids, not those
                // of whatever the holder is bound to later.
                final String pkgid=itm.getString("packageid");
                final String productid=itm.getString("productid");
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Stores the tapped package as the selection, updates the global
                            // package and product id, and logs the product id.
                            userPackage = pkgid;

                            Variables.USER_INFO_JSON.put("USER_INFO_PACKAGE", userPackage);
                            Variables.SUBSCRIPTION_PRODUCTID = productid;
                            Log.d(TAG, "Productid : " + Variables.SUBSCRIPTION_PRODUCTID);
                            // Rebinds every row so the previously chosen row is unchecked and the
                            // new one checked. For example, tapping id "3" after "1" repaints row
                            // "1" unchecked and row "3" checked.
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


                // Highlight depends only on comparing the stored selection with this row's id, so
                // the look always follows the selection after any rebind.
                if (userPackage.equals(pkgid)) {
                    holder.signup_package_title.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    holder.package_info.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    holder.signup_package_dot.setImageResource(R.drawable.radio_button_checked);
                    holder.signup_package_dot.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                }else{
                    holder.signup_package_title.setTextColor(ContextCompat.getColor(context, R.color.appThemeText));
                    holder.package_info.setTextColor(ContextCompat.getColor(context, R.color.appThemeText));
                    holder.signup_package_dot.setImageResource(R.drawable.radio_button_unchecked);
                    holder.signup_package_dot.setColorFilter(ContextCompat.getColor(context, R.color.appThemeText));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

    }
    /**
     * Each position gets its own view type, so RecyclerView never recycles one package's holder
     * for another position; onCreateViewHolder ignores the type and inflates the same layout.
     */
    public int getItemViewType(int position) {
        return position;
    }
    @Override
    public int getItemCount() {
        return mValues.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView signup_package_title;
        public final ImageView signup_package_dot;
        public final TextView package_info;
        public final View package_layout;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            signup_package_dot = (ImageView) view.findViewById(R.id.signup_package_dot);
            signup_package_title = (TextView) view.findViewById(R.id.signup_package_title);
            package_info = (TextView) view.findViewById(R.id.signup_package_info);
            package_layout = (View) view.findViewById(R.id.signup_package_layout);
        }

        @Override
        public String toString() {

            return super.toString();
        }
    }
}
