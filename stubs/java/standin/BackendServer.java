// Stand-in for the app's backend HTTP API: users, profiles, follow/block, discovery, photos, billing (unpaid unless a test says paid), the consent page and content/ files, kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET/POST /api/&lt;lower-case constant name&gt;?params, GET /content/&lt;path&gt; (uploads, then the class-path
 * files under /stubs/backend/content/), GET /consent?msisdn=&amp;productid= (a page calling
 * Android.concentCallbackResult) and GET /consent/result (the same answer as JSON). All state sits behind this
 * object's lock; the follow listener is called after the reply, outside the lock.
 */
public class BackendServer {
    private static final String DATA = "/stubs/backend/";
    private static final double NEARBY_KM = 50;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final int port;
    private final String sipHost;
    private final int sipPort;
    private final String imUrl;
    private HttpServer server;
    private ExecutorService pool;
    private final Random random = new Random();

    private final JSONArray packages;
    private final JSONArray topups;
    private final JSONArray interests;
    private final JSONArray districts;
    private final String stickers;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();          // userid -> stored user
    private final Map<String, JSONObject> subscriptions = new HashMap<>();        // userid -> subscription info
    private final Map<String, JSONArray> history = new HashMap<>();               // userid -> history rows
    private final Set<String> follows = new LinkedHashSet<>();                    // followed|follower
    private final Set<String> blocks = new LinkedHashSet<>();                     // blocked|blocker
    private final List<JSONObject> photos = new ArrayList<>();
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, Set<String>> likes = new HashMap<>();               // postid -> likers
    private final List<JSONObject> calls = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private final Map<String, String> smsPasswords = new HashMap<>();            // msisdn -> last password sent
    private final Set<String> paid = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();                 // content path -> bytes
    private int lastUserId, lastPhotoId, lastPostId, lastUpload;
    /** SIP_API carries no identity: without a userid/msisdn parameter it answers for the last user logged in. */
    private String sessionUserId;
    private BiConsumer<String, List<String>> followListener;
    private Runnable afterReply;

