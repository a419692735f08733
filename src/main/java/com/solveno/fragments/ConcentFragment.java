/*
 * Shows a WebView with the server's consent page for the session user's number and the
 * subscription product. The page's JavaScript gets an "Android" object built from the hosting
 * activity and the listener.
 */
package com.solveno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solveno.addabaji.R;
import com.solveno.util.JavaScriptInterface;
import com.solveno.util.Log;
import com.solveno.util.Variables;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Consent page of sign-up. It loads the billing consent page for the user's number and the chosen
 * product; the page reports the billing answer through JavaScriptInterface.concentCallbackResult.
 */
public class ConcentFragment extends Fragment {

    private String TAG = "ConcentFragment__Log";
    /**
     * Set in onAttach only when the activity implements the interface, so it stays null otherwise.
     * onCreateView runs after onAttach, so the value it passes on is already settled.
     */
    private ConcentFragmentInteractionListener mListener;

    public ConcentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_concent, container, false);
        WebView webView = (WebView) view.findViewById(R.id.concent_webview);
        // Both settings come before loadUrl, because an injected object is visible only to pages
        // loaded after addJavascriptInterface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(getActivity(), mListener), "Android");
        try {
            // Each parameter is URL-encoded. optString gives "" when msisdn is missing, so the
            // request then carries an empty msisdn rather than failing.
            String url = Variables.SERVER_URL + "consent?msisdn="
                    + URLEncoder.encode(Variables.USER_INFO_JSON.optString("msisdn"), "UTF-8")
                    + "&productid=" + URLEncoder.encode(String.valueOf(Variables.SUBSCRIPTION_PRODUCTID), "UTF-8");
            Log.d(TAG, "Consent page: " + url);
            webView.loadUrl(url);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this is not expected to run; if it did, no page would
            // load and the view would stay blank.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConcentFragmentInteractionListener) {
            mListener = (ConcentFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface ConcentFragmentInteractionListener {
        void onConcentFragmentInteraction(String indicator);
    }
}
