/*
 * Checks the people lists of the main screen against what the server returns: the home list and
 * its loading of more rows, the search box and its saved terms, the gender and age filter, the
 * advanced search page and its place suggestions, the nearby tab fed a fixed GPS location, and the
 * friends and followers lists. Each test signs in a new user and moves around with the toolbar
 * menu, the tabs or the back key. It reads row names by scrolling each position into view.
 * dragAtTheEnd and touch build a drag from MotionEvents that share one down time; the tests use
 * this drag to ask a list for its next rows.
 */
package com.solveno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The people lists of the main screen: home and its paging, name search, filter, advanced search, nearby, friends, followers. */
@RunWith(RobolectricTestRunner.class)
public class PeopleListsTest {
    /**
     * Built anew for each test and stopped after it.
     */
    private Device d;
    private MainActivity m;

    @Before
    public void start() {
        d = new Device();
        // a new process starts without the lists an earlier session fetched
        Variables.FOLLOWING_LIST = null;
        Variables.BLOCKED_LIST = null;
    }

    @After
    public void stop() {
        d.stopEngine();
    }

    @Test
    public void homeListShowsOthersAndLoadsNewcomersWhenDraggedAtTheEnd() throws Exception {
        JSONObject me = Device.newUser("1");
        m = d.signIn(me);
        // The stored home list must be longer than "[]" (two characters) before the newcomer is
        // made, so the newcomer is missing from the first fetch.
        assertTrue(d.waitFor(() -> DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_HOME_LIST").length() > 2, 10000));
        JSONObject newcomer = Device.newUser("2");
        m.onBackPressed();          // from the online list to Home
        d.pump();
        RecyclerView list = m.findViewById(R.id.home_recycle_view);
        int before = list.getAdapter().getItemCount();
        List<String> names = names(R.id.home_recycle_view);
        assertTrue(names.containsAll(Arrays.asList("Rumi", "Tanvir", "Mitu")));
        // The signed-in user is never on their own home list.
        assertFalse(names.contains(me.getString("name")));
        assertFalse(names.contains(newcomer.getString("name")));

        // Dragging past the last row fetches more. Exactly one more row is expected, because only
        // the newcomer joined since the first fetch.
        dragAtTheEnd(list);
        assertTrue(d.waitFor(() -> list.getAdapter().getItemCount() == before + 1, 10000));
        assertTrue(names(R.id.home_recycle_view).contains(newcomer.getString("name")));
    }

    @Test
    public void searchByNameListsTheMatchingUser() throws Exception {
        JSONObject other = Device.newUser("2");
        m = d.signIn(Device.newUser("1"));
        m.onBackPressed();
        d.pump();
        // Opens the search box over the home list.
        menu(R.id.main_action_search);
        ((TextView) m.findViewById(R.id.home_search_input)).setText(other.getString("name"));
        // The icon starts the search. The unique name then leaves exactly one row.
        m.findViewById(R.id.home_search_icon).performClick();
        RecyclerView list = m.findViewById(R.id.home_recycle_view);
        assertTrue(d.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        assertEquals(Collections.singletonList(other.getString("name")), names(R.id.home_recycle_view));

        // the found row has no presence yet; when they go offline it shows them offline
        RecyclerView.ViewHolder found = list.findViewHolderForAdapterPosition(0);
        ImageView dot = found.itemView.findViewById(R.id.single_online);
        assertEquals(View.GONE, dot.getVisibility());
        // The offline event reaches MainActivity as a new intent whose extras carry the action and
        // the user's id.
        d.start(new Intent(d.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_OFFLINE_USER").putExtra("MAIN_ACTIVITY_EXTRA", other.getString("userid")));
        d.pump();
        // The holder is bound again by hand so the row's dot is read after the presence change.
        list.getAdapter().onBindViewHolder(found, 0);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(R.drawable.app_user_offline_circle, shadowOf(dot.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchTermsBecomeSuggestionsAndAnEmptyTermRestoresTheHomeList() throws Exception {
        m = d.signIn(Device.newUser("1"));
        m.onBackPressed();
        d.pump();
        RecyclerView list = m.findViewById(R.id.home_recycle_view);
        int all = list.getAdapter().getItemCount();
        menu(R.id.main_action_search);
        AutoCompleteTextView input = m.findViewById(R.id.home_search_input);
        input.setText("Nodi");
        // Done on the keyboard starts the search, as the icon does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(d.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        input.setText("");
        // An empty term brings back every home row counted before the search.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        d.pump();
        assertEquals(all, list.getAdapter().getItemCount());

        // Moving away and back rebuilds the search box. Its suggestions must then hold only the
        // one term searched, so the empty term is not kept.
        tab(1);
        tab(0);
        ListAdapter suggestions = ((AutoCompleteTextView) m.findViewById(R.id.home_search_input)).getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("Nodi", suggestions.getItem(0));
    }

    @Test
    public void filterListsOnlyTheChosenGenderAndLoadsNewcomersWhenDraggedAtTheEnd() throws Exception {
        // Both are made before sign-in so both exist when the filter runs. The test expects the
        // user made with "2" under the female filter and the one made with "1" not.
        JSONObject woman = Device.newUser("2");
        JSONObject man = Device.newUser("1");
        m = d.signIn(Device.newUser("1"));
        m.onBackPressed();
        d.pump();
        menu(R.id.main_action_filter);
        RecyclerView list = m.findViewById(R.id.home_recycle_view);
        // The old adapter is kept; a different adapter object means the filter result has arrived.
        RecyclerView.Adapter home = list.getAdapter();
        m.findViewById(R.id.search_gender_female).performClick();
        m.findViewById(R.id.filter_btn).performClick();
        assertTrue(d.waitFor(() -> list.getAdapter() != home, 10000));
        // Applying the filter hides its box.
        assertEquals(View.GONE, m.findViewById(R.id.home_filter_box).getVisibility());
        List<String> names = names(R.id.home_recycle_view);
        assertTrue(names.containsAll(Arrays.asList("Rumi", "Nodi", "Mitu", woman.getString("name"))));
        assertFalse(names.contains(man.getString("name")));
        assertFalse(names.contains("Tanvir"));

        JSONObject newcomer = Device.newUser("2");
        // A user made with "1" joins too. With the female filter only the "2" newcomer may be
        // added, so the count grows by exactly one.
        Device.newUser("1");
        dragAtTheEnd(list);
        assertTrue(d.waitFor(() -> list.getAdapter().getItemCount() == names.size() + 1, 10000));
        assertTrue(names(R.id.home_recycle_view).contains(newcomer.getString("name")));
    }

    @Test
    public void searchResultsAsLongAsTheHomeListStayWhenDraggedAtTheEnd() throws Exception {
        m = d.signIn(Device.newUser("1"));
        m.onBackPressed();
        d.pump();
        RecyclerView list = m.findViewById(R.id.home_recycle_view);
        // The number of home rows, which the search results are brought up to below.
        int home = list.getAdapter().getItemCount();
        menu(R.id.main_action_search);
        ((TextView) m.findViewById(R.id.home_search_input)).setText("user");
        RecyclerView.Adapter before = list.getAdapter();
        m.findViewById(R.id.home_search_icon).performClick();
        assertTrue(d.waitFor(() -> list.getAdapter() != before, 10000));
        // others sign up until the search finds as many as the home list has rows; it is run again
        for (int i = list.getAdapter().getItemCount(); i < home; i++) {
            Device.newUser("2");
        }
        RecyclerView.Adapter first = list.getAdapter();
        m.findViewById(R.id.home_search_icon).performClick();
        assertTrue(d.waitFor(() -> list.getAdapter() != first, 10000));
        assertEquals(home, list.getAdapter().getItemCount());

        // A search result as long as a home page must still not gain home rows on a drag at its
        // end. The loader is waited out, the count stays, and Tanvir from home does not appear.
        dragAtTheEnd(list);
        assertTrue(d.waitFor(() -> m.findViewById(R.id.home_more_item_loader).getVisibility() != View.VISIBLE, 10000));
        assertEquals(home, list.getAdapter().getItemCount());
        assertFalse(names(R.id.home_recycle_view).contains("Tanvir"));
    }

    @Test
    public void filterAndAdvancedSearchThatMatchNobodyShowNothingFound() throws Exception {
        m = d.signIn(Device.newUser("1"));
        m.onBackPressed();
        d.pump();
        menu(R.id.main_action_filter);
        // the lower thumb dragged to the top end: ages 100 to 100
        View range = m.findViewById(R.id.search_age_range);
        // Presses at half the width, at the top edge, then moves to the full width 50 ms later,
        // carrying the thumb to the top of the range.
        touch(range, MotionEvent.ACTION_DOWN, range.getWidth() / 2f, 0, 0);
        touch(range, MotionEvent.ACTION_MOVE, range.getWidth(), 0, 50);
        assertEquals("100", ((TextView) m.findViewById(R.id.search_age_from)).getText().toString());
        m.findViewById(R.id.filter_btn).performClick();
        // No user is 100, so the nothing-found view shows and the adapter is empty.
        assertTrue(d.waitFor(() -> m.findViewById(R.id.home_nothing).getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, ((RecyclerView) m.findViewById(R.id.home_recycle_view)).getAdapter().getItemCount());

        menu(R.id.main_menu_search);
        assertTrue(d.waitFor(() -> shown() instanceof SearchFragment, 10000));
        ((TextView) m.findViewById(R.id.search_location)).setText("zzz");
        m.findViewById(R.id.search_btn).performClick();
        d.pump();
        assertTrue(shown() instanceof SearchResultFragment);
        assertTrue(d.waitFor(() -> m.findViewById(R.id.search_result_nothing).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void advancedSearchByPlaceAndGenderListsTheMatchesAndItsSearchBoxGoesBack() throws Exception {
        m = d.signIn(Device.newUser("1"));
        menu(R.id.main_menu_search);
        assertTrue(d.waitFor(() -> shown() instanceof SearchFragment, 10000));
        AutoCompleteTextView place = m.findViewById(R.id.search_location);
        place.setText("Dhaka");
        // The filter panel on Home uses the same id, so the lookup is narrowed to this fragment's
        // view to reach its button.
        shown().getView().findViewById(R.id.search_gender_female).performClick();
        m.findViewById(R.id.search_btn).performClick();
        d.pump();
        assertTrue(shown() instanceof SearchResultFragment);
        RecyclerView list = m.findViewById(R.id.search_result_recycle_view);
        assertTrue(d.waitFor(() -> list.getAdapter() != null, 10000));
        // Order matters here: the exact list of names, top to bottom.
        assertEquals(Arrays.asList("Rumi", "Nodi"), names(R.id.search_result_recycle_view));

        // The search box on the results page leads back to the search form.
        m.findViewById(R.id.search_result_search_box).performClick();
        assertTrue(d.waitFor(() -> shown() instanceof SearchFragment, 10000));
    }

    @Test
    public void placeSuggestionsHoldEveryDistrictAndPostOfficeApart() throws Exception {
        m = d.signIn(Device.newUser("1"));
        menu(R.id.main_menu_search);
        assertTrue(d.waitFor(() -> shown() instanceof SearchFragment, 10000));
        ListAdapter places = ((AutoCompleteTextView) m.findViewById(R.id.search_location)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < places.getCount(); i++) {
            items.add(places.getItem(i));
        }
        // The expected list is exact, so both the order and the count of items are fixed. Each
        // name is a separate item.
        assertEquals(Arrays.asList("Dhaka", "Gulshan", "Banani", "Dhanmondi", "Mirpur", "Uttara", "Chattogram", "Agrabad",
                "Halishahar", "Pahartali", "Sylhet", "Zindabazar", "Amberkhana", "Khulna", "Boyra", "Sonadanga",
                "Rajshahi", "Shaheb Bazar", "Uposhohor"), items);
    }

    @Test
    public void nearbyListsTheUsersNearThePhone() throws Exception {
        m = d.signIn(Device.newUser("1"));
        LocationManager lm = (LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE);
        Location gulshan = new Location(LocationManager.GPS_PROVIDER);
        gulshan.setLatitude(23.7925);
        gulshan.setLongitude(90.4078);
        gulshan.setTime(System.currentTimeMillis());
        // The provider is enabled and given a last known location, so a lookup of the last GPS
        // location returns this point.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gulshan);
        // Tab 3 holds the nearby list.
        tab(3);
        RecyclerView list = m.findViewById(R.id.nearby_recycle_view);
        assertTrue(d.waitFor(() -> list.getAdapter() != null, 10000));
        assertEquals(View.GONE, m.findViewById(R.id.nearby_nothing).getVisibility());
        List<String> names = names(R.id.nearby_recycle_view);
        assertTrue(names.containsAll(Arrays.asList("Rumi", "Tanvir", "Nodi", "Arif")));
        // Users the test expects to be outside the nearby result for this point.
        assertFalse(names.contains("Shuvo"));
        assertFalse(names.contains("Mitu"));
    }

    @Test
    public void friendsTabListsTheUsersFollowed() throws Exception {
        JSONObject friend = Device.newUser("2");
        JSONObject me = Device.newUser("1");
        // The first pair is the user followed and the second the follower, so me follows friend
        // before signing in.
        new WebServices().saveNewFollower(friend.getString("userid"), friend.getString("msisdn"), me.getString("userid"), me.getString("msisdn"));
        m = d.signIn(me);
        // Tab 1 holds the friends list.
        tab(1);
        assertTrue(shown() instanceof FollowingFragment);
        RecyclerView list = m.findViewById(R.id.following_recycle_view);
        assertTrue(d.waitFor(() -> list.getAdapter() != null, 10000));
        assertEquals(Collections.singletonList(friend.getString("name")), names(R.id.following_recycle_view));
        assertEquals(View.GONE, m.findViewById(R.id.following_nothing).getVisibility());
    }

    @Test
    public void followerNoticeOpensTheFollowersList() throws Exception {
        JSONObject fan = Device.newUser("2");
        JSONObject me = Device.newUser("1");
        m = d.signIn(me);
        // The order is reversed here: fan follows me. It is saved after sign-in, and it is
        // expected among the notices.
        new WebServices().saveNewFollower(me.getString("userid"), me.getString("msisdn"), fan.getString("userid"), fan.getString("msisdn"));
        menu(R.id.main_menu_notification);
        RecyclerView notices = m.findViewById(R.id.notification_recycle_view);
        View[] notice = new View[1];
        // The notice is matched by its full text, built from the fan's name.
        assertTrue(d.waitFor(() -> (notice[0] = row(notices, R.id.notification_single_txt, fan.optString("name") + " started following you.")) != null, 10000));
        // The collapse view is tapped, then the expand view; after these the followers list is
        // expected.
        notice[0].findViewById(R.id.notification_single_collapse).performClick();
        notice[0].findViewById(R.id.notification_single_expand).performClick();
        d.pump();
        assertTrue(shown() instanceof FollowerFragment);
        assertEquals(Collections.singletonList(fan.getString("name")), names(R.id.follower_recycle_view));
    }

    private Fragment shown() {
        return m.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private void menu(int id) {
        m.onOptionsItemSelected(((Toolbar) m.findViewById(R.id.main_toolbar)).getMenu().findItem(id));
        d.pump();
    }

    /**
     * Clicks the tab's own view rather than calling select on the TabLayout, then pumps.
     */
    private void tab(int position) {
        ((View) ((TabLayout) m.findViewById(R.id.home_tab_tabs)).getTabAt(position).view).performClick();
        d.pump();
    }

    /** The names on all rows of a user list, top to bottom. */
    private List<String> names(int listId) {
        RecyclerView list = m.findViewById(listId);
        List<String> names = new ArrayList<>();
        // Each position is scrolled into view and pumped before its holder is read, since only
        // rows that are laid out have a holder. Every row must contain single_name.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            d.pump();
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.single_name)).getText().toString());
        }
        return names;
    }

    /** The first row whose text view textId shows that text, or null. */
    private View row(RecyclerView list, int textId, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            d.pump();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** Scrolls to the last row and drags the list up once more, then lets go. */
    private void dragAtTheEnd(RecyclerView list) {
        // Scrolls to the last row first, so the drag starts at the end of the list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        d.pump();
        float x = list.getWidth() / 2f;
        // Down at 80% of the height, moved to 20% at 100 ms, held there until 1000 ms, lifted at
        // 1100 ms. For a list 1000 pixels high that is 800 to 200, an upward drag of 600.
        touch(list, MotionEvent.ACTION_DOWN, x, list.getHeight() * 0.8f, 0);
        touch(list, MotionEvent.ACTION_MOVE, x, list.getHeight() * 0.2f, 100);
        touch(list, MotionEvent.ACTION_MOVE, x, list.getHeight() * 0.2f, 1000);
        touch(list, MotionEvent.ACTION_UP, x, list.getHeight() * 0.2f, 1100);
        d.pump();
    }

    /**
     * The down time shared by all events of one gesture. It is set on ACTION_DOWN and kept by the
     * events that follow.
     */
    private long gestureStart;

    /** A touch at (x, y), at ms after the gesture began. */
    private void touch(View view, int action, float x, float y, long at) {
        if (action == MotionEvent.ACTION_DOWN) {
            gestureStart = SystemClock.uptimeMillis();
        }
        // The event time is the down time plus at, so at = 100 is 100 ms into the gesture. The
        // final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(gestureStart, gestureStart + at, action, x, y, 0));
    }
}
