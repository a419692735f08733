/*
 * Lists subscription packages from a JSONArray and lets the user subscribe to one package or
 * unsubscribe from the current one. userPackage holds the id of the package the user is on, with
 * "-1" meaning none. onBindViewHolder compares it with each row's packageid to choose between a
 * highlighted unsubscribe look and a dimmed subscribe look. A subscribe click goes to the listener
 * as "PACKAGE_SUBSCRIBE_ITEM" only when userPackage is "-1". An unsubscribe click asks for
 * confirmation and calls WebServices.unsubscribeUser on a background task. It then saves the reply
 * in the DB Common table and, when the reply counts as unsubscribed, resets userPackage and
 * redraws every row on the UI thread.
 */
package com.solveno.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageFragmentRecyclerViewAdapter extends RecyclerView.Adapter<PackageFragmentRecyclerViewAdapter.ViewHolder> {
    private String TAG = "__Log: ";
    /**
     * Rows in index order; each element must hold package_description, packagename,
     * packageoffer_tk, productid and packageid, all read with getString.
     */
    private JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    private Context context;
    private ProgressDialog progress;
    /**
     * Id of the user's current package, or "-1" for none; it is compared with each row's packageid
     * on every bind and becomes "-1" after a reply that counts as unsubscribed.
     */
    private String userPackage;

    public PackageFragmentRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener, String userpackage) {
        mValues = items;
        mListener = listener;
        userPackage = userpackage;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_package_single_item, parent, false);

        // Kept for the colour lookups, toasts and dialogs in onBindViewHolder, which can only run
        // on a holder that onCreateViewHolder has already made, so context is set by then.
        context = view.getContext();

        progress = new ProgressDialog(context);
        progress.setTitle(context.getResources().getString(R.string.app_name));
        progress.setMessage(context.getResources().getString(R.string.wait_loading));
        progress.setCancelable(true);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            JSONObject itm = mValues.getJSONObject(position);
            holder.mItem = itm;
            holder.package_info.setText(itm.getString("package_description"));
            // For packagename "Gold" and packageoffer_tk "50" the title reads "Gold - 50 Tk".
            holder.package_name.setText(itm.getString("packagename") + " - " + itm.getString("packageoffer_tk") + " Tk");

            // These finals are captured by the click listeners below, so each listener acts on the
            // row it was bound with.
            final JSONObject finalItm = itm;
            final String productid = itm.getString("productid");
            final String pkgid =  itm.getString("packageid");

            // With userPackage "3", the row whose packageid is "3" gets the unsubscribe button on
            // the primary colour, and every other row gets the subscribe button with dimmed text.
            // Both branches set every visibility and colour, so a row never keeps part of the
            // other look.
            if (userPackage.equals(pkgid)) {
                //show unsubscribe button
                holder.package_unsubscribe.setVisibility(View.VISIBLE);
                holder.package_subscribe.setVisibility(View.GONE);
                holder.package_info.setTextColor(ContextCompat.getColor(context, R.color.appThemeWhite));
                holder.package_name.setTextColor(ContextCompat.getColor(context, R.color.appThemeWhite));
                holder.package_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            } else {
                //show subscribe button
                holder.package_subscribe.setVisibility(View.VISIBLE);
                holder.package_unsubscribe.setVisibility(View.GONE);
                holder.package_info.setTextColor(ContextCompat.getColor(context, R.color.appThemeDisable));
                holder.package_name.setTextColor(ContextCompat.getColor(context, R.color.appThemeDisable));
                holder.package_layout.setBackgroundColor(ContextCompat.getColor(context, R.color.appThemeWhite));
            }

            holder.package_subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subscribing goes ahead only with no current package: with userPackage "3", a
                    // click on row "5" just shows the toast. Otherwise the productid is left in
                    // Variables.SUBSCRIPTION_PRODUCTID for whoever handles PACKAGE_SUBSCRIBE_ITEM.
                    if (userPackage.equals("-1")) {
                        //subscribe
                        Variables.SUBSCRIPTION_PRODUCTID = productid;
                        mListener.onPackageFragmentInteraction("PACKAGE_SUBSCRIBE_ITEM", finalItm);
                    } else {
                        Toast.makeText(context, "You are already subscribed to a package! Please unsubscribe first.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            holder.package_unsubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing "no" closes the dialog without any call; only "yes" starts the
                    // unsubscribe request.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.app_name))
                            .setMessage("Do you want to unsubscribe this package?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (mListener != null) {
                                        // The loader is shown on the UI thread before the
                                        // background work starts. Each answer below hides it.
                                        mListener.showHideLoader(true, false);
                                    }
                                    BackgroundTasks.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Runs off the UI thread: the user id comes from the
                                                // shared USER_INFO_JSON, and the network call blocks
                                                // this task until the reply arrives.
                                                String userid = Variables.USER_INFO_JSON.getString("userid");
                                                WebServices ws = new WebServices();
                                                JSONObject usersubscription = ws.unsubscribeUser(userid, pkgid);
                                                Log.d(TAG, "DB_KEY_USER_SUBSCRIPTION_INFO " + usersubscription.toString());

                                                // The raw reply is stored under
                                                // DB_KEY_USER_SUBSCRIPTION_INFO before it is
                                                // inspected, whatever is_subscribed turns out to be.
                                                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_SUBSCRIPTION_INFO", usersubscription.toString()));
                                                // An is_subscribed of -1, or no is_subscribed key at
                                                // all, both count as unsubscribed. Any other value
                                                // sets IS_SUBSCRIBED true, leaves userPackage as it
                                                // is and hides the loader.
                                                if (usersubscription.has("is_subscribed")) {
                                                    if (usersubscription.getInt("is_subscribed") == -1) {
                                                        Variables.IS_SUBSCRIBED = false;
                                                        userPackage = "-1";
                                                        if (mListener != null) {
                                                            mListener.onActivityUpdateUI(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Set again on the UI thread right before
                                                                    // notifyDataSetChanged, so the rebind of every row
                                                                    // sees "-1" and switches all rows to the subscribe
                                                                    // look.
                                                                    userPackage = "-1";
                                                                    notifyDataSetChanged();
                                                                    if (mListener != null) {
                                                                        mListener.showHideLoader(false, false);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                    } else {
                                                        Variables.IS_SUBSCRIBED = true;
                                                        if (mListener != null) {
                                                            mListener.showHideLoader(false, false);
                                                        }
                                                    }
                                                } else {
                                                    Variables.IS_SUBSCRIBED = false;
                                                    userPackage = "-1";
                                                    if (mListener != null) {
                                                        mListener.onActivityUpdateUI(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Same UI-thread reset as in the -1 branch, so rows
                                                                // rebind with no current package.
                                                                userPackage = "-1";
                                                                notifyDataSetChanged();
                                                                if (mListener != null) {
                                                                    mListener.showHideLoader(false, false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                // A JSON error here ends the task before
                                                // IS_SUBSCRIBED or userPackage is changed.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });


        } catch (JSONException e) {
            // A missing key stops binding at that point, so the row keeps only the text and
            // listeners set before it.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each row its own view type, so RecyclerView only reuses a
        // holder at the position it was made for, and onCreateViewHolder runs for each position
        // shown.
        return position;
    }

    /**
     * Caches the row's views; mItem is the JSONObject last bound to the holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public JSONObject mItem;
        public final TextView package_name, package_info;
        public final View package_layout, package_subscribe, package_unsubscribe;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            package_name = view.findViewById(R.id.package_name);
            package_info = view.findViewById(R.id.package_info);
            package_subscribe = view.findViewById(R.id.package_subscribe);
            package_unsubscribe = view.findViewById(R.id.package_unsubscribe);
            package_layout = view.findViewById(R.id.package_layout);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