    public BackendServer(int port, String sipHost, int sipPort, String imUrl) {
        this.port = port;
        this.sipHost = sipHost;
        this.sipPort = sipPort;
        this.imUrl = imUrl;
        try {
            packages = new JSONArray(resource("packages.json"));
            topups = new JSONArray(resource("topups.json"));
            interests = new JSONArray(resource("interests.json"));
            districts = new JSONArray(resource("districts.json"));
            JSONArray s = new JSONArray(resource("stickers.json"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++)
                sb.append(i == 0 ? "" : "|").append(s.getString(i));
            stickers = sb.toString();
            JSONArray seed = new JSONArray(resource("users.json"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject o = seed.getJSONObject(i);
                JSONObject u = newUser(o.getString("msisdn"), o.getString("name"), o.getString("gender"),
                        o.getString("birthdate"), o.getString("password"));
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    u.put(key, o.get(key));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend data", e);
        }
    }

    public void start() throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        if (pool != null)
            pool.shutdownNow();
    }

    // ---------------------------------------------------------------- API for tests and the other stand-ins

    public synchronized String sipPassword(String softPin) {
        JSONObject u = bySoftPin(softPin);
        return u == null ? null : u.optString("pin_password");
    }

    public synchronized JSONObject userById(String userid) {
        return copy(users.get(userid));
    }

    public synchronized JSONObject userBySoftPin(String softPin) {
        return copy(bySoftPin(softPin));
    }

    /** onFollow gets (followedUserId, their followers' userids, newest first) after each new follow. */
    public synchronized void setFollowListener(BiConsumer<String, List<String>> onFollow) {
        followListener = onFollow;
    }

    /** Only tests call this: a paid user's subscriptions and top-ups are charged successfully. */
    public synchronized void setPaid(String userid, boolean isPaid) {
        if (isPaid)
            paid.add(userid);
        else
            paid.remove(userid);
    }

    /** Creates a registered user; the msisdn and the name must be free. */
    public synchronized JSONObject addUser(String msisdn, String name, String gender, String birthdate, String password) {
        String m = msisdn(msisdn);
        if (!m.matches("880\\d{10}") || byMsisdn(m) != null || byName(name) != null)
            throw new IllegalArgumentException("msisdn invalid or taken, or name taken: " + msisdn + " " + name);
        try {
            return copy(newUser(m, name, gender, birthdate, password));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the SMS stand-in last "sent" to this number (temporary or reset password), or null. */
    public synchronized String lastTmpPassword(String msisdn) {
        return smsPasswords.get(msisdn(msisdn));
    }

    /** The feedback messages this user sent, oldest first. */
    public synchronized List<String> feedbackOf(String userid) {
        List<String> messages = new ArrayList<>();
        for (JSONObject f : feedback)
            if (f.optString("userid").equals(userid))
                messages.add(f.optString("message"));
        return messages;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Body {
        final int status;
        final String type;
        final byte[] data;

        Body(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                p.putAll(params(new String(body, StandardCharsets.UTF_8)));
            Body reply;
            Runnable after;
            synchronized (this) {
                try {
                    reply = route(ex.getRequestURI().getPath(), p, type, body);
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    reply = text(500, "error");
                }
                after = afterReply;
                afterReply = null;
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.data);
            }
            if (after != null)
                after.run();
        } finally {
            ex.close();
        }
    }

    private Body route(String path, Map<String, String> p, String type, byte[] body) throws JSONException {
        if (path.startsWith("/content/"))
            return content(path.substring("/content/".length()));
        if (path.equals("/consent"))
            return consentPage(v(p, "msisdn"), v(p, "productid"));
        if (path.equals("/consent/result"))
            return json(consent(v(p, "msisdn"), v(p, "productid")));
        if (!path.startsWith("/api/"))
            return text(404, "not found");
        String m = msisdn(v(p, "msisdn"));
        JSONObject u;
        switch (path.substring("/api/".length())) {
            // ------------------------------------------------ users, login, registration, passwords
            case "user_msisdn_api":
                // No operator header enrichment can reach a stand-in, so the number is always unknown.
                return json(env("401", ""));
            case "login_api":
                u = byMsisdn(m);
                if (u == null)
                    u = byName(v(p, "msisdn"));         // LoginFragment sends the nickname
                if (u == null)
                    return json(env("902", new JSONArray()));
                sessionUserId = u.getString("userid");
                return json(env("901", new JSONArray().put(self(u))));
            case "check_nic_mobile_api": {
                String name = v(p, "name").trim();
                if (name.isEmpty() || !valid(m))
                    return json(env("903", ""));
                boolean mobile = byMsisdn(m) != null, nic = byName(name) != null;
                return json(env(mobile && nic ? "804" : mobile ? "801" : nic ? "802" : "900", ""));
            }
            case "addabaji_registration_api":
                u = byMsisdn(m);
                if (u != null)
                    return json(env("902", "").put("userdata", login(u)));
                u = register(m, v(p, "name"), v(p, "gender"), v(p, "bd"), null);
                if (u == null)
                    return json(env("905", "").put("userdata", new JSONObject().put("msisdn", m).put("is_subscribed", -1)));
                return json(env("901", "").put("userdata", login(u)));
            case "registration_api":
                u = byMsisdn(m);
                if (!p.containsKey("name"))
                    return json(u == null ? env("904", "") : env("902", new JSONArray().put(self(u))));
                String code = u == null ? "901" : "902";
                if (u == null)
                    u = register(m, v(p, "name"), v(p, "gender"), v(p, "birthdate"), null);
                if (u == null || !applyProfile(u, p))
                    return json(env("903", ""));
                return json(env(code, new JSONArray().put(login(u))));
            case "boomtalk_registration_api":
                u = byMsisdn(m);
                if (u != null && u.getString("password").equals(v(p, "password")))
                    return json(env("902", new JSONArray().put(login(u))));
                if (u != null)
                    return json(env("905", new JSONArray().put(new JSONObject().put("msisdn", m))));
                u = v(p, "password").isEmpty() ? null : register(m, v(p, "name"), v(p, "gender"), "", v(p, "password"));
                return json(u == null ? env("903", "") : env("901", new JSONArray().put(login(u))));
            case "send_tmp_password":
                if (!valid(m))
                    return json(env("903", ""));
                sms(m, digits(6));
                return json(env("901", ""));
            case "check_tmp_password": {
                String sent = smsPasswords.get(m);
                return json(env(sent != null && sent.equals(v(p, "password")) ? "901" : "902", ""));
            }
            case "reset_password_api": {
                u = byMsisdn(m);
                if (u == null)
                    return json(env("903", ""));
                String pw = v(p, "password");
                if (pw.isEmpty()) {
                    pw = digits(6);
                    sms(m, pw);
                }
                u.put("password", pw);
                return json(env("901", ""));
            }
            case "password_update_api": {
                u = user(p, "userid");
                String newpass = v(p, "newpass");
                if (u == null || newpass.isEmpty())
                    return json(env("902", ""));
                if (u.getString("password").equals(newpass))   // a retry after success
                    return json(env("901", ""));
                if (!u.getString("password").equals(v(p, "oldpass")))
                    return json(env("903", ""));
                u.put("password", newpass);
                return json(env("901", ""));
            }

            // ------------------------------------------------ profile, photos, audio
            case "get_single_user_detail_api":
                u = byName(v(p, "userName"));
                return json(u == null ? env("903", "") : env("901", card(u)));
            case "user_detail_api":
                u = user(p, "userid");
                return json(u == null ? new JSONObject() : card(u));
            case "check_profile_user_api":
                u = user(p, "userid");
                return json(u == null ? env("903", "") : env("901", card(u)));
            case "profile_info_update_api":
                u = user(p, "userid");
                return json(new JSONObject().put("success", u != null && applyProfile(u, p) ? 1 : 0));
            case "update_user_mood_api":
                u = user(p, "userid");
                if (u == null)
                    return json(env("903", ""));
                u.put("about", v(p, "about"));
                return json(env("901", ""));
            case "get_images_api":
                if (v(p, "action").equals("get")) {
                    JSONArray list = new JSONArray();
                    for (JSONObject ph : photos)
                        if (ph.getString("msisdn").equals(m))
                            list.put(ph);
                    return json(env("901", list));
                }
                if (v(p, "action").equals("delete")) {
                    for (Iterator<JSONObject> i = photos.iterator(); i.hasNext(); ) {
                        JSONObject ph = i.next();
                        if (ph.getString("photoID").equals(v(p, "photo_id")) && ph.getString("msisdn").equals(m)) {
                            i.remove();
                            uploads.remove(ph.getString("imagePath"));
                            u = byMsisdn(m);
                            if (u != null && u.getString("image_name").equals(ph.getString("imagePath")))
                                u.put("image_name", "");
                        }
                    }
                    return json(env("200", ""));               // also when it was already gone
                }
                return json(env("903", ""));
            case "profile_image_api":
                u = byMsisdn(m);
                if (u == null || v(p, "image_path").isEmpty())
                    return json(env("903", ""));
                u.put("image_name", v(p, "image_path"));
                return json(env("901", ""));
            case "upload_image_api":
                return json(upload(user(p, "userId"), type, body, true));
            case "upload_audio_api":
                return json(upload(byMsisdn(msisdn(v(p, "mobileNo"))), type, body, false));
            case "profile_audio_update_api":
                u = byMsisdn(m);
                if (u == null)
                    return json(env("903", ""));
                u.put("webprofile", v(p, "webprofile"));
                return json(new JSONObject().put("success", 1));
            case "new_status_audio_api":
                u = byMsisdn(m);
                if (u == null || v(p, "webpost").isEmpty())
                    return json(new JSONObject().put("success", "0"));
                for (JSONObject post : posts)
                    if (post.getString("msisdn").equals(m) && post.getString("webpost").equals(v(p, "webpost")))
                        return json(new JSONObject().put("success", "1"));
                posts.add(new JSONObject().put("postid", String.valueOf(++lastPostId)).put("msisdn", m)
                        .put("webpost", v(p, "webpost")).put("post_time", now()));
                return json(new JSONObject().put("success", "1"));
            case "user_detail_status_api": {
                JSONArray list = new JSONArray();
                for (int i = posts.size() - 1; i >= 0; i--)
                    if (posts.get(i).getString("msisdn").equals(m))
                        list.put(copy(posts.get(i)).put("like_count", likers(posts.get(i).getString("postid")).size() + ""));
                return json(list);
            }
            case "like_status_audio_api":
                for (JSONObject post : posts)
                    if (post.getString("postid").equals(v(p, "fileid"))) {
                        likers(v(p, "fileid")).add(v(p, "like_by_id") + "|" + msisdn(v(p, "like_by_msisdn")));
                        return json(new JSONObject().put("status", true));
                    }
                return json(new JSONObject().put("status", false));
            case "delete_status_audio_api":
                posts.removeIf(post -> post.optString("postid").equals(v(p, "postid")));
                likes.remove(v(p, "postid"));
                return json(env("901", ""));
            case "get_interest_api":
                return json(env("901", interests));
            case "save_interest_api":
                u = user(p, "user_id");
                if (u == null)
                    return json(env("903", ""));
                u.put("interest", v(p, "user_interest_id_list"));
                return json(env("200", ""));

            // ------------------------------------------------ follow, block
            case "follow_user_api": {
                JSONObject target = user(p, "user_id"), follower = user(p, "follower_id");
                if (target == null || follower == null || target == follower)
                    return json(new JSONObject().put("status", false));
                final String t = target.getString("userid"), f = follower.getString("userid");
                final BiConsumer<String, List<String>> listener = followListener;
                if (follows.add(t + "|" + f) && listener != null) {
                    final List<String> followers = new ArrayList<>();
                    for (String row : follows)
                        if (row.startsWith(t + "|"))
                            followers.add(0, row.substring(t.length() + 1));
                    afterReply = () -> listener.accept(t, followers);
                }
                return json(new JSONObject().put("status", true));
            }
            case "unfollow_user_api":
                follows.remove(v(p, "user_id") + "|" + v(p, "follower_id"));
                return json(env("901", ""));
            case "following_list_api":
            case "follower_list_api": {
                boolean following = path.endsWith("following_list_api");
                u = user(p, "userid");
                JSONArray list = new JSONArray();
                for (String row : follows) {
                    String[] r = row.split("\\|");
                    if (u != null && r[following ? 1 : 0].equals(u.getString("userid"))) {
                        JSONObject other = users.get(r[following ? 0 : 1]);
                        if (visible(u, other))
                            list.put(card(other).put("user_id", r[0]).put("user", users.get(r[0]).getString("msisdn"))
                                    .put("follower_id", r[1]).put("follower", users.get(r[1]).getString("msisdn")));
                    }
                }
                return json(list);
            }
            case "block_user_api": {
                JSONObject target = user(p, "user_id"), blocker = user(p, "blocker_id");
                if (target == null || blocker == null || target == blocker)
                    return json(env("903", ""));
                blocks.add(target.getString("userid") + "|" + blocker.getString("userid"));
                return json(env("901", ""));
            }
            case "unblock_user_api":
                blocks.remove(v(p, "user_id") + "|" + v(p, "blocker_id"));
                return json(env("901", ""));
            case "blocked_list_api":
            case "blocked_by_api": {
                boolean mine = path.endsWith("blocked_list_api");
                u = user(p, "userid");
                JSONArray list = new JSONArray();
                for (String row : blocks) {
                    String[] r = row.split("\\|");
                    if (u != null && r[mine ? 1 : 0].equals(u.getString("userid")))
                        list.put(card(users.get(r[mine ? 0 : 1])).put("user_id", r[0])
                                .put("user", users.get(r[0]).getString("msisdn"))
                                .put("blocker_id", r[1]).put("blocker", users.get(r[1]).getString("msisdn")));
                }
                return json(env("901", list));
            }

            // ------------------------------------------------ discovery
            case "home_list_api": {
                JSONObject me = byMsisdn(m);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : users.values())
                    if (visible(me, o) && genderOk(v(p, "gender"), o) && ageGroupOk(v(p, "age_group"), age(o)))
                        list.add(card(o));
                return json(page(list, p));
            }
            case "filter_home_api": {
                JSONObject me = user(p, "userid");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : users.values())
                    if (visible(me, o) && genderOk(v(p, "gender"), o) && ageRangeOk(p, age(o)))
                        list.add(card(o));
                return json(env("901", page(list, p)));
            }
            case "search_home_api": {
                JSONObject me = user(p, "userid");
                String name = v(p, "name").trim().toLowerCase();
                JSONArray list = new JSONArray();
                for (JSONObject o : users.values())
                    if (visible(me, o) && o.getString("name").toLowerCase().contains(name))
                        list.put(card(o));
                return json(env("901", list));
            }
            case "search_result_api": {
                // No userid is sent, so nobody can be left out as the searcher or as blocked.
                String where = (v(p, "city").isEmpty() ? v(p, "area") : v(p, "city")).trim().toLowerCase();
                JSONArray list = new JSONArray();
                for (JSONObject o : users.values())
                    if (genderOk(v(p, "gender"), o) && ageRangeOk(p, age(o))
                            && (o.getString("city").toLowerCase().contains(where) || o.getString("area").toLowerCase().contains(where)))
                        list.put(card(o));
                return json(env("901", list));
            }
            case "get_city_area_api":
                return json(env("901", districts));
            case "nearby_user_latlon_api": {
                JSONObject me = user(p, "userid");
                if (me == null)
                    me = byMsisdn(m);
                double[] at = position(v(p, "lat"), v(p, "lon"));
                if (at != null && me != null)
                    me.put("last_lat", v(p, "lat")).put("last_lon", v(p, "lon"));
                if (at == null && me != null)
                    at = position(me);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : users.values()) {
                    double[] there = position(o);
                    double km = at == null || there == null ? Double.MAX_VALUE : km(at, there);
                    if (me != null && visible(me, o) && km <= NEARBY_KM)
                        list.add(card(o).put("distance", String.format(Locale.US, "%.1f", km)));
                }
                list.sort((a, b) -> Double.compare(Double.parseDouble(a.optString("distance")), Double.parseDouble(b.optString("distance"))));
                return json(env("901", new JSONArray(list)));
            }
            case "save_current_loc_api":
                u = byMsisdn(m);
                if (u == null || position(v(p, "last_lat"), v(p, "last_lon")) == null)
                    return json(env("903", ""));
                u.put("last_lat", v(p, "last_lat")).put("last_lon", v(p, "last_lon"));
                return json(env("901", ""));

            // ------------------------------------------------ billing
            case "get_active_package_api":
                return json(env("901", packages));
            case "get_active_topup_api":
                return json(env("901", topups));
            case "user_subscription_api":
                u = user(p, "userid");
                return json(u == null ? env("903", new JSONArray()) : env("901", new JSONArray().put(subscription(u))));
            case "subscribe_user": {
                u = user(p, "userid");
                JSONObject pkg = find(packages, "packageid", v(p, "packageid"));
                if (u == null || pkg == null)
                    return json(env("903", ""));
                if (!subscribe(u, pkg))
                    return json(env("902", ""));               // the billing service refused: unpaid
                return json(env("901", new JSONArray().put(subscription(u))));
            }
            case "topup_user": {
                u = user(p, "userid");
                JSONObject topup = find(topups, "topupid", v(p, "topupid"));
                if (u == null || topup == null)
                    return json(env("903", ""));
                if (!paid.contains(u.getString("userid")))
                    return json(env("902", ""));
                JSONObject sub = sub(u);
                sub.put("remaining_talktime", sub.getInt("remaining_talktime") + topup.getInt("talktime_sec"));
                addHistory(u, topup.getString("topupname"), topup.getString("topup_tk"), "TOPUP");
                return json(env("901", new JSONArray().put(subscription(u))));
            }
            case "unsubscribe_user": {
                u = user(p, "userid");
                if (u == null)
                    return json(env("903", ""));
                JSONObject sub = sub(u);
                JSONObject pkg = find(packages, "packageid", sub.getString("packageid"));
                if (sub.getInt("is_subscribed") == 1)
                    addHistory(u, pkg == null ? "" : pkg.getString("packagename"), "0", "UNSUBSCRIBE");
                sub.put("packageid", "-1").put("is_subscribed", -1);
                return json(env("901", new JSONArray().put(subscription(u))));
            }
            case "get_subscription_history_api": {
                u = user(p, "userid");
                JSONArray rows = u == null ? null : history.get(u.getString("userid"));
                return json(env("901", rows == null ? new JSONArray() : rows));
            }

            // ------------------------------------------------ calls, SIP, the rest
            case "outgoing_history_api": {
                JSONObject caller = user(p, "userid"), callee = user(p, "details");
                if (caller == null || callee == null)
                    return json(env("903", ""));
                int seconds = Math.max(0, toInt(v(p, "duration"), 0));
                calls.add(new JSONObject().put("caller", caller.getString("userid")).put("callee", callee.getString("userid"))
                        .put("duration", String.valueOf(seconds)).put("call_time", now()));
                JSONObject sub = sub(caller);
                sub.put("remaining_talktime", Math.max(0, sub.getInt("remaining_talktime") - seconds));
                return json(env("901", ""));
            }
            case "call_history_list_api": {
                u = byMsisdn(m);
                JSONArray calling = new JSONArray(), called = new JSONArray();
                for (JSONObject c : calls) {
                    boolean out = u != null && c.getString("caller").equals(u.getString("userid"));
                    boolean in = u != null && c.getString("callee").equals(u.getString("userid"));
                    if (out || in)
                        (out ? calling : called).put(card(users.get(c.getString(out ? "callee" : "caller")))
                                .put("call_time", c.getString("call_time")).put("duration", c.getString("duration")));
                }
                return json(new JSONObject().put("calling", calling).put("called", called));
            }
            case "sip_api":
                u = user(p, "userid");
                if (u == null)
                    u = byMsisdn(m);
                if (u == null && sessionUserId != null)
                    u = users.get(sessionUserId);
                if (u == null)
                    return json(env("903", new JSONArray()));
                return json(env("901", new JSONArray().put(new JSONObject().put("sipserverip", sipHost)
                        .put("sipserverport", String.valueOf(sipPort)).put("imserveripport", imUrl)
                        .put("pin_password", u.getString("pin_password")).put("soft_pin_number", u.getString("soft_pin_number")))));
            case "user_call_number_api":
                u = byMsisdn(m);
                return json(u == null ? env("903", "") : env("901", u.getString("soft_pin_number")));
            case "sticker_list_api":
                return text(200, stickers);
            case "save_user_feedback_api": {
                u = user(p, "userid");
                if (u == null || v(p, "message").trim().isEmpty())
                    return json(env("903", ""));
                JSONObject last = null;
                for (JSONObject f : feedback)
                    if (f.getString("userid").equals(u.getString("userid")))
                        last = f;
                if (last == null || !last.getString("message").equals(v(p, "message")))   // a retry adds nothing
                    feedback.add(new JSONObject().put("userid", u.getString("userid")).put("message", v(p, "message")).put("time", now()));
                return json(env("901", ""));
            }
            case "user_log_api":
                try {
                    JSONArray rows = new JSONArray(v(p, "log_data"));
                    for (int i = 0; i < rows.length(); i++)
                        logs.add(rows.getJSONObject(i));
                    return json(env("901", rows.length() + " saved"));
                } catch (JSONException e) {
                    return json(env("903", ""));
                }
            default:
                return json(404, env("404", ""));
        }
    }

    // ---------------------------------------------------------------- users

    private JSONObject newUser(String msisdn, String name, String gender, String birthdate, String password) throws JSONException {
        String id = String.valueOf(++lastUserId);
        JSONObject u = new JSONObject();
        for (String key : new String[]{"email", "city", "area", "about", "image_name", "webprofile", "interest",
                "location_lat", "location_lon", "last_lat", "last_lon"})
            u.put(key, "");
        u.put("userid", id).put("msisdn", msisdn).put("name", name).put("gender", gender).put("birthdate", birthdate)
                .put("password", password).put("soft_pin_number", "7" + String.format(Locale.US, "%06d", Integer.parseInt(id)))
                .put("pin_password", digits(8));
        users.put(id, u);
        return u;
    }

    /** A new user from a sign-up form, or null when a field is wrong or the name is taken. */
    private JSONObject register(String m, String name, String gender, String birthdate, String password) throws JSONException {
        name = name.trim();
        if (!valid(m) || name.isEmpty() || byName(name) != null || !gender.matches("[12]")
                || (!birthdate.isEmpty() && age(birthdate) < 0))
            return null;
        if (password == null)
            password = smsPasswords.get(m);             // the temporary password the number was checked with
        if (password == null)
            sms(m, password = digits(6));
        return newUser(m, name, gender, birthdate, password);
    }

    private JSONObject login(JSONObject u) throws JSONException {
        sessionUserId = u.getString("userid");
        return self(u);
    }

    /** Applies the profile fields present in p; false (nothing changed) when the new name belongs to someone else. */
    private boolean applyProfile(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject owner = p.containsKey("name") ? byName(v(p, "name").trim()) : null;
        if (owner != null && owner != u || p.containsKey("name") && v(p, "name").trim().isEmpty())
            return false;
        String[][] fields = {{"name", "name"}, {"gender", "gender"}, {"email", "email"}, {"birthdate", "birthdate"},
                {"city", "city"}, {"area", "area"}, {"about", "about"}, {"webprofile", "webprofile"},
                {"lat", "location_lat"}, {"lon", "location_lon"}};
        for (String[] f : fields)
            if (p.containsKey(f[0]))
                u.put(f[1], f[0].equals("name") ? v(p, "name").trim() : v(p, f[0]));
        return true;
    }

    /** The card other users see: never the passwords. */
    private JSONObject card(JSONObject u) throws JSONException {
        JSONObject c = new JSONObject();
        for (String key : new String[]{"userid", "msisdn", "name", "gender", "birthdate", "area", "city", "about",
                "image_name", "webprofile", "interest", "soft_pin_number"})
            c.put(key, u.getString(key));
        return c;
    }

    /** The own-user object the client keeps as USER_INFO_JSON. */
    private JSONObject self(JSONObject u) throws JSONException {
        JSONObject sub = sub(u);
        return card(u).put("email", u.getString("email")).put("location_lat", u.getString("location_lat"))
                .put("location_lon", u.getString("location_lon")).put("password", u.getString("password"))
                .put("is_subscribed", sub.getInt("is_subscribed")).put("USER_INFO_PACKAGE", sub.getString("packageid"));
    }

    private JSONObject user(Map<String, String> p, String key) {
        return users.get(v(p, key));
    }

    private JSONObject byMsisdn(String m) {
        for (JSONObject u : users.values())
            if (u.optString("msisdn").equals(m))
                return u;
        return null;
    }

    private JSONObject byName(String name) {
        for (JSONObject u : users.values())
            if (u.optString("name").equalsIgnoreCase(name.trim()))
                return u;
        return null;
    }

    private JSONObject bySoftPin(String softPin) {
        for (JSONObject u : users.values())
            if (u.optString("soft_pin_number").equals(softPin))
                return u;
        return null;
    }

    /** False when either side blocked the other, or when o is me. */
    private boolean visible(JSONObject me, JSONObject o) throws JSONException {
        if (me == null)
            return true;
        String a = me.getString("userid"), b = o.getString("userid");
        return !a.equals(b) && !blocks.contains(a + "|" + b) && !blocks.contains(b + "|" + a);
    }

    private static boolean genderOk(String gender, JSONObject o) {
        return gender.isEmpty() || gender.equals("0") || gender.equals("3") || gender.equals(o.optString("gender"));
    }

    private static boolean ageGroupOk(String group, int age) {
        switch (group) {
            case "1": return age >= 0 && age < 24;
            case "2": return age >= 24 && age <= 35;
            case "3": return age > 35;
            default: return true;
        }
    }

    private static boolean ageRangeOk(Map<String, String> p, int age) {
        return age >= toInt(v(p, "age_start"), 0) && age <= toInt(v(p, "age_end"), 200)
                || age < 0 && p.get("age_start") == null;
    }

    private static int age(JSONObject u) {
        return age(u.optString("birthdate"));
    }

    private static int age(String birthdate) {
        try {
            return Period.between(LocalDate.parse(birthdate), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double[] position(JSONObject u) {
        double[] last = position(u.optString("last_lat"), u.optString("last_lon"));
        return last != null ? last : position(u.optString("location_lat"), u.optString("location_lon"));
    }

    private static double[] position(String lat, String lon) {
        try {
            return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static JSONArray page(List<JSONObject> list, Map<String, String> p) {
        int from = Math.min(list.size(), Math.max(0, toInt(v(p, "start_limit"), 0)));
        int count = Math.max(0, toInt(v(p, "row_number"), list.size()));
        return new JSONArray(list.subList(from, Math.min(list.size(), from + count)));
    }

    // ---------------------------------------------------------------- billing

    private JSONObject sub(JSONObject u) throws JSONException {
        String id = u.getString("userid");
        JSONObject s = subscriptions.get(id);
        if (s == null)
            subscriptions.put(id, s = new JSONObject().put("packageid", "-1").put("is_subscribed", -1).put("remaining_talktime", 0));
        return s;
    }

    private JSONObject subscription(JSONObject u) throws JSONException {
        return copy(sub(u));
    }

    /** Charges a package through the billing service: false when it refuses (the user is not paid). */
    private boolean subscribe(JSONObject u, JSONObject pkg) throws JSONException {
        if (!paid.contains(u.getString("userid")))
            return false;
        JSONObject s = sub(u);
        if (s.getInt("is_subscribed") == 1 && s.getString("packageid").equals(pkg.getString("packageid")))
            return true;                                 // already subscribed: no second charge
        s.put("packageid", pkg.getString("packageid")).put("is_subscribed", 1)
                .put("remaining_talktime", s.getInt("remaining_talktime") + pkg.getInt("talktime_sec"));
        addHistory(u, pkg.getString("packagename"), pkg.getString("packageoffer_tk"), "SUBSCRIBE");
        return true;
    }

    private void addHistory(JSONObject u, String name, String balance, String action) throws JSONException {
        String id = u.getString("userid");
        if (!history.containsKey(id))
            history.put(id, new JSONArray());
        history.get(id).put(new JSONObject().put("packagename", name).put("balance", balance).put("action", action)
                .put("actiontime", now()));
    }

    /** The consent page's billing answer: 901 subscribed, 902 refused (unpaid), 903 unknown user or product. */
    private JSONObject consent(String msisdn, String productid) throws JSONException {
        JSONObject u = byMsisdn(msisdn(msisdn)), pkg = find(packages, "productid", productid);
        if (u == null || pkg == null)
            return new JSONObject().put("code", "903").put("message", "Subscription failed");
        if (!subscribe(u, pkg))
            return new JSONObject().put("code", "902").put("message", "Insufficient balance");
        return new JSONObject().put("code", "901").put("message", "Subscribed");
    }

    private Body consentPage(String msisdn, String productid) throws JSONException {
        JSONObject pkg = find(packages, "productid", productid);
        String offer = pkg == null ? "" : pkg.getString("packagename") + " - " + pkg.getString("packageoffer_tk") + " Tk";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Subscription</title></head><body>"
                + "<p>" + offer.replace("<", "&lt;") + "</p>"
                + "<script>var result = " + consent(msisdn, productid) + ";"
                + "if (window.Android) Android.concentCallbackResult(JSON.stringify(result));</script>"
                + "</body></html>";
        return new Body(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- files

    private JSONObject upload(JSONObject u, String type, byte[] body, boolean image) throws JSONException {
        Object[] file = filePart(type, body);
        if (u == null || file == null || ((byte[]) file[1]).length == 0)
            return new JSONObject().put("status", "false").put("doc_loc", "");
        String name = (String) file[0];
        String ext = name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')) : image ? ".jpg" : ".3gp";
        String path = "uploads/" + u.getString("msisdn") + "/" + (image ? "img" : "aud") + (++lastUpload) + ext;
        uploads.put(path, (byte[]) file[1]);
        if (image)
            photos.add(new JSONObject().put("photoID", String.valueOf(++lastPhotoId)).put("imagePath", path)
                    .put("msisdn", u.getString("msisdn")));
        return new JSONObject().put("status", "true").put("doc_loc", path);
    }

    /** {file name, bytes} of the first multipart part with a file name (else the first part), or the raw body. */
    private static Object[] filePart(String type, byte[] body) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0 || !type.startsWith("multipart/"))
            return new Object[]{"", body};
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);      // one char per byte, so indexes match
        Object[] first = null;
        for (int at = s.indexOf(boundary); at >= 0 && !s.startsWith("--", at + boundary.length()); ) {
            int head = at + boundary.length(), start = s.indexOf("\r\n\r\n", head);
            int end = start < 0 ? -1 : s.indexOf("\r\n" + boundary, start + 4);
            if (end < 0)
                break;
            Matcher m = FILENAME.matcher(s.substring(head, start));
            Object[] part = {m.find() ? m.group(1) : "", Arrays.copyOfRange(body, start + 4, end)};
            if (!part[0].equals(""))
                return part;
            if (first == null)
                first = part;
            at = end + 2;
        }
        return first;
    }

    private Body content(String path) {
        byte[] data = uploads.get(path);
        if (data == null && !path.contains("..")) {
            try (InputStream in = BackendServer.class.getResourceAsStream(DATA + "content/" + path)) {
                data = in == null ? null : readAll(in);
            } catch (IOException e) {
                data = null;
            }
        }
        if (data == null)
            return text(404, "not found");
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("3gp") ? "audio/3gpp"
                : ext.equals("mp3") ? "audio/mpeg" : ext.matches("m4a|mp4|aac") ? "audio/mp4" : "application/octet-stream";
        return new Body(200, type, data);
    }

    // ---------------------------------------------------------------- small helpers

    /** The SMS stand-in: the password is "sent" by writing it to the log. */
    private void sms(String msisdn, String password) {
        smsPasswords.put(msisdn, password);
        System.out.println("BackendServer SMS to " + msisdn + ": your password is " + password);
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    private Set<String> likers(String postid) {
        return likes.computeIfAbsent(postid, k -> new HashSet<>());
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString(key).equals(value))
                return list.getJSONObject(i);
        return null;
    }

    private static JSONObject env(String code, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("data", data);
    }

    /** "880" + the last 10 digits; fewer digits are kept as they are (and are not valid). */
    private static String msisdn(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.length() >= 10 ? "880" + d.substring(d.length() - 10) : d;
    }

    private static boolean valid(String msisdn) {
        return msisdn.matches("880\\d{10}");
    }

    /** A parameter, "" when missing; the text "null" (a JSON null the client read back) counts as empty. */
    private static String v(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null || s.equals("null") ? "" : s;
    }

    private static int toInt(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null)
            return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return p;
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(DATA + name)) {
            if (in == null)
                throw new IOException("missing class-path resource " + DATA + name);
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Body json(Object o) {
        return json(200, o);
    }

    private static Body json(int status, Object o) {
        return new Body(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Body text(int status, String s) {
        return new Body(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
}
