// Stand-in for the app's SIP server: a UDP registrar with digest auth and a relay, by Call-ID, of calls between registered users.
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1 UDP. REGISTER is challenged with a 401 digest (realm and nonce quoted and
 * separated by ", " as RegisterDialouge splits them on spaces), checked against the user's SIP
 * password, and binds the user to the datagram's source address. A new INVITE is forwarded
 * unchanged to the callee's binding; every later request and response with its Call-ID goes to
 * the other party, since the client's BYE names the sender in its Request-URI. Everything it
 * writes itself stays under the client's 2048-byte receive buffer and uses the header names that
 * PacketParser reads; it sends no keep-alives.
 */
public class SipServer {

    private static final String CRLF = "\r\n";
    private static final String REALM = "standin";
    /** The client's receive buffer: a longer datagram would reach it cut short. */
    private static final int MAX_DATAGRAM = 2048;
    private static final int DEFAULT_EXPIRES = 120;
    /** The client has no INVITE timer, so the server ends a call that nobody answers. */
    private static final long RING_TIMEOUT_MS = Long.getLong("addabaji.sip.ringTimeoutMs", 45000L);
    /** How long an ended call is kept, so that late responses and the ACK still find it. */
    private static final long LINGER_MS = 32000L;
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private int port;
    private final Function<String, String> passwordOfUser;
    private final SecureRandom random = new SecureRandom();
    private final String nonce = new BigInteger(64, random).toString(16);
    private final Map<String, InetSocketAddress> bindings = new HashMap<>();
    private final Map<String, Long> bindingExpiries = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private DatagramSocket socket;
    private ScheduledExecutorService timers;

