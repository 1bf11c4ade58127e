// Stands in for the app's backend: the stored state (accounts, services, messages, comments,
// favourites, notices, pictures) and the handling of every gateway request the client sends.
package com.dorrivel.backend;

import com.dorrivel.backend.DorrivelBackend.Conn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** All state of the stand-in backend, in memory; every entry point synchronizes on this object. */
final class DorrivelBackendState {
    /** Data files: stubs/backend relative to the working directory (the repo root under Maven), or -Ddorrivel.backend.dir. */
    static final Path DATA_DIR = Paths.get(System.getProperty("dorrivel.backend.dir", "stubs/backend"));
    static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";
    static final int CODE_SECONDS = 300;
    static final int CODE_TRIES = 5;
    static final int ADMIN_PERMISSION = 0xFF;

    int heartbeatTime = 60;
    int maxOwnServices = 10;
    String newerVersion;
    String newerUrl = "";
    String newerDesc = "";
    boolean newerForce;
    /** Heartbeats (116) still to be left unanswered; heartbeats received per account. */
    int skipHeartbeats;
    final Map<String, Integer> heartbeats = new HashMap<>();

    static final class User {
        int id;
        String account;
        String pwd;
        String nickname = "";
        String email = "";
        String birthday = "";
        int vocation, education, region, city;
        int infoVersion = 1;
        String token;
        int subVersion;
        int favVersion;
        /** Highest message id already counted by 4150. */
        int countMark;
        /** Service id → {flag 0 none / 1 following / 2 waiting for review / 3 invited, change version}. */
        final Map<Integer, int[]> subs = new LinkedHashMap<>();
        /** Message id → {1 favourite / 0 removed, change version}. */
        final Map<Integer, int[]> favs = new LinkedHashMap<>();
        final List<Notice> notices = new ArrayList<>();
        final List<Conn> conns = new ArrayList<>();
    }

    static final class Pending {
        String token, account, pwd, code;
        boolean reset, used;
        long expires;
        int tries;
    }

    static final class Service {
        int id, catalog, orderId, ownerId, policy;
        String name = "", erName = "", logo = "", homePage = "", tel = "", address = "", desc = "";
        boolean verified;
        final Set<Integer> admins = new HashSet<>();
        final Map<Integer, Double> grades = new HashMap<>();
        final List<Integer> wall = new ArrayList<>();
        final List<Group> groups = new ArrayList<>();
    }

    static final class Group {
        int id;
        String name;
        boolean isDefault;
        int memberPermission;
        /** User id → permission bits in this group. */
        final Map<Integer, Integer> members = new LinkedHashMap<>();
    }

    static final class Msg {
        int id, sid, author, time, state, commentCount, collectCount;
        String content = "", pic = "", sender = "", video = "", videoPreview = "";
        final Set<Integer> cids = new HashSet<>();
        /** Users the message was delivered to, or who looked at or wrote its comments: 460 goes to them. */
        final Set<Integer> readers = new HashSet<>();
    }

    static final class Comment {
        int id, mid, sid, uid, replyTo, time;
        String content = "", nickname = "";
        boolean anon;
    }

    static final class Picture {
        int id, uploader, sid;
        String name, mime;
        byte[] data;
    }

    static final class Notice {
        int id, priority, type, time, mid, eid, cid;
        String content = "";
    }

    static final class UploadResult {
        int status = 200, errorId, finalPid;
        String finalUrl;
    }

    private final Random random = new Random();
    final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> usersByAccount = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Pending> pendings = new HashMap<>();
    private final List<JSONObject> catalogs = new ArrayList<>();
    private final TreeMap<Integer, Service> services = new TreeMap<>();
    private final TreeMap<Integer, Msg> msgs = new TreeMap<>();
    private final TreeMap<Integer, Comment> comments = new TreeMap<>();
    private final Map<Integer, Picture> pictures = new HashMap<>();
    private final Map<String, Picture> picturesByName = new HashMap<>();
    private final Map<String, byte[]> partialUploads = new HashMap<>();
    /** Frames to push once the reply to the current request is out: {Conn, Integer aid, JSONObject}. */
    private final List<Object[]> outbox = new ArrayList<>();

    private int nextUserId = 10001, nextServiceId = 1001, nextMsgId = 1, nextCommentId = 1;
    private int nextPictureId = 1, nextGroupId = 1, nextNoticeId = 1;
    private int subCounter, favCounter;
    private int catalogVersion = 1, squareVersion = 1;

