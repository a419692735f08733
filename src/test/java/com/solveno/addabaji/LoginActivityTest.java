/*
 * Robolectric tests drive LoginActivity through its pages (number entry, forgotten password,
 * terms) and check where each path ends: a toast, another fragment in login_root_layout, or
 * MainActivity with Variables.USER_INFO_JSON holding that user. Most tests call start(), which
 * builds a Device, launches the activity and waits for LoginPopupFragment. The Device is kept in a
 * field so the @After method can stop the engine. assertHome checks the handoff: MainActivity
 * exists, its first intent carries the expected action, and LoginActivity is gone.
 */
package com.solveno.addabaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.fragments.ForgetPasswordFragment;
import com.solveno.fragments.LoginFragment;
import com.solveno.fragments.LoginPopupFragment;
import com.solveno.fragments.SignUpPopupFragment;
import com.solveno.fragments.TermsConditionFragment;
import com.solveno.util.DB;
import com.solveno.util.Variables;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by start() or directly by a test; it is still null if a test fails before creating it,
     * so stopEngine checks for null.
     */
    private Device device;

    @After
    public void stopEngine() {
        // a log-in starts the app's engine, whose statics outlive the test
        if (device != null) {
            device.stopEngine();
        }
    }
    /**
     * Set only by start(); the tests that sign in through device.signIn leave it null and never
     * call shown().
     */
    private LoginActivity login;

    @Test
    public void startsOnTheNumberPageWhenTheServerDoesNotKnowTheNumber() {
        start();
        // start() already waited for LoginPopupFragment; this also checks that the mobile field
        // itself is visible.
        assertTrue(login.findViewById(R.id.login_mobile).isShown());
    }

    @Test
    public void numberPageRefusesShortAndNonRobiNumbers() {
        start();
        EditText mobile = (EditText) login.findViewById(R.id.login_mobile);
        // Five digits is too short: the keyboard's Done action runs the same check as the button
        // and gives the mobile_not_valid toast.
        mobile.setText("12345");
        mobile.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.mobile_not_valid), ShadowToast.getTextOfLatestToast());
        // A full number with country code, spaces and dashes gets past the length check but is
        // refused with robi_number_required.
        mobile.setText("+880 17-1234-5678");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.robi_number_required), ShadowToast.getTextOfLatestToast());
        // After both refusals the number page must still be the one shown.
        device.pump();
        assertTrue(shown() instanceof LoginPopupFragment);
    }

    @Test
    public void registeredNumberLogsInToHomeAndKeepsTheSession() throws Exception {
        JSONObject user = Device.newUser("1");
        start();
        ((EditText) login.findViewById(R.id.login_mobile)).setText("0" + user.getString("msisdn").substring(3));
        // The typed number is the msisdn without its first three characters, with "0" in front.
        // For example, "8801812345678" becomes "01812345678".
        login.findViewById(R.id.login_btn).performClick();
        assertHome(user, "MAIN_ACTIVITY_FROM_LOGIN");
        // The session is stored as user JSON under DB_USER_INFO_KEY; it must name the same userid
        // as the one that logged in.
        String session = DB.retrieveKey(device.app, DB.Table.Common, "DB_USER_INFO_KEY");
        assertEquals(user.getString("userid"), new JSONObject(session).getString("userid"));
    }

    @Test
    public void savedSessionOpensHomeWithoutAskingForTheNumber() throws Exception {
        // There is no start() here, so login stays null and the app opens from the session that
        // signIn leaves.
        device = new Device();
        device.signIn(Device.newUser("1"));          // the saved session is resumed at start
        // Each shown dialog's context is unwrapped down to its Activity, and none may belong to
        // LoginActivity, so no login page was put up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // Stops at the first Activity, or at a base context that is not a ContextWrapper;
            // either way the check below fails only for LoginActivity.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            assertFalse(owner instanceof LoginActivity);
        }
    }

    @Test
    public void nicknameLogInRefusesAWrongPassword() throws Exception {
        JSONObject user = Device.newUser("1");
        // A second registered user supplies a nickname that exists, paired below with a password
        // that is not theirs.
        JSONObject other = Device.newUser("2");
        device = new Device();
        // Signing in as user first lets the last assertion show that a failed nickname log-in
        // leaves the current session in place.
        MainActivity main = device.signIn(user);
        // no screen of the app opens this page
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new LoginFragment()).commitNow();
        ((EditText) main.findViewById(R.id.login_nic_name)).setText(other.getString("name"));
        ((EditText) main.findViewById(R.id.login_password)).setText("wrong");
        main.findViewById(R.id.login_next).performClick();
        TextView msg = (TextView) main.findViewById(R.id.login_msg);
        // The reply comes back asynchronously, so this polls until login_msg is visible, for at
        // most 15 seconds.
        assertTrue(device.waitFor(() -> msg.isShown(), 15000));
        assertEquals(main.getString(R.string.namepass_not_matched), msg.getText().toString());
        assertEquals(user.getString("userid"), Variables.USER_INFO_JSON.getString("userid"));
    }

    @Test
    public void forgottenPasswordAsksForTheNumberThenLogsThatNumberIn() throws Exception {
        JSONObject user = Device.newUser("2");
        start();
        login.onLoginFragmentInteraction("LOGIN_FORGET_PASS");      // no screen of the app sends it
        device.pump();
        assertTrue(shown() instanceof ForgetPasswordFragment);
        View confirm = login.findViewById(R.id.forgetpass_confirm);
        // Pressing the phone button with the mobile field empty must give a toast and keep the
        // confirm block hidden.
        login.findViewById(R.id.forgetpass_phone_btn).performClick();
        device.pump();
        assertEquals(login.getString(R.string.pls_enter_mob_no), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirm.getVisibility());

        ((EditText) login.findViewById(R.id.forgetpass_mobile)).setText(user.getString("msisdn").substring(3));
        // The field holds the msisdn without its first three characters, yet the confirm line must
        // show the full msisdn, so the page puts the prefix back.
        login.findViewById(R.id.forgetpass_phone_btn).performClick();
        assertEquals(user.getString("msisdn"), ((TextView) login.findViewById(R.id.forgetpass_mobile_conf)).getText().toString());
        login.findViewById(R.id.forgetpass_yes_btn).performClick();
        assertHome(user, "MAIN_ACTIVITY_FROM_LOGIN");
        // showedToast matches any toast shown so far, not just the latest one; the log-in may have
        // shown later toasts.
        assertTrue(ShadowToast.showedToast(login.getString(R.string.new_pass_sent_to_phone)));
        // The backend's stored password must differ from the one the user was created with, so a
        // new password was issued.
        assertNotEquals(user.getString("password"),
                StandIns.backend.userById(user.getString("userid")).getString("password"));
    }

    @Test
    public void termsLeadToSignUp() {
        start();
        login.onLoginFragmentInteraction("GO_TERMS_CONDITION_PAGE");   // no screen of the app sends it
        device.pump();
        assertTrue(shown() instanceof TermsConditionFragment);
        // Accepting the terms replaces the terms page with SignUpPopupFragment in the same
        // container.
        login.findViewById(R.id.terms_condition_btn).performClick();
        device.pump();
        assertTrue(shown() instanceof SignUpPopupFragment);
    }

    /** Starts the app; the stand-in cannot tell the phone's number, so the number page opens. */
    private void start() {
        device = new Device();
        login = device.launch(LoginActivity.class);
        assertTrue(device.waitFor(() -> shown() instanceof LoginPopupFragment, 15000));
    }

    private Fragment shown() {
        // The fragment now in login_root_layout, or null if there is none; every page check goes
        // through this.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_root_layout);
    }

    private void assertHome(JSONObject user, String action) throws Exception {
        // The log-in request and the start of MainActivity run asynchronously, so this polls for
        // up to 15 seconds.
        assertTrue(device.waitFor(() -> device.activity(MainActivity.class) != null, 15000));
        // the first intent: the IM server's greeting may have followed it
        assertEquals(action, device.firstIntent(MainActivity.class).getStringExtra("MAIN_ACTIVITY_ACTION"));
        // LoginActivity must be gone once home has opened.
        assertNull(device.activity(LoginActivity.class));
        assertEquals(user.getString("userid"), Variables.USER_INFO_JSON.getString("userid"));
    }
}
