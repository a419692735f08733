package com.solveno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.boomtalk.BackgroundService;
import com.solveno.util.DB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandIns;

/** Settings, feedback and the FAQ, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Device d = new Device();
    private MainActivity m;
    private JSONObject u;

    /** BackgroundService keeps its set-up flag in a static: stopping it lets the next test's sign-in set up again. */
    @After
    public void stopService() {
        d.stopEngine();
    }

    /**
     * Sign-in happens only while m is null, which is once per test because JUnit makes a new
     * instance for each test method. Later calls just select the toolbar item, then wait up to
     * 5000 ms for a fragment of the asked class in main_content and return it cast to that class.
     */
    private <T extends Fragment> T menu(int item, Class<T> screen) throws Exception {
        if (m == null) {
            u = Device.newUser("2");
            m = d.signIn(u);
        }
        Toolbar bar = (Toolbar) m.findViewById(R.id.main_toolbar);
        m.onOptionsItemSelected(bar.getMenu().findItem(item));
        // Asserting on the wait makes a screen that never appears fail here, instead of
        // screen.cast(null) quietly returning null below.
        assertTrue(d.waitFor(() -> screen.isInstance(m.getSupportFragmentManager().findFragmentById(R.id.main_content)), 5000));
        return screen.cast(m.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }

    @Test
    public void settingsAreRestoredAsSaved() throws Exception {
        menu(R.id.main_menu_settings, SettingsFragment.class);
        m.findViewById(R.id.settings_gender_female).performClick();
        View bar = m.findViewById(R.id.settings_distance);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN, at a third of the bar's width and half its height, is the whole
        // gesture. The text it leaves in settings_distance_to is kept so it can be compared after
        // reopening.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 3f, bar.getHeight() / 2f, 0));
        String distance = ((TextView) m.findViewById(R.id.settings_distance_to)).getText().toString();
        assertNotEquals("5", distance);
        ((Spinner) m.findViewById(R.id.settings_dnd_start)).setSelection(22);   // 10 pm
        d.pump();
        ((Spinner) m.findViewById(R.id.settings_dnd_end)).setSelection(4);     // 2 am
        d.pump();
        m.findViewById(R.id.settings_save).performClick();
        // The saved settings are read straight from the Settings table as JSON. The stored DND end
        // is 2 while the spinner index chosen was 4, so the test expects the saved value, not the
        // raw index.
        JSONObject saved = new JSONObject(DB.retrieveKey(m, DB.Table.Settings, "DB_KEY_USER_SETTINGS"));
        assertEquals(2, saved.getInt("USER_SETTINGS_DND_END"));

        // Going back and opening Settings again through menu() does not sign in again, because m
        // is already set. The checks below then read the reopened screen.
        m.onBackPressed();
        menu(R.id.main_menu_settings, SettingsFragment.class);
        assertTrue(((RadioButton) m.findViewById(R.id.settings_gender_female)).isChecked());
        assertEquals(distance, ((TextView) m.findViewById(R.id.settings_distance_to)).getText().toString());
        assertEquals("10 pm", ((Spinner) m.findViewById(R.id.settings_dnd_start)).getSelectedItem());
        assertEquals("2 am", ((Spinner) m.findViewById(R.id.settings_dnd_end)).getSelectedItem());
    }

    @Test
    public void feedbackIsSentAndTheFieldCleared() throws Exception {
        menu(R.id.main_menu_feedback, FeedbackFragment.class);
        EditText text = (EditText) m.findViewById(R.id.feedback_text);
        text.setText("Calls drop at night");
        m.findViewById(R.id.feedback_submit).performClick();
        d.pump();
        // The toast is compared with the string resource, so this check does not depend on the
        // wording of the message.
        assertEquals(m.getString(R.string.user_feedback_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("", text.getText().toString());
        assertTrue(d.waitFor(() -> StandIns.backend.feedbackOf(u.optString("userid"))
                .equals(Collections.singletonList("Calls drop at night")), 10000));
    }

    @Test
    public void faqLinksToThePrivacyPolicy() throws Exception {
        menu(R.id.main_menu_faq, FAQFragment.class);
        TextView link = (TextView) m.findViewById(R.id.textview_privacy_link);
        // The spans are taken from the link's text before clicking, and clicking the first URLSpan
        // is what fires the intent checked below.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        assertEquals("Please click here to see privacy and policy", link.getText().toString());
        spans[0].onClick(link);
        d.pump();
        // Only the most recently recorded external intent is checked, so intents recorded earlier
        // in the test cannot satisfy the assertions.
        Intent view = d.external.get(d.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://api.sample-host.example/app/privacypolicy", view.getDataString());
    }
}
