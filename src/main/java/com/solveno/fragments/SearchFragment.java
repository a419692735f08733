/*
 * Builds a search query from a free-text location, a gender choice and an age range, and hands it
 * to the host as a JSON object. Listeners keep the gender and age fields current as the user
 * changes them, and the location text is read only when search is pressed. setCityArea must run
 * before the view is created, because onCreateView builds the location suggestions from the
 * locations array it produces.
 */
package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchFragment extends Fragment {
    private OnMainActivityFragmentListener mListener;
    private String TAG = "__Log";

    /**
     * Flat list of district and area names used as location suggestions. setCityArea fills it.
     */
    private String[] locations;
    private AutoCompleteTextView search_location;
    private RangeBar search_age_range;
    private RadioGroup search_gender;
    private View search_btn;
    private TextView search_age_from;
    private TextView search_age_to;

    private String location;
    private String gender;
    private String age_start;
    private String age_end;

    private Context context;

    public SearchFragment() {
        // Required empty public constructor
    }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getResources().getString(R.string.search));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        context = view.getContext();

        search_location = (AutoCompleteTextView) view.findViewById(R.id.search_location);
        search_age_range = (RangeBar) view.findViewById(R.id.search_age_range);
        search_gender = (RadioGroup) view.findViewById(R.id.search_gender);
        search_btn = view.findViewById(R.id.search_btn);
        search_age_from = (TextView) view.findViewById(R.id.search_age_from);
        search_age_to = (TextView) view.findViewById(R.id.search_age_to);

        Log.d(TAG, Arrays.toString(locations));
        ArrayAdapter adapter = new ArrayAdapter<String>
                (getActivity(), android.R.layout.simple_list_item_1, locations);
        search_location.setAdapter(adapter);
        search_location.setThreshold(0);

        // These defaults are what gets sent if the user never touches the controls: any location,
        // both genders, and ages 18 to 100.
        location = "";
        gender = "3";
        age_start = "18";
        age_end = "100";

        // The listener is attached after this call, so this initial check does not run it. gender
        // already holds the matching "3".
        search_gender.check(R.id.search_gender_both);
        search_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Gender is sent as a string code: 1 for male, 2 for female, 3 for both.
                if (checkedId == R.id.search_gender_male) {
                    gender = "1";
                } else if (checkedId == R.id.search_gender_female) {
                    gender = "2";
                } else if (checkedId == R.id.search_gender_both) {
                    gender = "3";
                }
            }
        });

        search_age_range.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // The pin values are stored exactly as the range bar reports them, and the labels
                // below show them with a " years" suffix.
                age_start = leftPinValue;
                age_end = rightPinValue;
                search_age_from.setText(age_start + " years");
                search_age_to.setText(age_end + " years");
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Location is taken as typed, so it does not have to match a suggestion.
                location = search_location.getText().toString();
                Log.d(TAG, "location : " + location + ", gender : " + gender + ", Age : " + age_start + "|" + age_end);

                // The keys put here are the ones SearchResultFragment.showSearchResult reads back.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("location", location);
                    obj.put("gender", gender);
                    obj.put("age_start", age_start);
                    obj.put("age_end", age_end);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With no host attached, the click does nothing.
                if (mListener != null) {
                    mListener.onSearchFragmentInteraction("SEARCH_PAGE_NEXT", obj);
                }
            }
        });


        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMainActivityFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public void setCityArea(JSONArray data) {
        Log.d(TAG, "SearchFragment setCityArea");
        String locationStr = "";
        // Each entry adds its district and then its postoffice string, each followed by "|". For
        // example, district "A" with postoffice "B|C" adds "A|B|C|".
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject jsonObject = data.getJSONObject(i);
                locationStr = locationStr + jsonObject.getString("district") + "|" + jsonObject.getString("postoffice") + "|";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Splitting the joined string gives districts and areas as one flat list, and split drops
        // the trailing empty piece. Empty data gives a one-element array holding an empty string.
        locations = locationStr.split("\\|");
        Log.d(TAG, locationStr);
    }


}
