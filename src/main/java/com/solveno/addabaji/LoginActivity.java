/*
 * Runs the entry screen that sends a user either straight to the main screen or through sign-in,
 * sign-up and consent pages. onCreate sets up locale, SDKs, fonts and tracking, requests network
 * and device-ID permissions, and listens for connectivity. The first time the network is
 * confirmed, startApplication loads lookup tables and the database, then either restores a saved
 * user or asks the server for the phone number. Server replies and fragment callbacks all report
 * through indicator strings to onLoginFragmentInteraction, which swaps fragments in one container
 * or opens MainActivity. The current user lives in Variables.USER_INFO_JSON and is saved under
 * DB_USER_INFO_KEY on login or registration success.
 */
package com.solveno.addabaji;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.solveno.boomtalk.NetworkStateReceiver;
import com.solveno.fragments.ConcentFragment;
import com.solveno.fragments.DefaultFragment;
import com.solveno.fragments.ForgetPasswordFragment;
import com.solveno.fragments.LoginPopupFragment;
import com.solveno.fragments.SignUpPasswordPopupPage;
import com.solveno.fragments.SignUpPopupFragment;
import com.solveno.fragments.TermsConditionFragment;
import com.solveno.interfaces.LoginActivityInteractionListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity implements LoginActivityInteractionListener,
        ConcentFragment.ConcentFragmentInteractionListener,
        NetworkStateReceiver.NetworkStateReceiverListener {

    private String TAG = "LoginActivity__Log";
    /**
     * Guards startApplication so it runs once, even though both the permission path and the
     * connectivity receiver can trigger it.
     */
    private boolean isAppStart = false;
    /**
     * Request codes that let onRequestPermissionsResult tell the two permission requests apart.
     */
    private int networkPermission = 22;
    private int imeiPermission = 33;
    private NetworkStateReceiver networkStateReceiver;
    private String internetConnection;

    /**
     * The single loader dialog, which showHideLoader replaces or dismisses.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout is inflated after the locale change.
        GeneralFunctions.setLocale("en", getApplicationContext());
        // A failure in the social SDK setup is only logged, so the screen still opens.
        try {
            // initialize facebook sdk
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_login);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Prompt-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // Starts install tracking with the developer key stored in string resources.
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), getString(R.string.apps_flayer_devid));

        // ask network permission
        if (GeneralFunctions.takePermissionNetwork(this, networkPermission)) {
            // Runs here only when the helper reports the permission as already held. Otherwise
            // onRequestPermissionsResult calls internetCheckMsg after a grant under the same
            // request code.
            internetCheckMsg();
        }

        // ask imei permission
        if (GeneralFunctions.takePermissionIMEI(this, imeiPermission)) {
            // The same split as above: read the device ID now, or after the grant arrives in
            // onRequestPermissionsResult.
            GeneralFunctions.getIMEI(this);
        }

        //Network State Receiver initialize
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        // The receiver calls networkAvailable and networkUnavailable on this activity; it is
        // unregistered in onDestroy.
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));



    }

    //NetworkStateReceiver Implement
    @Override
    public void networkAvailable() {
        Log.d(TAG, "Network connceted");
        // Any call after the first startup does nothing, because of isAppStart.
        startApplication();
    }
    //NetworkStateReceiver
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(networkStateReceiver);
    }
    //NetworkStateReceiver Implement
    @Override
    public void networkUnavailable() {
        // Loss of connection is only logged; the page already shown stays as it is.
        Log.d(TAG, "Network disconncected");
    }



    /**
     * Asks the server, off the main thread and behind a non-cancellable loader, which phone number
     * this device belongs to. A subscribed user goes home via LOGIN_SUCCESS, and a new user goes
     * to the sign-up page. In both cases the number is stored in the user JSON first. An invalid
     * number opens the sign-in page.
     */
    private void getMSISDN() {
        showHideLoader(true, false);
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = (new WebServices()).getUserPhoneNoUsingAPI();
                // Hidden before parsing, so every outcome clears the loader, including a reply
                // without both keys or with another indicator, which does nothing further.
                showHideLoader(false, false);
                try {
                    if (obj.has("indicator") && obj.has("msisdn")) {
                        String indicator = obj.getString("indicator");
                        String msisdn = obj.getString("msisdn");
                        if (indicator.equals("USER_MSISDN_APP_SUB")) {
                            Variables.USER_INFO_JSON.put("msisdn", msisdn);
                            // Called from the worker thread; onLoginFragmentInteraction re-posts
                            // itself to the main thread.
                            LoginActivity.this.onLoginFragmentInteraction("LOGIN_SUCCESS");
                        } else if (indicator.equals("USER_MSISDN_NEW_USER")) {
                            Variables.USER_INFO_JSON.put("msisdn", msisdn);
                            LoginActivity.this.onLoginFragmentInteraction("LOGIN_REGISTRATION");
                        } else if (indicator.equals("USER_MSISDN_NOT_VALID")) {
                            onLoginUpdateUI(new Runnable() {
                                @Override
                                public void run() {
                                    LoginActivity.this.goToSigninPopupPage();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With only the first page left, popping would leave an empty container, so the activity
        // closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy applies the default font configured in onCreate to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isGranted = true;
        // Stops at the first denied permission. An empty results array leaves isGranted true.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, permission + "<==>" + grantResult + "<==>[PERMISSION_GRANTED]");
            } else {
                Log.d(TAG, permission + "<==>" + grantResult + "<==>[PERMISSION_DENIED]");
                isGranted = false;
                break;
            }
        }
        // Only a full grant continues the step that was waiting on that request code; a denial
        // does nothing further here.
        if (isGranted == true) {
            if (requestCode == networkPermission) {
                internetCheckMsg();
            } else if (requestCode == imeiPermission) {
                GeneralFunctions.getIMEI(this);
            }
        }
    }

    /**
     * Central router for indicator strings from fragments, server replies and the consent page.
     * Both success cases save the current user JSON before leaving, so checkAlreadyLogin can
     * restore the session on the next launch. The other cases open a page or start a login check.
     */
    public void onLoginFragmentInteraction(final String indicator) {
        Log.d(TAG, "enter onLoginFragmentInteraction");
        // Server replies arrive on worker threads; the saving and navigation below run on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts the same call to the main thread and returns, so everything below runs
            // exactly once, on the main thread.
            onLoginUpdateUI(new Runnable() {
                public void run() {
                    onLoginFragmentInteraction(indicator);
                }
            });
            return;
        }
        if (indicator.equals("LOGIN_SUCCESS")) {
            DB.insertOrUpdate(this, DB.Table.Common, new SimpleObject("DB_USER_INFO_KEY", Variables.USER_INFO_JSON.toString()));
            goToHomePage();
        } else if (indicator.equals("REGISTRATION_SUCCESS")) {
            DB.insertOrUpdate(this, DB.Table.Common, new SimpleObject("DB_USER_INFO_KEY", Variables.USER_INFO_JSON.toString()));
            goToHomePageFromRegistration();
        } else if (indicator.equals("LOGIN_REGISTRATION")) {
            goToSignUpPopupPage();
        } else if (indicator.equals("SIGNUP_LOGIN")) {
            checkLogin();
        } else if (indicator.equals("SIGNUP_NEXT")) {
            goToSignUpPasswordPopupPage();
        } else if (indicator.equals("LOGIN_FORGET_PASS")) {
            goToForgetPassPage();
        } else if (indicator.equals("GO_TERMS_CONDITION_PAGE")) {
            goToTermsConditionPage();
        } else if (indicator.equals("GO_TO_CONCENT_PAGE")) {
            goToConcentPagePage();
        }
    }

    /**
     * Success finishes registration. A consent refused for low balance and a failed consent both
     * send the user back to the sign-up page. Other indicators are ignored.
     */
    public void onConcentFragmentInteraction(String indicator) {
        if (indicator.equals("CONCENT_SUCCESS")) {
            onLoginFragmentInteraction("REGISTRATION_SUCCESS");
        } else if (indicator.equals("CONCENT_NOT_BALANCE")) {
            onLoginFragmentInteraction("LOGIN_REGISTRATION");
        } else if (indicator.equals("CONCENT_FAILED")) {
            onLoginFragmentInteraction("LOGIN_REGISTRATION");
        }
    }

    public void onLoginUpdateUI(Runnable runnable) {
        Log.d(TAG, "enter onLoginUpdateUI");
        runOnUiThread(runnable);
    }

    //*************Loader************************//
    public void showHideLoader(final boolean show, final boolean cancellabe) {
        onLoginUpdateUI(new Runnable() {
            public void run() {
                if (show == true) {
                    if (progress != null) {
                        try {
                            progress.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    progress = new ProgressDialog(LoginActivity.this);
                    progress.setTitle(getResources().getString(R.string.app_name));
                    progress.setMessage(getResources().getString(R.string.wait_loading));
                    progress.setCancelable(cancellabe);
                    progress.show();
                } else {
                    if (progress != null) {
                        try {
                            progress.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * With no connection only a toast is shown, and startup then waits for the receiver's
     * networkAvailable.
     */
    private void internetCheckMsg() {
        internetConnection = GeneralFunctions.getNetworkConnection(this);
        if (internetConnection.equals("NO_INTERNET")) {
            Toast.makeText(this, "No Internet !!", Toast.LENGTH_LONG).show();
        } else {
            startApplication();
        }
    }

    private void startApplication() {
        // The flag is set before the setup work, so a later call from either trigger skips it.
        if (isAppStart == false) {
            isAppStart = true;
            init(this);
            // Must follow init, which creates the tables this reads.
            checkAlreadyLogin();
            // A resumed session has already opened home and finished this activity.
            if (!isFinishing())
                getMSISDN();
        }
    }

    /**
     * Fills the shared lookup maps in both directions, label to code and code to label, with code
     * 0 for the placeholder entry; for example, Male maps to 1 and 1 maps back to Male. Each call
     * replaces the maps with new ones.
     */
    static void init(Context context) {
        Variables.AGE_GROUP_LIST = new HashMap<>();
        Variables.AGE_GROUP_LIST.put("Age Group", "0");
        Variables.AGE_GROUP_LIST.put("Less than 24", "1");
        Variables.AGE_GROUP_LIST.put("Between 24 to 35", "2");
        Variables.AGE_GROUP_LIST.put("Above 35", "3");

        Variables.AGE_GROUP_LIST2 = new HashMap<>();
        Variables.AGE_GROUP_LIST2.put("0", "Age Group");
        Variables.AGE_GROUP_LIST2.put("1", "Less than 24");
        Variables.AGE_GROUP_LIST2.put("2", "Between 24 to 35");
        Variables.AGE_GROUP_LIST2.put("3", "Above 35");

        Variables.GENDER_LIST = new HashMap<>();
        Variables.GENDER_LIST.put("Gender", "0");
        Variables.GENDER_LIST.put("Male", "1");
        Variables.GENDER_LIST.put("Female", "2");

        Variables.GENDER_LIST2 = new HashMap<String, String>();
        Variables.GENDER_LIST2.put("0", "Gender");
        Variables.GENDER_LIST2.put("1", "Male");
        Variables.GENDER_LIST2.put("2", "Female");

        DB.createAllTables(context);
        GeneralFunctions.getScreenSizeDP(context);
    }

    /**
     * A null or empty stored value means no session, and nothing happens. Valid JSON becomes the
     * current user and opens home. Unreadable JSON is logged, and startApplication goes on to the
     * phone lookup.
     */
    private void checkAlreadyLogin() {
        String userinfo = DB.retrieveKey(this, DB.Table.Common, "DB_USER_INFO_KEY");
        Log.d(TAG, "Userinfo: " + userinfo);
        if (userinfo == null || userinfo.equals("")) {
            Log.d(TAG, "User not logged in");
        } else {
            try {
                Variables.USER_INFO_JSON = new JSONObject(userinfo);
                Log.d(TAG, "JSON UserInfo is : " + Variables.USER_INFO_JSON.toString());
                goToHomePage();
            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.d(TAG, "JSON UserInfo Not Found");
            }
        }
    }

    /**
     * Checks the stored number with the server off the main thread. Each known reply hides the
     * loader and then routes: success goes home, an unknown user goes to the password page, a
     * subscribed but unregistered user goes to sign-up, and a failure shows a toast.
     */
    private void checkLogin() {
        showHideLoader(true, false);
        BackgroundTasks.execute(new Runnable() {
            public void run() {
                try {
                    String mobileno = Variables.USER_INFO_JSON.getString("msisdn");
                    String loginresult = (new WebServices()).checkLogin(mobileno);
                    if (loginresult.equals("LOGIN_SUCCESS")) {
                        showHideLoader(false, false);
                        LoginActivity.this.onLoginFragmentInteraction("LOGIN_SUCCESS");
                    } else if (loginresult.equals("LOGIN_USER_NOT_EXIST")) {
                        showHideLoader(false, false);
                        LoginActivity.this.onLoginFragmentInteraction("SIGNUP_NEXT");
                    } else if (loginresult.equals("LOGIN_FAILED")) {
                        showHideLoader(false, false);
                        onLoginUpdateUI(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, "Failed!", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (loginresult.equals("LOGIN_SUBSCRIBED_NOT_REGISTERED")) {
                        showHideLoader(false, false);
                        LoginActivity.this.onLoginFragmentInteraction("LOGIN_REGISTRATION");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    //******** Fragments ****************//
    private void goToDefaultFragment() {
        DefaultFragment fragment = new DefaultFragment();
        String classname = fragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.login_root_layout, fragment, classname)
                .addToBackStack(classname)
                .commitAllowingStateLoss();
    }

    /**
     * Each page swap replaces whatever is in the login container, tags and names the back-stack
     * entry by class name, and commits allowing state loss. That way a swap triggered after the
     * activity saved its state does not throw.
     */
    private void goToSigninPopupPage() {
        LoginPopupFragment fragment = new LoginPopupFragment();
        String classname = fragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.login_root_layout, fragment, classname)
                .addToBackStack(classname)
                .commitAllowingStateLoss();
    }

    private void goToSignUpPopupPage() {
        SignUpPopupFragment fragment = new SignUpPopupFragment();
        String classname = fragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.login_root_layout, fragment, classname)
                .addToBackStack(classname)
                .commitAllowingStateLoss();
    }

    private void goToSignUpPasswordPopupPage() {
        SignUpPasswordPopupPage fragment = new SignUpPasswordPopupPage();
        String classname = fragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.login_root_layout, fragment, classname)
                .addToBackStack(classname)
                .commitAllowingStateLoss();
    }

    private void goToForgetPassPage() {
        ForgetPasswordFragment fragment = new ForgetPasswordFragment();
        String classname = fragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.login_root_layout, fragment, classname)
                .addToBackStack(classname)
                .commitAllowingStateLoss();
    }

    private void goToTermsConditionPage() {
        TermsConditionFragment fragment = new TermsConditionFragment();
        String classname = fragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.login_root_layout, fragment, classname)
                .addToBackStack(classname)
                .commitAllowingStateLoss();
    }

    private void goToConcentPagePage() {
        ConcentFragment fragment = new ConcentFragment();
        String classname = fragment.getClass().getSimpleName();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.login_root_layout, fragment, classname)
                .addToBackStack(classname)
                .commitAllowingStateLoss();
    }

    //******** intents ****************//
    private void goToHomePage() {
        Intent i = new Intent(this, MainActivity.class);
        // Clears activities above an existing MainActivity; finishing this one keeps back from
        // returning to login.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity receives these extras; the extra value is left empty.
        i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_FROM_LOGIN");
        i.putExtra("MAIN_ACTIVITY_EXTRA", "");
        startActivity(i);
        finish();
    }

    private void goToHomePageFromRegistration() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Differs from goToHomePage only in the action value passed.
        i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_FROM_REGISTRATION");
        i.putExtra("MAIN_ACTIVITY_EXTRA", "");
        startActivity(i);
        finish();
    }
}
