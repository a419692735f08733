/*
 * Drives a signed-in MainActivity through the notification list under Robolectric, with a fresh
 * Device per test that the teardown stops again. Each test signs a user in and waits until the
 * array stored under DB_KEY_NOTIFICATIONS reaches the expected length. It then raises new notices
 * by calling saveNewFollower through follow. Finally it checks the list adapter, how rows expand
 * and rebind, the system notification posted while the process counts as background, and the
 * screen or intent that each kind of notice opens. The helper expand uses a notice's index in the
 * stored array as its adapter position, so the list must show notices in stored order.
 */
package com.solveno.boomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.fragments.FollowerFragment;
import com.solveno.fragments.NotificationFragment;
import com.solveno.fragments.ProfileEditFragment;
import com.solveno.util.DB;
import com.solveno.util.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The notification list: notices that the IM server sends (an incomplete profile and a missing
 * voice at a first sign-in, a new follower) arrive, are listed, expand, and lead to their pages.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Created anew before each test, so no Device state carries from one test to the next.
     */
    private Device d;

    @Before
    public void setUp() {
        d = new Device();
    }

    @After
    public void tearDown() {
        // BackgroundService sets itself up once per process: stopped, the next sign-in sets it up again
        d.stopEngine();
    }

    @Test
    public void aNewNotificationShowsInTheOpenListAndEachKindLeadsToItsPage() throws Exception {
        JSONObject c = Device.newUser("1");
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        MainActivity m = d.signIn(a);
        // The two stored notices are the sign-in reminders for the incomplete profile and the
        // missing voice; waiting on the store first makes the list's starting count of 2 certain.
        assertTrue(d.waitFor(() -> stored().length() == 2, 10000));
        // Pumping after the menu tap runs the pending main-looper work, so the fragment and its
        // RecyclerView exist before findViewById.
        shadowOf(m).clickMenuItem(R.id.main_menu_notification);
        d.pump();
        RecyclerView list = (RecyclerView) m.findViewById(R.id.notification_recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());

        // The third notice arrives while the list is open; waitFor polls until the adapter grows
        // to 3, and the child count shows all three rows are laid out.
        follow(a, b);
        assertTrue(d.waitFor(() -> list.getAdapter().getItemCount() == 3, 10000));
        assertEquals(3, list.getChildCount());
        // the new notice's row, opened, then used for the first notice (read by now) shows that one
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(2);
        newest.itemView.findViewById(R.id.notification_single_collapse).performClick();
        // Binding must rebuild the row from its data and not from the view: whatever expanded
        // state the reused view holds, it comes back collapsed and in the read color.
        list.getAdapter().onBindViewHolder(newest, 0);
        assertEquals(View.GONE, newest.itemView.findViewById(R.id.notification_single_expand).getVisibility());
        assertEquals(View.VISIBLE, newest.itemView.findViewById(R.id.notification_single_txt).getVisibility());
        assertEquals(m.getColor(R.color.appThemeDarkGray),
                ((TextView) newest.itemView.findViewById(R.id.notification_single_txt)).getCurrentTextColor());
        // Bound back to its own position, so the rows match the data before the next notice
        // arrives.
        list.getAdapter().onBindViewHolder(newest, 2);
        follow(a, c);
        assertTrue(d.waitFor(() -> list.getAdapter().getItemCount() == 4, 10000));
        // expand picks the newest Follower notice, which is c's because c followed last; its text
        // names c.
        View follower = expand(m, "Follower Notification");
        assertTrue(Device.visibleTexts(m).contains(c.getString("name") + " started following you."));
        // Tapping the expanded part opens FollowerFragment, which must list both b and c.
        follower.performClick();
        d.pump();
        assertTrue(shown(m) instanceof FollowerFragment);
        List<String> followers = Device.visibleTexts(m);
        assertTrue(followers.contains(b.getString("name")) && followers.contains(c.getString("name")));

        // Back returns to the list, so the two reminder kinds can be tapped in turn.
        m.onBackPressed();
        d.pump();
        expand(m, "ProfileEdit Notification").performClick();
        d.pump();
        assertTrue(shown(m) instanceof ProfileEditFragment);

        m.onBackPressed();
        d.pump();
        expand(m, "VoiceUpdate Notification").performClick();
        d.pump();
        // The voice reminder opens no fragment; it starts an audio picker, recorded as the last
        // intent in d.external.
        Intent pick = d.external.get(d.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
    }

    @Test
    public void aNotificationInTheBackgroundOpensTheList() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        MainActivity m = d.signIn(a);
        assertTrue(d.waitFor(() -> stored().length() == 2, 10000));
        // Marking the app's process as background importance in the shadow ActivityManager is what
        // the test needs for the follow to post a system notification with id 0.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = d.app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) d.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));

        follow(a, b);
        NotificationManager manager = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = b.getString("name") + " started following you.";
        // Polls until notification 0 exists and its text matches, since it is posted some time
        // after the follow call returns.
        assertTrue(d.waitFor(() -> shadowOf(manager).getNotification(0) != null && text.equals(String.valueOf(
                shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))), 10000));
        // Starting the activity with the notification's saved content intent must show
        // NotificationFragment with the follower notice listed.
        d.start(shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent());
        d.pump();
        assertTrue(shown(m) instanceof NotificationFragment);
        assertTrue(Device.visibleTexts(m).contains(text));
    }

    @Test
    public void notificationsArrivingTogetherShowInTheListOpenedEmpty() throws Exception {
        JSONObject c = Device.newUser("1");
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        // a complete profile with a voice: the sign-in brings no reminders
        new WebServices().saveUpdatedProfileInfo(a.getString("userid"), a.getString("name"), a.getString("gender"), "0", "",
                a.getString("birthdate"), "Dhaka", "Gulshan", "", "0", "0");
        new WebServices().saveUpdatedProfileAudio(a.getString("msisdn"), "audio/voice.mp3");
        MainActivity m = d.signIn(a);
        shadowOf(m).clickMenuItem(R.id.main_menu_notification);
        d.pump();
        // With nothing stored, the empty-state view is shown.
        assertEquals(View.VISIBLE, m.findViewById(R.id.notification_nothing).getVisibility());

        follow(a, b);
        follow(a, c);
        // both are stored before the open list hears of the first
        for (long end = System.currentTimeMillis() + 10000; stored().length() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        RecyclerView list = (RecyclerView) m.findViewById(R.id.notification_recycle_view);
        // The adapter is checked for null before counting, because the list was opened empty.
        assertTrue(d.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000));
        assertEquals(View.GONE, m.findViewById(R.id.notification_nothing).getVisibility());
    }

    /** The follower follows the user, as the follow button on the user's page does. */
    private static void follow(JSONObject user, JSONObject follower) throws JSONException {
        new WebServices().saveNewFollower(user.getString("userid"), user.getString("msisdn"),
                follower.getString("userid"), follower.getString("msisdn"));
    }

    /**
     * Returns the stored array, or an empty one when the value does not parse as a JSON array, so
     * the waits above read a length of 0 until the first notice is stored.
     */
    private JSONArray stored() {
        try {
            return new JSONArray(DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_NOTIFICATIONS"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The fragment now in main_content, used to check which screen a tap opened.
     */
    private static Fragment shown(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Taps the newest row of that kind open; returns its expanded part, which leads on. */
    private View expand(MainActivity m, String type) throws JSONException {
        RecyclerView list = (RecyclerView) m.findViewById(R.id.notification_recycle_view);
        JSONArray all = stored();
        // Walks back from the newest stored notice to the last one of the given type; if no notice
        // has that type, row drops below 0 and getJSONObject throws.
        int row = all.length() - 1;
        while (!all.getJSONObject(row).getString("type").equals(type)) {
            row--;
        }
        // Scrolling and pumping lay the row out, so findViewHolderForAdapterPosition returns a
        // holder and not null.
        list.scrollToPosition(row);
        d.pump();
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        // After the tap, the short text hides, the expanded part shows and the full text is not
        // empty.
        item.findViewById(R.id.notification_single_collapse).performClick();
        View expanded = item.findViewById(R.id.notification_single_expand);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.notification_single_txt).getVisibility());
        assertTrue(((TextView) item.findViewById(R.id.notification_single_txt_full)).getText().length() > 0);
        return expanded;
    }
}
