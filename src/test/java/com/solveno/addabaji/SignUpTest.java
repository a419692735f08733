/*
 * The tests drive a number the server does not know through LoginActivity's sign-up. Each test
 * instance makes its own msisdn from the clock. toPasswordPage types that number and waits until
 * the temporary password page shows and the backend has recorded a password for it. enterPassword
 * submits a password, and shown() reads login_root_layout. The consent page is played by fetching
 * its result URL and handing the answer to the JavaScript interface registered as "Android".
 */
package com.solveno.addabaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.solveno.Device;
import com.solveno.fragments.ConcentFragment;
import com.solveno.fragments.LoginPopupFragment;
import com.solveno.fragments.SignUpPasswordPopupPage;
import com.solveno.fragments.SignUpPopupFragment;
import com.solveno.util.JavaScriptInterface;
import com.solveno.util.Variables;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandIns;

/** An unknown number: the temporary password, then the sign-up form, registration and the consent page. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private Device device;

    @After
    public void stopEngine() {
        // a log-in starts the app's engine, whose statics outlive the test
        if (device != null) {
            device.stopEngine();
        }
    }
    private LoginActivity login;
    /**
     * "88018" followed by the low eight digits of System.nanoTime(), zero-padded. For example,
     * 123456789012 % 100000000 = 56789012 gives "8801856789012". JUnit builds a new instance for
     * each test, so each test gets its own number.
     */
    private final String msisdn = "88018" + String.format("%08d", System.nanoTime() % 100000000L);

    @Test
    public void temporaryPasswordMustBeTheOneSent() throws Exception {
        toPasswordPage();
        // "0000" is taken to be a wrong password: it gives pass_not_matched, the page stays, and
        // the button is enabled again.
        enterPassword("0000");
        assertTrue(device.waitFor(() -> login.getString(R.string.pass_not_matched).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(shown() instanceof SignUpPasswordPopupPage);
        assertTrue(login.findViewById(R.id.signup_password_btn).isEnabled());

        // The password the backend last issued for this number is accepted.
        enterPassword(StandIns.backend.lastTmpPassword(msisdn));
        assertTrue(device.waitFor(() -> shown() instanceof SignUpPopupFragment, 15000));
        // The accepted temporary password becomes the user's password in Variables.
        assertEquals(StandIns.backend.lastTmpPassword(msisdn), Variables.USER_INFO_JSON.getString("password"));
    }

    @Test
    public void signUpChecksTheFormRegistersAndAnUnpaidConsentReturnsToSignUp() throws Exception {
        toPasswordPage();
        enterPassword(StandIns.backend.lastTmpPassword(msisdn));
        assertTrue(device.waitFor(() -> shown() instanceof SignUpPopupFragment, 15000));
        // Submitting the empty form checks gender first.
        login.findViewById(R.id.signup_btn).performClick();
        device.pump();
        assertEquals(login.getString(R.string.pls_select_gender), ShadowToast.getTextOfLatestToast());

        // Female is stored as gender "2". The spinner positions 7, 3 and 45 below give the
        // birthdate "1995-03-07" checked after registration.
        login.findViewById(R.id.signup_female_icon).performClick();
        ((Spinner) login.findViewById(R.id.date_spinner)).setSelection(7);
        ((Spinner) login.findViewById(R.id.month_spinner)).setSelection(3);
        ((Spinner) login.findViewById(R.id.year_spinner)).setSelection(45);   // 1995
        RecyclerView packages = (RecyclerView) login.findViewById(R.id.signup_package_recycle_view);
        // Packages load asynchronously. The first one is picked, and the consent URL later names
        // it as PKG_DAILY.
        assertTrue(device.waitFor(() -> packages.findViewHolderForAdapterPosition(0) != null, 15000));
        packages.findViewHolderForAdapterPosition(0).itemView.performClick();
        EditText name = (EditText) login.findViewById(R.id.signup_name);
        // The name of an existing user must be refused as taken.
        name.setText(Device.newUser("1").getString("name"));
        login.findViewById(R.id.signup_btn).performClick();
        assertTrue(device.waitFor(() -> login.getString(R.string.nicname_already_exist).equals(ShadowToast.getTextOfLatestToast()), 15000));

        // "new" plus the msisdn without "88018" gives a name as unique as the number.
        name.setText("new" + msisdn.substring(5));
        login.findViewById(R.id.signup_btn).performClick();
        assertTrue(device.waitFor(() -> shown() instanceof ConcentFragment, 15000));
        JSONObject user = StandIns.backend.userById(Variables.USER_INFO_JSON.getString("userid"));
        assertEquals(msisdn, user.getString("msisdn"));
        assertEquals("new" + msisdn.substring(5), user.getString("name"));
        assertEquals("2", user.getString("gender"));
        assertEquals("1995-03-07", user.getString("birthdate"));

        // a WebView runs no script here: the test plays the page, which hands its answer to "Android"
        WebView page = (WebView) login.findViewById(R.id.concent_webview);
        // The consent URL must carry the new msisdn and the chosen product id.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("msisdn=" + msisdn) && url.contains("productid=PKG_DAILY"));
        String answer;
        // The answer is fetched from the same URL with "/consent?" replaced by "/consent/result?",
        // so it keeps the query.
        try (InputStream in = new URL(url.replace("/consent?", "/consent/result?")).openStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ((JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android")).concentCallbackResult(answer);
        // This answer means unpaid. The result is the insufficient balance toast and a return to
        // the sign-up form, with LoginActivity still running and no MainActivity.
        device.pump();
        assertEquals(login.getString(R.string.reg_failed_insufficient_balance), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof SignUpPopupFragment);
        assertFalse(login.isFinishing());
        assertNull(device.activity(MainActivity.class));

        // the number is registered now, unsubscribed: the form's log-in link takes it home
        login.findViewById(R.id.signup_login).performClick();
        // Home opens asynchronously after the log-in link is pressed, so this polls for up to 15
        // seconds.
        assertTrue(device.waitFor(() -> device.activity(MainActivity.class) != null, 15000));
        assertEquals("MAIN_ACTIVITY_FROM_LOGIN", device.firstIntent(MainActivity.class).getStringExtra("MAIN_ACTIVITY_ACTION"));
        assertEquals(user.getString("userid"), Variables.USER_INFO_JSON.getString("userid"));
    }

    /** Starts the app and types a number the server does not know: the temporary password page opens. */
    private void toPasswordPage() {
        device = new Device();
        login = device.launch(LoginActivity.class);
        assertTrue(device.waitFor(() -> shown() instanceof LoginPopupFragment, 15000));
        ((EditText) login.findViewById(R.id.login_mobile)).setText(msisdn);
        login.findViewById(R.id.login_btn).performClick();
        // The page can show before the backend has recorded the password, so the wait also
        // requires that password.
        assertTrue(device.waitFor(() -> shown() instanceof SignUpPasswordPopupPage
                && StandIns.backend.lastTmpPassword(msisdn) != null, 15000));
    }

    private void enterPassword(String password) {
        ((EditText) login.findViewById(R.id.signup_password)).setText(password);
        // Every password attempt goes through the same button, so enterPassword serves both the
        // wrong and the right attempt.
        login.findViewById(R.id.signup_password_btn).performClick();
    }

    private Fragment shown() {
        // The fragment now in login_root_layout, or null if there is none.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_root_layout);
    }
}
