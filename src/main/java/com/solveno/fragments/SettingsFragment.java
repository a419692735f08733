/*
 * Lets the user edit a nearby distance, a gender preference and a do-not-disturb window, and
 * stores them as one JSON string under DB_KEY_USER_SETTINGS in the settings table. onCreateView
 * loads that string or built-in defaults and pushes the values into the widgets. Widget listeners
 * keep the fields gender, dndstart and dndend in step, and the save button writes those fields
 * back. The window start is an hour of day, while dndend is an offset into a 13-entry end list
 * that begins at the start hour, so the two are converted on load and on save.
 */
package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.DB;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    private OnMainActivityFragmentListener mListener;
    private String TAG = "SettingsFragment__Log";

    private Context context;
    private TextView settings_distance_from, settings_distance_to;
    private CrystalSeekbar settings_distance;
    private CrystalRangeSeekbar settings_dnd;
    private Spinner settings_dnd_start, settings_dnd_end;
    private View settings_save;
    private RadioGroup settings_gender;

    /**
     * hours holds 36 labels, hoursStart is its first 24 (one per hour of day), and hoursEnd is a
     * 13-label window beginning at the chosen start, rebuilt on each start selection.
     */
    private List<String> hours, hoursStart, hoursEnd;
    /**
     * Holds the defaults unless a stored object is parsed, which replaces it wholesale; save
     * mutates and re-stores this same object, so extra stored keys are carried along.
     */
    private JSONObject usersettings;
    private String gender;
    /**
     * dndstart is an hour from 0 to 23, while dndend is a position from 0 to 12 in the end list,
     * not an hour.
     */
    private int dndstart, dndend;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        context = view.getContext();
        settings_distance_from = (TextView) view.findViewById(R.id.settings_distance_from);
        settings_distance_to = (TextView) view.findViewById(R.id.settings_distance_to);
        settings_distance = (CrystalSeekbar) view.findViewById(R.id.settings_distance);
        settings_dnd_start = (Spinner) view.findViewById(R.id.settings_dnd_start);
        settings_dnd_end = (Spinner) view.findViewById(R.id.settings_dnd_end);
        settings_save = view.findViewById(R.id.settings_save);
        settings_gender = (RadioGroup) view.findViewById(R.id.settings_gender);

        // 36 hour labels: a full day starting at midnight, followed by the next 12 hours
        hours = new ArrayList<>();
        hours.add(0, "12 am");
        int h = 1;
        for (int i = 1; i < 12; i++) {
            hours.add(i, h + " am");
            h++;
        }
        hours.add(12, "12 pm");
        h = 1;
        for (int i = 13; i < 24; i++) {
            hours.add(i, h + " pm");
            h++;
        }
        hours.add(24, "12 am");
        h = 1;
        for (int i = 25; i < 36; i++) {
            hours.add(i, h + " am");
            h++;
        }

        // subList returns a view over hours, so start positions 0 to 23 map directly to hours of
        // day.
        hoursStart = hours.subList(0, 24);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, hoursStart);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        settings_dnd_start.setAdapter(dataAdapter);

        settings_dnd_start.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Gives the start label plus the next 12 hours; at the last start, 23, the window
                // ends at index 35 ("11 am"), which is why hours runs on past midnight.
                hoursEnd = hours.subList(position, position + 13);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, hoursEnd);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                settings_dnd_end.setAdapter(dataAdapter);
                // dndend is a position in the end list, so the window keeps its length when the
                // start changes.
                dndstart = position;
                // Setting a new adapter resets the end spinner, so the kept offset is re-applied;
                // the end spinner gets an adapter only in this listener, so the loaded end also
                // shows up through here.
                settings_dnd_end.setSelection(dndend);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        settings_dnd_end.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dndend = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        settings_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to the stored codes 1 male, 2 female, 3 both; any other
                // id leaves gender unchanged.
                if(checkedId == R.id.settings_gender_male){
                    gender = "1";
                }
                else if(checkedId == R.id.settings_gender_female){
                    gender = "2";
                }
                else if(checkedId == R.id.settings_gender_both){
                    gender = "3";
                }
            }
        });

        settings_distance.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                // Only the label follows the bar, and save stores the label's text as the
                // distance.
                settings_distance_to.setText(String.valueOf(value));
            }
        });

        // Defaults are put first: distance 5, gender 3, window start and end both 0.
        usersettings = new JSONObject();
        String prevSettings = DB.retrieveKey(context, DB.Table.Settings, "DB_KEY_USER_SETTINGS");
        //USER_SETTINGS_GENDER // 1-male, 2-female, 3-both
        //USER_SETTINGS_DND_START // in hours
        //USER_SETTINGS_DND_END // in hours
        try {
            usersettings.put("USER_SETTINGS_NEARBY_DISTANCE", 5);
            usersettings.put("USER_SETTINGS_GENDER", 3);
            usersettings.put("USER_SETTINGS_DND_START", 0);
            usersettings.put("USER_SETTINGS_DND_END", 0);

            if(prevSettings != null && !prevSettings.equals("")) {
                // If parsing throws, the defaults stay; if it succeeds they are discarded, so a
                // stored object missing a key makes a getString or getInt below throw and skips
                // the rest of this block.
                usersettings = new JSONObject(prevSettings);
            }
            Log.d(TAG, usersettings.toString());

            // getString turns the default int 5 into "5", the same form that save writes.
            settings_distance_to.setText(usersettings.getString("USER_SETTINGS_NEARBY_DISTANCE"));

            // The default 3 reads back as "3"; any value other than "1" or "2" checks "both".
            // Checking a button also fires the gender listener.
            gender = usersettings.getString("USER_SETTINGS_GENDER");
            if(gender.equals("1")){
                settings_gender.check(R.id.settings_gender_male);
            }
            else if(gender.equals("2")){
                settings_gender.check(R.id.settings_gender_female);
            }
            else{
                settings_gender.check(R.id.settings_gender_both);
            }

            dndstart = usersettings.getInt("USER_SETTINGS_DND_START");
            // The stored end is an hour of day; the end list starts at the start hour.
            dndend = (usersettings.getInt("USER_SETTINGS_DND_END") - dndstart + 24) % 24;
            // Example: stored start 22 and end 2 give (2 - 22 + 24) % 24 = 4, the fifth entry ("2
            // am") in the list that starts at "10 pm". dndend is already set when the start
            // listener runs and reads it.
            settings_dnd_start.setSelection(dndstart);
            settings_dnd_end.setSelection(dndend);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Save reads the listener-maintained fields rather than the widgets, except for the
        // distance, which comes from the label text.
        settings_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, ""+dndstart);
                Log.d(TAG, ""+dndend);
                Log.d(TAG, settings_distance_to.getText().toString());
                Log.d(TAG, gender);

                try {
                    // Distance and gender are saved as strings, the window hours as ints.
                    usersettings.put("USER_SETTINGS_NEARBY_DISTANCE", settings_distance_to.getText().toString());
                    usersettings.put("USER_SETTINGS_GENDER", gender);
                    usersettings.put("USER_SETTINGS_DND_START", dndstart);
                    // Example: start 22 ("10 pm") with end position 4 gives 26, wrapped to 2 ("2 am").
                    usersettings.put("USER_SETTINGS_DND_END", (dndstart + dndend) % 24);
                    // Writes the whole object as one JSON string under the same key that
                    // onCreateView reads.
                    DB.insertOrUpdate(context, DB.Table.Settings, new SimpleObject("DB_KEY_USER_SETTINGS", usersettings.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time.
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMainActivityFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }
}
