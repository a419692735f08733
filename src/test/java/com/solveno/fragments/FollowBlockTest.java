/*
 * Drives the signed-in main screen through Robolectric to check another user's detail page: its
 * fields, its follow button, its block button, and the blocked list reached from the toolbar menu.
 * Most tests sign in a fresh user, go back to the home list, find a row by its name text and tap
 * it. Each action is followed by d.pump(). Where a result comes later, d.waitFor polls for up to
 * ten seconds. Outcomes are checked three ways: the toast and the button's drawable or text, the
 * JSON list the app stores under a DB key, and a direct WebServices query.
 */
package com.solveno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.util.DB;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A user's page and what it offers: follow and unfollow, block and unblock, and the blocked list. */
@RunWith(RobolectricTestRunner.class)
public class FollowBlockTest {
    /**
     * The Device for the current test. It is built anew in start and stopped in stop, so each test
     * gets its own.
     */
    private Device d;
    private MainActivity m;
    /**
     * The user who signs in. It is made in start before any other user, and each test creates the
     * other users it needs itself.
     */
    private JSONObject me;

    @Before
    public void start() {
        d = new Device();
        // a new process starts without the lists an earlier session fetched
        Variables.FOLLOWING_LIST = null;
        Variables.BLOCKED_LIST = null;
        me = Device.newUser("1");
    }

    @After
    public void stop() {
        d.stopEngine();
    }

    @Test
    public void rowPictureOpensTheUsersPage() throws Exception {
        m = d.signIn(me);
        m.onBackPressed();          // from the online list to Home
        d.pump();
        openPage("Rumi");
        assertEquals("Rumi", text(R.id.user_detail_name));
        // The age is matched as any run of digits so the assertion fixes no value. The line break
        // is the platform separator, taken from System.lineSeparator().
        assertTrue(text(R.id.user_detail_info).matches("Female; \\d+ years;" + System.lineSeparator() + "Gulshan,Dhaka"));
        assertEquals("Songs in the evening", text(R.id.user_detail_about));
        List<String> texts = Device.visibleTexts(m);
        // Interests are found among all visible texts of the activity, so only their presence is
        // checked, not their order or place.
        assertTrue(texts.contains("Music") && texts.contains("Travel"));
    }

    @Test
    public void followThenUnfollowFromTheUsersPage() throws Exception {
        JSONObject other = Device.newUser("2");
        m = d.signIn(me);
        m.onBackPressed();
        d.pump();
        openPage(other.getString("name"));
        ImageView friend = m.findViewById(R.id.user_detail_profile_addfrnd);
        // The test clicks only once the button is enabled, so the click lands after the page has
        // set its follow state. The add icon then shows the user is not yet followed.
        assertTrue(d.waitFor(friend::isEnabled, 10000));
        assertEquals(R.drawable.icon_friend_add, shadowOf(friend.getDrawable()).getCreatedFromResId());
        friend.performClick();
        d.pump();
        assertEquals(m.getString(R.string.added_to_friendlist), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_friend_delete, shadowOf(friend.getDrawable()).getCreatedFromResId());
        // The following list appears under this key only after the server call, so its arrival is
        // polled rather than asserted at once.
        assertTrue(d.waitFor(() -> stored("DB_KEY_USER_JSON_LIST", other), 10000));
        // The server is queried directly. Entry 0 must be the new friend, since the signed-in user
        // followed nobody before.
        assertEquals(other.getString("userid"), new WebServices().getFollowingList().getJSONObject(0).getString("userid"));

        // the page opened again knows the friend from the following list
        m.onBackPressed();
        d.pump();
        openPage(other.getString("name"));
        ImageView again = m.findViewById(R.id.user_detail_profile_addfrnd);
        // Both conditions are awaited together so the click comes only after the reopened page
        // shows the followed state.
        assertTrue(d.waitFor(() -> again.isEnabled()
                && shadowOf(again.getDrawable()).getCreatedFromResId() == R.drawable.icon_friend_delete, 10000));
        again.performClick();
        d.pump();
        assertEquals(m.getString(R.string.remove_from_friendlist), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_friend_add, shadowOf(again.getDrawable()).getCreatedFromResId());
        assertTrue(d.waitFor(() -> !stored("DB_KEY_USER_JSON_LIST", other), 10000));
        // Zero entries shows that the unfollow reached the server, not only the list stored on the
        // device.
        assertEquals(0, new WebServices().getFollowingList().length());
    }

