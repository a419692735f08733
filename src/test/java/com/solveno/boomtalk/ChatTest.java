/*
 * Robolectric tests of chat between the app, signed in as user A on a Device, and other users that
 * the test joins as socket.io clients to the IM server in StandIns. join collects each "IM" event
 * a client receives, so tests can check what A sent. A's messages are checked as type "1" for text
 * and emoji, "3" for a sticker path and "2" for a base64 picture. send plays the other side in the
 * app's "new message" format, and tests check chats opened, notifications and their payloads, the
 * stored DB IMHistory, the IM history page and the presence dots of the home list. homeRow and
 * chatFromHomeRow pop back to the home list and find a user's row from DB_KEY_HOME_LIST.
 */
package com.solveno.boomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.solveno.Device;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.fragments.IMHistoryFragment;
import com.solveno.immanager.IMSessionHandler;
import com.solveno.util.DB;
import com.solveno.util.Variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;

/**
 * Chat between the app (user A, under Robolectric) and a second user B, a socket.io client that
 * the test drives, through the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * A new Device per test; tearDown stops its engine.
     */
    private Device d;
    /**
     * Every client socket opened by join, all closed in tearDown.
     */
    private final List<Socket> peers = new ArrayList<>();

    @Before
    public void setUp() {
        d = new Device();
        // IS_SUBSCRIBED is static and survives between tests in one process; cleared here, each
        // test starts unpaid unless it calls subscribe.
        Variables.IS_SUBSCRIBED = false;
    }

    @After
    public void tearDown() {
        for (Socket s : peers) {
            s.close();
        }
        // BackgroundService sets itself up once per process: stopped, the next sign-in sets it up again
        d.stopEngine();
    }

    /**
     * A paid user sends text, an emoji, a sticker and a picture; all four reach B in order, and
     * each appears in the chat and in the stored history.
     */
    @Test
    public void aPaidUserSendsTextEmojiStickerAndPicture() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        // Copy-on-write because socket.io's thread adds events while the test thread reads.
        List<JSONObject> inbox = new CopyOnWriteArrayList<>();
        join(b, inbox);
        MainActivity m = d.signIn(a);
        subscribe(m, a);
        SinglechatActivity chat = chatFromHomeRow(m, b);
        EditText input = (EditText) chat.findViewById(R.id.editText_msg);

        // Only spaces: nothing is sent, which the size of 1 after "hello" confirms.
        input.setText("   ");
        chat.findViewById(R.id.imageView_send).performClick();
        input.setText("hello");
        chat.findViewById(R.id.imageView_send).performClick();
        assertTrue(d.waitFor(() -> inbox.size() == 1, 10000));
        // The input is cleared once the text has gone.
        assertEquals("", input.getText().toString());

        chat.findViewById(R.id.imageView_imo).performClick();
        d.pump();
        // Searches the panel depth-first, because the first page (recent) has no emoji yet.
        GridView emojis = emojiGrid(chat.findViewById(R.id.emojis_pager));
        String emoji = ((Emojicon) emojis.getAdapter().getItem(0)).getEmoji();
        // inbox.get(1) later shows the chosen emoji was sent as text with the send button.
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        chat.findViewById(R.id.imageView_send).performClick();

        // The sticker grid is built from the stored sticker list, so it must exist before the
        // panel opens.
        assertTrue(d.waitFor(() -> !DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_STICKERS").isEmpty(), 10000));
        chat.findViewById(R.id.imageView_stckr_grey).performClick();
        d.pump();
        ((GridView) chat.findViewById(R.id.gridview_sticker)).getChildAt(1).performClick();

        Intent chooser = pickPicture(chat);
        // Delivers a file URI as the chooser's result, the way a gallery returns a pick.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));

        // Four in all: text, emoji, sticker and picture.
        assertTrue(d.waitFor(() -> inbox.size() == 4, 10000));
        assertMessage(inbox.get(0), a, b, "1", "hello");
        assertMessage(inbox.get(1), a, b, "1", emoji);
        assertMessage(inbox.get(2), a, b, "3", "stickers/2.png");
        // A picture is type "2" with no text check; the next line checks that its message decodes
        // from base64.
        assertMessage(inbox.get(3), a, b, "2", null);
        assertTrue(Base64.decode(inbox.get(3).getString("message"), Base64.DEFAULT).length > 0);
        assertEquals(4, ((RecyclerView) chat.findViewById(R.id.im_recycle_view1)).getAdapter().getItemCount());
        assertEquals(4, new JSONArray(DB.retrieveKey(d.app, DB.Table.IMHistory, b.getString("userid"))).length());
    }

    /**
     * A sticker and a picture sent while IMSessionHandler has no socket must still be shown and
     * stored.
     */
    @Test
    public void aStickerAndAPictureSentBeforeTheIMSocketIsMadeStayInTheChat() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        MainActivity m = d.signIn(a);
        subscribe(m, a);
        SinglechatActivity chat = chatFromHomeRow(m, b);
        assertTrue(d.waitFor(() -> !DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_STICKERS").isEmpty(), 10000));
        Intent chooser = pickPicture(chat);
        // as in a process started again with the chat on top, whose engine has not made the IM socket yet
        Socket made = IMSessionHandler.mSocket;
        IMSessionHandler.mSocket = null;
        try {
            chat.findViewById(R.id.imageView_stckr_grey).performClick();
            d.pump();
            ((GridView) chat.findViewById(R.id.gridview_sticker)).getChildAt(1).performClick();
            shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
            d.pump();
        } finally {
            IMSessionHandler.mSocket = made;
        }
        // Two items: the sticker and the picture.
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.im_recycle_view1)).getAdapter().getItemCount());
        assertEquals(2, new JSONArray(DB.retrieveKey(d.app, DB.Table.IMHistory, b.getString("userid"))).length());
    }

    /**
     * An unpaid user's text stays in the input, nothing reaches B, and the sticker panel stays
     * hidden.
     */
    @Test
    public void anUnpaidUserCannotSend() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        List<JSONObject> inbox = new CopyOnWriteArrayList<>();
        join(b, inbox);
        MainActivity m = d.signIn(a);
        SinglechatActivity chat = chatFromHomeRow(m, b);
        EditText input = (EditText) chat.findViewById(R.id.editText_msg);
        input.setText("hello");
        chat.findViewById(R.id.imageView_send).performClick();
        chat.findViewById(R.id.imageView_stckr_grey).performClick();
        // Always false: it just runs the app for one second so that any send would have time to
        // arrive.
        d.waitFor(() -> false, 1000);
        assertTrue(inbox.isEmpty());
        assertEquals("hello", input.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.sticker_div).getVisibility());
    }

    /**
     * A first message from B opens the chat on its own; a later one appears in the open chat, and
     * both are stored.
     */
    @Test
    public void aReceivedMessageOpensTheChatAndLaterOnesShowInIt() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        Socket peer = join(b, new CopyOnWriteArrayList<>());
        d.signIn(a);
        send(peer, b, a, "hi there");
        assertTrue(d.waitFor(() -> d.activity(SinglechatActivity.class) != null, 10000));
        SinglechatActivity chat = d.activity(SinglechatActivity.class);
        assertTrue(Device.visibleTexts(chat).containsAll(Arrays.asList(b.getString("name"), "hi there")));
        send(peer, b, a, "still there?");
        assertTrue(d.waitFor(() -> Device.visibleTexts(chat).contains("still there?"), 10000));
        assertEquals(2, new JSONArray(DB.retrieveKey(d.app, DB.Table.IMHistory, b.getString("userid"))).length());
    }

    /**
     * Covers notifications for a message from another sender while a chat is open and for one that
     * arrives while the app is in the background, with the chat each one opens.
     */
    @Test
    public void notificationsOfReceivedMessagesOpenTheSendersChat() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject c = Device.newUser("1");
        JSONObject a = Device.newUser("1");
        Socket fromB = join(b, new CopyOnWriteArrayList<>());
        Socket fromC = join(c, new CopyOnWriteArrayList<>());
        d.signIn(a);
        send(fromB, b, a, "hi there");
        assertTrue(d.waitFor(() -> d.activity(SinglechatActivity.class) != null, 10000));

        // from someone else while a chat is open: "MAIN_ACTIVITY_IM|"
        send(fromC, c, a, "psst");
        // C's message does not enter B's open chat; it becomes notification id 0 with its text.
        assertTrue(d.waitFor(() -> "psst".equals(notificationText()), 10000));
        SinglechatActivity chat = d.activity(SinglechatActivity.class);
        assertFalse(Device.visibleTexts(chat).contains("psst"));
        chat.onBackPressed();       // opening the notification clears the task above MainActivity
        d.pump();
        chat = tapNotification("MAIN_ACTIVITY_IM|");
        assertTrue(Device.visibleTexts(chat).containsAll(Arrays.asList(c.getString("name"), "psst")));
        chat.onBackPressed();
        d.pump();

        // with the app in the background: "MAIN_ACTIVITY_IM<>"
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = d.app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) d.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        send(fromB, b, a, "call me");
        assertTrue(d.waitFor(() -> "call me".equals(notificationText()), 10000));
        assertNull(d.activity(SinglechatActivity.class));
        chat = tapNotification("MAIN_ACTIVITY_IM<>");
        // The opened chat shows B's earlier message as well as the new one.
        assertTrue(Device.visibleTexts(chat).containsAll(Arrays.asList(b.getString("name"), "hi there", "call me")));
    }

    /**
     * Messages sent while A was offline arrive at sign-in as one summary notification; its payload
     * opens the history page, whose rows open chats and then show read state by colour.
     */
    @Test
    public void messagesKeptWhileOfflineArriveAtSignInAndOpenFromTheHistory() throws Exception {
        JSONObject c = Device.newUser("1");
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        // Both are sent before A signs in, so the server has to keep them.
        send(join(c, new CopyOnWriteArrayList<>()), c, a, "call me back");
        send(join(b, new CopyOnWriteArrayList<>()), b, a, "while you were out");
        MainActivity m = d.signIn(a);
        assertTrue(d.waitFor(() -> "You have some messages".equals(notificationText()), 10000));
        // This payload opens no chat; it leaves MainActivity on IMHistoryFragment.
        assertNull(tapNotification("MAIN_ACTIVITY_IM_HISTORY"));
        assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof IMHistoryFragment);
        RecyclerView list = (RecyclerView) m.findViewById(R.id.imhistory_recycle_view);
        // Waits until both rows are bound.
        assertTrue(d.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null, 10000));
        assertEquals(2, list.getAdapter().getItemCount());
        // The row order is not fixed, so B's row is found by name: 0 or 1.
        int bRow = b.getString("name").equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.imhistory_single_name)).getText().toString()) ? 0 : 1;
        View row = list.findViewHolderForAdapterPosition(bRow).itemView;
        assertTrue(Device.visibleTexts(m).containsAll(Arrays.asList(b.getString("name"), "while you were out")));
        row.findViewById(R.id.imhistory_single_details).performClick();
        d.pump();
        SinglechatActivity chat = d.activity(SinglechatActivity.class);
        assertTrue(Device.visibleTexts(chat).containsAll(Arrays.asList(b.getString("name"), "while you were out")));

        // the history again: b's message is read now, c's is not; c's row used for b's shows it read
        shadowOf(m).clickMenuItem(R.id.main_menu_im_history);
        d.pump();
        RecyclerView[] again = new RecyclerView[1];
        // The menu builds a new list, so this waits for a RecyclerView other than the old one with
        // both rows bound; the array lets the lambda keep it.
        assertTrue(d.waitFor(() -> (again[0] = m.findViewById(R.id.imhistory_recycle_view)) != list
                && again[0].findViewHolderForAdapterPosition(1) != null, 10000));
        RecyclerView.ViewHolder unread = again[0].findViewHolderForAdapterPosition(1 - bRow);
        TextView name = unread.itemView.findViewById(R.id.imhistory_single_name);
        assertEquals(m.getColor(R.color.colorPrimaryDarkest), name.getCurrentTextColor());
        // Rebinding C's view holder with B's position must change the name colour, so a reused row
        // does not keep the unread colour.
        again[0].getAdapter().onBindViewHolder(unread, bRow);
        assertEquals(m.getColor(R.color.appThemeText), name.getCurrentTextColor());
    }

    /**
     * The history page, opened while empty, shows its empty view; after a message arrives,
     * updateItems lists one conversation and hides that view.
     */
    @Test
    public void theHistoryOpenedEmptyListsAConversationWhenUpdated() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        Socket peer = join(b, new CopyOnWriteArrayList<>());
        MainActivity m = d.signIn(a);
        shadowOf(m).clickMenuItem(R.id.main_menu_im_history);
        d.pump();
        IMHistoryFragment history = (IMHistoryFragment) m.getSupportFragmentManager().findFragmentById(R.id.main_content);
        View nothing = history.getView().findViewById(R.id.imhistory_nothing);
        assertTrue(d.waitFor(() -> nothing.getVisibility() == View.VISIBLE, 10000));
        send(peer, b, a, "hi there");
        assertTrue(d.waitFor(() -> d.activity(SinglechatActivity.class) != null, 10000));
        d.activity(SinglechatActivity.class).onBackPressed();
        d.pump();

        // Called directly, as the page does not refresh on its own in this test.
        history.updateItems();
        RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.imhistory_recycle_view);
        assertTrue(d.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));
        assertEquals(View.GONE, nothing.getVisibility());
    }

    /**
     * Home rows show a user online, away or offline as others join, send an "away" ping and
     * disconnect, and the state holds when Home is rebuilt.
     */
    @Test
    public void theHomeListShowsOthersComingGoingAwayAndLeaving() throws Exception {
        JSONObject c = Device.newUser("2");
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        join(c, new CopyOnWriteArrayList<>());     // online before the sign-in
        MainActivity m = d.signIn(a);
        // C is online already at sign-in, while B has not joined.
        assertEquals("app_user_online_circle", dot(m, homeRow(m, c)));
        int row = homeRow(m, b);
        assertEquals("app_user_offline_circle", dot(m, row));
        Socket peer = join(b, new CopyOnWriteArrayList<>());
        assertTrue(d.waitFor(() -> dot(m, row).equals("app_user_online_circle"), 10000));
        // A "ping user" event with onlineStatus "away" changes B's dot.
        peer.emit("ping user", new JSONObject().put("username", b.getString("name"))
                .put("userid", b.getString("userid")).put("onlineStatus", "away"));
        assertTrue(d.waitFor(() -> dot(m, row).equals("app_user_away_circle"), 10000));
        // another page and Back: Home is built again from the stored list and states
        shadowOf(m).clickMenuItem(R.id.main_menu_notification);
        d.pump();
        assertEquals("app_user_away_circle", dot(m, homeRow(m, b)));
        // A closed socket has to turn B offline.
        peer.close();
        assertTrue(d.waitFor(() -> dot(m, row).equals("app_user_offline_circle"), 10000));
        shadowOf(m).clickMenuItem(R.id.main_menu_notification);
        d.pump();
        assertEquals("app_user_offline_circle", dot(m, homeRow(m, b)));
    }

    @Test
    public void whoIsOnlineNowListsTheOthersOnline() throws Exception {
        JSONObject b = Device.newUser("2");
        JSONObject a = Device.newUser("1");
        join(b, new CopyOnWriteArrayList<>());
        MainActivity m = d.signIn(a);      // the IM server's greeting opens the list
        d.pump();
        List<String> shown = Device.visibleTexts(m);
        assertTrue(shown.contains(b.getString("name")));
        // The list leaves out the signed-in user.
        assertFalse(shown.contains(a.getString("name")));
    }

    // ------------------------------------------------------------------ helpers

    /** B's client sends a chat message in the app's own format. */
    private static void send(Socket peer, JSONObject from, JSONObject to, String text) throws JSONException {
        // message_id joins the sender's msisdn and the time, e.g. "100" and 1700000000000 give
        // "1001700000000".
        long now = System.currentTimeMillis();
        peer.emit("new message", new JSONObject().put("fromUser", from).put("toUser", to).put("message", text)
                .put("type", "outgoing").put("message_type", "1").put("send_time", "" + now)
                .put("read_status", "read").put("message_id", from.getString("msisdn") + now));
    }

    private NotificationManager notifications() {
        return (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of the app's notification (it always uses id 0), or null. */
    private String notificationText() {
        // Null while there is no notification.
        Notification n = shadowOf(notifications()).getNotification(0);
        // String.valueOf gives "null" when there is no text, which equals no message text.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Opens the notification, whose payload starts so; returns the chat it leads to, if any. */
    private SinglechatActivity tapNotification(String payload) {
        Notification n = shadowOf(notifications()).getNotification(0);
        // Cancelled before opening, so a later check of id 0 sees only newer notifications.
        notifications().cancel(0);
        // The intent inside the PendingIntent, started as a tap would start it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(open.getStringExtra("MAIN_ACTIVITY_EXTRA").startsWith(payload));
        d.start(open);
        d.pump();
        return d.activity(SinglechatActivity.class);
    }

    /**
     * B joins the IM server as the app's own client does and keeps each "IM" it receives. The
     * client keeps one connection per server, so B asks for a connection of its own.
     */
    private Socket join(JSONObject user, List<JSONObject> inbox) throws Exception {
        IO.Options own = new IO.Options();
        // forceNew gives B its own connection.
        own.forceNew = true;
        Socket s = IO.socket("http://127.0.0.1:" + StandIns.IM_PORT, own);
        // Keeps the first argument of each "IM" event.
        s.on("IM", args -> inbox.add((JSONObject) args[0]));
        s.connect();
        // Announces the user online, as the app's client does.
        s.emit("add user", new JSONObject().put("username", user.getString("name"))
                .put("userid", user.getString("userid")).put("onlineStatus", "online"));
        peers.add(s);
        String userid = user.getString("userid");
        // Returns only once the server lists the user online, so later steps do not race the join.
        assertTrue(d.waitFor(() -> StandIns.im.onlineUsers().contains(userid), 10000));
        return s;
    }

    /** Billing answers unpaid unless the test says so; the package page then subscribes. */
    private void subscribe(MainActivity m, JSONObject user) throws JSONException {
        // Marks the user paid, subscribes through the package page's callback to package "1", and
        // waits until the app records the subscription.
        StandIns.backend.setPaid(user.getString("userid"), true);
        m.onPackageFragmentInteraction("PACKAGE_SUBSCRIBE_ITEM", new JSONObject().put("packageid", "1"));
        assertTrue(d.waitFor(() -> Variables.IS_SUBSCRIBED, 10000));
    }

    private SinglechatActivity chatFromHomeRow(MainActivity m, JSONObject other) throws JSONException {
        // homeRow has scrolled the row into view, so its view holder exists to be clicked.
        int row = homeRow(m, other);
        RecyclerView list = (RecyclerView) m.findViewById(R.id.home_recycle_view);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.single_im).performClick();
        d.pump();
        SinglechatActivity chat = d.activity(SinglechatActivity.class);
        assertNotNull(chat);
        return chat;
    }

    /** Back from the online list that greets each sign-in to the home list; the other user's row, on screen. */
    private int homeRow(MainActivity m, JSONObject other) throws JSONException {
        // Pops until one back-stack entry is left, which brings the home list back.
        while (m.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            m.onBackPressed();
            d.pump();
        }
        String userid = other.getString("userid");
        int[] row = {-1};
        assertTrue(d.waitFor(() -> {
            try {
                // Re-reads the stored list on each poll; a value that does not parse yet makes the
                // poll return false and wait again.
                JSONArray home = new JSONArray(DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_HOME_LIST"));
                for (int i = 0; i < home.length(); i++) {
                    // There is no break, so if a user appeared twice the last index would win.
                    if (home.getJSONObject(i).getString("userid").equals(userid)) {
                        row[0] = i;
                    }
                }
            } catch (JSONException e) {
                return false;
            }
            return row[0] >= 0;
        }, 10000));
        ((RecyclerView) m.findViewById(R.id.home_recycle_view)).scrollToPosition(row[0]);
        d.pump();
        return row[0];
    }

    /** The presence dot of a home row: "" when hidden, else the drawable's name. */
    private String dot(MainActivity m, int row) {
        RecyclerView list = (RecyclerView) m.findViewById(R.id.home_recycle_view);
        ImageView dot = (ImageView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.single_online);
        // The drawable's resource id, from the shadow, is turned into its entry name.
        return dot.getVisibility() != View.VISIBLE ? ""
                : m.getResources().getResourceEntryName(shadowOf(dot.getDrawable()).getCreatedFromResId());
    }

    /** The attach icon offers the gallery (an app that picks images); the chooser goes to it. */
    private Intent pickPicture(SinglechatActivity chat) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Pick";
        // Registers a gallery for ACTION_PICK of images, so the chooser has a target.
        shadowOf(d.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        // d.external records intents leaving the app; exactly one new one must be the chooser.
        int before = d.external.size();
        chat.findViewById(R.id.image_atch_img).performClick();
        d.pump();
        assertEquals(before + 1, d.external.size());
        return d.external.get(before);
    }

    /** A photo on the device, in the folders a phone has. */
    private File jpeg() throws Exception {
        // Creates the DCIM folder so the app finds the folders a phone has.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        File f = new File(d.app.getCacheDir(), "photo.jpg");
        // A 640 by 480 bitmap, written as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * A null text skips the message check; it is used for pictures.
     */
    private static void assertMessage(JSONObject msg, JSONObject from, JSONObject to, String type, String text)
            throws JSONException {
        assertEquals(from.getString("userid"), msg.getJSONObject("fromUser").getString("userid"));
        assertEquals(to.getString("userid"), msg.getJSONObject("toUser").getString("userid"));
        assertEquals(type, msg.getString("message_type"));
        if (text != null) {
            assertEquals(text, msg.getString("message"));
        }
    }

    /** A page of the emoji panel that has emoji (the recent page is empty at first). */
    private static GridView emojiGrid(View v) {
        // Returns the first GridView with children found depth-first, or null.
        if (v instanceof GridView && ((GridView) v).getChildCount() > 0) {
            return (GridView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView found = emojiGrid(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