    static void log(String s) {
        System.out.println("[backend] " + s);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** String value; absent and JSON null give "". */
    private static String str(JSONObject q, String key) {
        return q.isNull(key) ? "" : q.optString(key, "");
    }

    // ---------------------------------------------------------------------------------------------
    // Data files

    synchronized void loadCatalogs(Path file) throws IOException {
        try {
            JSONArray a = new JSONObject(Files.readString(file, StandardCharsets.UTF_8)).getJSONArray("catalogs");
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.getJSONObject(i);
                String pic = c.optString("Pic", "");
                catalogs.add(new JSONObject().put("CId", c.getInt("CId")).put("Name", c.optString("Name", ""))
                        .put("Pic", pic).put("OrderId", c.optInt("OrderId", i + 1)));
                if (!pic.isEmpty()) {
                    Picture p = new Picture();
                    p.name = pic;
                    p.mime = "image/png";
                    p.data = Files.readAllBytes(file.resolveSibling("catalogs").resolve(p.name));
                    picturesByName.put(p.name, p);
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad catalog file " + file.toAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /** Seed accounts, services and messages (for the start run), as if they had been sent to the gateway. */
    synchronized void loadSeed(Path file) throws IOException {
        try {
            JSONObject seed = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
            JSONArray accounts = seed.optJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                User u = newUser(a.getString("account"), md5(a.getString("password")));
                u.nickname = a.optString("nickname", "");
            }
            JSONArray list = seed.optJSONArray("services");
            int ago = 3600 * 24;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject j = list.getJSONObject(i);
                User owner = usersByAccount.get(j.getString("owner"));
                if (owner == null) {
                    throw new JSONException("unknown owner " + j.getString("owner"));
                }
                Service s = newService(owner, j.getString("name"), j.optInt("catalog", 1));
                s.erName = j.optString("erName", "");
                s.tel = j.optString("tel", "");
                s.homePage = j.optString("homePage", "");
                s.address = j.optString("address", "");
                s.desc = j.optString("desc", "");
                s.verified = j.optBoolean("verified", false);
                s.policy = j.optInt("followPolicy", 0);
                JSONArray texts = j.optJSONArray("messages");
                for (int k = 0; texts != null && k < texts.length(); k++) {
                    Msg m = newMsg(s, texts.getString(k), "", defaultGroup(s).id);
                    m.author = owner.id;
                    m.time = now() - ago;
                    ago -= 3600;
                }
            }
            outbox.clear();
        } catch (JSONException e) {
            throw new IOException("bad seed file " + file.toAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Gateway dispatch

    synchronized void closed(Conn c) {
        if (c.user != null) {
            c.user.conns.remove(c);
            c.user = null;
        }
    }

    synchronized void handle(Conn c, int aid, JSONObject q) {
        int tid = q.optInt("Tid", 0);
        if (aid == 231 || aid == 461 || aid == 131) {
            return; // acks of pushes: nothing to do
        }
        if (aid == 116) {
            if (c.user != null) {
                heartbeats.merge(c.user.account, 1, Integer::sum);
            }
            if (skipHeartbeats > 0) {
                skipHeartbeats--;
                log("heartbeat left unanswered");
                return;
            }
        }
        if (aid == 431) {
            Integer nid = c.noticeTids.remove((short) tid);
            if (nid != null && c.user != null) {
                c.user.notices.removeIf(n -> n.id == nid);
            }
            return;
        }
        JSONObject r = new JSONObject();
        try {
            if (!answer(c, aid, q, r)) {
                log("AID " + aid + " is not served; no reply");
                outbox.clear();
                return;
            }
        } catch (JSONException | RuntimeException e) {
            log("AID " + aid + " failed: " + e); // answered anyway, with what was filled in
            outbox.clear();
        }
        try {
            r.put("Aid", aid + 1).put("Tid", tid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        c.send(aid + 1, r);
        flush();
    }

    private void flush() {
        List<Object[]> out = new ArrayList<>(outbox);
        outbox.clear();
        for (Object[] o : out) {
            ((Conn) o[0]).send((Integer) o[1], (JSONObject) o[2]);
        }
    }

    private void push(Conn c, int aid, JSONObject j) throws JSONException {
        short tid = c.nextIndTid();
        j.put("Aid", aid).put("Tid", tid);
        outbox.add(new Object[] {c, aid, j});
        if (aid == 430) {
            c.noticeTids.put(tid, j.getInt("SId"));
        }
    }

    /** Fills the reply; false for an AID this backend does not serve. */
    private boolean answer(Conn c, int aid, JSONObject q, JSONObject r) throws JSONException {
        User u = c.user;
        if (aid != 116 && aid != 118) {
            r.put("ErrorId", -1);
        }
        switch (aid) {
            case 110: policy(q, r); return true;
            case 100: register(q, r); return true;
            case 112: identify(c, q, r); return true;
            case 114: fastLogin(c, q, r); return true;
            case 116: r.put("ServTime", now()); return true;
            case 118: logout(c); return true;
            case 120: login(c, q, r); return true;
            case 150: forgotPassword(q, r); return true;
            case 160: forgotPasswordAck(q, r); return true;
            default: break;
        }
        if (!defaults(aid, q, r)) {
            return false;
        }
        if (u == null) {
            return true; // not logged in: the defaults with ErrorId -1
        }
        switch (aid) {
            case 200: getUserInfo(u, r); break;
            case 210: setUserInfo(u, q, r); break;
            case 240: changePassword(u, q, r); break;
            case 220: subscribedList(c, u, q, r); break;
            case 300: subscribe(c, u, q, r); break;
            case 4160: catalogList(r); break;
            case 410: enterpriseList(u, q, r); break;
            case 4120: search(u, q, r); break;
            case 4130: businessCard(u, q, r); break;
            case 500: grade(u, q, r); break;
            case 510: complaint(u, q, r); break;
            case 520: createService(u, q, r); break;
            case 4170: myServices(u, r); break;
            case 4180: serviceGroups(u, q, r); break;
            case 560: pictureWall(q, r); break;
            case 540: deletePicture(u, q, r); break;
            case 4190: sendMessage(u, q, r); break;
            case 4150: unreadCounts(u, r); break;
            case 400: messages(u, q, r); break;
            case 440: commentCount(q, r); break;
            case 450: commentList(u, q, r); break;
            case 470: postComment(u, q, r); break;
            case 4100: myComments(u, q, r); break;
            case 480: favourite(u, q, r); break;
            case 490: favouriteList(c, u, q, r); break;
            default: return false;
        }
        return true;
    }

    /** Every key the client reads from the reply, with neutral values (ErrorId is already -1). */
    private boolean defaults(int aid, JSONObject q, JSONObject r) throws JSONException {
        switch (aid) {
            case 200:
                r.put("Nickname", "").put("Email", "").put("Birthday", "").put("Vocation", 0).put("City", 0)
                        .put("Education", 0).put("Region", 0).put("UserInfoVersion", 0);
                return true;
            case 210:
                r.put("UserInfoVersion", 0);
                return true;
            case 300:
                r.put("SubscribedFlag", 0);
                return true;
            case 400: case 450: case 4100:
                r.put("IsSuccession", true);
                return true;
            case 410:
                r.put("Version", squareVersion);
                return true;
            case 440:
                r.put("EnterpriseId", q.optInt("EnterpriseId")).put("MessageId", q.optInt("MessageId"))
                        .put("CommentCount", 0).put("FCount", 0);
                return true;
            case 470:
                r.put("CommentVersion", 0);
                return true;
            case 480:
                r.put("Version", 0);
                return true;
            case 490:
                r.put("MessageList", new JSONArray()).put("Version", q.optInt("Version"));
                return true;
            case 520:
                r.put("SId", 0);
                return true;
            case 4130:
                r.put("EnterpriseId", q.optInt("EnterpriseId")).put("LogoUrl", "").put("HomePage", "")
                        .put("Name", "").put("SubscribedFlag", 0).put("ListenerCount", 0).put("CatelogId", 0)
                        .put("Verified", false).put("OrderId", 0).put("ERName", "").put("Tel", "")
                        .put("Address", "").put("Desc", "").put("MessageCount", 0).put("Rate", 0);
                return true;
            case 4190:
                r.put("Url", "");
                return true;
            case 220: case 240: case 500: case 510: case 540: case 560:
            case 4120: case 4150: case 4160: case 4170: case 4180:
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    private void policy(JSONObject q, JSONObject r) throws JSONException {
        r.put("ErrorId", 0).put("SupportedPolicy", 0);
        if (newerVersion != null && !newerVersion.equals(str(q, "Version"))) {
            r.put("DownloadUrl", newerUrl).put("Version", newerVersion).put("Desc", newerDesc)
                    .put("UpdateFlag", newerForce ? 1 : 0);
        }
    }

    private Pending newPending(String account, String pwd, boolean reset) {
        Pending p = new Pending();
        p.token = UUID.randomUUID().toString();
        p.account = account;
        p.pwd = pwd;
        p.reset = reset;
        p.code = String.valueOf(1000 + random.nextInt(9000));
        p.expires = System.currentTimeMillis() + CODE_SECONDS * 1000L;
        pendings.put(p.token, p);
        lastCodes.put(account, p.code);
        log("code for " + account + ": " + p.code);
        return p;
    }

    /** 0 right code (now used up), 1 used up or too many tries, 2 wrong code, 3 expired, 4 unknown token. */
    private static int checkCode(Pending p, String value) {
        if (p == null) {
            return 4;
        }
        if (p.used || p.tries >= CODE_TRIES) {
            return 1;
        }
        if (System.currentTimeMillis() > p.expires) {
            return 3;
        }
        if (!p.code.equals(value.trim())) {
            p.tries++;
            return p.tries >= CODE_TRIES ? 1 : 2;
        }
        p.used = true;
        return 0;
    }

    private void register(JSONObject q, JSONObject r) throws JSONException {
        r.put("AuthorizeType", 1).put("AuthorizedTime", 0).put("AuthorizeToken", ZERO_UUID);
        String account = str(q, "Username").trim();
        String pwd = str(q, "Password").toLowerCase();
        if (account.isEmpty() || pwd.isEmpty()) {
            r.put("ErrorId", 4);
        } else if (usersByAccount.containsKey(account)) {
            r.put("ErrorId", -4);
        } else {
            Pending p = newPending(account, pwd, false);
            r.put("ErrorId", 3).put("AuthorizedTime", CODE_SECONDS).put("AuthorizeToken", p.token);
        }
    }

    private void identify(Conn c, JSONObject q, JSONObject r) throws JSONException {
        r.put("LogonToken", "").put("UserId", 0).put("AuthorizeType", 1).put("AuthorizeToken", ZERO_UUID)
                .put("AuthorizedTime", 0).put("HeartbeatTime", heartbeatTime).put("ServTime", now())
                .put("CatalogVersion", catalogVersion);
        Pending p = pendings.get(str(q, "AuthorizeToken"));
        if (p != null && p.reset) {
            p = null;
        }
        if (p != null) {
            r.put("AuthorizeToken", p.token);
        }
        int e = checkCode(p, str(q, "AuthorizeValue"));
        if (e == 0 && usersByAccount.containsKey(p.account)) {
            e = 4;
        }
        r.put("ErrorId", e);
        if (e == 0) {
            User u = newUser(p.account, p.pwd);
            bind(c, u, false);
            newToken(u);
            r.put("LogonToken", u.token).put("UserId", u.id);
            log("registered " + u.account + " as user " + u.id);
        }
    }

    private void login(Conn c, JSONObject q, JSONObject r) throws JSONException {
        r.put("AuthorizeToken", ZERO_UUID).put("AuthorizeType", 0).put("UserInfoVersion", 0)
                .put("AuthorizedTime", 0).put("HeartbeatTime", heartbeatTime).put("UserId", 0)
                .put("SubscribedEnterpriseVersion", 0).put("EOrderVersion", 0).put("ServTime", now())
                .put("FavoriteVersion", 0).put("CatalogVersion", catalogVersion);
        User u = usersByAccount.get(str(q, "Username").trim());
        if (u == null || !u.pwd.equalsIgnoreCase(str(q, "Password"))) {
            r.put("ErrorId", -6);
            return;
        }
        bind(c, u, true);
        newToken(u);
        r.put("LogonToken", u.token).put("AuthorizeToken", UUID.randomUUID().toString()).put("ErrorId", 0)
                .put("UserInfoVersion", u.infoVersion).put("UserId", u.id)
                .put("SubscribedEnterpriseVersion", u.subVersion).put("FavoriteVersion", u.favVersion);
    }

    private void fastLogin(Conn c, JSONObject q, JSONObject r) throws JSONException {
        r.put("HeartbeatTime", heartbeatTime);
        User u = usersByToken.get(str(q, "LogonToken"));
        if (u == null) {
            r.put("ErrorId", 1);
            return;
        }
        bind(c, u, false);
        r.put("LogonToken", u.token).put("ErrorId", 0);
        setReady(c);
    }

    private void logout(Conn c) {
        User u = c.user;
        if (u != null) {
            usersByToken.remove(u.token);
            u.token = null;
            u.conns.remove(c);
            c.user = null;
            c.ready = false;
        }
    }

    private void forgotPassword(JSONObject q, JSONObject r) throws JSONException {
        r.put("AuthorizeToken", ZERO_UUID).put("AuthorizedTime", 0);
        String account = str(q, "MobileNo").trim();
        if (!usersByAccount.containsKey(account)) {
            r.put("ErrorId", -3);
            return;
        }
        Pending p = newPending(account, null, true);
        r.put("ErrorId", 0).put("AuthorizeToken", p.token).put("AuthorizedTime", CODE_SECONDS);
    }

    private void forgotPasswordAck(JSONObject q, JSONObject r) throws JSONException {
        Pending p = pendings.get(str(q, "AuthorizeToken"));
        if (p != null && !p.reset) {
            p = null;
        }
        int e = checkCode(p, str(q, "AuthorizeValue"));
        User u = e == 0 ? usersByAccount.get(p.account) : null;
        if (e == 0 && u == null) {
            e = 4;
        }
        if (u != null) {
            u.pwd = md5(str(q, "Pass")); // Pass comes in plain text
        }
        r.put("ErrorId", e);
    }

    private void getUserInfo(User u, JSONObject r) throws JSONException {
        r.put("ErrorId", 0).put("Nickname", u.nickname).put("Email", u.email).put("Birthday", u.birthday)
                .put("Vocation", u.vocation).put("City", u.city).put("Education", u.education)
                .put("Region", u.region).put("UserInfoVersion", u.infoVersion);
    }

    private void setUserInfo(User u, JSONObject q, JSONObject r) throws JSONException {
        u.nickname = str(q, "Nickname");
        u.email = str(q, "Email");
        u.birthday = str(q, "Birthday");
        u.vocation = q.optInt("Vocation");
        u.education = q.optInt("Education");
        u.region = q.optInt("Region");
        u.city = q.optInt("City");
        u.infoVersion = u.infoVersion % 127 + 1; // the client keeps it in a byte
        r.put("ErrorId", 0).put("UserInfoVersion", u.infoVersion);
    }

    private void changePassword(User u, JSONObject q, JSONObject r) throws JSONException {
        if (!u.pwd.equalsIgnoreCase(str(q, "OldPass")) || str(q, "NewPass").isEmpty()) {
            r.put("ErrorId", -6);
            return;
        }
        u.pwd = str(q, "NewPass").toLowerCase();
        r.put("ErrorId", 0);
    }

    private User newUser(String account, String pwd) {
        User u = new User();
        u.id = nextUserId++;
        u.account = account;
        u.pwd = pwd.toLowerCase();
        u.countMark = nextMsgId - 1;
        users.put(u.id, u);
        usersByAccount.put(account, u);
        return u;
    }

    private void newToken(User u) {
        if (u.token != null) {
            usersByToken.remove(u.token);
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(u.token, u);
    }

    /** Binds the connection to the account; the account's other connections are dropped (with 130 if kick). */
    private void bind(Conn c, User u, boolean kick) throws JSONException {
        for (Conn o : new ArrayList<>(u.conns)) {
            if (o != c) {
                if (kick) {
                    push(o, 130, new JSONObject().put("Reason", 0));
                    log("kick-off of an older connection of " + u.account);
                }
                o.user = null;
                o.ready = false;
                u.conns.remove(o);
            }
        }
        if (c.user != null && c.user != u) {
            c.user.conns.remove(c);
        }
        c.user = u;
        c.ready = false;
        if (!u.conns.contains(c)) {
            u.conns.add(c);
        }
    }

    /** The client's login sync is over: pending notices go out now. */
    private void setReady(Conn c) throws JSONException {
        if (c.ready || c.user == null) {
            return;
        }
        c.ready = true;
        for (Notice n : c.user.notices) {
            push(c, 430, noticeJson(n));
        }
    }

    private User account(String account) {
        return account == null ? null : usersByAccount.get(account);
    }

    // ---------------------------------------------------------------------------------------------
    // Services, subscriptions

    private int flag(User u, Service s) {
        int[] f = u == null ? null : u.subs.get(s.id);
        return f == null ? 0 : f[0];
    }

    private int listeners(Service s) {
        int n = 0;
        for (User u : users.values()) {
            if (flag(u, s) == 1) {
                n++;
            }
        }
        return n;
    }

    private double rate(Service s) {
        double sum = 0;
        for (double g : s.grades.values()) {
            sum += g;
        }
        return s.grades.isEmpty() ? 0 : Math.round(sum / s.grades.size() * 10) / 10.0;
    }

    private JSONArray images(Service s) throws JSONException {
        JSONArray a = new JSONArray();
        for (int pid : s.wall) {
            a.put(new JSONObject().put("Url", pictures.get(pid).name).put("PId", pid));
        }
        return a;
    }

    private int messageCount(Service s) {
        int n = 0;
        for (Msg m : msgs.values()) {
            if (m.sid == s.id) {
                n++;
            }
        }
        return n;
    }

    private JSONObject enterpriseJson(Service s, User u) throws JSONException {
        return new JSONObject().put("EnterpriseId", s.id).put("LogoUrl", s.logo).put("HomePage", s.homePage)
                .put("Name", s.name).put("SubscribedFlag", flag(u, s)).put("ListenerCount", listeners(s))
                .put("CatelogId", s.catalog).put("Verified", s.verified).put("OrderId", s.orderId)
                .put("ERName", s.erName).put("Images", images(s)).put("Rate", rate(s))
                .put("IsClosed", false).put("NState", 0)
                .put("IsSuperAdmin", u != null && s.admins.contains(u.id));
    }

    private Group defaultGroup(Service s) {
        for (Group g : s.groups) {
            if (g.isDefault) {
                return g;
            }
        }
        return s.groups.get(0);
    }

    private int permission(User u, Service s, Group g) {
        if (s.admins.contains(u.id)) {
            return ADMIN_PERMISSION;
        }
        Integer p = g.members.get(u.id);
        return p == null ? 0 : p;
    }

    private Service newService(User owner, String name, int catalog) throws JSONException {
        Service s = new Service();
        s.id = nextServiceId++;
        s.orderId = s.id;
        s.name = name;
        s.catalog = catalog;
        s.ownerId = owner.id;
        s.admins.add(owner.id);
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = "Default group";
        g.isDefault = true;
        s.groups.add(g);
        services.put(s.id, s);
        setFlag(owner, s, 1);
        catalogVersion++;
        squareVersion++;
        return s;
    }

    /** Changes the account's subscription flag (new version) and the default group membership. */
    private void setFlag(User u, Service s, int flag) {
        u.subVersion = ++subCounter;
        u.subs.put(s.id, new int[] {flag, u.subVersion});
        if (flag == 1) {
            boolean member = false;
            for (Group g : s.groups) {
                member |= g.members.containsKey(u.id);
            }
            if (!member) {
                Group g = defaultGroup(s);
                g.members.put(u.id, s.admins.contains(u.id) ? ADMIN_PERMISSION : g.memberPermission);
            }
        } else {
            for (Group g : s.groups) {
                g.members.remove(u.id);
            }
        }
    }

    /** 230 with the given services (the account's flags) and its current version, to its ready connections. */
    private void pushSubscribed(User u, List<Service> changed, Conn also) throws JSONException {
        JSONArray list = new JSONArray();
        for (Service s : changed) {
            list.put(enterpriseJson(s, u));
        }
        for (Conn c : u.conns) {
            if (c.ready || c == also) {
                push(c, 230, new JSONObject().put("EnterpriseList", list)
                        .put("SubscribedEnterpriseVersion", u.subVersion));
            }
        }
    }

    private void subscribedList(Conn c, User u, JSONObject q, JSONObject r) throws JSONException {
        int version = q.optInt("SubscribedEnterpriseVersion");
        if (version >= u.subVersion) {
            r.put("ErrorId", -3);
            return;
        }
        List<Service> changed = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : u.subs.entrySet()) {
            int[] f = e.getValue();
            if (f[1] > version && !(version == 0 && f[0] == 0) && services.containsKey(e.getKey())) {
                changed.add(services.get(e.getKey()));
            }
        }
        r.put("ErrorId", 0);
        pushSubscribed(u, changed, c);
    }

    private void subscribe(Conn c, User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("EnterpriseId"));
        if (s == null) {
            r.put("ErrorId", -3);
            return;
        }
        int old = flag(u, s);
        r.put("SubscribedFlag", old);
        int flag;
        if (q.optInt("SubscribeType") == 0) {
            flag = 0;
        } else if (old == 1 || old == 2) {
            flag = old;
        } else if (old == 3 || s.policy == 0 || s.admins.contains(u.id)) {
            flag = 1;
        } else if (s.policy == 1) {
            flag = 2;
        } else {
            r.put("ErrorId", -11);
            return;
        }
        r.put("ErrorId", 0).put("SubscribedFlag", flag);
        if (flag != old || !u.subs.containsKey(s.id)) {
            setFlag(u, s, flag);
            pushSubscribed(u, List.of(s), c);
            if (flag == 2) {
                for (int admin : s.admins) {
                    notice(users.get(admin), 1, 2, (u.nickname.isEmpty() ? u.account : u.nickname)
                            + " asks to follow " + s.name + ", waiting for review", 0, s.id, 0);
                }
            }
        }
    }

    private void catalogList(JSONObject r) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : catalogs) {
            int n = 0;
            for (Service s : services.values()) {
                if (s.catalog == c.getInt("CId")) {
                    n++;
                }
            }
            a.put(new JSONObject(c.toString()).put("ServiceCount", n));
        }
        r.put("ErrorId", 0).put("Results", a);
    }

    private void enterpriseList(User u, JSONObject q, JSONObject r) throws JSONException {
        int count = q.optInt("Count", 20) > 0 ? q.optInt("Count", 20) : 20;
        int anchor = q.optInt("EnterpriseId");
        int catalog = q.optInt("CatelogId");
        int type = q.optInt("GetType");
        boolean sameVersion = q.optInt("Version") == squareVersion;
        List<Service> all = new ArrayList<>();
        for (Service s : services.values()) {
            if (s.catalog == catalog) {
                all.add(s);
            }
        }
        all.sort(Comparator.comparingInt(s -> s.orderId));
        int from = 0;
        if (type == 1 && sameVersion) {
            from = all.size(); // refresh with nothing changed
        } else if (type == 2 && sameVersion && anchor != 0) {
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id == anchor) {
                    from = i + 1;
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = from; i < all.size() && list.length() < count; i++) {
            list.put(enterpriseJson(all.get(i), u));
        }
        r.put("Version", squareVersion);
        if (list.length() == 0) {
            r.put("ErrorId", -3);
        } else {
            r.put("ErrorId", 0).put("EnterpriseList", list);
        }
    }

    private void search(User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = null;
        try {
            s = services.get(Integer.parseInt(str(q, "SearchKey").trim()));
        } catch (NumberFormatException e) {
            // not an id: nothing found
        }
        if (s == null) {
            r.put("ErrorId", -3); // no EnterpriseList: the client says "not found"
            return;
        }
        r.put("ErrorId", 0).put("EnterpriseList", new JSONArray().put(enterpriseJson(s, u)));
    }

    private void businessCard(User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("EnterpriseId"));
        if (s == null) {
            r.put("ErrorId", -3);
            return;
        }
        r.put("ErrorId", 0).put("EnterpriseId", s.id).put("LogoUrl", s.logo).put("HomePage", s.homePage)
                .put("Name", s.name).put("SubscribedFlag", flag(u, s)).put("ListenerCount", listeners(s))
                .put("CatelogId", s.catalog).put("Verified", s.verified).put("OrderId", s.orderId)
                .put("ERName", s.erName).put("Tel", s.tel).put("Address", s.address).put("Desc", s.desc)
                .put("MessageCount", messageCount(s)).put("Images", images(s)).put("Rate", rate(s));
    }

    private void grade(User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("SId"));
        if (s == null) {
            r.put("ErrorId", -3);
            return;
        }
        s.grades.put(u.id, q.optDouble("Score", 0));
        r.put("ErrorId", 0);
    }

    private void complaint(User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("SId"));
        if (s == null) {
            r.put("ErrorId", -3);
            return;
        }
        log("complaint by " + u.account + " about service " + s.id + ": " + str(q, "Content"));
        r.put("ErrorId", 0);
    }

    private void createService(User u, JSONObject q, JSONObject r) throws JSONException {
        String name = str(q, "SName").trim();
        boolean modify = q.optInt("ActionType") == 1;
        Service s = modify ? services.get(q.optInt("SId")) : null;
        if (modify && s == null) {
            r.put("ErrorId", -3);
            return;
        }
        if (modify && !s.admins.contains(u.id)) {
            r.put("ErrorId", -11);
            return;
        }
        if (name.isEmpty()) {
            return; // -1
        }
        for (Service o : services.values()) {
            if (o != s && o.name.trim().equalsIgnoreCase(name)) {
                r.put("ErrorId", -4);
                return;
            }
        }
        if (!modify) {
            int own = 0;
            for (Service o : services.values()) {
                own += o.ownerId == u.id ? 1 : 0;
            }
            if (own >= maxOwnServices) {
                r.put("ErrorId", -9);
                return;
            }
            s = newService(u, name, q.optInt("SType"));
        } else if (s.catalog != q.optInt("SType")) {
            catalogVersion++;
        }
        s.name = name;
        s.catalog = q.optInt("SType");
        s.erName = str(q, "Provider");
        s.tel = str(q, "STel");
        s.homePage = str(q, "Website");
        s.address = str(q, "Addr");
        s.desc = str(q, "Introduction");
        if (!str(q, "Pic").isEmpty()) {
            s.logo = str(q, "Pic");
        }
        squareVersion++;
        r.put("ErrorId", 0).put("SId", s.id);
    }

    private void myServices(User u, JSONObject r) throws JSONException {
        JSONArray a = new JSONArray();
        for (Service s : services.values()) {
            if (s.admins.contains(u.id)) {
                a.put(enterpriseJson(s, u));
            }
        }
        if (a.length() == 0) {
            r.put("ErrorId", -3);
        } else {
            r.put("ErrorId", 0).put("Results", a);
        }
    }

    private void serviceGroups(User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("SId"));
        if (s == null) {
            r.put("ErrorId", -3);
            return;
        }
        JSONArray a = new JSONArray();
        for (Group g : s.groups) {
            a.put(new JSONObject().put("CId", g.id).put("Name", g.name).put("Count", g.members.size())
                    .put("IsDefault", g.isDefault).put("Permission", permission(u, s, g)));
        }
        r.put("ErrorId", 0).put("Results", a);
    }

    private void pictureWall(JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("SId"));
        if (s == null) {
            r.put("ErrorId", -3);
            return;
        }
        r.put("ErrorId", 0).put("Results", images(s));
    }

    private void deletePicture(User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("SId"));
        if (s == null) {
            r.put("ErrorId", -3);
        } else if (!s.admins.contains(u.id)) {
            r.put("ErrorId", -11);
        } else if (!s.wall.remove(Integer.valueOf(q.optInt("PId")))) {
            r.put("ErrorId", -3);
        } else {
            r.put("ErrorId", 0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // WI messages

    private Msg newMsg(Service s, String content, String pic, int... cids) {
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.sid = s.id;
        m.time = now();
        m.content = content;
        m.pic = pic;
        m.sender = s.name;
        for (int cid : cids) {
            m.cids.add(cid);
        }
        msgs.put(m.id, m);
        return m;
    }

    /** Followers of the service (flag 1) who are in one of the message's groups, and its admins. */
    private boolean visible(User u, Msg m) {
        Service s = services.get(m.sid);
        if (s == null || flag(u, s) != 1) {
            return false;
        }
        if (s.admins.contains(u.id)) {
            return true;
        }
        for (Group g : s.groups) {
            if (m.cids.contains(g.id) && g.members.containsKey(u.id)) {
                return true;
            }
        }
        return false;
    }

    private void sendMessage(User u, JSONObject q, JSONObject r) throws JSONException {
        Service s = services.get(q.optInt("SId"));
        if (s == null) {
            r.put("ErrorId", -3);
            return;
        }
        List<Integer> cids = new ArrayList<>();
        JSONArray a = q.optJSONArray("CIds");
        for (int i = 0; a != null && i < a.length(); i++) {
            for (Group g : s.groups) {
                if (g.id == a.optInt(i) && (permission(u, s, g) & 1) != 0) {
                    cids.add(g.id);
                }
            }
        }
        String content = str(q, "Content");
        String pic = str(q, "PicUrl");
        if (cids.isEmpty() || (content.isEmpty() && pic.isEmpty())) {
            r.put("ErrorId", -11);
            return;
        }
        Msg m = newMsg(s, content, pic, cids.stream().mapToInt(Integer::intValue).toArray());
        m.author = u.id;
        r.put("ErrorId", 0);
        String text = s.name + ": " + (content.length() > 40 ? content.substring(0, 40) + "…" : content);
        for (User to : users.values()) {
            if (to != u && visible(to, m)) {
                notice(to, 17, 2, text, m.id, s.id, 0);
            }
        }
    }

    /** New messages per followed service since the account's previous 4150 (the client adds them up). */
    private void unreadCounts(User u, JSONObject r) throws JSONException {
        Map<Integer, Integer> counts = new TreeMap<>();
        for (Msg m : msgs.tailMap(u.countMark, false).values()) {
            if (m.author != u.id && visible(u, m)) {
                counts.merge(m.sid, 1, Integer::sum);
            }
            u.countMark = m.id;
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            a.put(new JSONObject().put("EId", e.getKey()).put("MsgCount", e.getValue()));
        }
        r.put("ErrorId", 0).put("Results", a);
    }

    private JSONObject messageJson(Msg m) throws JSONException {
        return new JSONObject().put("EnterpriseId", m.sid).put("MessageId", m.id).put("PublishTime", m.time)
                .put("MessageContent", m.content).put("Picture", m.pic).put("CanExpire", false)
                .put("StartTime", 0).put("EndTime", 0).put("VedioPreview", m.videoPreview).put("VedioUrl", m.video)
                .put("IsNew", true).put("CommentCount", m.commentCount).put("CollectCount", m.collectCount)
                .put("MsgState", m.state).put("Sender", m.sender);
    }

    /**
     * A page of items sorted by id: 16 = newest (a continuation of the cursor when everything newer
     * fits), 2 = newer than the cursor, 4 = older than the cursor. Newest first.
     */
    private static <T> List<T> page(List<T> asc, ToIntFunction<T> id, int cursor, int order, int count,
            boolean[] succession) {
        if (count <= 0) {
            count = 20;
        }
        List<T> newer = new ArrayList<>();
        List<T> older = new ArrayList<>();
        for (T t : asc) {
            if (id.applyAsInt(t) > cursor) {
                newer.add(t);
            } else if (id.applyAsInt(t) < cursor) {
                older.add(t);
            }
        }
        List<T> out;
        succession[0] = true;
        if (order == 2) {
            out = new ArrayList<>(newer.subList(0, Math.min(count, newer.size())));
        } else if (order == 4) {
            List<T> from = cursor == 0 ? asc : older;
            out = new ArrayList<>(from.subList(Math.max(0, from.size() - count), from.size()));
        } else if (cursor != 0 && newer.size() <= count) {
            out = newer;
        } else {
            succession[0] = false;
            out = new ArrayList<>(asc.subList(Math.max(0, asc.size() - count), asc.size()));
        }
        java.util.Collections.reverse(out);
        return out;
    }

    private void messages(User u, JSONObject q, JSONObject r) throws JSONException {
        int flags = q.optInt("MessageOrderType");
        int eid = q.optInt("EnterpriseId");
        boolean one = (flags & 0x80) != 0 || eid != 0;
        int order = (flags & 0x10) != 0 ? 16 : (flags & 0x02) != 0 ? 2 : (flags & 0x04) != 0 ? 4 : 16;
        List<Msg> seen = new ArrayList<>();
        for (Msg m : msgs.values()) {
            if ((!one || m.sid == eid) && visible(u, m)) {
                seen.add(m);
            }
        }
        boolean[] succession = new boolean[1];
        List<Msg> out = page(seen, m -> m.id, q.optInt("MessageId"), order, q.optInt("MessageCount", 25), succession);
        JSONArray a = new JSONArray();
        for (Msg m : out) {
            m.readers.add(u.id);
            a.put(messageJson(m));
        }
        r.put("ErrorId", 0).put("IsSuccession", succession[0]).put("Messages", a);
    }

    private void commentCount(JSONObject q, JSONObject r) throws JSONException {
        Msg m = msgs.get(q.optInt("MessageId"));
        if (m == null) {
            r.put("ErrorId", -3);
            return;
        }
        r.put("ErrorId", 0).put("EnterpriseId", m.sid).put("MessageId", m.id).put("CommentCount", m.commentCount)
                .put("FCount", m.collectCount);
    }

    // ---------------------------------------------------------------------------------------------
    // Comments

    private JSONObject commentJson(Comment k) throws JSONException {
        Comment to = k.replyTo > 0 ? comments.get(k.replyTo) : null;
        return new JSONObject().put("CommentId", k.id).put("CommentContent", k.content)
                .put("ReplyCommentId", k.replyTo).put("State", 0).put("CommentVersion", k.time)
                .put("IsAnonymous", k.anon).put("Nickname", k.anon ? "" : k.nickname).put("CommentTime", k.time)
                .put("ReplyNickname", to == null || to.anon ? "" : to.nickname)
                .put("ReplyContent", to == null ? "" : to.content)
                .put("ReplyIsAnonymous", to != null && to.anon).put("MId", k.mid).put("EId", k.sid);
    }

    private void commentPage(List<Comment> asc, JSONObject q, JSONObject r) throws JSONException {
        boolean[] succession = new boolean[1];
        List<Comment> out = page(asc, k -> k.id, q.optInt("CommentId"), q.optInt("OrderType"),
                q.optInt("CommentCount", 20), succession);
        JSONArray a = new JSONArray();
        for (Comment k : out) {
            a.put(commentJson(k));
        }
        r.put("ErrorId", 0).put("Comments", a).put("IsSuccession", succession[0]);
    }

    private void commentList(User u, JSONObject q, JSONObject r) throws JSONException {
        Msg m = msgs.get(q.optInt("MessageId"));
        if (m == null) {
            r.put("ErrorId", -3);
            return;
        }
        m.readers.add(u.id);
        List<Comment> asc = new ArrayList<>();
        for (Comment k : comments.values()) {
            if (k.mid == m.id) {
                asc.add(k);
            }
        }
        commentPage(asc, q, r);
    }

    private void myComments(User u, JSONObject q, JSONObject r) throws JSONException {
        boolean repliesToMe = q.optInt("GetTypes") != 0;
        List<Comment> asc = new ArrayList<>();
        for (Comment k : comments.values()) {
            Comment to = k.replyTo > 0 ? comments.get(k.replyTo) : null;
            if (repliesToMe ? to != null && to.uid == u.id && k.uid != u.id : k.uid == u.id) {
                asc.add(k);
            }
        }
        commentPage(asc, q, r);
    }

    private void postComment(User u, JSONObject q, JSONObject r) throws JSONException {
        Msg m = msgs.get(q.optInt("MessageId"));
        int replyTo = q.optInt("CommentId", -1);
        Comment to = replyTo > 0 ? comments.get(replyTo) : null;
        if (m == null || (replyTo > 0 && (to == null || to.mid != m.id))) {
            r.put("ErrorId", 2);
            return;
        }
        Comment k = new Comment();
        k.id = nextCommentId++;
        k.mid = m.id;
        k.sid = m.sid;
        k.uid = u.id;
        k.replyTo = to == null ? 0 : to.id;
        k.time = now();
        k.content = str(q, "CommentContent");
        k.anon = q.optBoolean("IsAnonymous");
        k.nickname = u.nickname.isEmpty() ? u.account : u.nickname;
        comments.put(k.id, k);
        m.commentCount++;
        m.readers.add(u.id);
        r.put("ErrorId", 0).put("CommentVersion", k.time);
        JSONArray list = new JSONArray().put(commentJson(k));
        for (int reader : m.readers) {
            for (Conn c : users.get(reader).conns) {
                if (c.ready) {
                    push(c, 460, new JSONObject().put("EnterpriseId", m.sid).put("MessageId", m.id)
                            .put("CommentVersionInfo", k.time).put("Comments", list));
                }
            }
        }
        if (to != null && to.uid != u.id) {
            notice(users.get(to.uid), 8, 2, (k.anon ? "Anonymous" : k.nickname) + " replied to your comment: " + k.content,
                    m.id, m.sid, 0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Favourites

    private void favourite(User u, JSONObject q, JSONObject r) throws JSONException {
        Msg m = msgs.get(q.optInt("MessageId"));
        r.put("Version", u.favVersion);
        if (m == null) {
            r.put("ErrorId", 1);
            return;
        }
        boolean add = q.optBoolean("IsAdd");
        int[] f = u.favs.get(m.id);
        boolean has = f != null && f[0] == 1;
        if (add != has) {
            u.favVersion = ++favCounter;
            u.favs.put(m.id, new int[] {add ? 1 : 0, u.favVersion});
            m.collectCount += add ? 1 : -1;
        }
        r.put("ErrorId", 0).put("Version", u.favVersion);
    }

    private void favouriteList(Conn c, User u, JSONObject q, JSONObject r) throws JSONException {
        int version = q.optInt("Version");
        int count = q.optInt("MessageCount", 25) > 0 ? q.optInt("MessageCount", 25) : 25;
        List<Map.Entry<Integer, int[]>> changes = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : u.favs.entrySet()) {
            if (e.getValue()[1] > version && !(version == 0 && e.getValue()[0] == 0) && msgs.containsKey(e.getKey())) {
                changes.add(e);
            }
        }
        changes.sort(Comparator.comparingInt(e -> e.getValue()[1]));
        JSONArray a = new JSONArray();
        int top = version;
        for (Map.Entry<Integer, int[]> e : changes.subList(0, Math.min(count, changes.size()))) {
            Msg m = msgs.get(e.getKey());
            a.put(new JSONObject().put("MessageId", m.id).put("MessageContent", m.content).put("EnterpriseId", m.sid)
                    .put("Picture", m.pic).put("PublishTime", m.time).put("CommentCount", m.commentCount)
                    .put("CanExpire", false).put("StartTime", 0).put("EndTime", 0).put("VedioPreview", "")
                    .put("VedioUrl", "").put("CollectCount", m.collectCount).put("IsDelete", e.getValue()[0] == 0));
            top = e.getValue()[1];
        }
        r.put("MessageList", a).put("Version", top).put("ErrorId", 0);
        if (a.length() == 0) {
            setReady(c); // the login sync ends with an empty favourites page
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Notices (430)

    private JSONObject noticeJson(Notice n) throws JSONException {
        return new JSONObject().put("NoticePriority", n.priority).put("NoticeType", n.type)
                .put("NoticeContent", n.content).put("NoticeTime", n.time).put("MId", n.mid).put("EId", n.eid)
                .put("CId", n.cid).put("SId", n.id);
    }

    /** Queues a notice for the account (until acked; type 17 is only pushed) and pushes it to its ready connections. */
    private void notice(User u, int type, int priority, String content, int mid, int eid, int cid)
            throws JSONException {
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.type = type;
        n.priority = priority;
        n.content = content;
        n.time = now();
        n.mid = mid;
        n.eid = eid;
        n.cid = cid;
        if (type != 17) {
            u.notices.add(n);
        }
        for (Conn c : u.conns) {
            if (c.ready) {
                push(c, 430, noticeJson(n));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Admin side of a service (the client has no screens for it): used by the tests and the start run

    synchronized int serviceId(String name) {
        for (Service s : services.values()) {
            if (s.name.equals(name)) {
                return s.id;
            }
        }
        return 0;
    }

    synchronized void setFollowPolicy(int sid, int policy) {
        Service s = services.get(sid);
        if (s != null) {
            s.policy = policy;
        }
    }

    synchronized boolean reviewFollow(int sid, String account, boolean accept) {
        Service s = services.get(sid);
        User u = account(account);
        if (s == null || u == null || flag(u, s) != 2) {
            return false;
        }
        try {
            setFlag(u, s, accept ? 1 : 0);
            notice(u, accept ? 3 : 4, 1, s.name + (accept ? " accepted" : " declined") + " your request to follow", 0, s.id, 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        flush();
        return true;
    }

    synchronized boolean invite(int sid, String account) {
        Service s = services.get(sid);
        User u = account(account);
        if (s == null || u == null || flag(u, s) == 1) {
            return false;
        }
        try {
            setFlag(u, s, 3);
            pushSubscribed(u, List.of(s), null);
            notice(u, 7, 2, s.name + " invites you to follow it", 0, s.id, 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        flush();
        return true;
    }

    /** A message with a video, as the service's own tools publish it to its default group (the app sends none). */
    synchronized int publishVideo(int sid, String content, String video, String preview) {
        Service s = services.get(sid);
        Msg m = newMsg(s, content, "", defaultGroup(s).id);
        m.video = video;
        m.videoPreview = preview;
        return m.id;
    }

    /** The account's live gateway connections. */
    synchronized List<Conn> connections(String account) {
        User u = account(account);
        return u == null ? List.of() : new ArrayList<>(u.conns);
    }

    /** Voids the account's logon token, as a server restart would. */
    synchronized void forgetToken(String account) {
        User u = account(account);
        if (u != null && u.token != null) {
            usersByToken.remove(u.token);
            u.token = null;
        }
    }

    synchronized int addGroup(int sid, String name, int memberPermission) {
        Service s = services.get(sid);
        if (s == null) {
            return 0;
        }
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = name;
        g.memberPermission = memberPermission;
        s.groups.add(g);
        return g.id;
    }

    synchronized boolean moveToGroup(int sid, String account, int cid) {
        Service s = services.get(sid);
        User u = account(account);
        Group target = null;
        for (Group g : s == null ? List.<Group>of() : s.groups) {
            target = g.id == cid ? g : target;
        }
        if (target == null || u == null || flag(u, s) != 1) {
            return false;
        }
        for (Group g : s.groups) {
            g.members.remove(u.id);
        }
        target.members.put(u.id, s.admins.contains(u.id) ? ADMIN_PERMISSION : target.memberPermission);
        try {
            notice(u, 6, 2, "Your group in " + s.name + " is now " + target.name, 0, s.id, target.id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        flush();
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Pictures (HTTP side)

    private static final Pattern PICTURE_NAME = Pattern.compile("pic(\\d+)");

    /** The stored picture of that name, or of a size variant of it ("mid" + name, "l_" + name, …). */
    synchronized Picture picture(String name) {
        Picture p = picturesByName.get(name);
        if (p == null) {
            Matcher m = PICTURE_NAME.matcher(name);
            if (m.find()) {
                try {
                    p = pictures.get(Integer.parseInt(m.group(1)));
                } catch (NumberFormatException e) {
                    p = null;
                }
            }
        }
        return p;
    }

    /** One chunk of DorrivelPSUploadImage; the last one stores the picture (header names upper-cased). */
    synchronized UploadResult upload(Map<String, String> h, byte[] chunk) {
        UploadResult res = new UploadResult();
        User u = usersByToken.get(h.getOrDefault("USER-TOKEN", ""));
        if (u == null) {
            res.status = 403;
            res.errorId = -1;
            return res;
        }
        int size, offset;
        try {
            size = Integer.parseInt(h.getOrDefault("FILE-SIZE", "0").trim());
            offset = Integer.parseInt(h.getOrDefault("FILE-OFFSET", "0").trim());
        } catch (NumberFormatException e) {
            res.status = 400;
            return res;
        }
        if (size <= 0 || offset < 0 || offset + chunk.length > size) {
            res.status = 400;
            return res;
        }
        String crc = h.getOrDefault("TRANSMIT-CRC", "0").trim();
        String key = u.token + "|" + crc + "|" + size;
        byte[] buf = partialUploads.computeIfAbsent(key, k -> new byte[size]);
        System.arraycopy(chunk, 0, buf, offset, chunk.length);
        if (!"1".equals(h.getOrDefault("TRANSMIT-ISLAST", "0").trim())) {
            return res;
        }
        partialUploads.remove(key);
        CRC32 c = new CRC32();
        c.update(buf);
        if (!crc.equals(String.valueOf((int) c.getValue())) && !crc.equals(String.valueOf(c.getValue()))) {
            log("upload by " + u.account + ": CRC mismatch");
            res.errorId = -1;
            return res;
        }
        String type = h.getOrDefault("TRANSMIT-PIC-TYPE", "2").trim();
        Picture p = new Picture();
        p.id = nextPictureId++;
        p.uploader = u.id;
        p.data = buf;
        p.mime = "0".equals(type) ? "image/gif" : "3".equals(type) ? "image/png" : "image/jpeg";
        p.name = "pic" + p.id + ("0".equals(type) ? ".gif" : "3".equals(type) ? ".png" : ".jpg");
        pictures.put(p.id, p);
        picturesByName.put(p.name, p);
        try {
            Service s = services.get(Integer.parseInt(h.getOrDefault("SID-WILL-BE-SET", "0").trim()));
            if (s != null && "1".equals(h.getOrDefault("TRANSMIT-USED-TYPE", "").trim()) && s.admins.contains(u.id)) {
                p.sid = s.id;
                s.wall.add(p.id);
            }
        } catch (NumberFormatException e) {
            // no service
        }
        log("picture " + p.name + " (" + buf.length + " bytes) stored for " + u.account);
        res.finalUrl = p.name;
        res.finalPid = p.id;
        return res;
    }
}
