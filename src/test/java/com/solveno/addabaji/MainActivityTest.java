/*
 * Robolectric tests check MainActivity after sign-in. They cover the start-up effects (SIP
 * binding, subscription and interest data in DB, statics in Variables), tab, back and menu
 * navigation, and user rows in lists. They also cover the location permission flow of the nearby
 * tab, the audio picked for the voice profile, and the intents the activity handles by
 * MAIN_ACTIVITY_ACTION. A fresh Device is built before each test, and after each test its engine
 * is stopped once any open call screen has ended. Most steps use send(), which starts MainActivity
 * again with an action and an extra and then pumps queued work. shown() reads main_content, and
 * row() finds a user's laid-out ViewHolder in a list.
 */
package com.solveno.addabaji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.adapters.CommonRecycleViewAdapter;
import com.solveno.boomtalk.BackgroundService;
import com.solveno.boomtalk.CallActivity;
import com.solveno.boomtalk.SinglechatActivity;
import com.solveno.fragments.FollowingFragment;
import com.solveno.fragments.HomeFragment;
import com.solveno.fragments.IMHistoryFragment;
import com.solveno.fragments.NearbyFragment;
import com.solveno.fragments.NotificationFragment;
import com.solveno.fragments.OnlineCurrentFragment;
import com.solveno.fragments.ProfileEditFragment;
import com.solveno.fragments.ProfileViewFragment;
import com.solveno.fragments.SearchFragment;
import com.solveno.fragments.TopupFragment;
import com.solveno.fragments.UserDetailFragment;
import com.solveno.util.DB;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Device d;
    /**
     * Set by each test through d.signIn.
     */
    private MainActivity m;

    @Before
    public void start() {
        d = new Device();
    }

    /**
     * The service and the call screen keep their state in statics. A dial to an offline user is
     * let end (the SIP server answers busy) before its screen is closed, so no late answer opens
     * it again; then the next test's log-in sets everything up anew.
     */
    @After
    public void stop() {
        // Only when a test left a call screen open.
        Activity call = d.activity(CallActivity.class);
        if (call != null) {
            String busy = call.getString(R.string.user_busy);
            // Waits up to 10 seconds for call_state to read user_busy. The result is ignored, so
            // the screen is finished after the timeout in any case.
            d.waitFor(() -> busy.contentEquals(((TextView) call.findViewById(R.id.call_state)).getText()), 10000);
            call.finish();
        }
        d.stopEngine();
    }

    @Test
    public void startUpRegistersWithSipAndLoadsSubscriptionAndInterests() throws Exception {
        JSONObject me = Device.newUser("1");
        // left from an earlier session in this process
        Variables.IS_SUBSCRIBED = true;
        Variables.USER_REMAINING_TALK_TIME = 600;
        Variables.IS_MAIN_ACTIVITY_VISIBLE = false;
        m = d.signIn(me);
        String pin = me.getString("soft_pin_number");
        // The SIP user id saved in SIPSettings is the user's soft_pin_number.
        assertEquals(pin, DB.retrieveKey(d.app, DB.Table.SIPSettings, "KEY_USER_ID"));
        assertNotNull(d.service(BackgroundService.class));
        // The SIP server must end up holding a binding for that pin.
        assertTrue(d.waitFor(() -> StandIns.sip.bindingOf(pin) != null, 15000));
        // the interest list is fetched last
        assertTrue(d.waitFor(() -> !DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_INTEREST_JSON_LIST").isEmpty(), 5000));
        assertTrue(new JSONArray(DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_INTEREST_JSON_LIST")).length() > 0);
        // A new user is unsubscribed: the statics are cleared, and the stored subscription info
        // has is_subscribed -1.
        assertFalse(Variables.IS_SUBSCRIBED);
        assertEquals(0, Variables.USER_REMAINING_TALK_TIME);
        assertEquals(-1, new JSONObject(DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_USER_SUBSCRIPTION_INFO")).getInt("is_subscribed"));
        assertTrue(Variables.IS_MAIN_ACTIVITY_VISIBLE);

        // CallActivity sends this after every call: the screen stays as it is
        Fragment before = shown();
        // These counts are taken before the intent is delivered again. They show that it changes
        // neither the activity instance, nor the shown fragment, nor the back stack.
        int entries = m.getSupportFragmentManager().getBackStackEntryCount();
        int fragments = m.getSupportFragmentManager().getFragments().size();
        // send starts MainActivity again; assertSame proves the running instance took the intent
        // and no second one was made.
        send("MAIN_ACTIVITY_FROM_LOGIN", "");
        assertSame(m, d.activity(MainActivity.class));
        assertSame(before, shown());
        assertEquals(entries, m.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(fragments, m.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void tabsShowTheirScreensAndBackMarksTheTabAgain() throws Exception {
        m = d.signIn(Device.newUser("1"));
        TabLayout tabs = (TabLayout) m.findViewById(R.id.home_tab_tabs);
        // Indexed by tab position.
        Class<?>[] screens = {HomeFragment.class, FollowingFragment.class, ProfileViewFragment.class, NearbyFragment.class};
        // Visiting 1, 2 and 3 before 0 makes every select a change of tab and ends on Home, with
        // Nearby as the previous screen.
        for (int i : new int[]{1, 2, 3, 0}) {
            tabs.getTabAt(i).select();
            d.pump();
            assertTrue(screens[i].isInstance(shown()));
        }
        // Back from Home returns to Nearby, and tab 3 must be selected again to match the screen.
        m.onBackPressed();
        d.pump();
        assertTrue(shown() instanceof NearbyFragment);
        assertEquals(3, tabs.getSelectedTabPosition());
    }

    @Test
    public void optionsMenuShowsSearchAndFilterOnlyOnHomeAndOpensMenuScreens() throws Exception {
        m = d.signIn(Device.newUser("2"));
        m.onBackPressed();          // from the online list to Home
        d.pump();
        HomeFragment home = (HomeFragment) shown();
        Menu menu = ((Toolbar) m.findViewById(R.id.main_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.main_action_search).isVisible());
        assertTrue(menu.findItem(R.id.main_action_filter).isVisible());
        // The search action opens the search box on Home. The filter action then shows the filter
        // box and hides the search box, so only one box shows at a time.
        menu.performIdentifierAction(R.id.main_action_search, 0);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.home_search_box).getVisibility());
        menu.performIdentifierAction(R.id.main_action_filter, 0);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.home_filter_box).getVisibility());
        assertEquals(View.GONE, home.getView().findViewById(R.id.home_search_box).getVisibility());

        menu.performIdentifierAction(R.id.main_menu_search, 0);
        // The search screen may load before it shows, so this polls for up to 10 seconds. Once it
        // shows, the search action is hidden, because the action is only offered on Home.
        assertTrue(d.waitFor(() -> shown() instanceof SearchFragment, 10000));
        assertFalse(menu.findItem(R.id.main_action_search).isVisible());
        menu.performIdentifierAction(R.id.main_menu_notification, 0);
        d.pump();
        assertTrue(shown() instanceof NotificationFragment);
    }

    @Test
    public void userRowShowsPresenceAndOpensDetailCallAndChat() throws Exception {
        JSONObject other = Device.newUser("2");
        String id = other.getString("userid");
        m = d.signIn(Device.newUser("1"));
        m.onBackPressed();
        // A one-element array lets the lambda store the holder it finds, since a lambda can only
        // capture effectively final locals.
        CommonRecycleViewAdapter.ViewHolder[] row = new CommonRecycleViewAdapter.ViewHolder[1];
        assertTrue(d.waitFor(() -> (row[0] = row(R.id.home_recycle_view, id)) != null, 10000));

        String[][] presence = {{"MAIN_ACTIVITY_NEW_ONLINE_USER", "online"}, {"MAIN_ACTIVITY_NEW_AWAY_USER", "away"},
                {"MAIN_ACTIVITY_OFFLINE_USER", "offline"}};
        // Each presence action with the user's id must set that row's onlineStatus. The row is
        // looked up again each time in case the adapter rebound it.
        for (String[] p : presence) {
            send(p[0], id);
            assertEquals(p[1], row(R.id.home_recycle_view, id).mItem.getString("onlineStatus"));
        }

        // The holder found before the presence changes is clicked to open the user's detail page.
        row[0].itemView.performClick();
        d.pump();
        assertTrue(shown() instanceof UserDetailFragment);
        m.findViewById(R.id.user_detail_call).performClick();
        d.pump();
        Intent call = d.activity(CallActivity.class).getIntent();
        assertEquals("CALL_INTENT_OUTGOING", call.getStringExtra("CALL_INTENT_ACTION"));
        // CALL_INTENT_EXTRA is a JSON string, and its soft_pin_number must be the callee's.
        assertEquals(other.getString("soft_pin_number"), new JSONObject(call.getStringExtra("CALL_INTENT_EXTRA")).getString("soft_pin_number"));
        m.findViewById(R.id.user_detail_im).performClick();
        d.pump();
        // The chat screen gets the other user's JSON in IM_EXTRA_USERINFO.
        assertEquals(id, new JSONObject(d.activity(SinglechatActivity.class).getIntent().getStringExtra("IM_EXTRA_USERINFO")).getString("userid"));
    }

    @Test
    public void nearbyAsksForLocationThenSavesItAndListsUsersNearby() throws Exception {
        JSONObject other = Device.newUser("2");
        // The other user's position is saved before sign-in, 0.001 degrees south and west of the
        // position set below.
        new WebServices().saveCurrentLocation(other.getString("msisdn"), "23.7800", "90.4000");
        JSONObject me = Device.newUser("1");
        m = d.signIn(me);
        // Both location permissions are denied first, so opening Nearby has to request them.
        shadowOf(d.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.7810);
        here.setLongitude(90.4010);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ((TabLayout) m.findViewById(R.id.home_tab_tabs)).getTabAt(3).select();
        d.pump();
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Before the grant nothing has been saved: last_lat is still empty.
        assertEquals("", StandIns.backend.userById(me.getString("userid")).getString("last_lat"));

        shadowOf(d.app).grantPermissions(asked.requestedPermissions);
        // The result is delivered by hand, with every requested permission granted and the same
        // request code.
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        m.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(d.waitFor(() -> row(R.id.nearby_recycle_view, other.optString("userid")) != null, 10000));
        // A latitude of 23.7810 is stored as "23.781", the double's string form, which drops the
        // trailing zero.
        assertEquals("23.781", StandIns.backend.userById(me.getString("userid")).getString("last_lat"));
    }

    @Test
    public void chosenAudioBecomesTheVoiceProfile() throws Exception {
        JSONObject me = Device.newUser("1");
        m = d.signIn(me);
        ((TabLayout) m.findViewById(R.id.home_tab_tabs)).getTabAt(2).select();
        d.pump();
        // Tab 2 shows the profile view, whose edit button opens ProfileEditFragment.
        m.findViewById(R.id.profile_view_edit).performClick();
        d.pump();
        assertTrue(shown() instanceof ProfileEditFragment);
        // d.external collects intents aimed at other apps; it is cleared so that index 0 is the
        // picker.
        d.external.clear();
        m.findViewById(R.id.profile_edit_audio_update).performClick();
        d.pump();
        Intent pick = d.external.get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());

        File voice = File.createTempFile("voice", ".3gp");
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4});
        // Delivers RESULT_OK with the temporary file's URI as the answer to the pick request.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(voice)));
        String updated = m.getString(R.string.main_audio_updated);
        assertTrue(d.waitFor(() -> updated.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The new webprofile must agree in three places: Variables, the backend's user record and
        // the session stored in DB.
        String webprofile = Variables.USER_INFO_JSON.getString("webprofile");
        assertFalse(webprofile.isEmpty());
        assertEquals(webprofile, StandIns.backend.userById(me.getString("userid")).getString("webprofile"));
        assertEquals(webprofile, new JSONObject(DB.retrieveKey(d.app, DB.Table.Common, "DB_USER_INFO_KEY")).getString("webprofile"));
    }

    @Test
    public void notificationsAndServiceIntentsOpenTheirScreens() throws Exception {
        JSONObject other = Device.newUser("2");
        JSONObject me = Device.newUser("1");
        m = d.signIn(me);
        // Only userid and name, the least a notification carries here.
        JSONObject contact = new JSONObject().put("userid", other.getString("userid")).put("name", other.getString("name"));
        JSONObject im = new JSONObject().put("fromUser", contact).put("message", "hi");
        // Two extra forms are tried: "MAIN_ACTIVITY_IM<>" followed by an IM JSON with fromUser,
        // and "MAIN_ACTIVITY_IM|" followed by the contact JSON. Both must open a chat with the
        // other user.
        for (String extra : new String[]{"MAIN_ACTIVITY_IM<>" + im, "MAIN_ACTIVITY_IM|" + contact}) {
            send("MAIN_ACTIVITY_FROM_NOTIFICATION", extra);
            SinglechatActivity chat = d.activity(SinglechatActivity.class);
            assertEquals(other.getString("userid"), new JSONObject(chat.getIntent().getStringExtra("IM_EXTRA_USERINFO")).getString("userid"));
            // The chat is closed and pumped so the next round's lookup finds the newly opened
            // chat.
            chat.finish();
            d.pump();
        }
        send("MAIN_ACTIVITY_FROM_NOTIFICATION", "MAIN_ACTIVITY_IM_HISTORY");
        assertTrue(shown() instanceof IMHistoryFragment);

        // the notices the IM server sends a new user, then one more while the list is open
        assertTrue(d.waitFor(() -> notifications() == 2, 10000));
        // The extra carries an empty JSON object; the page opens listing the two stored notices.
        send("MAIN_ACTIVITY_FROM_NOTIFICATION", "MAIN_ACTIVITY_NOTIFICATION<>{}");
        RecyclerView list = (RecyclerView) m.findViewById(R.id.notification_recycle_view);
        assertTrue(shown() instanceof NotificationFragment);
        assertEquals(2, list.getAdapter().getItemCount());
        // A follower event between the two users adds a notice; the open list must grow to 3
        // without being reopened.
        new WebServices().saveNewFollower(me.getString("userid"), me.getString("name"), other.getString("userid"), other.getString("name"));
        assertTrue(d.waitFor(() -> list.getAdapter().getItemCount() == 3, 10000));

        // The extra is an empty JSON array of online users.
        send("MAIN_ACTIVITY_GO_TO_ONLINE_CURRENT", "[]");
        assertTrue(shown() instanceof OnlineCurrentFragment);
        send("MAIN_ACTIVITY_GO_TO_TOPUP", "");
        assertTrue(shown() instanceof TopupFragment);
        assertEquals(View.VISIBLE, m.findViewById(R.id.topup_text).getVisibility());

        // Cleared so the first dial intent sits at index 0.
        d.external.clear();
        // The extra is the other user's msisdn, but the dial intent must carry their
        // soft_pin_number, so the number is looked up first.
        send("MAIN_ACTIVITY_CALL_SIM", other.getString("msisdn"));
        assertTrue(d.waitFor(() -> !d.external.isEmpty(), 10000));
        assertEquals(Intent.ACTION_DIAL, d.external.get(0).getAction());
        assertEquals("tel:" + other.getString("soft_pin_number"), d.external.get(0).getDataString());
        // An unknown number gives the failed toast and no second dial intent, so the list stays at
        // one.
        send("MAIN_ACTIVITY_CALL_SIM", "8801999999999");
        assertTrue(d.waitFor(() -> m.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, d.external.size());

        // the chat's call button
        contact.put("msisdn", other.getString("msisdn")).put("soft_pin_number", other.getString("soft_pin_number"));
        // The contact JSON, now with msisdn and soft pin, must reach CallActivity unchanged.
        send("MAIN_ACTIVITY_CALL_THIS_USER", contact.toString());
        Intent call = d.activity(CallActivity.class).getIntent();
        assertEquals("CALL_INTENT_OUTGOING", call.getStringExtra("CALL_INTENT_ACTION"));
        assertEquals(contact.toString(), call.getStringExtra("CALL_INTENT_EXTRA"));
    }

    private void send(String action, String extra) {
        // The intent is started from the application context, and Android needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity from outside an activity.
        d.start(new Intent(d.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("MAIN_ACTIVITY_ACTION", action).putExtra("MAIN_ACTIVITY_EXTRA", extra));
        d.pump();
    }

    private Fragment shown() {
        return m.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Counts the stored notices. A null, empty or malformed value counts as 0, so a waitFor on it
     * keeps polling rather than failing.
     */
    private int notifications() {
        String stored = DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_NOTIFICATIONS");
        try {
            return stored == null || stored.isEmpty() ? 0 : new JSONArray(stored).length();
        } catch (JSONException e) {
            return 0;
        }
    }

    /** The laid-out row of that user in the list, or null. */
    private CommonRecycleViewAdapter.ViewHolder row(int listId, String userid) {
        // Returns null while the list or its adapter is missing, so it can be polled before the
        // screen is ready.
        RecyclerView list = (RecyclerView) m.findViewById(listId);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only laid-out rows have a holder; for other positions this gives null and they are
            // skipped.
            CommonRecycleViewAdapter.ViewHolder h = (CommonRecycleViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            if (h != null && h.mItem != null && userid.equals(h.mItem.optString("userid"))) {
                return h;
            }
        }
        return null;
    }
}
