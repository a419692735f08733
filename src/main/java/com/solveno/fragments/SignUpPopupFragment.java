/*
 * Builds the sign-up form of the login flow: a nickname field, a two-way gender toggle,
 * day/month/year spinners and, for users who are not subscribed, a grid of packages loaded in the
 * background. Spinner listeners keep the chosen date parts in fields. The signup button reads
 * these together with which gender label is visible, and shows a toast for the first missing
 * value. A complete form goes to registerThisUser, which writes into the shared
 * Variables.USER_INFO_JSON, asks the server whether the nickname or mobile number is taken, and
 * only when neither is found sends the registration. Every toast and every screen change goes
 * through the host's LoginActivityInteractionListener.
 */
package com.solveno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.solveno.adapters.SignupPackageRecyclerViewAdapter;
import com.solveno.addabaji.R;
import com.solveno.interfaces.LoginActivityInteractionListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpPopupFragment extends Fragment
{
    private String TAG = "SignUpPopup__Log";
    private Context context;
    private EditText nic_name;
    private View signup_male, signup_female, signup_male_icon, signup_female_icon, signup_btn, signup_login, signup_package;
    private Spinner date_spinner, month_spinner, year_spinner;
    private List<String> datelist, monthlist,yearlist,monthNamelist;
    /**
     * Chosen date parts as spinner text. Position 0 leaves the placeholder "Day", "Month" or
     * "Year", which the signup check rejects, and month holds a two-digit number rather than the
     * name shown.
     */
    String date,month,year;
    private LoginActivityInteractionListener mListener;
    /**
     * Refers to the same object as Variables.USER_INFO_JSON, not a copy; its is_subscribed value
     * decides whether the package grid is shown.
     */
    private JSONObject previous_user_info;
    /**
     * -1 means unknown. Only 1 hides the package grid and lifts the need to pick a package in
     * registerThisUser.
     */
    private int userIsSubscribed = -1;
    private RecyclerView recyclerView;
    /**
     * Shown while the availability check runs, and not cancelable so the user cannot dismiss it
     * mid-request.
     */
    private ProgressDialog progress;

    public SignUpPopupFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sign_up_popup, container, false);
        context = view.getContext();
        previous_user_info = Variables.USER_INFO_JSON;
        nic_name = (EditText) view.findViewById(R.id.signup_name);
        signup_male = (View) view.findViewById(R.id.signup_male);
        signup_male_icon = (View) view.findViewById(R.id.signup_male_icon);
        signup_female = (View) view.findViewById(R.id.signup_female);
        signup_female_icon = (View) view.findViewById(R.id.signup_female_icon);
        signup_btn = (View) view.findViewById(R.id.signup_btn);
        signup_login = (View) view.findViewById(R.id.signup_login);

        date_spinner = (Spinner) view.findViewById(R.id.date_spinner);
        month_spinner = (Spinner) view.findViewById(R.id.month_spinner);
        year_spinner = (Spinner) view.findViewById(R.id.year_spinner);

        signup_package = (View) view.findViewById(R.id.signup_package);
        recyclerView = (RecyclerView) view.findViewById(R.id.signup_package_recycle_view);

        progress = new ProgressDialog(context);
        progress.setTitle(getContext().getResources().getString(R.string.app_name));
        progress.setMessage(getContext().getResources().getString(R.string.wait_loading));
        progress.setCancelable(false);



        datelist = new ArrayList<String>();
        monthlist = new ArrayList<String>();
        monthNamelist = new ArrayList<String>();
        yearlist = new ArrayList<String>();

        // Index 0 of each list is a placeholder, so spinner positions line up with values:
        // position 5 in datelist is "05".
        datelist.add(0, "Day");
        for (int i = 1; i < 32; i++)
        {
            datelist.add(String.format("%02d",i));
        }

        monthlist.add(0, "Month");
        // monthlist and monthNamelist share indexes, so the spinner can show "March" at position 3
        // while month stores "03".
        for (int i = 1; i < 13; i++)
        {
            monthlist.add(String.format("%02d",i));
        }

        monthNamelist.add(0, "Month");
        monthNamelist.add(1, "January");
        monthNamelist.add(2, "February");
        monthNamelist.add(3, "March");
        monthNamelist.add(4, "April");
        monthNamelist.add(5, "May");
        monthNamelist.add(6, "June");
        monthNamelist.add(7, "July");
        monthNamelist.add(8, "August");
        monthNamelist.add(9, "September");
        monthNamelist.add(10, "October");
        monthNamelist.add(11, "November");
        monthNamelist.add(12, "December");

        yearlist.add(0, "Year");
        // Years 1951 through 2050, which is one hundred entries after the placeholder.
        for (int i = 1951; i < 2051; i++)
        {
            yearlist.add(i+"");
        }

        ArrayAdapter dadapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, datelist);
        dadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        date_spinner.setAdapter(dadapter);

        date_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
            {
                date = datelist.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        ArrayAdapter madapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, monthNamelist);
        madapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        month_spinner.setAdapter(madapter);

        month_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
            {
                // The spinner shows month names; the two-digit month number at the same index is stored
                month = monthlist.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        ArrayAdapter yadapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, yearlist);
        yadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        year_spinner.setAdapter(yadapter);

        year_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
            {
                year = yearlist.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });


        // Gender is not kept in a field; it is read from which of signup_male and signup_female is
        // visible. Tapping the visible label hides it, which clears the choice.
        signup_male.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signup_male.setVisibility(View.GONE);
            }
        });

        signup_female.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signup_female.setVisibility(View.GONE);
            }
        });

        // After an icon tap only that icon's label is visible, so the signup check sees a single
        // gender.
        signup_male_icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signup_male.setVisibility(View.VISIBLE);
                signup_female.setVisibility(View.GONE);
            }
        });

        signup_female_icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signup_female.setVisibility(View.VISIBLE);
                signup_male.setVisibility(View.GONE);
            }
        });

        signup_login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The host decides where SIGNUP_LOGIN leads.
                if (mListener != null)
                    mListener.onLoginFragmentInteraction("SIGNUP_LOGIN");
            }
        });

        signup_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is closed only when some view in the activity holds focus, and the
                // button's own window token is used to close it.
                View view = getActivity().getCurrentFocus();
                if (view != null)
                {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }


                final String nicname = nic_name.getText().toString();
                // Built before validation. For example, year "1990", month "03" and date "07" give
                // "1990-03-07". It is only sent once no part is a placeholder.
                final String birthdate = year+"-"+month+"-"+date;

                // Checks run in a fixed order: gender, nickname, day, month, year. Only the first
                // failing check shows a toast, and when all pass the trimmed nickname is
                // registered.
                String gender = "Gender";
                if (signup_male.getVisibility() == View.VISIBLE)
                    gender = "Male";
                else  if (signup_female.getVisibility() == View.VISIBLE)
                    gender = "Female";

                if (gender.equals("Gender"))
                {
                    // The toast is handed to the host through onLoginUpdateUI instead of being
                    // shown here; with no listener attached, nothing appears.
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, R.string.pls_select_gender, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (mListener != null)
                        mListener.onLoginUpdateUI(runnable);
                }
                else if ((nicname.trim().equals("")))
                {
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, R.string.pls_give_nickname, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (mListener != null)
                        mListener.onLoginUpdateUI(runnable);
                }
                else if ((date.trim().equals("Day")))
                {
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, R.string.pls_give_date, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (mListener != null)
                        mListener.onLoginUpdateUI(runnable);
                }
                else if ((month.trim().equals("Month")))
                {
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, R.string.pls_give_month, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (mListener != null)
                        mListener.onLoginUpdateUI(runnable);
                }
                else if ((year.trim().equals("Year")))
                {
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, R.string.pls_give_year, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (mListener != null)
                        mListener.onLoginUpdateUI(runnable);
                }
                else
                    registerThisUser(nicname.trim(), gender, birthdate);
            }
        });

        // A missing or unreadable is_subscribed leaves userIsSubscribed at -1, which counts as not
        // subscribed.
        if (previous_user_info.has("is_subscribed"))
        {
            try { userIsSubscribed = previous_user_info.getInt("is_subscribed"); } catch (JSONException e) { e.printStackTrace(); }
        }

        if (userIsSubscribed == 1)
            signup_package.setVisibility(View.GONE);
        else
        {
            // For users who are not subscribed, the active package list is fetched in a task given
            // to BackgroundTasks. The two-column grid is then set up in a runnable handed to the
            // host, and the adapter receives the listener so that it can report through it.
            BackgroundTasks.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    final WebServices webServices = new WebServices();
                    final JSONArray packagelist = webServices.getActivePackageList();

                    Runnable packagebundle = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
                            recyclerView.setAdapter(new SignupPackageRecyclerViewAdapter(packagelist, mListener));
                            recyclerView.setFocusable(false);
                        }
                    };

                    if (mListener != null)
                        mListener.onLoginUpdateUI(packagebundle);
                }
            });
        }

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement LoginActivityInteractionListener; attaching to any
        // other host fails with a RuntimeException.
        if (context instanceof LoginActivityInteractionListener)
            mListener = (LoginActivityInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement LoginActivityInteractionListener");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that callbacks here, which check for null, do nothing once the fragment is
        // detached.
        mListener = null;
    }

    /**
     * Writes the form values into the shared Variables.USER_INFO_JSON, then requires a package
     * unless the user is subscribed; the package id comes from USER_INFO_PACKAGE, and "-1" means
     * none. Otherwise it shows the progress dialog and asks the server whether the nickname or the
     * stored msisdn already exist. Each reply re-enables the button and dismisses the dialog
     * inside a runnable handed to the host.
     */
    private void registerThisUser(String nicname, String gender, String birthdate)
    {
        try
        {
            // Disabled so a second tap cannot start another check; each reply path below enables
            // it again.
            signup_btn.setEnabled(false);
            // The label "Male" or "Female" is mapped through Variables.GENDER_LIST before it is
            // stored.
            Variables.USER_INFO_JSON.put("gender", Variables.GENDER_LIST.get(gender));
            Variables.USER_INFO_JSON.put("name", nicname);
            Variables.USER_INFO_JSON.put("birthdate", birthdate);
            String packageid = "-1";
            if (Variables.USER_INFO_JSON.has("USER_INFO_PACKAGE"))
                packageid = Variables.USER_INFO_JSON.getString("USER_INFO_PACKAGE");
            if (userIsSubscribed != 1 && packageid.equals("-1"))
            {
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(context, R.string.select_package, Toast.LENGTH_LONG).show();
                    }
                };
                if (mListener != null)
                {
                    signup_btn.setEnabled(true);
                    mListener.onLoginUpdateUI(runnable);
                }
            }
            else
            {
                progress.show();
                BackgroundTasks.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            WebServices webServices = new WebServices();
                            String response = webServices.checkNicAndMobile(Variables.USER_INFO_JSON.getString("name"), Variables.USER_INFO_JSON.getString("msisdn"));

                            // Only CHECK_NIC_MOBILE_NOT_FOUND moves on to registration. Each of
                            // the three found replies names what is already taken in a toast.
                            if (response.equals("CHECK_NIC_MOBILE_NOT_FOUND"))
                            {
                                Log.d(TAG, "CHECK_NIC_MOBILE_NOT_FOUND");
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        signup_btn.setEnabled(true);
                                        progress.dismiss();
                                        // Registration starts after this dialog is dismissed;
                                        // registrationServerAction dismisses it again when its own
                                        // request ends.
                                        registerAndLogin();
                                    }
                                };

                                if (mListener != null)
                                    mListener.onLoginUpdateUI(runnable);
                            }
                            else if (response.equals("CHECK_NIC_MOBILE_MOBILE_FOUND"))
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        signup_btn.setEnabled(true);
                                        progress.dismiss();
                                        Toast.makeText(context, R.string.mob_no_already_exist, Toast.LENGTH_LONG).show();
                                    }
                                };

                                if (mListener != null)
                                    mListener.onLoginUpdateUI(runnable);
                            }
                            else if (response.equals("CHECK_NIC_MOBILE_NIC_FOUND"))
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        signup_btn.setEnabled(true);
                                        progress.dismiss();
                                        Toast.makeText(context, R.string.nicname_already_exist, Toast.LENGTH_LONG).show();
                                    }
                                };

                                if (mListener != null)
                                    mListener.onLoginUpdateUI(runnable);
                            }
                            else if (response.equals("CHECK_NIC_MOBILE_BOTH_FOUND"))
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        signup_btn.setEnabled(true);
                                        progress.dismiss();
                                        Toast.makeText(context, R.string.mobno_nickname_already_exist, Toast.LENGTH_LONG).show();
                                    }
                                };

                                if (mListener != null)
                                    mListener.onLoginUpdateUI(runnable);
                            }
                            else
                            {
                                // Any other reply: the check failed, so the form is given back.
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        signup_btn.setEnabled(true);
                                        progress.dismiss();
                                        Toast.makeText(context, R.string.reg_failed_try, Toast.LENGTH_LONG).show();
                                    }
                                };

                                if (mListener != null)
                                    mListener.onLoginUpdateUI(runnable);
                            }
                        }
                        catch (JSONException e) { e.printStackTrace();}
                    }
                });
            }
        }
        catch ( JSONException e){ e.printStackTrace(); }
    }
    /**
     * Reached only from a successful availability check; it logs and starts the registration
     * request.
     */
    private void registerAndLogin()
    {
        Log.d(TAG, "registerAndLogin");
        registrationServerAction();
    }

    /**
     * Sends the registration through WebServices.registerAddabajiUser and turns the reply into a
     * host action. REGISTRATION_NEW leads to GO_TO_CONCENT_PAGE, and REGISTRATION_EXIST or
     * REGISTRATION_SUBSCRIPTION_SUSSCESS leads to LOGIN_SUCCESS. Any other reply gives a failure
     * toast plus LOGIN_REGISTRATION.
     */
    private void registrationServerAction()
    {
        Log.d(TAG, "registrationServerAction");
        BackgroundTasks.execute(new Runnable()
        {
            @Override
            public void run()
            {
                WebServices webServices = new WebServices();
                String response = webServices.registerAddabajiUser();

                if (response.equals("REGISTRATION_NEW"))
                {
                    if (mListener != null)
                        mListener.onLoginFragmentInteraction("GO_TO_CONCENT_PAGE");
                }
                else if (response.equals("REGISTRATION_EXIST"))
                {
                    if (mListener != null)
                        mListener.onLoginFragmentInteraction("LOGIN_SUCCESS");
                }
                else if (response.equals("REGISTRATION_SUBSCRIPTION_SUSSCESS"))
                {
                    if (mListener != null)
                        mListener.onLoginFragmentInteraction("LOGIN_SUCCESS");
                }
                else
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, R.string.reg_failed_try, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (mListener != null)
                    {
                        mListener.onLoginUpdateUI(runnable);
                        mListener.onLoginFragmentInteraction("LOGIN_REGISTRATION");
                    }
                }
                // Dismissed whatever the reply, after the host has been told the outcome.
                progress.dismiss();
            }
        });
    }

}
