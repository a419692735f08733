/*
 * Checks the package, top-up and subscription-history screens of MainActivity. Before sign-in, the
 * backend's paid flag is set for the new user, so billing either succeeds or is refused. Each test
 * signs in through signIn, opens a screen with menu, and reaches list buttons with row once the
 * list has loaded. It then checks toasts, confirm dialogs, the subscription state read back
 * through getUserSubscriptionDetails, and the history table flattened to text. signIn sets the
 * shared fields m and u, so it has to run before any other helper.
 */
package com.solveno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.boomtalk.BackgroundService;
import com.solveno.util.WebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Packages, top-up and the subscription history from the menu; billing answers unpaid unless the test pays. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Device d = new Device();
    private MainActivity m;
    private JSONObject u;

    /** BackgroundService keeps its set-up flag in a static: stopping it lets the next test's sign-in set up again. */
    @After
    public void stopService() {
        d.stopEngine();
    }

    private void signIn(boolean paid) throws Exception {
        u = Device.newUser("1");
        StandIns.backend.setPaid(u.getString("userid"), paid);
        m = d.signIn(u);
    }

    /**
     * Selects the toolbar menu item directly, waits up to 5 seconds for a fragment of the given
     * class in main_content, and returns it cast to that class.
     */
    private <T extends Fragment> T menu(int item, Class<T> screen) {
        Toolbar bar = (Toolbar) m.findViewById(R.id.main_toolbar);
        m.onOptionsItemSelected(bar.getMenu().findItem(item));
        assertTrue(d.waitFor(() -> screen.isInstance(m.getSupportFragmentManager().findFragmentById(R.id.main_content)), 5000));
        return screen.cast(m.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }

    /** The button of the list row, once the list has loaded. */
    private View row(int list, int position, int button) {
        // Polls for both the RecyclerView and a holder at that position, because the rows only
        // exist after the list has loaded.
        assertTrue(d.waitFor(() -> {
            RecyclerView rows = (RecyclerView) m.findViewById(list);
            return rows != null && rows.findViewHolderForAdapterPosition(position) != null;
        }, 10000));
        return ((RecyclerView) m.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.findViewById(button);
    }

    private void toastIs(String text) {
        // The wait's result is ignored, so a timeout fails on assertEquals, which shows the
        // expected and the actual text; reset clears the toast, so the next check cannot match an
        // old one.
        d.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private void confirm() {
        // Taps the positive button of the latest dialog, then pumps so its action runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.pump();
    }

    private int subscribed() throws Exception {
        // In these tests -1 means not subscribed and 1 means subscribed.
        return new WebServices().getUserSubscriptionDetails(u.getString("userid")).getInt("is_subscribed");
    }

    /** The texts of the history table's rows, one string a row. */
    private String history() {
        TableLayout table = (TableLayout) m.findViewById(R.id.subscription_table);
        StringBuilder rows = new StringBuilder();
        // Cells are joined by single spaces and each row ends in a newline: an empty table gives
        // "", and a header plus two rows splits into 3 strings.
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                rows.append(j == 0 ? "" : " ").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.append('\n');
        }
        return rows.toString();
    }

    @Test
    public void unpaidSubscribeIsRefusedAndLeavesNoHistory() throws Exception {
        signIn(false);
        menu(R.id.main_menu_package, PackageFragment.class);
        row(R.id.package_recycle_view, 0, R.id.package_subscribe).performClick();
        toastIs(m.getString(R.string.failed));
        // The refused subscribe leaves the state at -1 and the subscribe button still visible.
        assertEquals(-1, subscribed());
        assertEquals(View.VISIBLE, row(R.id.package_recycle_view, 0, R.id.package_subscribe).getVisibility());

        menu(R.id.main_menu_subscription_history, SubscriptionHistory.class);
        assertTrue(d.waitFor(() -> m.findViewById(R.id.subscription_nothing).getVisibility() == View.VISIBLE, 10000));
        assertEquals("", history());
    }

    @Test
    public void unpaidTopUpIsRefused() throws Exception {
        signIn(false);
        menu(R.id.main_menu_topup, TopupFragment.class);
        row(R.id.topup_recycle_view, 0, R.id.topup_subscribe).performClick();
        confirm();
        toastIs(m.getString(R.string.topup_failed));
        // A refused top-up leaves remaining_talktime at 0.
        assertEquals(0, new WebServices().getUserSubscriptionDetails(u.getString("userid")).getInt("remaining_talktime"));
    }

    @Test
    public void paidUserSubscribesOnlyOnceThenUnsubscribesAndSeesBothInHistory() throws Exception {
        signIn(true);
        menu(R.id.main_menu_package, PackageFragment.class);
        // For a paid user, subscribing to row 1 succeeds and swaps that row's button to
        // unsubscribe.
        row(R.id.package_recycle_view, 1, R.id.package_subscribe).performClick();
        toastIs(m.getString(R.string.subscription_success));
        assertEquals(1, subscribed());
        assertTrue(d.waitFor(() -> row(R.id.package_recycle_view, 1, R.id.package_unsubscribe).getVisibility() == View.VISIBLE, 10000));

        // A second package while one is active is refused with the toast checked below.
        row(R.id.package_recycle_view, 0, R.id.package_subscribe).performClick();
        toastIs("You are already subscribed to a package! Please unsubscribe first.");

        row(R.id.package_recycle_view, 1, R.id.package_unsubscribe).performClick();
        confirm();
        assertTrue(d.waitFor(() -> row(R.id.package_recycle_view, 1, R.id.package_subscribe).getVisibility() == View.VISIBLE, 10000));
        assertEquals(-1, subscribed());

        menu(R.id.main_menu_subscription_history, SubscriptionHistory.class);
        // Waits for the header plus two rows; the SUBSCRIBE row shows a charge of 10 and the
        // UNSUBSCRIBE row a charge of 0, each followed by its date.
        assertTrue(d.waitFor(() -> history().split("\n").length == 3, 10000));
        String[] rows = history().split("\n");
        assertEquals("Package Charge Event Date", rows[0]);
        assertTrue(rows[1], rows[1].startsWith("Weekly 10 SUBSCRIBE "));
        assertTrue(rows[2], rows[2].startsWith("Weekly 0 UNSUBSCRIBE "));
    }
}
