/*
 * Stand-in for the campus backend (IM API, file store, app-message centre, token and version
 * endpoints, run log, H5 pages, WebSocket). These machines have no campus server, so tests and the
 * start command run this one on 127.0.0.1. It keeps what it is sent and answers from that; users,
 * groups and the current app version come from seed.json beside this file. Not part of the app.
 */
package campus;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The campus server: HTTP on one ephemeral port (System property "zhxy.host"), the WebSocket on
 * another (System property "zhxy.ws", ws://127.0.0.1:PORT/ws).
 */
public class CampusServer {

    /** Socket protocol words (the app's ConnectionType); incoming words are matched ignoring case. */
    public static final String CONNECT = "connect";
    public static final String GETONLINE = "getonline";
    public static final String OFFONLINE = "offonline";
    /** The gateway's answer to a missing or stale bearer token. */
    public static final String REFUSED = "已拒绝为此请求授权。";
    /** Lifetime in seconds of tokens issued by login and refresh. */
    public static final int TOKEN_LIFETIME = 7200;

    private static CampusServer instance;

    private final HttpServer http;
    private final ImSocket socket;
    private final String host;
    private final String wsUrl;

    private final JsonObject organize;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();   // by IM id
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();  // by group id
    private final List<JsonObject> messages = new ArrayList<>();           // id = index + 1
    private final Map<String, Map<String, JsonObject>> history = new HashMap<>(); // IM id -> "type:other" -> entry
    private final List<JsonObject> files = new ArrayList<>();              // id = index + 1
    private final List<byte[]> fileBytes = new ArrayList<>();
    private final Map<String, String> imTokens = new HashMap<>();          // UserToken -> IM id
    private final List<JsonObject> tokens = new ArrayList<>();             // issued TokenInfo + im, issued, used
    private final List<JsonObject> appMessages = new ArrayList<>();
    private final List<JsonObject> friendRequests = new ArrayList<>();
    private final List<Map<String, String>> runLogs = new ArrayList<>();
    private final List<String> frames = new ArrayList<>();
    private JsonObject version;
    private byte[] apk;
    private volatile boolean answerOnline = true;
    private volatile boolean refuseSockets;

    /** Starts the server once per class loader and points the app's host setting at it. */
    public static synchronized CampusServer start() {
        if (instance == null) {
            try {
                instance = new CampusServer();
            } catch (Exception e) {
                throw new IllegalStateException("campus server failed to start", e);
            }
            System.setProperty("zhxy.host", instance.host);
            System.setProperty("zhxy.ws", instance.wsUrl);
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        CampusServer s = start();
        System.out.println("zhxy.host=" + s.host());
        System.out.println("zhxy.ws=" + s.wsUrl());
        Thread.currentThread().join();
    }

    private CampusServer() throws Exception {
        JsonObject seed = readSeed();
        organize = seed.getAsJsonObject("organize");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("im").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            groups.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        version = seed.getAsJsonObject("version");

        socket = new ImSocket();
        socket.setDaemon(true);
        socket.setReuseAddr(true);
        socket.start();
        socket.started.await();
        wsUrl = "ws://127.0.0.1:" + socket.getPort() + "/ws";

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "campus-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        host = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private static JsonObject readSeed() throws IOException {
        InputStream in = CampusServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/server/campus/seed.json"));
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------- accessors for tests

    /** "http://127.0.0.1:PORT/", the value of zhxy.host. */
    public String host() {
        return host;
    }

    /** "ws://127.0.0.1:PORT/ws", the value of zhxy.ws. */
    public String wsUrl() {
        return wsUrl;
    }

    /**
     * Logs a seeded account in (by account name or IM id) the way the login page does and returns
     * the user JSON the page hands to the plugin's saveStore.
     */
    public String login(String account) {
        return login(account, TOKEN_LIFETIME);
    }

    /** As {@link #login(String)}, with an access token that lives expiresIn seconds. */
    public synchronized String login(String account, int expiresIn) {
        JsonObject u = null;
        for (JsonObject c : users.values()) {
            if (c.get("account").getAsString().equals(account) || c.get("im").getAsString().equals(account)) {
                u = c;
            }
        }
        if (u == null) {
            throw new IllegalArgumentException("no such account: " + account);
        }
        String im = u.get("im").getAsString();
        String userToken = newToken();
        imTokens.put(userToken, im);
        JsonObject tokeninfo = issueToken(im, expiresIn);

        JsonObject user = new JsonObject();
        user.addProperty("Id", u.get("im").getAsInt());
        user.addProperty("Uid", u.get("uid").getAsString());
        user.addProperty("UserIM", u.get("im").getAsInt());
        user.addProperty("Account", u.get("account").getAsString());
        user.addProperty("UserName", u.get("account").getAsString());
        user.addProperty("RealName", u.get("name").getAsString());
        user.addProperty("NickName", u.get("name").getAsString());
        user.addProperty("HeadIcon", u.get("face").getAsString());
        user.addProperty("DepartmentName", u.get("dept").getAsString());
        user.addProperty("RoleName", u.get("role").getAsString());
        user.addProperty("OrganizeId", organize.get("id").getAsString());
        user.addProperty("OrganizeName", organize.get("name").getAsString());
        user.addProperty("Status", 1);
        user.addProperty("UserToken", userToken);
        user.addProperty("access_token", tokeninfo.get("access_token").getAsString());
        user.add("tokeninfo", tokeninfo);
        return user.toString();
    }

    /** Every token issued so far (TokenInfo fields plus im, issued ms and used for spent refresh tokens). */
    public synchronized List<JsonObject> issuedTokens() {
        return copies(tokens);
    }

    /** Stored chat messages, oldest first, as the send endpoint keeps them. */
    public synchronized List<JsonObject> messages() {
        return copies(messages);
    }

    /** Uploaded files' FileEntity records. */
    public synchronized List<JsonObject> files() {
        return copies(files);
    }

    /** Stores a file as an upload would and returns its id. */
    public synchronized int addFile(String filename, byte[] bytes, long voiceTime) {
        return storeFile(filename, bytes, "", voiceTime, "127.0.0.1").get("id").getAsInt();
    }

    /** Posted run-log forms, oldest first. */
    public synchronized List<Map<String, String>> runLogs() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : runLogs) {
            out.add(new LinkedHashMap<>(m));
        }
        return out;
    }

    /** Text of every socket frame received, oldest first. */
    public synchronized List<String> frames() {
        return new ArrayList<>(frames);
    }

    /** IM ids with an authorised socket. */
    public Set<String> online() {
        Set<String> out = new LinkedHashSet<>();
        for (WebSocket c : socket.getConnections()) {
            if (c.getAttachment() != null) {
                out.add(c.<String>getAttachment());
            }
        }
        return out;
    }

    /** Whether GETONLINE frames (auth and heartbeat) are answered; true at start. */
    public void answerOnline(boolean answer) {
        answerOnline = answer;
    }

    /** Whether new socket connections are refused at the handshake (the IM service is down); false at start. */
    public void refuseSockets(boolean refuse) {
        refuseSockets = refuse;
    }

    /** Tells every socket of the user it is offline and closes them. */
    public void sayOffline(String im) {
        JsonObject f = new JsonObject();
        f.addProperty("type", OFFONLINE);
        f.addProperty("adminid", im);
        for (WebSocket c : socket.getConnections()) {
            if (im.equals(c.getAttachment())) {
                c.send(f.toString());
                c.close();
            }
        }
    }

    /**
     * Another user sends a message: it is stored as the send endpoint stores it and relayed over the
     * socket like that user's "send" frame. text is plain and stored Base64-encoded as the app sends
     * it; fileid 0 for none. Returns the stored message.
     */
    public JsonObject deliver(String fromIm, String type, String to, String text, int fileid) {
        JsonObject m;
        JsonObject frame;
        synchronized (this) {
            String cont = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
            m = storeMessage(fromIm, type, to, cont, fileid, now(), String.valueOf(System.currentTimeMillis()));
            frame = m.deepCopy();
            frame.addProperty("atype", "send");
            frame.addProperty("adminid", fromIm);
            frame.addProperty("messid", m.get("id").getAsString());
            frame.addProperty("msgid", m.get("id").getAsString());
            frame.addProperty("stotal", 1);
            if (fileid > 0) {
                JsonObject f = filers(fileid);
                for (String k : Arrays.asList("filename", "fileext", "filepath", "thumbpath", "filesizecn")) {
                    frame.add(k, f.get(k));
                }
                frame.add("VoiceTime", f.get("voiceTime"));
            }
        }
        relay(fromIm, type, to, frame.toString());
        return m;
    }

    /** Adds a message to the user's app-message centre (keyed by the user's Uid). */
    public synchronized JsonObject pushAppMessage(String uid, String title, String waplinkUrl) {
        JsonObject a = new JsonObject();
        a.addProperty("id", appMessages.size() + 1);
        a.addProperty("uid", uid);
        a.addProperty("appID", "");
        a.addProperty("title", title);
        a.addProperty("waplinkUrl", waplinkUrl);
        a.addProperty("sendTime", now());
        a.addProperty("isRead", 0);
        appMessages.add(a);
        return a.deepCopy();
    }

    /** fromIm asks toIm to be friends: a friend request and an unread "agent"/"friend" history row. */
    public synchronized void addFriendRequest(String toIm, String fromIm) {
        JsonObject from = users.get(fromIm);
        JsonObject r = new JsonObject();
        r.addProperty("sendid", fromIm);
        r.addProperty("receid", toIm);
        r.addProperty("optdt", now());
        friendRequests.add(r);

        JsonObject h = entry(toIm, "agent:friend");
        int unread = h.has("stotal") ? h.get("stotal").getAsInt() : 0;
        h.addProperty("type", "agent");
        h.addProperty("agentype", "friend");
        h.addProperty("sendid", fromIm);
        h.addProperty("receid", toIm);
        h.addProperty("sendname", from.get("name").getAsString());
        h.addProperty("cont", Base64.getEncoder().encodeToString(
                (from.get("name").getAsString() + "请求添加你为好友").getBytes(StandardCharsets.UTF_8)));
        h.addProperty("optdt", r.get("optdt").getAsString());
        h.addProperty("stotal", unread + 1);
    }

    /** Publishes a new app version whose APK bytes the server then serves. */
    public synchronized void publishVersion(String versionName, String versionCode, String desc, byte[] apkBytes) {
        JsonObject v = new JsonObject();
        v.addProperty("Version", versionName);
        v.addProperty("versionCode", versionCode);
        v.addProperty("versionDesc", desc);
        version = v;
        apk = apkBytes;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if (path.equals("/im/api.php")) {
                im(ex, q);
            } else if (path.equals("/im/") && "down".equals(q.get("a"))) {
                download(ex, q);
            } else if (path.matches("/gateway/msgcenter/api/push/[^/]+/get")) {
                msgcenter(ex, path.split("/")[5], q);
            } else if (path.equals("/gateway/core/connect/token")) {
                token(ex);
            } else if (path.equals("/gateway/appversion/api/version/android")) {
                version(ex);
            } else if (path.startsWith("/gateway/appversion/download/")) {
                apk(ex);
            } else if (path.equals("/log/api/submit/runlog")) {
                runlog(ex);
            } else if (path.startsWith("/h5/")) {
                page(ex, path.substring(4), q);
            } else if (path.startsWith("/api/") || path.startsWith("/gateway/api/")) {
                echo(ex, path, q);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The IM API: api.php?m=..&a=.. with adminid and the user's IM token. */
    private void im(HttpExchange ex, Map<String, String> q) throws IOException {
        Body b = body(ex);
        Map<String, String> p = new HashMap<>(q);
        p.putAll(b.form);
        String admin = p.get("adminid");
        synchronized (this) {
            if (admin == null || !admin.equals(imTokens.get(p.get("token")))) {
                json(ex, fail(199, "登录已失效，请重新登录"));
                return;
            }
        }
        String action = p.get("m") + "/" + p.get("a");
        switch (action) {
            case "indexreim/appinit":
                json(ex, ok(appinit(admin)));
                break;
            case "reim/getrecord":
                json(ex, getrecord(admin, p.get("type"), p.get("gid"), toInt(p.get("minid"))));
                break;
            case "reim/sendinfo":
                json(ex, sendinfo(admin, p));
                break;
            case "reim/delhistory":
                json(ex, delhistory(admin, "POST".equals(ex.getRequestMethod()), p.get("type"), p.get("gid")));
                break;
            case "reim/delfriend":
                // is_del 1 deletes the friend-request row (history entry "agent:friend"), 0 marks it read
                json(ex, delhistory(admin, !"1".equals(p.get("is_del")), "agent", "friend"));
                break;
            case "upload/upfile":
                Part file = b.parts.isEmpty() ? null : b.parts.get(0);
                for (Part part : b.parts) {
                    if ("file".equals(part.name)) {
                        file = part;
                    }
                }
                if (file == null || file.filename == null) {
                    json(ex, fail(201, "没有上传文件"));
                } else {
                    synchronized (this) {
                        json(ex, storeFile(file.filename, file.bytes, admin, toInt(p.get("VoiceTime")),
                                ex.getRemoteAddress().getAddress().getHostAddress()));
                    }
                }
                break;
            default:
                json(ex, fail(201, "未知接口 " + action));
        }
    }

    private synchronized JsonObject appinit(String admin) {
        JsonArray userjson = new JsonArray();
        for (JsonObject u : users.values()) {
            userjson.add(party(u.get("im").getAsString(), u.get("name").getAsString(), u.get("face").getAsString()));
        }
        JsonArray groupjson = new JsonArray();
        for (JsonObject g : groups.values()) {
            if (isMember(g, admin)) {
                groupjson.add(party(g.get("id").getAsString(), g.get("name").getAsString(), g.get("face").getAsString()));
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        Map<String, JsonObject> mine = history.get(admin);
        if (mine != null) {
            for (JsonObject h : mine.values()) {
                rows.add(conversation(h));
            }
        }
        rows.sort((a, c) -> c.get("optdt").getAsString().compareTo(a.get("optdt").getAsString()));
        JsonArray historyjson = new JsonArray();
        for (JsonObject r : rows) {
            historyjson.add(r);
        }
        JsonObject data = new JsonObject();
        data.add("userjson", userjson);
        data.add("groupjson", groupjson);
        data.add("historyjson", historyjson);
        return data;
    }

    /** A history entry as the app's Conversation JSON. */
    private JsonObject conversation(JsonObject h) {
        if ("agent".equals(h.get("type").getAsString())) {
            JsonObject c = h.deepCopy();
            c.remove("other");
            return c;
        }
        JsonObject m = messages.get(h.get("msgid").getAsInt() - 1);
        String type = h.get("type").getAsString();
        String other = h.get("other").getAsString();
        JsonObject who = "group".equals(type) ? groups.get(other) : users.get(other);
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.add("cont", m.get("cont"));
        c.add("optdt", m.get("optdt"));
        c.addProperty("messid", m.get("id").getAsString());
        c.addProperty("msgid", m.get("id").getAsString());
        c.add("sendid", m.get("sendid"));
        c.add("sendname", m.get("sendname"));
        // receid is the other party (the group for groups); the app turns a row whose sender is
        // the other party into one received by the logged-in user.
        c.addProperty("receid", other);
        c.addProperty("gid", Integer.parseInt(other));
        c.add("name", who.get("name"));
        c.add("face", who.get("face"));
        c.add("stotal", h.get("stotal"));
        return c;
    }

    private synchronized JsonObject getrecord(String admin, String type, String other, int minid) {
        JsonObject receinfor;
        if ("group".equals(type)) {
            JsonObject g = other == null ? null : groups.get(other);
            if (g == null || !isMember(g, admin)) {
                return fail(201, "群不存在或你不在群中");
            }
            receinfor = party(other, g.get("name").getAsString(), g.get("face").getAsString());
        } else if ("user".equals(type)) {
            JsonObject u = other == null ? null : users.get(other);
            if (u == null) {
                return fail(201, "用户不存在");
            }
            receinfor = party(other, u.get("name").getAsString(), u.get("face").getAsString());
        } else {
            return fail(201, "type错误");
        }
        receinfor.addProperty("gid", Integer.parseInt(other));
        receinfor.remove("id");
        receinfor.addProperty("type", type);
        delhistory(admin, true, type, other); // fetching the record reads the conversation

        JsonArray rows = new JsonArray();
        for (JsonObject m : messages) {
            if (!type.equals(m.get("type").getAsString()) || (minid > 0 && m.get("id").getAsInt() >= minid)) {
                continue;
            }
            String from = m.get("sendid").getAsString();
            String to = m.get("receid").getAsString();
            boolean ours = "group".equals(type) ? other.equals(to)
                    : (from.equals(admin) && to.equals(other)) || (from.equals(other) && to.equals(admin));
            if (ours) {
                JsonObject row = m.deepCopy();
                int fileid = m.get("fileid").getAsInt();
                if (fileid > 0 && fileid <= files.size()) {
                    row.add("filers", filers(fileid));
                }
                rows.add(row);
            }
        }
        JsonObject data = new JsonObject();
        data.add("rows", rows);
        data.add("receinfor", receinfor);
        return ok(data);
    }

    private synchronized JsonObject sendinfo(String admin, Map<String, String> p) {
        String type = p.get("type");
        String to = p.get("gid");
        String cont = p.get("cont");
        int fileid = toInt(p.get("fileid"));
        if ("user".equals(type)) {
            if (to == null || !users.containsKey(to)) {
                return fail(201, "接收人不存在");
            }
        } else if ("group".equals(type)) {
            if (to == null || !groups.containsKey(to) || !isMember(groups.get(to), admin)) {
                return fail(201, "群不存在或你不在群中");
            }
        } else {
            return fail(201, "type错误");
        }
        if ((cont == null || cont.isEmpty()) && fileid <= 0) {
            return fail(201, "消息内容不能为空");
        }
        if (fileid > files.size()) {
            return fail(201, "文件不存在");
        }
        return ok(storeMessage(admin, type, to, cont, fileid, p.get("optdt"), p.get("nuid")));
    }

    private synchronized JsonObject storeMessage(String from, String type, String to, String cont, int fileid,
                                                 String optdt, String nuid) {
        JsonObject sender = users.get(from);
        List<String> parties = new ArrayList<>();
        if ("group".equals(type)) {
            for (JsonElement e : groups.get(to).getAsJsonArray("members")) {
                parties.add(e.getAsString());
            }
        } else {
            parties.add(from);
            parties.add(to);
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", messages.size() + 1);
        m.addProperty("type", type);
        m.addProperty("sendid", from);
        m.addProperty("sendname", sender.get("name").getAsString());
        m.addProperty("face", sender.get("face").getAsString());
        m.addProperty("receid", to);
        m.addProperty("gid", "group".equals(type) ? Integer.parseInt(to) : 0);
        m.addProperty("receuid", String.join(",", parties));
        m.addProperty("cont", cont == null ? "" : cont);
        m.addProperty("fileid", fileid);
        m.addProperty("optdt", optdt == null || optdt.isEmpty() ? now() : optdt);
        m.addProperty("nuid", nuid);
        messages.add(m);

        for (String member : parties) {
            String other = "group".equals(type) ? to : (member.equals(from) ? to : from);
            JsonObject h = entry(member, type + ":" + other);
            int unread = h.has("stotal") ? h.get("stotal").getAsInt() : 0;
            h.addProperty("type", type);
            h.addProperty("other", other);
            h.addProperty("msgid", m.get("id").getAsInt());
            h.addProperty("stotal", member.equals(from) ? unread : unread + 1);
        }
        return m.deepCopy();
    }

    /** POST marks the conversation read, GET deletes it from the user's history. */
    private synchronized JsonObject delhistory(String admin, boolean read, String type, String other) {
        Map<String, JsonObject> mine = history.get(admin);
        String key = type + ":" + other;
        if (mine != null && mine.containsKey(key)) {
            if (read) {
                mine.get(key).addProperty("stotal", 0);
            } else {
                mine.remove(key);
            }
        }
        return ok(null);
    }

    private synchronized JsonObject storeFile(String filename, byte[] bytes, String admin, long voiceTime, String ip) {
        int id = files.size() + 1;
        int dot = filename.lastIndexOf('.');
        String ext = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase();
        String mime = URLConnection.guessContentTypeFromName(filename);
        String url = host + "im/?a=down&id=" + id;
        JsonObject user = users.get(admin);
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("filename", filename);
        f.addProperty("fileext", ext);
        f.addProperty("filesize", bytes.length);
        f.addProperty("filesizecn", sizeCn(bytes.length));
        f.addProperty("filepath", url);
        f.addProperty("thumbpath", mime != null && mime.startsWith("image/") ? url : "");
        f.addProperty("filetype", mime == null ? "application/octet-stream" : mime);
        f.addProperty("optid", admin.isEmpty() ? 0 : Integer.parseInt(admin));
        f.addProperty("optname", user == null ? "" : user.get("name").getAsString());
        f.addProperty("adddt", now());
        f.addProperty("valid", 1);
        f.addProperty("web", "mobile");
        f.addProperty("ip", ip);
        f.addProperty("voiceTime", voiceTime);
        files.add(f);
        fileBytes.add(bytes);
        return f.deepCopy();
    }

    /** The attachment fields of a chat record row. */
    private JsonObject filers(int fileid) {
        JsonObject f = files.get(fileid - 1);
        JsonObject r = new JsonObject();
        for (String k : Arrays.asList("filename", "fileext", "filepath", "thumbpath", "filesizecn", "voiceTime")) {
            r.add(k, f.get(k));
        }
        return r;
    }

    private void download(HttpExchange ex, Map<String, String> q) throws IOException {
        int id = toInt(q.get("id"));
        JsonObject f;
        byte[] bytes;
        synchronized (this) {
            if (id <= 0 || id > files.size()) {
                send(ex, 404, "text/plain; charset=utf-8", "no such file".getBytes(StandardCharsets.UTF_8));
                return;
            }
            f = files.get(id - 1);
            bytes = fileBytes.get(id - 1);
        }
        // the name's UTF-8 bytes as they are (the JDK server writes each char as one byte)
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\""
                + new String(f.get("filename").getAsString().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\"");
        send(ex, 200, f.get("filetype").getAsString(), bytes);
    }

    /** msgcenter/api/push/{uid}/get?appID=&rows=&page=&isRead= (-1 all, 0 unread, 1 read). */
    private void msgcenter(HttpExchange ex, String uid, Map<String, String> q) throws IOException {
        JsonObject r = new JsonObject();
        synchronized (this) {
            boolean known = false;
            for (JsonObject u : users.values()) {
                known |= u.get("uid").getAsString().equals(uid);
            }
            if (!known) {
                r.addProperty("status", 0);
                r.addProperty("msg", "用户不存在");
                json(ex, r);
                return;
            }
            String appID = q.containsKey("appID") ? q.get("appID") : "";
            int isRead = q.containsKey("isRead") ? toInt(q.get("isRead")) : -1;
            int rows = q.containsKey("rows") ? toInt(q.get("rows")) : 20;
            int page = Math.max(1, toInt(q.get("page")));
            List<JsonObject> list = new ArrayList<>();
            int unread = 0;
            for (int i = appMessages.size() - 1; i >= 0; i--) {
                JsonObject a = appMessages.get(i);
                if (!a.get("uid").getAsString().equals(uid)) {
                    continue;
                }
                int read = a.get("isRead").getAsInt();
                unread += read == 0 ? 1 : 0;
                if ((appID.isEmpty() || appID.equals(a.get("appID").getAsString())) && (isRead < 0 || isRead == read)) {
                    list.add(a);
                }
            }
            JsonArray results = new JsonArray();
            for (int i = (page - 1) * rows; i < Math.min(list.size(), page * rows); i++) {
                results.add(list.get(i).deepCopy());
            }
            r.addProperty("status", 1);
            r.addProperty("msg", "");
            r.addProperty("total", list.size());
            r.addProperty("unreadtotal", unread);
            r.add("results", results);
        }
        json(ex, r);
    }

    /** Refresh grant only: a new TokenInfo for a refresh token issued here and not yet spent. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = body(ex).form;
        synchronized (this) {
            if ("refresh_token".equals(form.get("grant_type"))) {
                for (JsonObject t : tokens) {
                    if (t.get("refresh_token").getAsString().equals(form.get("refresh_token"))
                            && !t.get("used").getAsBoolean()) {
                        t.addProperty("used", true);
                        json(ex, 200, tokenInfo(issueToken(t.get("im").getAsString(), TOKEN_LIFETIME)));
                        return;
                    }
                }
            }
        }
        JsonObject err = new JsonObject();
        err.addProperty("error", "invalid_grant");
        json(ex, 400, err);
    }

    private JsonObject issueToken(String im, int expiresIn) {
        JsonObject t = new JsonObject();
        t.addProperty("access_token", newToken());
        t.addProperty("token_type", "Bearer");
        t.addProperty("expires_in", expiresIn);
        t.addProperty("refresh_token", newToken());
        t.addProperty("im", im);
        t.addProperty("issued", System.currentTimeMillis());
        t.addProperty("used", false);
        tokens.add(t);
        return tokenInfo(t);
    }

    private static JsonObject tokenInfo(JsonObject t) {
        JsonObject info = new JsonObject();
        for (String k : Arrays.asList("access_token", "token_type", "expires_in", "refresh_token")) {
            info.add(k, t.get(k));
        }
        return info;
    }

    /** An unexpired access token from "Authorization: Bearer ...". */
    private synchronized boolean bearerValid(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String token = authorization.substring(7).trim();
        for (JsonObject t : tokens) {
            if (t.get("access_token").getAsString().equals(token)) {
                return System.currentTimeMillis()
                        < t.get("issued").getAsLong() + t.get("expires_in").getAsLong() * 1000;
            }
        }
        return false;
    }

    /** VersionInfo fields of the current version; DownLoadUrl names its APK when one is published. */
    private void version(HttpExchange ex) throws IOException {
        JsonObject v;
        synchronized (this) {
            v = version.deepCopy();
            v.addProperty("id", v.get("versionCode").getAsString());
            v.addProperty("versionSize", apk == null ? "" : sizeCn(apk.length));
            v.addProperty("DownLoadUrl", apk == null ? ""
                    : host + "gateway/appversion/download/zhxy-" + v.get("Version").getAsString() + ".apk");
        }
        json(ex, v);
    }

    private void apk(HttpExchange ex) throws IOException {
        byte[] bytes;
        String name;
        synchronized (this) {
            bytes = apk;
            name = "/gateway/appversion/download/zhxy-" + version.get("Version").getAsString() + ".apk";
        }
        if (bytes == null || !name.equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain; charset=utf-8", "no such version".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/vnd.android.package-archive", bytes);
        }
    }

    private void runlog(HttpExchange ex) throws IOException {
        Map<String, String> form = body(ex).form;
        synchronized (this) {
            runLogs.add(form);
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", 1);
        r.addProperty("msg", "ok");
        json(ex, r);
    }

    /**
     * Generic JSON endpoint for pages' "request" and "uploadfile" calls: answers with what it was
     * sent (method, query, form, stored files). Under /gateway/api/ it needs a valid bearer token.
     */
    private void echo(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/gateway/") && !bearerValid(ex.getRequestHeaders().getFirst("Authorization"))) {
            JsonObject r = new JsonObject();
            r.addProperty("Message", REFUSED);
            json(ex, r);
            return;
        }
        Body b = body(ex);
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.addProperty("status", 1);
        r.addProperty("method", ex.getRequestMethod());
        r.addProperty("path", path);
        r.add("query", toJson(q));
        r.add("form", toJson(b.form));
        JsonArray stored = new JsonArray();
        for (Part part : b.parts) {
            if (part.filename != null) {
                synchronized (this) {
                    stored.add(storeFile(part.filename, part.bytes, "",
                            0, ex.getRemoteAddress().getAddress().getHostAddress()));
                }
            }
        }
        r.add("files", stored);
        json(ex, r);
    }

    /** The H5 pages, plain HTML built from the server's data. */
    private void page(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        StringBuilder body = new StringBuilder();
        String title;
        synchronized (this) {
            switch (name) {
                case "login.html":
                    title = "登录";
                    body.append("<form><input name=\"account\"><input name=\"password\" type=\"password\">"
                            + "<button>登录</button></form>");
                    break;
                case "app.html":
                    title = "应用";
                    body.append("<p>").append(esc(organize.get("name").getAsString())).append("</p>");
                    break;
                case "contact.html":
                    title = "通讯录";
                    for (JsonObject u : users.values()) {
                        body.append("<li data-im=\"").append(u.get("im").getAsString()).append("\">")
                                .append(esc(u.get("name").getAsString())).append("</li>");
                    }
                    for (JsonObject g : groups.values()) {
                        body.append("<li data-gid=\"").append(g.get("id").getAsString()).append("\">")
                                .append(esc(g.get("name").getAsString())).append("</li>");
                    }
                    break;
                case "my.html":
                    title = "我的";
                    break;
                case "message.html":
                    title = "消息";
                    for (JsonObject a : appMessages) {
                        body.append("<li>").append(esc(a.get("title").getAsString())).append("</li>");
                    }
                    break;
                case "friends.html":
                    title = "新的朋友";
                    for (JsonObject r : friendRequests) {
                        body.append("<li>").append(esc(users.get(r.get("sendid").getAsString()).get("name").getAsString()))
                                .append("</li>");
                    }
                    break;
                case "groupuser.html":
                    JsonObject g = q.get("gid") == null ? null : groups.get(q.get("gid"));
                    if (g == null) {
                        send(ex, 404, "text/plain; charset=utf-8", "no such group".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    title = g.get("name").getAsString();
                    for (JsonElement e : g.getAsJsonArray("members")) {
                        body.append("<li>").append(esc(users.get(e.getAsString()).get("name").getAsString())).append("</li>");
                    }
                    break;
                default:
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>"
                + (body.indexOf("<li") == 0 ? "<ul>" + body + "</ul>" : body) + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- WebSocket

    /** The IM socket: auth frames, heartbeat answers and relay of "send" frames. */
    private class ImSocket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        ImSocket() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                          ClientHandshake request) throws InvalidDataException {
            if (refuseSockets) {
                throw new InvalidDataException(CloseFrame.REFUSE, "refused");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().split("\\?")[0].equals("/ws")) {
                conn.close(1008, "no such path");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject f;
            synchronized (CampusServer.this) {
                frames.add(text);
                f = new JsonParser().parse(text).getAsJsonObject();
            }
            String atype = str(f, "atype");
            String admin = str(f, "adminid");
            if (CONNECT.equalsIgnoreCase(atype) || GETONLINE.equalsIgnoreCase(atype)) {
                if (users.containsKey(admin)) {
                    conn.setAttachment(admin);
                    if (GETONLINE.equalsIgnoreCase(atype) && answerOnline) {
                        JsonObject reply = new JsonObject();
                        reply.addProperty("type", atype);
                        reply.addProperty("adminid", admin);
                        conn.send(reply.toString());
                    }
                }
            } else if ("send".equals(atype) && conn.getAttachment() != null) {
                String type = str(f, "type");
                String to = "group".equals(type) && f.has("gid") && f.get("gid").getAsInt() > 0
                        ? f.get("gid").getAsString() : str(f, "receid");
                relay(conn.<String>getAttachment(), type, to, text);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /** Sends a frame to the receiver, or to every member of the group, except the sender. */
    private void relay(String from, String type, String to, String text) {
        Set<String> receivers = new LinkedHashSet<>();
        if ("group".equals(type)) {
            JsonObject g = groups.get(to);
            if (g != null) {
                for (JsonElement e : g.getAsJsonArray("members")) {
                    receivers.add(e.getAsString());
                }
            }
        } else if (to != null) {
            receivers.add(to);
        }
        receivers.remove(from);
        for (WebSocket c : socket.getConnections()) {
            if (c.getAttachment() != null && receivers.contains(c.<String>getAttachment()) && c.isOpen()) {
                c.send(text);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject entry(String owner, String key) {
        return history.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(key, k -> new JsonObject());
    }

    private static boolean isMember(JsonObject group, String im) {
        for (JsonElement e : group.getAsJsonArray("members")) {
            if (e.getAsString().equals(im)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject party(String id, String name, String face) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("face", face);
        return o;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.addProperty("success", true);
        r.addProperty("msg", "");
        if (data != null) {
            r.add("data", data);
        }
        return r;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("success", false);
        r.addProperty("msg", msg);
        return r;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }

    private static JsonObject toJson(Map<String, String> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String sizeCn(long n) {
        if (n < 1024) {
            return n + " B";
        }
        return n < 1024 * 1024 ? String.format("%.2f KB", n / 1024.0) : String.format("%.2f MB", n / 1048576.0);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        json(ex, 200, o);
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes "a=1&b=2" (URL-encoded or not). */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) {
                m.put(decode(k), decode(v));
            }
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** A request body: form fields (urlencoded, a JSON object's members or multipart text parts) and multipart file parts. */
    private static class Body {
        final Map<String, String> form = new LinkedHashMap<>();
        final List<Part> parts = new ArrayList<>();
    }

    private static class Part {
        String name;
        String filename;
        byte[] bytes;
    }

    private static Body body(HttpExchange ex) throws IOException {
        Body b = new Body();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
        }
        byte[] data = buf.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            String boundary = type.substring(type.toLowerCase().indexOf("boundary=") + 9).split(";")[0].trim();
            boundary = boundary.replace("\"", "");
            multipart(data, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), b);
        } else if (type == null || type.toLowerCase().contains("x-www-form-urlencoded")) {
            b.form.putAll(parseForm(new String(data, StandardCharsets.UTF_8)));
        } else if (type.toLowerCase().startsWith("application/json")) {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(new String(data, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                b.form.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return b;
    }

    private static void multipart(byte[] data, byte[] delimiter, Body b) {
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(data, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = headerParam(headers, "name");
            p.filename = headerParam(headers, "filename");
            int end = next - 2; // CRLF before the next delimiter
            p.bytes = Arrays.copyOfRange(data, headerEnd + 4, Math.max(headerEnd + 4, end));
            if (p.filename == null) {
                b.form.put(p.name, new String(p.bytes, StandardCharsets.UTF_8));
            } else {
                b.parts.add(p);
            }
            pos = next;
        }
    }

    /** name="..." from a Content-Disposition line (matched as a whole word). */
    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String item : line.split(";")) {
                String t = item.trim();
                if (t.startsWith(key + "=")) {
                    return t.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
