/*
 * Callback contract through which fragments report events to their implementer. Most methods pair
 * a payload with an action string that names what happened, so the implementer has to branch on
 * that string. The payload is a JSON object or array, a URI or plain text. Two methods take a
 * Runnable of UI work to run. One toggles a loader and also says whether the user may cancel it.
 * Other methods carry voice-recording buttons and animation parameters.
 */
package com.solveno.interfaces;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONObject;

public interface OnMainActivityFragmentListener {
    void onProfileEditFragmentInteraction(String uri, String value);

    void onProfileViewFragmentInteraction(String uri, JSONObject data);

    void onTopupFragmentInteraction(String uri);

    void onPackageFragmentInteraction(String uri, JSONObject data);

    void onHomeFragmentTabInteraction(String action);

    /**
     * Overload of the single-argument version that also carries a string payload with the action.
     */
    void onHomeFragmentTabInteraction(String action, String data);

    void onRegistrationFragmentInteraction(String action);

    void onLoginFragmentInteraction(String action);

    void onBlockedFragmentInteraction(JSONObject data, String action);

    void onFollowerFragmentInteraction(JSONObject data, String action);

    void onFollowingFragmentInteraction(JSONObject data, String action);

    void onSettingsFragmentInteraction(Uri uri);

    void onCommonListInteraction(JSONObject data, String action);

    void nearbyFragmentInterection();

    void updateApplicationUI(Runnable runnable);

    void onVoiceRecordFragmentInteraction(String filepath, ImageButton recPlay, ImageButton recStop);

    void showHideLoader(boolean show, boolean cancellable);

    void onActivityUpdateUI(Runnable runnable);

    void onHomeFragmentInteraction(JSONObject data, String action);

    void onUserDetailFragmentInteraction(JSONObject data, String action);

    void onAnimationPlay(String imgSrc,View imgView,String path,int frames,int duration);

    void onCallHistoryFragmentInteraction(JSONObject data, String action);

    void onIMHistoryFragmentInteraction(JSONObject data, String action);

    void onCallFragmentInteraction(JSONObject data, String action);

    void onInterestFragmentInteraction(JSONObject user, String action);

    void onNotificationFragmentInteraction(JSONArray data, String action);

    void onSearchFragmentInteraction(String type,JSONObject data);
}
