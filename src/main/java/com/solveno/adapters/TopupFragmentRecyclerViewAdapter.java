/*
 * Lists top-up offers and runs a confirmed top-up purchase for the current user. Each row shows
 * name, price and description, and its button opens a yes/no dialog. Choosing yes shows the
 * listener's loader and then calls the top-up web service on a background task. A reply carrying
 * "is_subscribed" is saved to the local DB and sets the global subscription flag, and the UI work
 * is handed back through the listener. The loader is hidden once the background work finishes,
 * whatever the outcome.
 */
package com.solveno.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class TopupFragmentRecyclerViewAdapter extends RecyclerView.Adapter<TopupFragmentRecyclerViewAdapter.ViewHolder> {

    /**
     * Taken from an inflated row and used for the dialog, the toasts and the DB write, so it must
     * be set before any button is tapped.
     */
    private Context context;
    private String TAG="__Log: ";
    private JSONArray mValues;
    private OnMainActivityFragmentListener mListener;
    public TopupFragmentRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_topup_single_item, parent, false);
        context = view.getContext();

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            final JSONObject itm=mValues.getJSONObject(position);

            holder.mItem=itm;
            // Row title is name and price, e.g. "Mini - 20 Tk" for name "Mini" and price "20".
            holder.topup_name.setText(itm.getString("topupname")+" - "+itm.getString("topup_tk")+" Tk");
            holder.topup_info.setText(itm.getString("description"));
            // Captured as final for the dialog callback so the request uses this row's top-up id.
            final String topupid=itm.getString("topupid");




            holder.topup_subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is sent until the user confirms; the negative button only closes the
                    // dialog.
                    new AlertDialog.Builder(context)
                            .setTitle("Addabaji")
                            .setMessage("Do you want to Topup ?")
                            .setIcon(android.R.drawable.ic_dialog_alert)

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (null != mListener) {
                                        // Loader is shown on the tapping thread before the
                                        // background work starts, so the user sees progress at
                                        // once.
                                        mListener.showHideLoader(true, true);
                                    }
                                    // The web call and DB write run off the UI thread, and the UI
                                    // changes are posted back later through onActivityUpdateUI.
                                    BackgroundTasks.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The user id comes from the global USER_INFO_JSON.
                                                // If it is missing, getString throws, the request is
                                                // skipped, and only the loader is hidden.
                                                String userid =Variables.USER_INFO_JSON.getString("userid");
                                                JSONObject usersubscription = new WebServices().topupUser(userid, topupid);
                                                Log.d(TAG,"USER_SUBSCRIPTION_INFO "+ usersubscription.toString());

                                                // The presence of "is_subscribed" decides success.
                                                // On success the whole reply is stored in the Common
                                                // table under DB_KEY_USER_SUBSCRIPTION_INFO.
                                                if (usersubscription.has("is_subscribed")) {

                                                    DB.insertOrUpdate(context, DB.Table.Common,
                                                            new SimpleObject("DB_KEY_USER_SUBSCRIPTION_INFO", usersubscription.toString()));
                                                    // Only -1 clears the global flag; any other integer,
                                                    // e.g. 0 or 1, sets IS_SUBSCRIBED to true.
                                                    if(usersubscription.getInt("is_subscribed")==-1) {
                                                        Variables.IS_SUBSCRIBED =false;
                                                    }else{


                                                        Variables.IS_SUBSCRIBED =true;
                                                    }
                                                    // Toast and notification run inside a Runnable given
                                                    // to the listener, because this code runs on the
                                                    // background task.
                                                    mListener.onActivityUpdateUI(new Runnable() {
                                                        @Override
                                                        public void run() {


                                                            Toast.makeText(context, R.string.topup_success, Toast.LENGTH_LONG).show();
                                                            mListener.onTopupFragmentInteraction("TOPUP_USER_SUCCESS");

                                                        }

                                                    });
                                                } else {
                                                    // A reply without "is_subscribed" counts as failure:
                                                    // the DB and flag are left unchanged and the
                                                    // listener gets "TOPUP_USER_FAILED".
                                                    mListener.onActivityUpdateUI(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            Toast.makeText(context, R.string.topup_failed, Toast.LENGTH_LONG).show();
                                                            mListener.onTopupFragmentInteraction("TOPUP_USER_FAILED");
                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                            // Placed after the try block, so the loader is hidden
                                            // after success, failure or a JSON error.
                                            if (null != mListener) {
                                                mListener.showHideLoader(false, true);
                                            }
                                        }

                                    });
                                }
                            })

                            // A null listener allows the button to dismiss the dialog and take no further action.
                            .setNegativeButton(android.R.string.no, null)
                            .show();

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * One view type per position, so holders are never recycled between different offers.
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
        public final TextView topup_name;
        public final TextView topup_info;
        public final View topup_subscribe;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            topup_name = (TextView) view.findViewById(R.id.topup_name);
            topup_info = (TextView) view.findViewById(R.id.topup_info);
            topup_subscribe = (View) view.findViewById(R.id.topup_subscribe);
        }

        @Override
        public String toString() {

            return super.toString();
        }
    }
}
