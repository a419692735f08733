// Stand-in for the app's socket.io IM server: presence, chat relay with offline queue, online list and notices.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Speaks the events BackgroundService and SinglechatActivity use (socket.io 1.x, nkzawa client).
 * Presence lists go out as JSON text inside an object ({users, usersWithState, userid}), chats are
 * relayed as the sender's own object, "online user list" is a bare string of user cards, and
 * "single notification" carries {type, message[, info]}.
 */
public class ImServer {

    /** The user-card keys copied from a profile (everything a card reader needs, no passwords). */
    private static final String[] CARD_KEYS = {"userid", "name", "image_name", "gender", "birthdate", "webprofile",
            "area", "city", "about", "interest", "msisdn", "soft_pin_number"};

    private final int port;
    private final Function<String, JSONObject> userById;
    private SocketIOServer server;

    // All state is guarded by this object's monitor: netty calls the listeners on several threads.
    private final Map<String, SocketIOClient> sockets = new HashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> waitingMessages = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> waitingNotices = new HashMap<>();
    private final Set<String> profileReminded = ConcurrentHashMap.newKeySet();

    public ImServer(int port, Function<String, JSONObject> userById) {
        this.port = port;
        this.userById = userById;
    }

    public void start() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // Chats carry Base64 JPEGs, larger than the 64 KB defaults.
        config.setMaxFramePayloadLength(16 * 1024 * 1024);
        config.setMaxHttpContentLength(16 * 1024 * 1024);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("add user", Map.class, (client, data, ack) -> presence(client, data, "login"));
        server.addEventListener("ping user", Map.class, (client, data, ack) -> presence(client, data, "pong user"));
        server.addEventListener("new message", Map.class, (client, data, ack) -> message(data));
        server.addDisconnectListener(this::left);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop();
        server = null;
        synchronized (this) {
            sockets.clear();
            states.clear();
        }
    }

    public synchronized Set<String> onlineUsers() {
        return new TreeSet<>(sockets.keySet());
    }

    /**
     * Tells followedUserId that the first of followerUserIds, their followers newest first,
     * follows them now; the notice lists them all (held until they are online).
     */
    public void followed(String followedUserId, List<String> followerUserIds) {
        String followerUserId = followerUserIds.get(0);
        JSONObject follower = userById.apply(followerUserId);
        String name = follower == null ? followerUserId : follower.optString("name", followerUserId);
        JSONArray info = new JSONArray();
        for (String id : followerUserIds) {
            JSONObject user = userById.apply(id);
            if (user != null) info.put(card(id, user, null));
        }
        Map<String, Object> notice = notice("Follower Notification",
                "<b>" + escape(name) + "</b> started following you.");
        notice.put("info", info.toString());
        synchronized (this) {
            SocketIOClient client = sockets.get(followedUserId);
            if (client != null) {
                client.sendEvent("single notification", notice);
            } else {
                waitingNotices.computeIfAbsent(followedUserId, k -> new ArrayList<>()).add(notice);
            }
        }
    }

    /** "add user" and "ping user": binds the user to this socket, answers, and tells the others. */
    private void presence(SocketIOClient client, Map<?, ?> data, String answer) {
        String userid = text(data.get("userid"));
        if (userid.isEmpty()) return;
        String state = "away".equals(data.get("onlineStatus")) ? "away" : "online";
        Map<String, String> online;
        List<Map<String, Object>> messages, notices;
        synchronized (this) {
            boolean joined = sockets.get(userid) != client;
            String before = states.get(userid);
            sockets.put(userid, client);
            states.put(userid, state);
            client.set("userid", userid);

            client.sendEvent(answer, lists(userid));
            if (joined || !state.equals(before)) {
                for (Map.Entry<String, SocketIOClient> other : sockets.entrySet()) {
                    if (other.getKey().equals(userid)) continue;
                    if ("away".equals(state) && !joined) {
                        // The client's "user away" handler stores nothing, so the new lists follow as a pong.
                        other.getValue().sendEvent("user away", single("userid", userid));
                        other.getValue().sendEvent("pong user", lists(userid));
                    } else {
                        other.getValue().sendEvent("user joined", lists(userid));
                    }
                }
            }
            if (!joined) return;
            online = new LinkedHashMap<>(states);
            messages = waitingMessages.remove(userid);
            notices = waitingNotices.remove(userid);
        }

        // Profiles are looked up outside the lock, as the backend may call followed() while holding its own.
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : online.entrySet()) {
            JSONObject user = e.getKey().equals(userid) ? null : userById.apply(e.getKey());
            if (user != null) list.put(card(e.getKey(), user, e.getValue()));
        }
        client.sendEvent("online user list", list.toString());

        if (messages != null) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> m : messages) rows.add(single("data", new JSONObject(m).toString()));
            client.sendEvent("failedIM", single("data", rows));
        }
        if (notices != null) for (Map<String, Object> n : notices) client.sendEvent("single notification", n);

        JSONObject profile = userById.apply(userid);
        if (profile != null && profileReminded.add(userid)) {
            if (blank(profile, "area") || blank(profile, "birthdate")) {
                client.sendEvent("single notification", notice("ProfileEdit Notification",
                        "Your profile has no place or birth date yet. <b>Complete your profile</b> so others can find you."));
            }
            if (blank(profile, "webprofile")) {
                client.sendEvent("single notification", notice("VoiceUpdate Notification",
                        "You have no voice profile yet. <b>Record your voice</b> so others can hear you."));
            }
        }
    }

    /** "new message": the addressee gets it as "IM", or later in a "failedIM" batch. */
    @SuppressWarnings("unchecked")
    private synchronized void message(Map<?, ?> data) {
        Object to = data.get("toUser");
        String userid = to instanceof Map ? text(((Map<?, ?>) to).get("userid")) : "";
        if (userid.isEmpty()) return;
        SocketIOClient client = sockets.get(userid);
        if (client != null) {
            client.sendEvent("IM", data);
        } else {
            waitingMessages.computeIfAbsent(userid, k -> new ArrayList<>()).add((Map<String, Object>) data);
        }
    }

    /** A dropped transport: the user leaves unless it is already bound to a newer socket. */
    private synchronized void left(SocketIOClient client) {
        String userid = client.get("userid");
        if (userid == null || sockets.get(userid) != client) return;
        sockets.remove(userid);
        states.remove(userid);
        for (SocketIOClient other : sockets.values()) other.sendEvent("user left", lists(userid));
    }

    /** {users, usersWithState, userid}: the two lists are JSON text, as the client reads them with getString. */
    private Map<String, Object> lists(String userid) {
        Map<String, Object> m = single("users", new JSONArray(states.keySet()).toString());
        m.put("usersWithState", new JSONObject(states).toString());
        m.put("userid", userid);
        return m;
    }

    /** A user card from a profile; a missing or null key becomes "", and onlineStatus is added when known. */
    private static JSONObject card(String userid, JSONObject user, String state) {
        Map<String, Object> card = new LinkedHashMap<>();
        for (String key : CARD_KEYS) {
            Object value = user.opt(key);
            card.put(key, value == null || value == JSONObject.NULL ? "" : value);
        }
        card.put("userid", userid);
        if (state != null) card.put("onlineStatus", state);
        return new JSONObject(card);
    }

    private static Map<String, Object> notice(String type, String message) {
        Map<String, Object> m = single("type", type);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static boolean blank(JSONObject user, String key) {
        String v = user.optString(key, "").trim();
        return v.isEmpty() || v.equals("null");
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
