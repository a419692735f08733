/*
 * Runs the screen for one SIP voice call, either an outgoing call or an incoming one, based on the
 * CALL_INTENT_ACTION and CALL_INTENT_EXTRA extras of its intent. onCreate binds the views and,
 * once the call permission is held, runs setupUI and then incommingAction; later call events such
 * as connected, busy or bye arrive through onNewIntent and take the same incommingAction path. The
 * live call is shared with the SIP layer through SIPSessionHandler's static
 * RUNNING_CALL_DIALOUGE_ID and CALL_DIALOUGE_LIST, which the buttons and handlers read, send
 * packets for and clear. Every way of ending the call goes through closeActivityWithDelay or
 * closeActivityZeroBalance, which record the call through saveNewCallToLocalDB and hand control
 * back to MainActivity.
 */
package com.solveno.boomtalk;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.sipmanager.packet.CallDialouge;
import com.solveno.sipmanager.services.SIPUDPSenderService;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.IndependentBgService;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so that onResume can register this activity itself for proximity
 * readings.
 */
public class CallActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Also serves as the wake lock tag in onCreate.
     */
    private String TAG = "CallActivity__Log:";

    private String action = "";
    /**
     * Raw CALL_INTENT_EXTRA that setupUI stores. For an incoming call it is pipe-separated: field
     * 0 is read as the name, field 2 as the image name and field 3 as the gender, while field 1 is
     * only logged.
     */
    private String extra = "";
    /**
     * Call-history record that is built up during the call (type, date, callStartTime,
     * callEndTime) and written out by saveNewCallToLocalDB. The incoming and outgoing branches
     * each replace it with a new object.
     */
    private JSONObject item = new JSONObject();

    /**
     * Request code that onRequestPermissionsResult must see before it continues the deferred
     * setup.
     */
    private int callPermission = 33;
    /**
     * Makes both close methods act once only. Cancel, reject, bye, a remote end and the talk-time
     * expiry can each call them, and a second call must not save the call again or start
     * MainActivity again.
     */
    private boolean closingApp = false;

    private View call_connected, call_incomming;
    private ImageView call_img, call_cancel, call_receive, call_reject, call_bye, call_speaker, call_speaker_off, call_dialpad;
    private TextView call_name, call_state, call_time, call_info;
    private View call_input_area;
    private EditText call_input;

    /**
     * Set only in the CALL_INTENT_CONNECTED branch. It gates both the talk-time deduction in
     * saveNewCallToLocalDB and the expiry runnable.
     */
    private boolean isCallConnected = false;

    /**
     * -1 means the time has not been recorded. A duration is computed only when both values have
     * been set.
     */
    private long call_start_time = -1, call_stop_time = -1;

    /**
     * soft_pin_number of the outgoing callee, reused by every retry INVITE.
     */
    private String toNumber;

    /**
     * Static, so every instance shares it. onCreate resets it to true and closeActivityWithDelay
     * sets it to false, so retry runnables still pending when the screen closes send nothing.
     */
    private static boolean retry_user = true;

    /**
     * Counts the retries made after "user unavailable" replies for this screen instance.
     */
    private int user_retry_count = 0;

    /**
     * Changed to MAIN_ACTIVITY_CALL_SIM once retries are used up, so the delayed close passes the
     * dialled number to MainActivity. Otherwise MainActivity is opened only when it is not already
     * running.
     */
    private String mainactivityaction = "MAIN_ACTIVITY_FROM_CALLPAGE";

    /**
     * Base time from SystemClock.elapsedRealtime, which changes to the wall clock do not affect.
     */
    private long mStartTime = 0L;
    private Handler mHandler = new Handler();
    /**
     * Updates the on-screen duration and then re-posts itself every second until stopTimer removes
     * it.
     */
    private Runnable mTickExecutor = new Runnable() {
        @Override
        public void run() {
            tick();
            mHandler.postDelayed(mTickExecutor,1000);
        }
    };

    /**
     * Carries the single delayed runnable that ends a connected call when the remaining talk time
     * runs out.
     */
    private Handler durationHandler = new Handler();
    private Runnable durationHandlerkExecutor;

    private KeyguardManager keyguardManager;
    private SensorManager mSensorManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * May be null on devices that have no proximity sensor.
     */
    private Sensor mProximity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"enter onCreate()");
        super.onCreate(savedInstanceState);
        // The talk-time expiry runnable reads this flag so that it does nothing once this screen
        // has been destroyed.
        Variables.IS_CALL_ACTIVITY_RUNNING = true;

        // The flag is static and may have been left false by an earlier call screen, so it is
        // re-enabled for this call.
        retry_user = true;

        setContentView(R.layout.activity_call);

        mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but not held. onSensorChanged acquires it while something is near, which
        // lets the system switch the screen off.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        boolean isphoneLocked = keyguardManager.inKeyguardRestrictedInputMode();
        // Only on the lock screen do these flags make the call show above the keyguard and wake
        // the display. onDestroy clears them under the same check.
        if (isphoneLocked) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        call_connected = findViewById(R.id.call_connected);
        call_incomming = findViewById(R.id.call_incomming);
        call_img = (ImageView) findViewById(R.id.call_img);
        call_cancel = (ImageView) findViewById(R.id.call_cancel);
        call_receive = (ImageView) findViewById(R.id.call_receive);
        call_reject = (ImageView) findViewById(R.id.call_reject);
        call_bye = (ImageView) findViewById(R.id.call_bye);
        call_name = (TextView) findViewById(R.id.call_name);
        call_state = (TextView) findViewById(R.id.call_state);
        call_time = (TextView) findViewById(R.id.call_time);
        call_speaker = (ImageView) findViewById(R.id.call_speaker);
        call_speaker_off = (ImageView) findViewById(R.id.call_speaker_off);
        call_dialpad = (ImageView) findViewById(R.id.call_dialpad);
        call_input_area = findViewById(R.id.call_input_area);
        call_input = (EditText) findViewById(R.id.call_input);
        call_info = (TextView) findViewById(R.id.call_info);
        // When this reports false, setup is deferred to onRequestPermissionsResult with the same
        // request code, which then runs the same two calls.
        if(GeneralFunctions.takePermissionCall(this, callPermission)) {
            // setupUI must run first because the incoming branch of incommingAction parses the
            // extra field that setupUI stores.
            setupUI(getIntent());
            incommingAction(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG,"enter onNewIntent()");
        super.onNewIntent(intent);
        // Only the action is processed. setupUI is not run again, so extra keeps the value from
        // the first intent.
        incommingAction(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the screen is in the foreground and removed again
        // in onPause.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {

        Log.d(TAG,"enter onDestroy()");
        Variables.IS_CALL_ACTIVITY_RUNNING = false;

        // Stops the duration ticks, which would otherwise keep posting to a destroyed screen.
        stopTimer();
        // A talk-time hang-up still pending must not act on the next call's screen.
        durationHandler.removeCallbacks(durationHandlerkExecutor);

        // Stops ringing, ringback and audio on any dialogue still marked as running, so that no
        // sound outlives the screen.
        if (SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID != null) {
            CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
            calldialouge.stopRinging();
            calldialouge.stopRingbackTone();
            calldialouge.stopAudioCall();
        }

        // Mirrors onCreate: the lock-screen flags are cleared only when the device is still
        // locked.
        boolean isphoneLocked = keyguardManager.inKeyguardRestrictedInputMode();
        if (isphoneLocked) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // Releases the proximity wake lock if the screen is destroyed while it is held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }


        super.onDestroy();
    }

    ///////////////////////////////// Other Event /////////////////////////////////

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back only hides an open dialpad input and never
        // leaves the call screen.
        if (call_input_area.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            call_input_area.clearFocus();
            imm.hideSoftInputFromWindow(call_input_area.getWindowToken(), 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call_input_area.setVisibility(View.GONE);
                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        boolean isGranted = true;
        // Stops at the first denied permission. A single denial shows the toast and the setup
        // stays deferred.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, permission + "<==>" + grantResult + "<==>[PERMISSION_DENIED]");
                isGranted = false;
                break;
            }
            Log.d(TAG, permission + "<==>" + grantResult + "<==>[PERMISSION_GRANTED]");
        }

        if (isGranted) {
            // Results for any other request code are ignored even when every permission was
            // granted.
            if (requestCode == callPermission) {
                // Action after permission //
                setupUI(getIntent());
                incommingAction(getIntent());
            }
        } else {
            Toast.makeText(this, R.string.allow_permissions, Toast.LENGTH_LONG).show();
        }
    }

    // Turns the screen off while the proximity sensor reports something near, and back on when far
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            Log.d(TAG, "sensorEvent values : " + sensorEvent.values[0]);
            // A reading of exactly 0 counts as near; every other value counts as far.
            if (sensorEvent.values[0] == 0) {

                Log.d(TAG, "Near....");

                // The keep-on and turn-on flags are removed so that the proximity wake lock can
                // switch the display off.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }

            } else {

                Log.d(TAG, "Far.....");

                // The wake lock is released before the flags are restored, so the display comes
                // back on and stays on.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    ///////////////////////////////// Other Function /////////////////////////////////

    private void closeActivityWithDelay() {
        String toUserNum = "";
        // Set before the guard so that a retry INVITE still pending from the unavailable path is
        // suppressed.
        retry_user = false;
        // The stop time is taken on every call, but the record is saved only on the first call,
        // which closingApp guards.
        call_stop_time = System.currentTimeMillis();
        if (!closingApp) {
            closingApp = true;
            try {
                item.put("callEndTime", "" + call_stop_time);
                // A record without msisdn throws here, which leaves toUserNum as an empty string
                // after callEndTime has been stored.
                toUserNum = item.getString("msisdn");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Saved at once rather than after the delay, so the call is recorded even if the
            // screen goes away during the wait.
            saveNewCallToLocalDB();

            Handler mTimerHandler = new Handler();
            final String finalToUserNum = toUserNum;
            // The 2-second wait keeps the final status text on screen before the activity
            // finishes.
            mTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainactivityaction == "MAIN_ACTIVITY_CALL_SIM") {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("MAIN_ACTIVITY_ACTION", mainactivityaction);
                        i.putExtra("MAIN_ACTIVITY_EXTRA", finalToUserNum);
                        startActivity(i);
                    } else {
                        // MainActivity is started only when it is not already running, so no
                        // second copy is created on top of the one the user came from.
                        if(!GeneralFunctions.isActivityRunning(CallActivity.this, MainActivity.class)) {
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_FROM_LOGIN");
                            i.putExtra("MAIN_ACTIVITY_EXTRA", "");
                            startActivity(i);
                        }
                    }
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * Same guard and end-time handling as closeActivityWithDelay, but with no delay, and it sends
     * the user to top-up.
     */
    private void closeActivityZeroBalance() {
        call_stop_time = System.currentTimeMillis();
        if (!closingApp) {
            closingApp = true;
            try {
                item.put("callEndTime", "" + call_stop_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveNewCallToLocalDB();
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_GO_TO_TOPUP");
            i.putExtra("MAIN_ACTIVITY_EXTRA", "");
            startActivity(i);

            finish();
        }
    }

    private void incommingAction(Intent intent) {

        // The indicator selects the branch. An indicator that matches no branch does nothing.
        String indicator = intent.getStringExtra("CALL_INTENT_ACTION");
        String value = intent.getStringExtra("CALL_INTENT_EXTRA");
        Log.d(TAG, "indicator :" + indicator + "|" + value);

        if (indicator.equals("CALL_INTENT_USER_UNAVAILABLE")) {

            Log.d(TAG, "CALL_INTENT_USER_UNAVAILABLE");
            // The count starts at 0 and a retry is made while it is at most 3. Four unavailable
            // replies therefore give retries 1 to 4, and the fifth reply closes the screen.
            if (user_retry_count > 3) {
                call_state.setText(getResources().getString(R.string.user_unavailable));
                Log.d(TAG, "Closing activity...");
                mainactivityaction = "MAIN_ACTIVITY_CALL_SIM";
                closeActivityWithDelay();
            } else {
                user_retry_count++;
                Log.d(TAG, "Retry number " + user_retry_count);
                // After 2 seconds a new dialogue with a new call ID becomes the running one and is
                // sent a new INVITE, unless closing has already begun.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (retry_user) {
                            CallDialouge calldialouge = new CallDialouge(getApplicationContext(), toNumber);
                            SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = calldialouge.CallDialougeCallID;
                            SIPSessionHandler.CALL_DIALOUGE_LIST.put(calldialouge.CallDialougeCallID, calldialouge);
                            String invitepacket = calldialouge.get_Invite_packet();
                            SIPUDPSenderService.sendSIPUDPPacket(getApplicationContext(), invitepacket);
                        }
                    }
                }, 2000);

            }
        } else if (indicator.equals("CALL_INTENT_USER_BUSY")) {

            call_state.setText(getResources().getString(R.string.user_busy));
            Log.d(TAG, "Closing activity...");
            closeActivityWithDelay();

        } else if (indicator.equals("CALL_INTENT_CANCEL")) {

            call_state.setText(getResources().getString(R.string.call_cancelled));
            Log.d(TAG, "Closing activity...");

            // The duration ticks stop at once, while the screen itself closes after the delay.
            stopTimer();

            closeActivityWithDelay();

        } else if (indicator.equals("CALL_INTENT_BYE")) {

            call_state.setText(getResources().getString(R.string.call_ended_by_user));
            Log.d(TAG, "Closing activity...");

            stopTimer();

            closeActivityWithDelay();

        } else if (indicator.equals("CALL_INTENT_CONNECTED")) {

            isCallConnected = true;

            // Wall-clock start time. saveNewCallToLocalDB subtracts it from call_stop_time to get
            // the billed duration.
            call_start_time = System.currentTimeMillis();

            call_cancel.setVisibility(View.GONE);
            call_bye.setVisibility(View.VISIBLE);
            call_state.setText(getResources().getString(R.string.call_connected));
            Log.d(TAG, "Call Connected...");

            try {
                Log.d(TAG, "Call Connected item : " + item.toString());
                item.put("callStartTime", "" + call_start_time);
                // An incoming call starts out recorded as missed and is re-labelled as incoming
                // once it connects.
                if (item.getString("type").equals("CALL_HISTORY_MISSED")) {
                    item.put("type", "CALL_HISTORY_INCOMING");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            startTimer();

            // Ends the call once the remaining talk time runs out
            durationHandlerkExecutor = new Runnable() {
                public void run() {
                    // onDestroy removes this runnable. Until then, the activity-running and
                    // connected checks are what stop it from acting after the call has ended.
                    if (Variables.IS_CALL_ACTIVITY_RUNNING && isCallConnected) {
                        CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                        if (calldialouge != null) {
                            calldialouge.cancel_this_call();
                            SIPSessionHandler.CALL_DIALOUGE_LIST.remove(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                            SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
                        }
                        call_state.setText(getResources().getString(R.string.call_cancelled));
                        closeActivityZeroBalance();
                    }
                }
            };

            // The delay is the remaining talk time in seconds times 1000, plus 1 ms. For example,
            // 90 seconds remaining gives 90001 ms, after which the call is cancelled and the
            // screen goes to top-up.
            durationHandler.postDelayed(durationHandlerkExecutor, (Variables.USER_REMAINING_TALK_TIME * 1000) + 1);


        } else if (indicator.equals("CALL_INTENT_INCOMMING")) {
            // Shows the receive/reject panel and hides the in-call controls.
            call_state.setText(getResources().getString(R.string.calling));
            call_incomming.setVisibility(View.VISIBLE);
            call_connected.setVisibility(View.GONE);

            item = new JSONObject();
            // The pipe is escaped because split takes a regular expression, in which a bare |
            // means alternation.
            String[] item_array = extra.split("\\|");
            // At least four fields are needed. With fewer, item stays an empty object and no name
            // or image is shown.
            if (item_array.length > 3) {

                Log.d(TAG, "Call Intent Extra : " + item_array[0] + ", " + item_array[1] + ", " + item_array[2] + ", " + item_array[3]);

                try {
                    item.put("name",item_array[0]);
                    item.put("image_name", item_array[2]);
                    item.put("gender", item_array[3]);
                    item.put("webprofile","");
                    item.put("type", "CALL_HISTORY_MISSED");
                    item.put("date", "" + System.currentTimeMillis());
                    // A start time is recorded at ring time so that a missed call still has one.
                    // Answering the call overwrites it.
                    item.put("callStartTime", "" + System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                call_name.setText(item_array[0]);

                String imagepath = item_array[2];
                // The literal text "null" counts as no image, as does an empty string, and a
                // default avatar is chosen from the gender.
                if (imagepath.equals("null") || imagepath.equals("")) {
                    String gen = item_array[3];
                    // This branch accepts "female" or "2" as the female gender, while the outgoing
                    // branch accepts only "2".
                    if (gen.equals("female") || gen.equals("2")) {
                        call_img.setImageResource(R.drawable.female_default);
                    } else {
                        call_img.setImageResource(R.drawable.male_default);
                    }
                } else {
                    WebImageLoaderService.loadWebImage(this, call_img, Variables.CONTENT_URL + imagepath);
                }
            }

        } else if (indicator.equals("CALL_INTENT_OUTGOING")) {

            call_connected.setVisibility(View.VISIBLE);

            call_state.setText(getResources().getString(R.string.calling));
            try {
                // For outgoing calls the extra is a JSON user object that carries name,
                // soft_pin_number, userid, image_name and gender.
                item = new JSONObject(value);
                item.put("type", "CALL_HISTORY_OUTGOING");
                item.put("date", "" + System.currentTimeMillis());
                call_name.setText(item.getString("name"));
                toNumber = item.getString("soft_pin_number");
                Log.d(TAG, "Calling to number : " + toNumber);
                GeneralFunctions.saveUserLog(this,"CallUser", item.getString("userid"));
                // The dialogue is registered as the running call before the INVITE is sent, so
                // that later events and the buttons can find it by ID.
                CallDialouge calldialouge = new CallDialouge(getApplicationContext(), toNumber);
                SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = calldialouge.CallDialougeCallID;
                SIPSessionHandler.CALL_DIALOUGE_LIST.put(calldialouge.CallDialougeCallID, calldialouge);
                String invitepacket = calldialouge.get_Invite_packet();
                SIPUDPSenderService.sendSIPUDPPacket(getApplicationContext(), invitepacket);
                String img_path = item.getString("image_name");
                if (img_path.equals("null") || img_path.equals("")) {
                    try {
                        if (item.getString("gender").equals("2")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    call_img.setImageResource(R.drawable.female_default);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    call_img.setImageResource(R.drawable.male_default);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    WebImageLoaderService.loadWebImage(this, call_img, Variables.CONTENT_URL + img_path);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void setupUI(Intent intent) {
        // Without both extras the activity finishes, but the listeners below are still attached.
        if (intent.hasExtra("CALL_INTENT_ACTION") && intent.hasExtra("CALL_INTENT_EXTRA")) {
            action = intent.getStringExtra("CALL_INTENT_ACTION");
            extra = intent.getStringExtra("CALL_INTENT_EXTRA");
            Log.d(TAG, "Call Intent Extra : " + extra);
        } else {
            finish();
        }

        // The speaker and speaker-off icons are two views shown one at a time, so each click
        // switches the audio route and swaps which icon is visible.
        call_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Call Intent Speaker On....");
                if (SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID != null) {
                    CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                    calldialouge.speakerOn();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call_speaker.setVisibility(View.GONE);
                        call_speaker_off.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        call_speaker_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Call Intent Speaker Off....");
                if (SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID != null) {
                    CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                    calldialouge.speakerOff();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call_speaker_off.setVisibility(View.GONE);
                        call_speaker.setVisibility(View.VISIBLE);
                    }
                });

            }
        });

        // Hides the keyboard whenever the dialpad input loses focus.
        call_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        call_dialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                // The dialpad toggles: a visible input area is hidden together with the keyboard,
                // and a hidden one is shown and the keyboard is requested for it.
                if (call_input_area.getVisibility() == View.VISIBLE) {
                    call_input_area.clearFocus();
                    imm.hideSoftInputFromWindow(call_input_area.getWindowToken(), 0);
                    call_input_area.setVisibility(View.GONE);
                } else {
                    call_input_area.setVisibility(View.VISIBLE);
                    call_input_area.requestFocus();
                    imm.showSoftInput(call_input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        call_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling removes the running dialogue and clears the running ID, so onDestroy
                // finds no call left to stop.
                CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                if (calldialouge != null) {
                    calldialouge.cancel_this_call();
                    SIPSessionHandler.CALL_DIALOUGE_LIST.remove(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                    SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
                }
                call_state.setText(getResources().getString(R.string.call_cancelled));
                closeActivityWithDelay();
            }
        });

        call_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Answers by sending a 200 OK for the ringing dialogue. Unlike the
                // connected-intent branch, this neither sets isCallConnected nor schedules the
                // talk-time limit.
                CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                if (calldialouge != null) {
                    String invite200ok = calldialouge.get_Invite_200_Ok_Packet();
                    SIPUDPSenderService.sendSIPUDPPacket(getApplicationContext(), invite200ok);

                    call_incomming.setVisibility(View.GONE);
                    call_connected.setVisibility(View.VISIBLE);
                    call_cancel.setVisibility(View.GONE);
                    call_bye.setVisibility(View.VISIBLE);
                    call_state.setText(getResources().getString(R.string.call_connected));
                    Log.d(TAG, "Call Connected...");

                    try {
                        Log.d(TAG, "Call Connected item : " + item.toString());
                        item.put("callStartTime", "" + System.currentTimeMillis());
                        if (item.getString("type").equals("CALL_HISTORY_MISSED")) {
                            item.put("type", "CALL_HISTORY_INCOMING");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The answered call starts on the earpiece route.
                    calldialouge.speakerOff();
                    startTimer();

                }


            }
        });


        call_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                if (calldialouge != null) {
                    calldialouge.stopRinging();
                    // Rejects by sending a 480 Temporarily Unavailable reply once the ringing has
                    // stopped, then drops the dialogue.
                    String tmpUnavailable = calldialouge.get_480_Temporarily_Unavailable_Packet();
                    SIPUDPSenderService.sendSIPUDPPacket(getApplicationContext(), tmpUnavailable);

                    SIPSessionHandler.CALL_DIALOUGE_LIST.remove(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                    SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
                }
                call_state.setText(getResources().getString(R.string.call_rejected));
                closeActivityWithDelay();

            }
        });

        call_bye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timer stops before the BYE is sent, so the displayed duration freezes at the
                // moment of hang-up.
                stopTimer();

                CallDialouge calldialouge = SIPSessionHandler.CALL_DIALOUGE_LIST.get(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                if (calldialouge != null) {
                    calldialouge.stopAudioCall();
                    String byepacket = calldialouge.get_Bye_Packet();
                    SIPUDPSenderService.sendSIPUDPPacket(getApplicationContext(), byepacket);

                    SIPSessionHandler.CALL_DIALOUGE_LIST.remove(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
                    SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID = null;
                }
                call_state.setText(getResources().getString(R.string.call_ended_by_you));
                closeActivityWithDelay();

            }
        });
    }

    private void startTimer() {
        // The timer starts from zero at connect time. The first tick comes one second later, and
        // tick computes the elapsed time from this base.
        mStartTime = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mTickExecutor,1000);
        call_time.setVisibility(View.VISIBLE);
    }

    private void stopTimer() {
        mHandler.removeCallbacks(mTickExecutor);
    }

    private void tick() {
        long time = 0;
        // mStartTime is 0 until startTimer runs, so this check always passes once the timer has
        // started.
        if (mStartTime >= 0) {
            time = SystemClock.elapsedRealtime() - mStartTime;
        }
        // The elapsed time is split into unpadded hours and two-digit minutes and seconds. For
        // example, 3725000 ms gives 1, then 62 % 60 = 2, then 3725 % 60 = 5, shown as 1:02:05.
        int h   = (int)(time /3600000);
        int m = (int)(time /60000) %60;
        int s = (int)(time /1000) %60;
        call_time.setText(h+":"+(m < 10? "0"+m :m)+":"+(s < 10? "0"+s :s));
    }

    private void saveNewCallToLocalDB() {

        Log.d(TAG, "enter saveNewCallToLocalDB");

        // Stays at -1 for calls that are incoming, missed or never connected.
        int callduration = -1;

        try {
            // Talk time is deducted only for outgoing calls that connected and have both
            // timestamps.
            if (item.getString("type").equals("CALL_HISTORY_OUTGOING")) {

                Log.d(TAG,"CALL_HISTORY_OUTGOING");

                if (isCallConnected &&
                        call_stop_time != -1 &&
                        call_start_time != -1) {

                    Log.d(TAG,"Call Is Connected");

                    // Whole seconds rounded down, plus one. For example, a start of 10000 ms and a
                    // stop of 74500 ms give 64500 / 1000 = 64, plus 1 = 65 seconds.
                    callduration = (int) ((call_stop_time - call_start_time) / 1000) + 1;

                    Variables.USER_REMAINING_TALK_TIME -= callduration;

                    // Whole minutes rounded down, so 125 seconds remaining shows 2 minutes.
                    int remainingMin = Variables.USER_REMAINING_TALK_TIME / 60;
                    call_info.setText("You have "+ remainingMin +" minutes remaining");

                    Log.d(TAG,"USER_REMAINING_TALK_TIME "+remainingMin);

                    // The stored subscription JSON is read, its remaining_talktime is replaced
                    // with the new balance, and it is written back.
                    String str = DB.retrieveKey(getApplicationContext(),DB.Table.Common,"DB_KEY_USER_SUBSCRIPTION_INFO");
                    Log.d(TAG,"DB_KEY_USER_SUBSCRIPTION_INFO : "+str);

                    JSONObject usersubscription = new JSONObject(str);

                    usersubscription.put("remaining_talktime",Variables.USER_REMAINING_TALK_TIME);

                    Log.d(TAG, "DB_KEY_USER_SUBSCRIPTION_INFO " + usersubscription.toString());

                    DB.insertOrUpdate(this, DB.Table.Common, new SimpleObject("DB_KEY_USER_SUBSCRIPTION_INFO", usersubscription.toString()));

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final int finalCallduration = callduration;
        // The network lookups and history writes run through IndependentBgService. The runnable
        // reads the activity's item and flags when it runs.
        IndependentBgService.startIndependentAction(this, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject details;
                    // An outgoing record is saved as it is. For other calls, the user's details
                    // are fetched by name and the call fields are copied onto them.
                    if (item.getString("type").equals("CALL_HISTORY_OUTGOING")) {
                        details = item;
                        if (isCallConnected &&
                                call_stop_time != -1 &&
                                call_start_time != -1) {


                            WebServices ws = new WebServices();
                            // Reports the caller's userid, the callee's userid and the rounded
                            // duration in seconds.
                            ws.saveOutgoingCall(Variables.USER_INFO_JSON.getString("userid"),details.getString("userid"), "" + finalCallduration);
                        }
                    } else {
                        WebServices ws = new WebServices();
                        details = ws.getSingleUserDetails(item.getString("name"));
                        // The call fields are copied only when the lookup returned more than one
                        // key.
                        if (details.length() > 1) {
                            details.put("type", item.getString("type"));
                            details.put("date", item.getString("date"));
                            details.put("callStartTime", item.getString("callStartTime"));
                            details.put("callEndTime", item.getString("callEndTime"));
                        }
                    }

                    Log.d(TAG, "new CallHistory : " + details);

                    JSONArray PreArray = new JSONArray();
                    // History is kept per name as a JSON array. A new entry is appended to the
                    // array stored under that name, or starts a new one-element array.
                    String prev = DB.retrieveKey(getApplicationContext(), DB.Table.CallHistory, details.getString("name"));
                    if (prev != null && !prev.equals("")) {
                        PreArray = new JSONArray(prev);
                    }
                    PreArray.put(details);
                    DB.insertOrUpdate(getApplicationContext(), DB.Table.CallHistory, new SimpleObject(details.getString("name"), PreArray.toString()));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

}
