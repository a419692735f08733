/*
 * A bridge object meant to be attached to a WebView, whose @JavascriptInterface methods page
 * script can call. The page can show a toast, read the device ID, and report a subscription result
 * as JSON. That result is turned into a toast and a string event for the fragment listener.
 */
package com.solveno.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solveno.addabaji.R;
import com.solveno.fragments.ConcentFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    Context mContext;
    String TAG = "JavaScript__"+"Log";
    private ConcentFragment.ConcentFragmentInteractionListener mListener;
    Handler handler;
    ProgressDialog dialog;
    /** Instantiate the interface and set the context */
    public JavaScriptInterface(Context c, ConcentFragment.ConcentFragmentInteractionListener listener) {
        mContext = c;
        dialog = new ProgressDialog(mContext);
        mListener = listener;
        dialog.setMessage("Video Loading...");
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor must run on a thread that has one, such as the main thread.
        handler = new Handler();
    }

    @JavascriptInterface
    public void showToast(String toast) {

        // Concatenating with an empty string turns a null argument into the text "null" instead of
        // passing null on.
        Toast.makeText(mContext, ""+toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public String getIMEInumber() {
        Log.i(TAG,"getIMEInumber ");
        // getDeviceId needs the READ_PHONE_STATE permission. It is called twice, once for the log
        // and once for the return value.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        Log.i(TAG,"getIMEInumber "+telephonyManager.getDeviceId());
        return telephonyManager.getDeviceId();
    }

    @JavascriptInterface
    public void concentCallbackResult(String jsonresult) {
        Log.d(TAG,"concentCallbackResult : "+jsonresult);

        try {
            JSONObject concent = new JSONObject(jsonresult);
            // org.json getString coerces numbers to strings, so both {"code":"901"} and
            // {"code":901} give the success toast and "CONCENT_SUCCESS". "902" gives
            // "CONCENT_NOT_BALANCE", and any other code gives "CONCENT_FAILED". A missing code is
            // only logged, and malformed JSON is caught.
            if(concent.has("code")){
                String code = concent.getString("code");
                if(code.equals("901")){
                    Toast.makeText(mContext,R.string.subscription_success, Toast.LENGTH_LONG).show();
                    if(mListener!=null)
                        mListener.onConcentFragmentInteraction("CONCENT_SUCCESS");
                }else if(code.equals("902")){
                    Toast.makeText(mContext, R.string.reg_failed_insufficient_balance, Toast.LENGTH_LONG).show();
                    if(mListener!=null)
                        mListener.onConcentFragmentInteraction("CONCENT_NOT_BALANCE");
                }else{
                    Toast.makeText(mContext,R.string.reg_failed_try, Toast.LENGTH_LONG).show();
                    if(mListener!=null)
                        mListener.onConcentFragmentInteraction("CONCENT_FAILED");
                }
            }else{
                Log.d(TAG,"concentCallbackResult : resultCode not found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
