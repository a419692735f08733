/*
 * Signs a user in and works the Profile tab and its edit screens. Each change is checked on
 * screen, in toasts, and in the user record read from StandIns.backend or through WebServices.
 * Photos are put on the server with the upload call, then made the profile picture and deleted
 * through the photo viewer. The voice clip runs on ShadowMediaPlayer with set media info and a set
 * load error. The edit page is driven through its date dialog, place field, interest tiles and
 * password form. Helpers open the tab, wait for a fragment type, and assert and clear the latest
 * toast.
 */
package com.solveno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.boomtalk.BackgroundService;
import com.solveno.customview.AudioPlayView;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandIns;

/** The Profile tab: own photos, the mood line, and the edit page with its interests and password screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * JUnit makes a new instance for each test, so each test still gets its own Device.
     */
    private final Device d = new Device();
    private MainActivity m;

    /** BackgroundService keeps its set-up flag in a static: stopping it lets the next test's sign-in set up again. */
    @After
    public void stopService() {
        d.stopEngine();
    }

    private Fragment shown() {
        return m.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private void openProfileTab() {
        TabLayout tabs = (TabLayout) m.findViewById(R.id.home_tab_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        assertTrue(d.waitFor(() -> shown() instanceof ProfileViewFragment, 5000));
    }

    private void openEditPage(JSONObject u) throws Exception {
        m = d.signIn(u);
        openProfileTab();
        m.findViewById(R.id.profile_view_edit).performClick();
        assertTrue(d.waitFor(() -> shown() instanceof ProfileEditFragment, 5000));
    }

    private void toastIs(int text) {
        // The wait's result is not asserted; the assertEquals after it reports the toast actually
        // shown. The reset makes the next call wait for a new toast instead of matching this one.
        d.waitFor(() -> m.getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(m.getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void photoBecomesProfilePictureThenIsDeleted() throws Exception {
        JSONObject u = Device.newUser("2");
        m = d.signIn(u);
        File img = File.createTempFile("photo", ".jpg");
        // Three bytes are enough to give the upload a file.
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        // nothing on screen adds a photo (the grid's add view is never shown): the app's own upload call puts one there
        String path = new WebServices().uploadImageToServer(img.getPath());
        // A second upload, so the viewer has a page at index 1 to open later. The path from the
        // first upload is what image_name must become.
        new WebServices().uploadImageToServer(img.getPath());
        openProfileTab();
        RecyclerView grid = (RecyclerView) m.findViewById(R.id.profile_view_photo_recycleview);
        // The test also waits for position 1 to have a holder, so the rows it taps are laid out.
        assertTrue(d.waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(1) != null, 10000));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_view_single_photo_frame).performClick();
        d.pump();
        View viewer = m.findViewById(R.id.profile_view_image_viewer_popup);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        ViewPager pager = (ViewPager) m.findViewById(R.id.profile_view_image_viewer);
        // Page 0's pro-pic button makes that photo the profile picture. The server record's
        // image_name must then equal the path the first upload returned.
        pager.getChildAt(0).findViewById(R.id.photo_viewer_pro_pic).performClick();
        assertTrue(d.waitFor(() -> path.equals(StandIns.backend.userById(u.optString("userid")).optString("image_name")), 10000));
        assertEquals(m.getString(R.string.prof_img_updated), ShadowToast.getTextOfLatestToast());

        // the photo itself opens the viewer at it
        m.findViewById(R.id.image_viewer_box_cross).performClick();
        assertEquals(View.GONE, viewer.getVisibility());
        // Tapping the second photo's image, not its frame, opens the viewer at index 1.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.profile_view_single_photo_img).performClick();
        d.pump();
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(1, pager.getCurrentItem());

        // The viewer is opened again at the first photo, whose page gets the delete tap.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_view_single_photo_frame).performClick();
        pager.getChildAt(0).findViewById(R.id.photo_viewer_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's image list goes from two to one.
        assertTrue(d.waitFor(() -> new WebServices().getImageList(u.optString("msisdn")).length() == 1, 10000));
        // The grid loses one item: three to two.
        assertTrue(d.waitFor(() -> grid.getAdapter().getItemCount() == 2, 10000));
    }

    @Test
    public void voiceProfilePlaysAgainAfterItEndsAndStaysAtPlayWhenItCannotLoad() throws Exception {
        JSONObject u = Device.newUser("1");
        new WebServices().saveUpdatedProfileAudio(u.getString("msisdn"), "voice.3gp");
        // Media info and errors are keyed by this DataSource, so it is built from
        // Variables.CONTENT_URL plus the saved file name.
        DataSource clip = DataSource.toDataSource(Variables.CONTENT_URL + "voice.3gp");
        // MediaInfo(1000, 0) is a one-second clip prepared with no delay, so two seconds of idling
        // covers the whole clip.
        ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(1000, 0));
        m = d.signIn(u);
        openProfileTab();
        AudioPlayView voice = (AudioPlayView) m.findViewById(R.id.profile_view_profile_audio);
        tap(voice);
        // The first player is kept to show later that it was let go.
        MediaPlayer first = voice.mediaplayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the clip ends
        // After the clip completes, the button shows play again.
        assertEquals(R.drawable.icon_profile_play, shadowOf(voice.getDrawable()).getCreatedFromResId());

        // played again, it gets a new player and the first one is let go
        tap(voice);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(voice.mediaplayer).getState());
        // END is the state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the clip cannot be loaded now: nothing plays, and the button offers play again
        ShadowMediaPlayer.addException(clip, new IOException("network unreachable"));
        tap(voice);
        assertFalse(shadowOf(voice.mediaplayer).isReallyPlaying());
        assertEquals(R.drawable.icon_profile_play, shadowOf(voice.getDrawable()).getCreatedFromResId());
    }

    /**
     * Sends a single ACTION_UP at (0, 0), with down time and event time both now, then pumps.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        d.pump();
    }

    @Test
    public void moodIsSavedAndShown() throws Exception {
        JSONObject u = Device.newUser("1");
        m = d.signIn(u);
        openProfileTab();
        assertEquals(u.getString("name"), ((TextView) m.findViewById(R.id.profile_view_name)).getText().toString());
        m.findViewById(R.id.profile_view_about_edit_icon).performClick();
        ((EditText) m.findViewById(R.id.profile_view_about_input)).setText("Happy today");
        m.findViewById(R.id.profile_view_about_save_icon).performClick();
        d.pump();
        assertEquals("Happy today", ((TextView) m.findViewById(R.id.profile_view_about)).getText().toString());
        assertTrue(d.waitFor(() -> "Happy today".equals(StandIns.backend.userById(u.optString("userid")).optString("about")), 10000));
    }

    @Test
    public void editRefusesNoBirthDateAndNoPlaceThenSaves() throws Exception {
        // The nanoTime remainder gives an eight-digit, zero-padded suffix, so 1234 becomes
        // "00001234". The msisdn and name then differ from run to run.
        long n = System.nanoTime() % 100000000L;
        // A user made straight on the backend, which starts without the birth date and place the
        // edit page later asks for.
        JSONObject u = StandIns.backend.addUser("88018" + String.format("%08d", n), "edit" + n, "1", "", "pw" + n);
        openEditPage(u);
        m.findViewById(R.id.profile_edit_update).performClick();
        // With no birth date, the update is refused first.
        toastIs(R.string.update_dob);

        m.findViewById(R.id.profile_edit_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month in updateDate is zero-based, so 0 is January and the saved date is 1990-01-15.
        picker.updateDate(1990, 0, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.pump();
        m.findViewById(R.id.profile_edit_update).performClick();
        // With a birth date but no place, the update is refused for the place.
        toastIs(R.string.update_loc);

        EditText place = (EditText) m.findViewById(R.id.place_autocomplete_search_input);
        place.setText("Sylhet");
        // The search action on the keyboard chooses the typed place. The backend area is then
        // expected to be "Sylhet,Sylhet".
        place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((EditText) m.findViewById(R.id.profile_edit_about)).setText("Tea lover");
        m.findViewById(R.id.profile_edit_update).performClick();
        toastIs(R.string.prof_updated);
        assertTrue(d.waitFor(() -> "Sylhet,Sylhet".equals(StandIns.backend.userById(u.optString("userid")).optString("area")), 10000));
        JSONObject saved = StandIns.backend.userById(u.getString("userid"));
        assertEquals("1990-01-15", saved.getString("birthdate"));
        assertEquals("Tea lover", saved.getString("about"));
    }

    @Test
    public void chosenInterestsAreSaved() throws Exception {
        JSONObject u = Device.newUser("1");
        openEditPage(u);
        m.findViewById(R.id.profile_edit_info_interest).performClick();
        assertTrue(d.waitFor(() -> shown() instanceof InterestFragment, 5000));
        RecyclerView tiles = (RecyclerView) m.findViewById(R.id.interest_recycle_view);
        assertTrue(d.waitFor(() -> tiles.findViewHolderForAdapterPosition(1) != null, 5000));
        String[] names = new String[2];
        // The first two tiles are chosen, and their titles are kept for the checks below.
        for (int i = 0; i < 2; i++) {
            View tile = tiles.findViewHolderForAdapterPosition(i).itemView;
            names[i] = ((TextView) tile.findViewById(R.id.interest_title)).getText().toString();
            tile.findViewById(R.id.interest_single_box).performClick();
        }
        // a tile shown chosen, then used for the third interest, shows it unchosen, and a tap chooses it
        RecyclerView.Adapter adapter = tiles.getAdapter();
        // A holder made outside the RecyclerView lets the test choose which positions it is bound
        // to.
        RecyclerView.ViewHolder first = adapter.createViewHolder(tiles, adapter.getItemViewType(0));
        adapter.bindViewHolder(first, 0);
        adapter.bindViewHolder(first, 2);
        TextView third = first.itemView.findViewById(R.id.interest_title);
        assertEquals(m.getColor(R.color.appThemeDarkGray), third.getCurrentTextColor());
        String thirdName = third.getText().toString();
        first.itemView.findViewById(R.id.interest_single_box).performClick();
        m.findViewById(R.id.interest_save).performClick();
        assertTrue(d.waitFor(() -> shown() instanceof ProfileEditFragment, 5000));
        assertTrue(Device.visibleTexts(m).contains(names[1]));
        // The interests are stored joined by "|" in the order chosen; with tiles A, B and C the
        // value is "A|B|C".
        String chosen = names[0] + "|" + names[1] + "|" + thirdName;
        assertTrue(d.waitFor(() -> chosen.equals(StandIns.backend.userById(u.optString("userid")).optString("interest")), 10000));
    }

    @Test
    public void passwordChangeChecksOldAndRetypeThenSaves() throws Exception {
        JSONObject u = Device.newUser("2");
        openEditPage(u);
        m.findViewById(R.id.profile_edit_change_password).performClick();
        assertTrue(d.waitFor(() -> shown() instanceof ChangePasswordFragment, 5000));
        EditText old = (EditText) m.findViewById(R.id.change_pass_old);
        EditText pass = (EditText) m.findViewById(R.id.change_pass_new);
        EditText again = (EditText) m.findViewById(R.id.change_pass_renew);
        // Wrong old password with a matching new pair: only the old-password check can fail.
        old.setText("wrong");
        pass.setText("secret1");
        again.setText("secret1");
        m.findViewById(R.id.change_pass_update).performClick();
        toastIs(R.string.old_pass_incorrect);
        // No dialog is left showing after a refused change.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Right old password but a retyped value that differs: only the match check can fail.
        old.setText(u.getString("password"));
        again.setText("secret2");
        m.findViewById(R.id.change_pass_update).performClick();
        toastIs(R.string.new_pass_not_matched);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        again.setText("secret1");
        m.findViewById(R.id.change_pass_update).performClick();
        toastIs(R.string.pass_updated);
        // The backend already holds the new password when the success toast is seen.
        assertEquals("secret1", StandIns.backend.userById(u.getString("userid")).getString("password"));
        assertTrue(d.waitFor(() -> shown() instanceof ProfileEditFragment, 5000));
    }
}