    public SipServer(int port, Function<String, String> passwordOfUser) {
        this.port = port;
        this.passwordOfUser = passwordOfUser;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        port = socket.getLocalPort(); // the chosen one when constructed with port 0
        timers = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sip-standin-timers");
            t.setDaemon(true);
            return t;
        });
        Thread receiver = new Thread(this::receiveLoop, "sip-standin");
        receiver.setDaemon(true);
        receiver.start();
    }

    public void stop() {
        if (socket != null) socket.close();
        if (timers != null) timers.shutdownNow();
    }

    public int port() {
        return port;
    }

    /** The address the user last registered from, or null when not (or no longer) registered. */
    public synchronized InetSocketAddress bindingOf(String user) {
        Long expiry = bindingExpiries.get(user);
        return expiry != null && expiry > System.currentTimeMillis() ? bindings.get(user) : null;
    }

    private void receiveLoop() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return; // closed by stop()
            }
            try {
                handle(new Msg(Arrays.copyOf(p.getData(), p.getLength())), (InetSocketAddress) p.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace(); // one bad datagram must not end the server
            }
        }
    }

    private synchronized void handle(Msg m, InetSocketAddress from) throws IOException {
        if (m.response) {
            relayResponse(m, from);
        } else if (m.method.equals("REGISTER")) {
            register(m, from);
        } else if (m.method.equals("INVITE") && (!calls.containsKey(m.callId) || calls.get(m.callId).ended)) {
            // a new call: the client's Call-ID changes only once a second, so it can repeat an ended call's
            invite(m, from);
        } else {
            inDialog(m, from);
        }
    }

    private void register(Msg m, InetSocketAddress from) throws IOException {
        String user = userOf(m.header("to"));
        Map<String, String> auth = digestParams(m.header("authorization"));
        if (!nonce.equals(auth.get("nonce")) || !REALM.equals(auth.get("realm"))) {
            reply(m, from, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\""
                    + nonce + "\", algorithm=MD5" + CRLF);
            return;
        }
        // A wrong answer gets 403, not another 401: the client answers every 401 at once.
        String password = user == null ? null : passwordOfUser.apply(user);
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5("REGISTER:" + auth.get("uri"));
        if (password == null || !user.equals(auth.get("username"))
                || !md5(ha1 + ":" + nonce + ":" + ha2).equals(auth.get("response"))) {
            reply(m, from, "403 Forbidden", "");
            return;
        }
        String expiresHeader = m.header("expires");
        int expires = expiresHeader == null ? DEFAULT_EXPIRES : Integer.parseInt(expiresHeader);
        if (expires == 0) {
            bindings.remove(user);
            bindingExpiries.remove(user);
        } else {
            bindings.put(user, from);
            bindingExpiries.put(user, System.currentTimeMillis() + expires * 1000L);
        }
        reply(m, from, "200 OK", "Contact: " + m.header("contact") + ";expires=" + expires + CRLF);
    }

    private void invite(Msg m, InetSocketAddress from) throws IOException {
        if (!from.equals(bindingOf(userOf(m.header("from"))))) {
            reply(m, from, "403 Forbidden", "");
            return;
        }
        InetSocketAddress callee = bindingOf(userOf(m.uri));
        if (callee == null) {
            reply(m, from, "480 Temporarily Unavailable", "");
            return;
        }
        Call c = new Call(m, from, callee);
        calls.put(m.callId, c);
        c.ringTimer = timers.schedule(() -> ringTimeout(c), RING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        forward(m, callee, from);
    }

    /** ACK, CANCEL and BYE (and anything else with a known Call-ID) go to the other party. */
    private void inDialog(Msg m, InetSocketAddress from) throws IOException {
        Call c = calls.get(m.callId);
        InetSocketAddress peer = c == null ? null : c.peerOf(from);
        if (peer == null) {
            if (!m.method.equals("ACK")) reply(m, from, "481 Call/Transaction Does Not Exist", "");
            return;
        }
        if (m.method.equals("ACK")) {
            // Only the ACK for a 200 reaches the callee, whose audio starts on it; the ACK for a
            // failure response ends here.
            if (c.answered) forward(m, peer, from);
            return;
        }
        if (m.method.equals("CANCEL") || m.method.equals("BYE")) end(c);
        forward(m, peer, from);
    }

    private void relayResponse(Msg m, InetSocketAddress from) throws IOException {
        Call c = calls.get(m.callId);
        InetSocketAddress peer = c == null ? null : c.peerOf(from);
        // 100 is hop by hop; after the server's own CANCEL the caller already has its 408.
        if (peer == null || m.status == 100 || c.cancelledByServer) return;
        if (m.cseqMethod().equals("INVITE") && m.status >= 200) {
            if (m.status < 300) {
                c.answered = true;
                c.ringTimer.cancel(false);
            } else {
                end(c);
            }
        }
        forward(m, peer, from);
    }

    /** Nobody answered: the callee gets a CANCEL like the client's, the caller a 408 ("unavailable"). */
    private synchronized void ringTimeout(Call c) {
        if (c.answered || c.ended) return;
        c.cancelledByServer = true;
        end(c);
        Msg inv = c.invite;
        String cseq = inv.header("cseq");
        try {
            send("CANCEL " + inv.uri + " SIP/2.0" + CRLF
                    + "Via: " + inv.header("via") + CRLF
                    + "To: " + inv.header("to") + CRLF
                    + "From: " + inv.header("from") + CRLF
                    + "Call-ID: " + inv.callId + CRLF
                    + "CSeq: " + cseq.substring(0, cseq.indexOf(' ')) + " CANCEL" + CRLF
                    + "Content-Length: 0" + CRLF + CRLF, c.callee);
            reply(inv, c.caller, "408 Request Timeout", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void end(Call c) {
        if (c.ended) return;
        c.ended = true;
        c.ringTimer.cancel(false);
        timers.schedule(() -> {
            synchronized (this) {
                calls.remove(c.invite.callId, c);
            }
        }, LINGER_MS, TimeUnit.MILLISECONDS);
    }

    /** A response of the server's own, echoing the request's Via, From, To, Call-ID and CSeq. */
    private void reply(Msg req, InetSocketAddress to, String status, String extraHeaders) throws IOException {
        String toHeader = req.header("to");
        if (!toHeader.contains("tag=")) toHeader += ";tag=" + new BigInteger(48, random).toString(16);
        send("SIP/2.0 " + status + CRLF
                + "Via: " + req.header("via") + CRLF
                + "From: " + req.header("from") + CRLF
                + "To: " + toHeader + CRLF
                + "Call-ID: " + req.callId + CRLF
                + "CSeq: " + req.header("cseq") + CRLF
                + extraHeaders
                + "Content-Length: 0" + CRLF + CRLF, to);
    }

    /** Passes the datagram on byte for byte; one the peer could not read whole is refused with 513. */
    private void forward(Msg m, InetSocketAddress to, InetSocketAddress from) throws IOException {
        if (m.data.length < MAX_DATAGRAM) {
            socket.send(new DatagramPacket(m.data, m.data.length, to));
        } else if (!m.response && !m.method.equals("ACK")) {
            reply(m, from, "513 Message Too Large", "");
        }
    }

    private void send(String text, InetSocketAddress to) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** The user part of the first sip: URI in a header or Request-URI (after the display name). */
    private static String userOf(String value) {
        if (value == null) return null;
        int lt = value.indexOf("<sip:");
        int start = lt >= 0 ? lt + 5 : value.indexOf("sip:") + 4;
        int at = value.indexOf('@', start);
        return start >= 4 && at > start ? value.substring(start, at) : null;
    }

    private static Map<String, String> digestParams(String authorization) {
        Map<String, String> params = new HashMap<>();
        if (authorization != null && authorization.startsWith("Digest ")) {
            Matcher matcher = DIGEST_PARAM.matcher(authorization.substring(7));
            while (matcher.find()) {
                params.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
        }
        return params;
    }

    /** Lower-case hex, as SIPGeneralFunctions.get_md5_string gives it. */
    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One received datagram: its first line and its headers (names lower-cased, first of each kept). */
    private static final class Msg {
        final byte[] data;
        final boolean response;
        final int status;
        final String method, uri, callId;
        final Map<String, String> headers = new HashMap<>();

        Msg(byte[] data) {
            this.data = data;
            String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n");
            String[] first = lines[0].trim().split(" ", 3);
            response = first[0].startsWith("SIP/");
            status = response ? Integer.parseInt(first[1]) : 0;
            method = response ? null : first[0];
            uri = response ? null : first[1];
            for (int i = 1; i < lines.length && !lines[i].trim().isEmpty(); i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            lines[i].substring(colon + 1).trim());
                }
            }
            callId = header("call-id");
        }

        String header(String name) {
            return headers.get(name);
        }

        String cseqMethod() {
            String cseq = header("cseq");
            return cseq.substring(cseq.lastIndexOf(' ') + 1);
        }
    }

    /** A call between the caller and callee addresses, keyed by its Call-ID. */
    private static final class Call {
        final Msg invite;
        final InetSocketAddress caller, callee;
        ScheduledFuture<?> ringTimer;
        boolean answered, ended, cancelledByServer;

        Call(Msg invite, InetSocketAddress caller, InetSocketAddress callee) {
            this.invite = invite;
            this.caller = caller;
            this.callee = callee;
        }

        InetSocketAddress peerOf(InetSocketAddress from) {
            return from.equals(caller) ? callee : from.equals(callee) ? caller : null;
        }
    }
}
