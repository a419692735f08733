/*
 * Shows the signed-in user's subscription history as a table with package, charge, event and date
 * columns. loadData fetches the history for the userid in Variables.USER_INFO_JSON in a task given
 * to BackgroundTasks, and saves the raw JSON in the DB Common table under
 * DB_KEY_USER_SUBSCRIPTION_HISTORY. It then hands the host a runnable that either shows the
 * empty-state view or adds a header row and one row per entry. loadData relies on onCreateView
 * having run, since it uses the table, the empty view and the context set there.
 */
package com.solveno.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionHistory extends Fragment
{
    private String TAG = "__Log";
    private OnMainActivityFragmentListener mListener;
    private Context context;
    private TableLayout subscription_table;
    private View subscription_nothing;
    /**
     * Holds the last row built; addHeaders and addData each replace it with a new row before
     * adding that row to the table.
     */
    private TableRow tr;

    public SubscriptionHistory() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.subscription_history));
        // Asks the host to hide the search icon each time this screen returns to view.
        mListener.onHomeFragmentInteraction(null, "HOME_PAGE_SEARCH_ICON_HIDE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_subscription_history, container, false);
        context = view.getContext();
        subscription_table = (TableLayout)view.findViewById(R.id.subscription_table);
        subscription_nothing = view.findViewById(R.id.subscription_nothing);
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof OnMainActivityFragmentListener)
        {
            mListener = (OnMainActivityFragmentListener) context;
        }
        else
        {
            // Attaching to a host that lacks OnMainActivityFragmentListener fails with a
            // RuntimeException.
            throw new RuntimeException(context.toString() + " must implement OnPackageFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    public void loadData()
    {
        // Kept in a local variable so the loader shown here is hidden through the same listener,
        // even if onDetach clears mListener while the fetch runs.
        final OnMainActivityFragmentListener listener = mListener;
        if (listener != null)
            listener.showHideLoader(true, true);
        BackgroundTasks.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final WebServices webServices = new WebServices();
                    final JSONArray historylist = webServices.getSubscriptionHistory(Variables.USER_INFO_JSON.getString("userid"));
                    // The whole list is written as its JSON text through DB.insertOrUpdate before
                    // the table is built.
                    DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_USER_SUBSCRIPTION_HISTORY", historylist.toString()));

                    if (mListener != null)
                    {
                        mListener.onActivityUpdateUI(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                    // Each call that gets entries appends a header row and the
                                    // data rows to the table; rows from earlier calls are not
                                    // removed here.
                                    if (historylist.length() > 0)
                                    {
                                        subscription_nothing.setVisibility(View.GONE);
                                        addHeaders();
                                        addData(historylist);
                                    }
                                    else
                                        subscription_nothing.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Hidden once the fetch is over.
                if (listener != null)
                    listener.showHideLoader(false, true);
            }
        });
    }

    public void addHeaders()
    {
        // Header cells differ from data cells only in their bold text.
        tr = new TableRow(context);
        tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        TextView txtv = new TextView(context);
        txtv.setText("Package");
        txtv.setTextColor(Color.BLACK);
        txtv.setBackgroundResource(R.drawable.table_attribute_border);
        txtv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        txtv.setPadding(5,5,5,5);
        tr.addView(txtv);

        TextView txtv1 = new TextView(context);
        txtv1.setText("Charge");
        txtv1.setTextColor(Color.BLACK);
        txtv1.setBackgroundResource(R.drawable.table_attribute_border);
        txtv1.setPadding(5,5,5,5);
        txtv1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tr.addView(txtv1);

        TextView txtv2 = new TextView(context);
        txtv2.setText("Event");
        txtv2.setTextColor(Color.BLACK);
        txtv2.setBackgroundResource(R.drawable.table_attribute_border);
        txtv2.setPadding(5,5,5,5);
        txtv2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tr.addView(txtv2);

        TextView txtv3 = new TextView(context);
        txtv3.setText("Date");
        txtv3.setTextColor(Color.BLACK);
        txtv3.setBackgroundResource(R.drawable.table_attribute_border);
        txtv3.setPadding(5,5,5,5);
        txtv3.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tr.addView(txtv3);

        subscription_table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one four-cell row per entry from packagename, balance, action and actiontime, in the
     * header's column order, with balance filling the Charge column. An entry missing any of these
     * keys is logged and skipped, because its row is added to the table only after all four cells
     * are built.
     */
    public void addData(JSONArray historylist)
    {
        for (int i = 0; i < historylist.length(); i++)
        {
            try
            {
                final JSONObject historyrow = historylist.getJSONObject(i);
                tr = new TableRow(context);
                tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                TextView txtv = new TextView(context);
                txtv.setText(historyrow.getString("packagename"));
                txtv.setTextColor(Color.BLACK);
                txtv.setBackgroundResource(R.drawable.table_attribute_border);
                txtv.setPadding(5,5,5,5);
                tr.addView(txtv);

                TextView txtv1 = new TextView(context);
                txtv1.setText(historyrow.getString("balance"));
                txtv1.setTextColor(Color.BLACK);
                txtv1.setBackgroundResource(R.drawable.table_attribute_border);
                txtv1.setPadding(5,5,5,5);
                tr.addView(txtv1);

                TextView txtv2 = new TextView(context);
                txtv2.setText(historyrow.getString("action"));
                txtv2.setTextColor(Color.BLACK);
                txtv2.setBackgroundResource(R.drawable.table_attribute_border);
                txtv2.setPadding(5,5,5,5);
                tr.addView(txtv2);

                TextView txtv3 = new TextView(context);
                txtv3.setText(historyrow.getString("actiontime"));
                txtv3.setTextColor(Color.BLACK);
                txtv3.setBackgroundResource(R.drawable.table_attribute_border);
                txtv3.setPadding(5,5,5,5);
                tr.addView(txtv3);

                subscription_table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
