/*
 * Collects a user's registration details, checks with the server that the nick name and mobile
 * number are free, and moves the host on to the next page only if both are. setCityArea fills the
 * city list and the city-to-area lookup, which the view built in onCreateView then reads. Entered
 * values are written into the shared Variables.USER_INFO_JSON object, so other screens can read
 * them and this view can restore them when it is rebuilt. The server check runs on a background
 * task, and its answer string comes back through a Messenger to a Handler, which acts on it on the
 * thread that created it.
 */
package com.solveno.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends Fragment {
    private String TAG = "__Log:";
    private EditText registration_nic_name;
    private EditText registration_mobile;
    private EditText registration_email;
    private EditText registration_gender;
    private EditText registration_birthdate;
    private AutoCompleteTextView registration_city;
    private AutoCompleteTextView registration_area;
    private EditText registration_about;
    private DatePicker birthdatePicker;
    private Context context;
    /**
     * Maps each district name to its area string, in which areas are separated by "|". setCityArea
     * fills it, and the city click listener reads it.
     */
    private JSONObject cityArea = new JSONObject();
    /**
     * District names in the order received. The city adapter is built over this list in
     * onCreateView.
     */
    private ArrayList<String> cities = new ArrayList<>();
    private Messenger messenger;
    private Handler handler;
    private View nextbutton;
    private Spinner gender_sp;
    private List<String> genders;
    private Spinner age_sp;
    private List<String> agelimit;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnMainActivityFragmentListener mListener;

    public RegistrationFragment() {
        // Required empty public constructor
        Log.d(TAG,"RegistrationFragment()");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"RegistrationFragment onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"RegistrationFragment onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        context = view.getContext();

        // The Handler is created in onCreateView, so it is bound to that thread's Looper, and the
        // Toasts and listener callback below run there. An INDICATOR value that matches none of
        // the four branches is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String response = msg.getData().getString("INDICATOR");
                // Only this answer, meaning neither value is taken, advances the flow. Every other
                // known answer keeps the user on this page with a Toast.
                if(response.equals("CHECK_NIC_MOBILE_NOT_FOUND")){
                    if (mListener != null) {
                        mListener.onRegistrationFragmentInteraction("REGISTRATION_PAGE_NEXT");
                    }
                }
                else if(response.equals("CHECK_NIC_MOBILE_MOBILE_FOUND")){
                    Toast.makeText(context, "Mobile Number Already Exist !!", Toast.LENGTH_LONG).show();
                }
                else if(response.equals("CHECK_NIC_MOBILE_NIC_FOUND")){
                    Toast.makeText(context, "Nic Name Already Exist !!", Toast.LENGTH_LONG).show();
                }
                else if(response.equals("CHECK_NIC_MOBILE_BOTH_FOUND")){
                    Toast.makeText(context, "Mobile Number & Nic Name Already Exist !!", Toast.LENGTH_LONG).show();
                }
            }
        };

        registration_nic_name = (EditText)view.findViewById(R.id.registration_nic_name);
        registration_mobile = (EditText)view.findViewById(R.id.registration_mobile);
        registration_email = (EditText)view.findViewById(R.id.registration_email);
        registration_city = (AutoCompleteTextView) view.findViewById(R.id.registration_city);
        registration_area = (AutoCompleteTextView)view.findViewById(R.id.registration_area);
        registration_about = (EditText)view.findViewById(R.id.registration_about);
        registration_birthdate = (EditText)view.findViewById(R.id.registration_birthdate);

        Log.d(TAG,cities.toString());
        // The adapter reads whatever the cities list holds at this point, so setCityArea has to
        // have run first for any suggestions to show.
        ArrayAdapter<String> city_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, cities);
        registration_city.setAdapter(city_adapter);
        registration_city.setThreshold(0);
        registration_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d(TAG,position+" position");
                // The selected text is the district name, which is also the key into cityArea.
                String select = adapterView.getAdapter().getItem(position).toString();
                Log.d(TAG,select);
                try {
                    // If the district has no entry, getString throws JSONException, which is
                    // caught, and the area field keeps its previous suggestions.
                    String areas = cityArea.getString(select);
                    Log.d(TAG,areas);
                    // The pipe is escaped because split takes a regex. For example "A|B|C" becomes
                    // the three area suggestions A, B and C.
                    String[] split = areas.split("\\|");
                    ArrayAdapter adapter = new ArrayAdapter<String>
                            (getActivity(), android.R.layout.simple_list_item_1, split);
                    registration_area.setAdapter(adapter);
                    registration_area.setThreshold(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //  Open Date picker when the editTxt pressed
        registration_birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Date today = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(today);

                // Going back 18 years from now gives the latest birth date the picker allows, so
                // only users at least 18 years old can pick a valid date.
                c.add(Calendar.YEAR, -18); // Subtract 18 years

                long maxDate = c.getTime().getTime();

                // The dialog opens on today's date, while setMaxDate below caps what can actually
                // be chosen.
                Calendar newCalendar = Calendar.getInstance();
                DatePickerDialog fromDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        Calendar newDate = Calendar.getInstance();
                        // DatePicker gives a zero-based month, and Calendar.set also takes one, so
                        // the value passes straight through. Month index 4 comes out as "05" in
                        // the formatted text.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        // Locale.US keeps the yyyy-MM-dd digits and separators fixed whatever the
                        // device locale.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        registration_birthdate.setText(dateFormatter.format(newDate.getTime()));

                    }

                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                fromDatePickerDialog.getDatePicker().setMaxDate(maxDate);
                fromDatePickerDialog.show();
            }
        });


        gender_sp = (Spinner)view.findViewById(R.id.registration_gender);
        genders = new ArrayList<String>();

        // Position 0 is a placeholder, so the stored code is 0 for no choice, 1 for Male and 2 for
        // Female.
        genders.add("Gender");
        genders.add("Male");
        genders.add("Female");

        final ArrayAdapter<String> dataAdapter_genders = new ArrayAdapter<String>(context, R.layout.reg_bd_spinner, genders);
        dataAdapter_genders.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender_sp.setAdapter(dataAdapter_genders);
        gender_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // The gender is stored as the spinner position in string form. The restore
                    // step below reads it back with getInt and passes it to setSelection.
                    Variables.USER_INFO_JSON.put("gender",""+position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        //  next button
        nextbutton = view.findViewById(R.id.registration_next);
        nextbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                //  store to JSONObject
                try {
                    // Birthdate is the only field checked here. When it is empty, nothing is
                    // stored and no server check is made.
                    if(registration_birthdate.getText().toString().equals("")){
                        Toast.makeText(context, "Please select Your birthdate !", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // These writes go into the shared object, so later screens and the server
                    // check read these exact values.
                    Variables.USER_INFO_JSON.put("name",registration_nic_name.getText().toString());
                    Variables.USER_INFO_JSON.put("msisdn",registration_mobile.getText().toString());
                    Variables.USER_INFO_JSON.put("email",registration_email.getText().toString());
                    Variables.USER_INFO_JSON.put("city",registration_city.getText().toString());
                    Variables.USER_INFO_JSON.put("area",registration_area.getText().toString());
                    Variables.USER_INFO_JSON.put("birthdate",registration_birthdate.getText().toString());
                    Variables.USER_INFO_JSON.put("about",registration_about.getText().toString());

                    Log.d(TAG,"nic : "+Variables.USER_INFO_JSON.getString("name"));
                    Log.d(TAG,"pin : "+Variables.USER_INFO_JSON.getString("msisdn"));
                    // getString throws if no gender was ever stored. The catch below only logs it,
                    // and the server check after it still runs.
                    Log.d(TAG,"gender : "+Variables.USER_INFO_JSON.getString("gender"));
                    Log.d(TAG,"bd : "+Variables.USER_INFO_JSON.getString("birthdate"));
                    Log.d(TAG,"area : "+Variables.USER_INFO_JSON.getString("area"));
                    Log.d(TAG,"about : "+Variables.USER_INFO_JSON.getString("about"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                BackgroundTasks.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The network call runs off the UI thread. Name and msisdn are read
                            // back from the shared object rather than from the views.
                            String response = new WebServices().checkNicAndMobile(Variables.USER_INFO_JSON.getString("name"),Variables.USER_INFO_JSON.getString("msisdn"));
                            // Wrapping the Handler in a Messenger means send() queues the message
                            // onto the Handler's thread, where the UI can be touched.
                            messenger = new Messenger(handler);
                            Message msg = Message.obtain();
                            Bundle data = new Bundle();
                            data.putString("INDICATOR",response);
                            msg.setData(data);
                            try {
                                messenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


        //  set the input value to the views
        try {
            // This restores earlier input when the view is rebuilt. If "gender" is missing, the
            // exception skips the name restore too, because both share one try block.
            gender_sp.setSelection(Variables.USER_INFO_JSON.getInt("gender"));
            registration_nic_name.setText(Variables.USER_INFO_JSON.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching this fragment fails
        // immediately.
        if (context instanceof OnMainActivityFragmentListener) {
            mListener = (OnMainActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRegistrationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes a server answer that arrives after detach skip the
        // navigation call.
        mListener = null;
    }



    /**
     * Each entry is expected to have "district" and "postoffice" strings. An entry missing either
     * is logged and skipped. A repeated district is added to cities twice, while its cityArea
     * value is replaced.
     */
    public void setCityArea(JSONArray data) {
        Log.d(TAG,"RegistrationFragment setCityArea");
        for (int i = 0; i <data.length() ; i++) {
            try {
                JSONObject jsonObject = data.getJSONObject(i);
                cities.add(jsonObject.getString("district"));
                cityArea.put(jsonObject.getString("district"),jsonObject.getString("postoffice"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG,cityArea.toString());
    }


}