    @Test
    public void blockedUserDropsOutOfBothHomeListsAndIsUnblockedFromTheirPage() throws Exception {
        JSONObject other = Device.newUser("2");
        m = d.signIn(me);
        m.onBackPressed();
        d.pump();
        openPage(other.getString("name"));
        TextView block = m.findViewById(R.id.user_detail_profile_block);
        assertTrue(d.waitFor(block::isEnabled, 10000));
        block.performClick();
        d.pump();
        assertEquals(m.getString(R.string.successfully_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(m.getString(R.string.unblock_user), block.getText().toString());
        // Like the following list, the blocked list is stored only after the server answers, hence
        // the poll.
        assertTrue(d.waitFor(() -> stored("DB_KEY_BLOCK_JSON_LIST", other), 10000));

        // Home is fetched again without them, and they no longer find me either
        m.onBackPressed();
        // homeCount is 0 while the home list or its adapter is missing, so this waits until Home
        // has rows again after going back.
        assertTrue(d.waitFor(() -> homeCount() > 0, 10000));
        assertFalse(homeNames().contains(other.getString("name")));
        // The search is run for my name with the blocked user's id, and it must return nothing.
        // The block hides me from them as well.
        assertEquals(0, new WebServices().getHomeSearchResult(me.getString("name"), other.getString("userid")).length());

        // the blocked list leads to their page, which offers to unblock
        menu(R.id.main_menu_blocked);
        // A one-element array lets the lambda hand the found row out, since a lambda can capture
        // only effectively final locals.
        View[] row = new View[1];
        // optString is used because getString throws the checked JSONException, which cannot be
        // thrown from inside this lambda.
        assertTrue(d.waitFor(() -> (row[0] = blockedRow(other.optString("name"))) != null, 10000));
        row[0].performClick();
        d.pump();
        TextView unblock = m.findViewById(R.id.user_detail_profile_block);
        assertTrue(d.waitFor(() -> unblock.isEnabled() && unblock.getText().toString().equals(m.getString(R.string.unblock_user)), 10000));
        unblock.performClick();
        d.pump();
        assertEquals(m.getString(R.string.successfully_unblocked), ShadowToast.getTextOfLatestToast());
        assertEquals(m.getString(R.string.block_user), unblock.getText().toString());
        assertTrue(d.waitFor(() -> !stored("DB_KEY_BLOCK_JSON_LIST", other), 10000));
        assertEquals(0, new WebServices().getBlockedList().length());
        // After the unblock, the same search finds me again: exactly one result.
        assertEquals(1, new WebServices().getHomeSearchResult(me.getString("name"), other.getString("userid")).length());
    }

    @Test
    public void blockedListUnblocksARow() throws Exception {
        JSONObject other = Device.newUser("2");
        JSONObject third = Device.newUser("1");
        // Both blocks are saved on the server before sign-in. The later assertions show that me,
        // the second pair, is the one whose blocked list holds other and third.
        new WebServices().saveNewBlocker(other.getString("userid"), other.getString("msisdn"), me.getString("userid"), me.getString("msisdn"));
        new WebServices().saveNewBlocker(third.getString("userid"), third.getString("msisdn"), me.getString("userid"), me.getString("msisdn"));
        m = d.signIn(me);
        // This waits until the stored home list is a non-empty JSON array ("[{"), so the menu is
        // used only after that fetch has finished.
        assertTrue(d.waitFor(() -> DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_HOME_LIST").startsWith("[{"), 10000));
        menu(R.id.main_menu_blocked);
        assertTrue(shown() instanceof BlockedFragment);
        View[] row = new View[1];
        assertTrue(d.waitFor(() -> (row[0] = blockedRow(other.optString("name"))) != null, 10000));
        RecyclerView blocked = m.findViewById(R.id.blocked_recycle_view);
        // The holder is kept so its row can be bound again after the tap hides it.
        RecyclerView.ViewHolder holder = blocked.getChildViewHolder(row[0]);
        row[0].findViewById(R.id.blocked_single_unbloced).performClick();
        d.pump();
        // The tapped row is hidden right away. The server list is polled separately below.
        assertEquals(View.GONE, row[0].getVisibility());
        assertEquals(m.getString(R.string.successfully_unblocked), ShadowToast.getTextOfLatestToast());
        // Two blocked users before, one after.
        assertTrue(d.waitFor(() -> new WebServices().getBlockedList().length() == 1, 10000));
        // only the other blocked user is left, and the hidden row shows them when used again
        assertEquals(1, blocked.getAdapter().getItemCount());
        assertNull(blockedRow(other.optString("name")));
        blocked.getAdapter().onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, row[0].getVisibility());
        assertEquals(third.getString("name"), ((TextView) row[0].findViewById(R.id.blocked_single_name)).getText().toString());

        // back on Home, which is fetched again, they are listed
        while (m.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            m.onBackPressed();
            d.pump();
        }
        assertTrue(d.waitFor(() -> homeCount() > 0, 10000));
        assertTrue(homeNames().contains(other.getString("name")));
    }

    /**
     * The fragment now in the main content container. The tests check its type to tell which
     * screen is showing.
     */
    private Fragment shown() {
        return m.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private String text(int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    /**
     * Selects a toolbar item by id through the activity's own onOptionsItemSelected, then pumps.
     */
    private void menu(int id) {
        m.onOptionsItemSelected(((Toolbar) m.findViewById(R.id.main_toolbar)).getMenu().findItem(id));
        d.pump();
    }

    /** Whether the list the app keeps under that key holds the user: it is stored after the server call. */
    private boolean stored(String key, JSONObject user) {
        String list = DB.retrieveKey(d.app, DB.Table.Common, key);
        // The userid is wrapped in double quotes so that id 12 does not match inside 123. A null
        // value means nothing is stored yet, and that counts as not stored.
        return list != null && list.contains("\"" + user.optString("userid") + "\"");
    }

    private int homeCount() {
        RecyclerView list = m.findViewById(R.id.home_recycle_view);
        // Returns 0 when the list is not inflated or has no adapter yet, so waitFor can poll it
        // safely while Home is loading.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private List<String> homeNames() {
        List<String> names = new java.util.ArrayList<>();
        // homeCount is read again on each pass, and homeRow pumps between reads.
        for (int i = 0; i < homeCount(); i++) {
            names.add(((TextView) homeRow(i).findViewById(R.id.single_name)).getText().toString());
        }
        return names;
    }

    /**
     * Scrolls row i into view and pumps first, because findViewHolderForAdapterPosition gives null
     * for rows that are not laid out.
     */
    private View homeRow(int i) {
        RecyclerView list = m.findViewById(R.id.home_recycle_view);
        list.scrollToPosition(i);
        d.pump();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Taps the home row of that user, the way to their page. */
    private void openPage(String name) throws Exception {
        // Rows are scanned top to bottom, and the first exact name match is tapped.
        for (int i = 0; i < homeCount(); i++) {
            View row = homeRow(i);
            if (((TextView) row.findViewById(R.id.single_name)).getText().toString().equals(name)) {
                row.performClick();
                d.pump();
                assertTrue(shown() instanceof UserDetailFragment);
                return;
            }
        }
        // Fails the test when no home row shows that name.
        throw new AssertionError(name + " is not on the home list");
    }

    /**
     * Does the same scan as openPage, but over the blocked list. It returns null when there is no
     * adapter or no match, which waitFor treats as not yet.
     */
    private View blockedRow(String name) {
        RecyclerView list = m.findViewById(R.id.blocked_recycle_view);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            d.pump();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.blocked_single_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }
}
