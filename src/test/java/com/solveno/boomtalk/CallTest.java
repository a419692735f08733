/*
 * Robolectric tests that drive the app's voice calls from end to end against a second SIP party
 * that the test scripts by hand. signIn gives each test a new Device and a freshly signed-in user,
 * waits for that user's SIP binding and subscription info, and then builds a Peer that registers
 * its own UDP socket with the SIP server in StandIns. Each test then places or receives a call. It
 * exchanges raw SIP text through Peer.send, respond and request, and checks CallActivity's state
 * text, the audio mode, timers, outside intents and saved history. Peer's reader thread fills an
 * inbox that await drains while Device.waitFor keeps the app running, and later advances the main
 * looper so delayed steps run.
 */
package com.solveno.boomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveno.Device;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.fragments.TopupFragment;
import com.solveno.sipmanager.SIPGeneralFunctions;
import com.solveno.sipmanager.SIPSessionHandler;
import com.solveno.util.DB;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIns;

/** Voice calls between the app and a second party (Peer) through the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    static {
        // read once, when the SIP stand-in's class loads: an unanswered call rings this long
        System.setProperty("addabaji.sip.ringTimeoutMs", "3000");
    }

    /**
     * Set anew by each signIn; stopEngine uses it after every test.
     */
    private Device d;
    /**
     * The signed-in user as JSON; tests read its name, msisdn, userid and soft_pin_number.
     */
    private JSONObject me;
    /**
     * Built only at the end of signIn, so it stays null when signIn fails early, which is why
     * stopEngine checks it.
     */
    private Peer peer;

    /**
     * Closing the peer's socket first makes its blocked receive throw, so the reader thread
     * returns and ends.
     */
    @After
    public void stopEngine() {
        // the app's SIP engine is static: stop it as the end of the process would
        if (peer != null) peer.socket.close();
        d.stopEngine();
    }

    /**
     * Covers an outgoing call through ringing, connecting, the timer, a remote hangup and both
     * histories, then a second call that outlasts the first call's talk time.
     */
    @Test
    public void outgoingCallRingsConnectsAndIsSavedWhenTheCalleeHangsUp() throws Exception {
        // A paid user, so the call connects with remaining talk time.
        MainActivity m = signIn(true);
        CallActivity a = call();
        assertEquals(text(R.string.calling), state(a));
        String invite = peer.await("INVITE ");
        // The app's From display name is a card of four fields split by bars: name, msisdn, an
        // empty image field and "1" last, the same layout Peer.request writes.
        assertTrue(invite.contains("From: \"" + me.getString("name") + "|" + me.getString("msisdn") + "||1\""));
        // The app's SDP offer must list payload types 97 and 98 in this order.
        assertTrue(invite.contains("a=rtpmap:97 AMR/8000\r\na=rtpmap:98 AMR-WB/16000\r\n"));

        // A provisional answer with no SDP body; it only has to make the app play a tone.
        peer.send(peer.respond(invite, "180 Ringing", false));
        // Waits until the tone generator has played a tone of type 73 after the 180.
        assertTrue(d.waitFor(() -> ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == 73), 5000));
        // The final answer carries SDP, so the app can connect the call.
        peer.send(peer.respond(invite, "200 OK", true));
        assertTrue(d.waitFor(() -> state(a).equals(text(R.string.call_connected)), 5000));
        // Taken at the moment of connection, e.g. 60 seconds of talk time at uptime 25000 ms gives
        // 85000 ms; the second call uses it to run past that moment.
        long talkTimeEnds = SystemClock.uptimeMillis() + Variables.USER_REMAINING_TALK_TIME * 1000L;
        // The app's ACK must arrive before the audio mode is checked.
        peer.await("ACK ");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        // Three one-second steps of the main looper let the call timer tick three times, and the
        // label shows hours, minutes and seconds.
        for (int i = 0; i < 3; i++) later(1);
        assertEquals("0:00:03", ((TextView) a.findViewById(R.id.call_time)).getText().toString());

        // respond took its callId from the app's INVITE, so this BYE lands in the same dialog.
        peer.send(peer.request("BYE", false));
        assertTrue(d.waitFor(() -> state(a).equals(text(R.string.call_ended_by_user)), 5000));
        // The app must confirm the BYE with a 200 before it closes the screen.
        peer.await("SIP/2.0 200 OK");
        // CallActivity finishes on a delay, so two seconds of clock have to pass first.
        later(2);
        assertNull(d.activity(CallActivity.class));
        // saved on the server through OUTGOING_HISTORY_API, and in the local history
        assertTrue(d.waitFor(() -> new WebServices().getCallHistoryList().toString()
                .contains(peer.user.optString("name")), 5000));
        // Opens the local call history, which must list the peer by name.
        shadowOf(m).clickMenuItem(R.id.main_menu_call_history);
        assertTrue(d.waitFor(() -> Device.visibleTexts(m).contains(peer.user.optString("name")), 5000));

        // the next call goes on past the moment the first one's talk time would have run out
        CallActivity b = call();
        peer.send(peer.respond(peer.await("INVITE "), "200 OK", true));
        assertTrue(d.waitFor(() -> state(b).equals(text(R.string.call_connected)), 5000));
        // Runs the clock to half a second past talkTimeEnds, e.g. an end at 85000 ms with the
        // clock at 40000 ms idles 45500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(talkTimeEnds + 500 - SystemClock.uptimeMillis()));
        d.pump();
        // A dialog id that is still set shows that the session was not torn down by the first
        // call's deadline.
        assertNotNull(SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID);
        assertEquals(text(R.string.call_connected), state(b));
        // Hangs up from the app's side so the test leaves no call running.
        b.findViewById(R.id.call_bye).performClick();
        peer.await("BYE ");
        later(2);
    }

    /**
     * Rejections with 480 and 603 both show user_busy and close the screen; a 407 makes the app
     * resend the INVITE with proxy credentials, which is then cancelled.
     */
    @Test
    public void outgoingCallEndsAsBusyWhenRejectedAndWhenTheCallerCancels() throws Exception {
        signIn(false);
        CallActivity a = call();
        // Each rejection closes CallActivity two seconds later, so the next call() opens a fresh
        // one.
        peer.send(peer.respond(peer.await("INVITE "), "480 Temporarily Unavailable", false));
        assertTrue(d.waitFor(() -> state(a).equals(text(R.string.user_busy)), 5000));
        later(2);
        assertNull(d.activity(CallActivity.class));

        CallActivity c = call();
        peer.send(peer.respond(peer.await("INVITE "), "603 Decline", false));
        assertTrue(d.waitFor(() -> state(c).equals(text(R.string.user_busy)), 5000));
        later(2);
        assertNull(d.activity(CallActivity.class));

        // a proxy on the way asks for the caller's credentials first
        CallActivity b = call();
        // respond writes no authentication header, so the challenge is spliced in just before
        // Content-Length.
        peer.send(peer.respond(peer.await("INVITE "), "407 Proxy Authentication Required", false).replace("Content-Length:",
                "Proxy-Authenticate: Digest realm=\"proxy\", nonce=\"n407\", algorithm=MD5\r\nContent-Length:"));
        String invite = peer.await("INVITE ");
        String pin = me.getString("soft_pin_number"), uri = "sip:" + peer.server;
        // Standard MD5 digest: HA1 = md5(pin:proxy:password), HA2 = md5(INVITE:uri) and response =
        // md5(HA1:n407:HA2), where md5 is the app's own function, so the hex format matches.
        String response = md5(md5(pin + ":proxy:" + StandIns.backend.sipPassword(pin)) + ":n407:" + md5("INVITE:" + uri));
        assertTrue(invite.contains("Proxy-Authorization: Digest username=\"" + pin + "\",realm=\"proxy\",nonce=\"n407\",uri=\""
                + uri + "\",response=\"" + response + "\",algorithm=MD5\r\n"));
        // The retried INVITE carries CSeq 2.
        assertTrue(invite.contains("CSeq: 2 INVITE"));
        peer.send(peer.respond(invite, "180 Ringing", false));
        b.findViewById(R.id.call_cancel).performClick();
        d.pump();
        assertEquals(text(R.string.call_cancelled), state(b));
        // The CANCEL has to reuse the CSeq number of the INVITE it cancels, so it reads 2 here.
        assertTrue(peer.await("CANCEL ").contains("CSeq: 2 CANCEL"));
        later(2);
        assertNull(d.activity(CallActivity.class));
        // A cancelled call hands nothing to another app, unlike the unanswered call in the next
        // test.
        assertTrue(d.external.isEmpty());
    }

    /**
     * Five rounds of an unanswered call, after which the app shows user_unavailable and opens the
     * dialler with the peer's number.
     */
    @Test
    public void unansweredCallIsRetriedThenHandedToTheDialler() throws Exception {
        signIn(false);
        CallActivity a = call();
        // Each round needs a fresh INVITE from the app, so five awaits prove it retries.
        for (int i = 0; i < 5; i++) {
            peer.send(peer.respond(peer.await("INVITE "), "180 Ringing", false));
            // The server cancels after the three seconds set in the static block.
            peer.await("CANCEL "); // the server's ring timeout; the caller gets "unavailable"
            // The next round can only start once the app has cleared its running dialog id.
            assertTrue(d.waitFor(() -> SIPSessionHandler.RUNNING_CALL_DIALOUGE_ID == null, 5000));
            later(2);
        }
        assertEquals(text(R.string.user_unavailable), state(a));
        assertTrue(d.waitFor(() -> !d.external.isEmpty(), 5000));
        Intent dial = d.external.get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the peer's pin as a tel: URI.
        assertEquals("tel:" + peer.pin, dial.getDataString());
    }

    /**
     * An unpaid user has no talk time: the call connects, is ended within a second by a CANCEL and
     * leads to TopupFragment.
     */
    @Test
    public void talkTimeRunningOutEndsTheCallAndOpensTopUp() throws Exception {
        MainActivity m = signIn(false); // unpaid: no talk time
        CallActivity a = call();
        peer.send(peer.respond(peer.await("INVITE "), "200 OK", true));
        assertTrue(d.waitFor(() -> state(a).equals(text(R.string.call_connected)), 5000));
        // The app's INVITE had no To tag, so respond added the peer's tag; the ACK must echo it.
        assertTrue(header(peer.await("ACK "), "To").endsWith(";tag=" + peer.tag));
        later(1);
        peer.await("CANCEL ");
        assertTrue(d.waitFor(() -> m.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TopupFragment, 5000));
        assertNull(d.activity(CallActivity.class));
    }

    /**
     * An incoming call shows the caller's card, rings and vibrates, connects on answer, switches
     * audio only after the ACK, toggles speaker and dialpad, and is saved as incoming after the
     * app hangs up.
     */
    @Test
    public void incomingCallShowsTheCallerIsAnsweredAndHungUp() throws Exception {
        signIn(false);
        // invite() starts a new Call-ID, and its From card has all four fields.
        peer.send(peer.invite());
        assertTrue(d.waitFor(() -> d.activity(CallActivity.class) != null, 5000));
        CallActivity a = d.activity(CallActivity.class);
        // the caller has no picture: name from field 0, the default picture by gender (field 3)
        assertEquals(peer.user.getString("name"), ((TextView) a.findViewById(R.id.call_name)).getText().toString());
        // The drawable id is read through the shadow, so a resource match proves which default
        // picture was chosen.
        assertEquals(R.drawable.female_default,
                shadowOf(((ImageView) a.findViewById(R.id.call_img)).getDrawable()).getCreatedFromResId());
        peer.await("SIP/2.0 180 Ringing");
        // The app must send 180 Ringing and vibrate while the call rings.
        assertTrue(shadowOf(d.app.getSystemService(Vibrator.class)).isVibrating());

        a.findViewById(R.id.call_receive).performClick();
        d.pump();
        // Answering sends a 200 OK with an SDP body.
        assertTrue(peer.await("SIP/2.0 200 OK").contains("m=audio "));
        assertEquals(text(R.string.call_connected), state(a));
        // The audio mode must not change yet: the app waits for the caller's ACK.
        assertNotEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        // The ACK reuses the current callId with the next CSeq.
        peer.send(peer.request("ACK", false));
        assertTrue(d.waitFor(() -> audio().getMode() == AudioManager.MODE_IN_COMMUNICATION, 5000));

        // The speaker has separate on and off buttons, and each must change AudioManager at once.
        a.findViewById(R.id.call_speaker).performClick();
        assertTrue(audio().isSpeakerphoneOn());
        a.findViewById(R.id.call_speaker_off).performClick();
        assertFalse(audio().isSpeakerphoneOn());
        // the dialpad opens and closes with its button and with back
        View dialpad = a.findViewById(R.id.call_input_area);
        a.findViewById(R.id.call_dialpad).performClick();
        assertEquals(View.VISIBLE, dialpad.getVisibility());
        a.findViewById(R.id.call_dialpad).performClick();
        assertEquals(View.GONE, dialpad.getVisibility());
        // Opened again so that Back, rather than the button, has to close it.
        a.findViewById(R.id.call_dialpad).performClick();
        a.onBackPressed();
        d.pump();
        assertEquals(View.GONE, dialpad.getVisibility());

        a.findViewById(R.id.call_bye).performClick();
        d.pump();
        assertEquals(text(R.string.call_ended_by_you), state(a));
        // The BYE's request URI targets the caller's pin.
        assertTrue(peer.await("BYE ").startsWith("BYE sip:" + peer.pin + "@"));
        later(2);
        assertNull(d.activity(CallActivity.class));
        // Local history is keyed by the caller's name, and its value must mark the call as
        // incoming.
        assertTrue(d.waitFor(() -> DB.retrieveKey(d.app, DB.Table.CallHistory, peer.user.optString("name"))
                .contains("CALL_HISTORY_INCOMING"), 5000));
    }

    /**
     * Covers the app rejecting an incoming call and a caller cancelling one whose card has only
     * two fields.
     */
    @Test
    public void incomingCallIsRejectedOrCancelledByTheCaller() throws Exception {
        signIn(false);
        peer.rport = ""; // a phone that does not ask for rport: the answers echo its Via as it is
        // Built before send, so its Via line can be compared with the answers.
        String invite = peer.invite();
        peer.send(invite);
        assertTrue(d.waitFor(() -> d.activity(CallActivity.class) != null, 5000));
        CallActivity a = d.activity(CallActivity.class);
        // header returns the whole line, so equality shows the 180 copies the Via unchanged.
        assertEquals(header(invite, "Via"), header(peer.await("SIP/2.0 180 Ringing"), "Via"));
        a.findViewById(R.id.call_reject).performClick();
        d.pump();
        assertEquals(text(R.string.call_rejected), state(a));
        // The rejection is a 480 that echoes the same Via.
        assertEquals(header(invite, "Via"), header(peer.await("SIP/2.0 480 Temporarily Unavailable"), "Via"));
        later(2);
        assertNull(d.activity(CallActivity.class));

        // a caller whose card has only a name and number
        peer.card = peer.user.getString("name") + "|" + peer.user.getString("msisdn");
        peer.send(peer.invite());
        assertTrue(d.waitFor(() -> d.activity(CallActivity.class) != null, 5000));
        CallActivity b = d.activity(CallActivity.class);
        peer.await("SIP/2.0 180 Ringing");
        // The caller's CANCEL must get a 487 for the INVITE and end the call as cancelled.
        peer.send(peer.request("CANCEL", false));
        assertTrue(d.waitFor(() -> state(b).equals(text(R.string.call_cancelled)), 5000));
        peer.await("SIP/2.0 487 Request Terminated");
        later(2);
        assertNull(d.activity(CallActivity.class));
    }

    /**
     * Covers the boot broadcast starting BackgroundService without binding while offline, and
     * connectivity broadcasts binding the engine anew, including after the stored local address
     * changes.
     */
    @Test
    public void bootAndNetworkReceiversStartTheEngine() throws Exception {
        signIn(false);
        String pin = me.getString("soft_pin_number");
        // The server-side binding of the app's pin, used as a before value to detect
        // re-registration.
        InetSocketAddress before = StandIns.sip.bindingOf(pin);
        d.stopEngine();
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the service must start without opening a SIP socket.
        shadowOf(cm).setActiveNetworkInfo(null);

        d.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        d.pump();
        assertNotNull(d.service(BackgroundService.class));
        // The binding is still the old one, so nothing registered while offline.
        assertEquals(before, StandIns.sip.bindingOf(pin)); // offline: no new SIP socket
        // the system lists the service as running from now on
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(d.app, BackgroundService.class);
        // Makes ActivityManager report BackgroundService as running to any code that checks for
        // it.
        shadowOf((ActivityManager) d.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        shadowOf(cm).setActiveNetworkInfo(online);
        d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Online again, so the broadcast has to produce a binding that differs from before.
        assertTrue(d.waitFor(() -> !before.equals(StandIns.sip.bindingOf(pin)), 10000));

        // the device's address changed since: the next periodic run moves the engine to a new socket,
        // which reads the server's challenge and so registers from the new port
        InetSocketAddress second = StandIns.sip.bindingOf(pin);
        // Stores a different KEY_LOCAL_UDP_IP in SIPSettings, so the next run sees the device's
        // address as changed.
        DB.insertOrUpdate(d.app, DB.Table.SIPSettings, new SimpleObject("KEY_LOCAL_UDP_IP", "192.0.2.10"));
        d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(d.waitFor(() -> !second.equals(StandIns.sip.bindingOf(pin)), 10000));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a new user in and waits until the app has registered and read its subscription. */
    private MainActivity signIn(boolean paid) throws Exception {
        // A new Device per test; stopEngine later stops this one.
        d = new Device();
        me = Device.newUser("1");
        // For a paid user, billing is marked paid first, then the user is subscribed to package
        // "1".
        if (paid) {
            StandIns.backend.setPaid(me.getString("userid"), true);
            new WebServices().subscribeUser(me.getString("userid"), "1");
        }
        MainActivity m = d.signIn(me);
        String pin = me.getString("soft_pin_number");
        // Up to 15 seconds for both the SIP registration and a non-empty stored subscription.
        assertTrue(d.waitFor(() -> StandIns.sip.bindingOf(pin) != null
                && !DB.retrieveKey(d.app, DB.Table.Common, "DB_KEY_USER_SUBSCRIPTION_INFO").isEmpty(), 15000));
        // The peer registers only after the app has, and it uses the app's pin as the party it
        // calls and answers.
        peer = new Peer(Device.newUser("2"), pin);
        return m;
    }

    /** Calls the peer as a user row's call button does. */
    private CallActivity call() {
        // MainActivity's call action with the peer's JSON as extra, as a user row sends it.
        d.start(new Intent(d.app, MainActivity.class).putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_CALL_THIS_USER")
                .putExtra("MAIN_ACTIVITY_EXTRA", peer.user.toString()));
        d.pump();
        // Null when no CallActivity came up.
        return d.activity(CallActivity.class);
    }

    /** Lets the app's clock run on, as the delays on the main thread need. */
    private void later(int seconds) {
        // Advancing the main looper's clock runs every task posted with a delay that falls due in
        // that time, and pump then lets the app finish its other work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        d.pump();
    }

    private String text(int id) {
        return d.app.getString(id);
    }

    /**
     * The status text of the call screen, compared with string resources.
     */
    private static String state(CallActivity a) {
        return ((TextView) a.findViewById(R.id.call_state)).getText().toString();
    }

    private AudioManager audio() {
        return (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The second party: a SIP phone on its own UDP socket that writes the client's message formats. */
    private class Peer {
        /**
         * The peer's own user JSON, whose card goes in the From display name.
         */
        final JSONObject user;
        /**
         * pin is the peer's SIP user and other is the app user's; server is the host and port
         * written into every URI.
         */
        final String pin, other, server = "127.0.0.1:" + StandIns.SIP_PORT;
        /**
         * An ephemeral loopback port; via() and body() advertise it, so replies and media
         * addresses point here.
         */
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        /**
         * Guarded by synchronized(inbox) because the reader thread and await both touch it.
         */
        private final List<String> inbox = new ArrayList<>();
        /**
         * Unique per Peer; it is the From tag of every request and the To tag added to responses.
         */
        private final String tag = "p" + System.nanoTime();
        /**
         * callId is "reg" plus the tag for registration, new for each invite(), and copied from
         * the app's request in respond; auth stays empty until the 401 challenge is answered.
         */
        private String callId, auth = "";
        /** The Via's rport parameter, and the caller's card when it differs from the user's. */
        String rport = ";rport", card;
        /**
         * One counter for every request this Peer sends, never reset between calls.
         */
        private int cseq;

        Peer(JSONObject user, String other) throws Exception {
            this.user = user;
            this.pin = user.getString("soft_pin_number");
            this.other = other;
            // One 4096-byte buffer is reused; each datagram is copied into a String before the
            // next receive, and longer ones are truncated by DatagramPacket.
            Thread t = new Thread(() -> {
                byte[] buf = new byte[4096];
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (IOException e) {
                        // A closed socket ends the thread here.
                        return;
                    }
                    synchronized (inbox) {
                        inbox.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                    }
                }
            });
            // A daemon, so an unclosed socket cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
            // Registration takes two rounds: an unauthenticated REGISTER must draw a 401, then a
            // second one with the digest must get a 200 before the constructor returns.
            callId = "reg" + tag;
            send(register());
            String challenge = await("SIP/2.0 401");
            String realm = param(challenge, "realm"), nonce = param(challenge, "nonce");
            String uri = "sip:" + server, password = StandIns.backend.sipPassword(pin);
            // MD5 digest: HA1 from pin, realm and password, HA2 from REGISTER and the server URI,
            // both joined with the nonce into the response.
            String response = md5(md5(pin + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
            auth = "Authorization: Digest username=\"" + pin + "\",realm=\"" + realm + "\",nonce=\"" + nonce
                    + "\",uri=\"" + uri + "\",response=\"" + response + "\",algorithm=MD5\r\n";
            send(register());
            await("SIP/2.0 200 OK");
        }

        /**
         * The first call sends CSeq 1 with no Authorization line, and the second sends CSeq 2 with
         * the line built from the challenge.
         */
        private String register() {
            return "REGISTER sip:" + server + " SIP/2.0\r\n" + via() + "To: <sip:" + pin + "@" + server + ">\r\n"
                    + "From: <sip:" + pin + "@" + server + ">;tag=" + tag + "\r\nCall-ID: " + callId + "\r\n"
                    + "CSeq: " + (++cseq) + " REGISTER\r\nExpires: 120\r\n" + auth + "Content-Length: 0\r\n\r\n";
        }

        /** A new call to the app's user, with the caller's card in the From display name as the client writes it. */
        String invite() throws Exception {
            // A new Call-ID makes this a new dialog.
            callId = "call" + System.nanoTime();
            return request("INVITE", true);
        }

        /** A request in the current call (ACK, CANCEL, BYE, or the INVITE). */
        String request(String method, boolean sdp) throws Exception {
            // Without an override the card has four fields: name, msisdn, image name and gender.
            String card = this.card != null ? this.card : user.getString("name") + "|" + user.getString("msisdn") + "|"
                    + user.getString("image_name") + "|" + user.getString("gender");
            // The request URI and To both address the app user's pin through the server.
            return method + " sip:" + other + "@" + server + " SIP/2.0\r\n" + via()
                    + "To: \"" + other + "\"<sip:" + other + "@" + server + ">\r\n"
                    + "From: \"" + card + "\"<sip:" + pin + "@" + server + ">;tag=" + tag + "\r\n"
                    + "Call-ID: " + callId + "\r\nCSeq: " + (++cseq) + " " + method + "\r\n" + body(sdp);
        }

        /** A response to a request of the app's, echoing its headers as the client does. */
        String respond(String request, String status, boolean sdp) {
            // Drops the 9 characters of "Call-ID: " so later requests reuse the app's id.
            callId = header(request, "Call-ID").substring(9);
            String to = header(request, "To");
            // Copies Via, From, Call-ID and CSeq from the app's request; the To keeps an existing
            // tag and otherwise gets the peer's.
            return "SIP/2.0 " + status + "\r\n" + header(request, "Via") + "\r\n" + header(request, "From") + "\r\n"
                    + (to.contains("tag=") ? to : to + ";tag=" + tag) + "\r\n" + header(request, "Call-ID") + "\r\n"
                    + header(request, "CSeq") + "\r\n" + body(sdp);
        }

        /**
         * A new branch per message from nanoTime; rport is appended only while that field holds
         * it.
         */
        private String via() {
            return "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime()
                    + rport + "\r\nMax-Forwards: 70\r\n";
        }

        /**
         * Offers only AMR at 97 on the peer's port; s is ASCII, so its char length equals the byte
         * count required by Content-Length.
         */
        private String body(boolean sdp) {
            String s = "v=0\r\no=peer 0 1 IN IP4 127.0.0.1\r\ns=peer\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                    + "m=audio " + socket.getLocalPort() + " RTP/AVP 97\r\na=rtpmap:97 AMR/8000\r\n";
            return sdp ? "Content-Type: application/sdp\r\nContent-Length: " + s.length() + "\r\n\r\n" + s
                    : "Content-Length: 0\r\n\r\n";
        }

        void send(String message) throws IOException {
            byte[] b = message.getBytes(StandardCharsets.UTF_8);
            // Every message goes to the SIP server's port on loopback, never straight to the app.
            socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), StandIns.SIP_PORT));
        }

        /** The first message received whose first line starts so, waiting (and running the app) for it. */
        String await(String start) {
            // An array because the lambda cannot assign a local.
            String[] found = new String[1];
            assertTrue("the peer got no " + start, d.waitFor(() -> {
                // Scans in arrival order and removes the first match, so repeated awaits for the
                // same start line return successive messages; if nothing matches within 10
                // seconds, the assertion fails with the start line named.
                synchronized (inbox) {
                    for (String msg : inbox) {
                        if (msg.startsWith(start)) {
                            inbox.remove(msg);
                            found[0] = msg;
                            return true;
                        }
                    }
                    return false;
                }
            }, 10000));
            return found[0];
        }
    }

    /**
     * Returns the first whole line starting with the name and a colon, name included, or "" when
     * absent.
     */
    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.startsWith(name + ":")) return line;
        }
        return "";
    }

    /**
     * The first quoted value of name= anywhere in the message, or "" when there is none.
     */
    private static String param(String message, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(message);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String s) {
        return SIPGeneralFunctions.get_md5_string(s);
    }
}
