/*
 * Stand-in backend for the app com.bradeno.android, rebuilt from the client's calls alone
 * (shared/notes/api.md); it is not the product's server. One port (default 127.0.0.1:8089)
 * answers every path the client calls with {"type":"success"|"error","message","json"}, serves
 * the images and the update file, and upgrades /ws?t=<session> to the websocket that
 * MainService reads. State lives in memory, seeded from data.json; every answer is computed
 * from that state and the request. Sessions travel in the "t" header.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;

/**
 * All API work runs under LOCK (answer() and the image and download paths), so the maps and lists
 * below are read and changed one request at a time. sockets is a copy-on-write list because
 * websocket threads add and remove entries outside that lock while pushTo iterates it.
 */
public class Server {
    /**
     * UTF8 decodes bodies and JSON. ISO-8859-1 is used for header lines and multipart splitting
     * because it maps every byte to one char and back, so binary file parts survive the String
     * round trip.
     */
    static final Charset UTF8 = StandardCharsets.UTF_8, ISO = StandardCharsets.ISO_8859_1;
    /**
     * Answered as the error message whenever the "t" session is unknown, and sent as a type -1
     * push on a websocket opened with such a session.
     */
    static final String TIMEOUT = "登录超时,请重新登录";
    /**
     * addVip multiplies an int day count by this long, so the product is computed in long and does
     * not overflow.
     */
    static final long DAY = 86400000L;
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();

    /**
     * The whole parsed data.json. settings, newUser, app, param, privileges and the type tree are
     * read from it on each request.
     */
    static JSONObject data;
    /**
     * Indexes keyed by the id as a string. The linked maps keep data.json's order, which is the
     * order listings and id scans see; chapters holds every chapter under its generated id (see
     * load).
     */
    static final Map<String, JSONObject> users = new LinkedHashMap<>(), books = new LinkedHashMap<>(),
            chapters = new HashMap<>(), types = new LinkedHashMap<>(), products = new LinkedHashMap<>();
    /**
     * Filled only by login() and emptied only by /userService/exit; one user may hold several
     * tokens at once, one per login.
     */
    static final Map<String, String> sessions = new HashMap<>();            // token -> user id
    /**
     * Shelf entries, invites and records (orders, feedback, reports, image records) exist only in
     * memory and are gone when the process ends.
     */
    static final List<JSONObject> shelf = new ArrayList<>(), invites = new ArrayList<>(), records = new ArrayList<>();
    /**
     * buyChapters reads it to skip chapters already paid for, so a chapter is never charged twice.
     */
    static final Set<String> bought = new HashSet<>();                       // "userId/chapterId"
    /**
     * Upload keys are SHA-1 hex strings and drawn-image keys start with /image/, so the two kinds
     * never clash.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();      // uploads by sha, drawn images by path
    /**
     * Open websockets bound to a known user; a socket joins the list only after passing the
     * session check in webSocket().
     */
    static final List<Ws> sockets = new CopyOnWriteArrayList<>();
    /**
     * One counter serves shelf entries, invites, records and order ids, so these ids never repeat
     * across kinds; it only advances inside api() under LOCK.
     */
    static long seq = 1;

    /**
     * Thrown inside api() to answer type "error"; answer() puts its message in "message" and its
     * json (for example the current coin balance) in "json".
     */
    static class Fail extends RuntimeException {
        final Object json;
        Fail(String message, Object json) { super(message); this.json = json; }
        Fail(String message) { this(message, null); }
    }

    static class Req {
        String method, path, t, host, newToken;
        JSONObject p = new JSONObject();
        byte[] file;
    }

    /**
     * Loads the data, binds the listening socket and hands every accepted connection to its own
     * pooled thread; the accept loop runs until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        // Headless AWT lets file() draw images with Graphics2D and ImageIO on a machine without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // Without a setting, the data file is data.json in the working directory when that exists,
        // else stubs/server/data.json.
        String host = conf("host", "127.0.0.1"), dataFile = conf("data", new File("data.json").exists() ? "data.json" : "stubs/server/data.json");
        int port = Integer.parseInt(conf("port", "8089"));
        load(Paths.get(dataFile));
        // Backlog 100, bound to the configured address only, so by default the server listens on
        // loopback.
        ServerSocket server = new ServerSocket(port, 100, InetAddress.getByName(host));
        // On JVM shutdown every open websocket gets a type -1 maintenance message and a close
        // frame.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Ws w : sockets) { w.send(push(-1, "服务器维护中,请稍后再试", null)); w.close(); }
        }));
        System.out.println("stand-in server: http://" + host + ":" + port + "  websocket: ws://" + host + ":" + port + "/ws?t=<session>  data: " + dataFile);
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket s = server.accept();
            pool.execute(() -> serve(s));
        }
    }

    /**
     * A system property comes first, then the environment variable SERVER_ plus the upper-cased
     * name (port reads SERVER_PORT); an empty value counts as unset and gives def.
     */
    static String conf(String name, String def) {
        String v = System.getProperty(name, System.getenv("SERVER_" + name.toUpperCase()));
        return v == null || v.isEmpty() ? def : v;
    }

    /**
     * Must finish before the first request. Types nest three deep (tabs, categories,
     * subcategories), and every level goes into the one types map with parentId set below the top.
     * Ids must therefore be unique across levels, or a later type replaces an earlier one.
     */
    static void load(Path file) throws IOException {
        // OrderedField keeps each object's keys in file order.
        data = JSON.parseObject(new String(Files.readAllBytes(file), UTF8), Feature.OrderedField);
        for (Object o : data.getJSONArray("users")) users.put(((JSONObject) o).getString("id"), (JSONObject) o);
        for (Object o : data.getJSONArray("products")) products.put(((JSONObject) o).getString("id"), (JSONObject) o);
        for (Object o : data.getJSONArray("types")) {
            JSONObject top = (JSONObject) o;
            types.put(top.getString("id"), top);
            for (Object c : top.getJSONArray("children")) {
                JSONObject cat = (JSONObject) c;
                cat.put("parentId", top.get("id"));
                types.put(cat.getString("id"), cat);
                for (Object sub : cat.getJSONArray("children")) {
                    ((JSONObject) sub).put("parentId", cat.get("id"));
                    types.put(((JSONObject) sub).getString("id"), (JSONObject) sub);
                }
            }
        }
        for (Object o : data.getJSONArray("books")) {
            JSONObject b = (JSONObject) o;
            books.put(b.getString("id"), b);
            JSONArray list = b.getJSONArray("chapters");
            // Pads the chapter list up to chapterCount: a book with 2 written chapters and
            // chapterCount 5 gets generated chapters 3 to 5. A count at or below the list size
            // adds nothing.
            for (int i = list.size(); i < b.getIntValue("chapterCount"); i++) // a long book: numbered one-line chapters
                list.add(new JSONObject().fluentPut("name", "第" + (i + 1) + "章").fluentPut("content", "第" + (i + 1) + "章的正文。"));
            for (int i = 0; i < list.size(); i++) {
                JSONObject ch = list.getJSONObject(i);
                // A chapter id is bookId*1000 plus its 1-based index, so book 7 gets 7001, 7002
                // and on. The ids stay distinct across books while each book has at most 1000
                // chapters.
                ch.put("id", b.getLongValue("id") * 1000 + i + 1);
                ch.put("bookId", b.get("id"));
                chapters.put(ch.getString("id"), ch);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP and websocket on one port

    static void serve(Socket s) {
        // Closing the socket here ends each connection after one answer, matching the Connection:
        // close header, or after the websocket loop returns.
        try (Socket sock = s) {
            // A two-minute read limit applies while the request is read; webSocket() lifts it once
            // the connection is upgraded.
            sock.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            String line = readLine(in);
            // Without a method and a target there is nothing to route, so the connection closes
            // with no answer.
            if (line == null || line.split(" ").length < 2) return;
            Map<String, String> h = new HashMap<>();
            // Header names are lower-cased so lookups match any case; a repeated header keeps its
            // last value.
            for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
            }
            Req r = new Req();
            r.method = line.split(" ")[0];
            String target = line.split(" ")[1];
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            // Query parameters go in first, so body fields with the same name overwrite them.
            form(q < 0 ? "" : target.substring(q + 1), r.p);
            r.t = h.get("t");
            r.host = "http://" + h.getOrDefault("host", "127.0.0.1");
            if ("websocket".equalsIgnoreCase(h.get("upgrade"))) {
                // The t query parameter of /ws?t=... wins over the t header.
                webSocket(sock, in, out, h, r.p.getString("t") != null ? r.p.getString("t") : r.t);
                return;
            }
            // Sent before the body is read, for clients that wait for it before sending.
            if ("100-continue".equalsIgnoreCase(h.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO)); out.flush(); }
            // Body size comes only from Content-Length; without that header the body is read as
            // empty.
            byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            String ctype = h.getOrDefault("content-type", "");
            if (ctype.toLowerCase().startsWith("multipart/")) multipart(ctype, body, r);
            else if (body.length > 0) {
                String text = new String(body, UTF8).trim();
                // A JSON body's top-level fields are merged into p; any other body is read as
                // url-encoded form.
                if (text.startsWith("{")) r.p.putAll(JSON.parseObject(text)); else form(text, r.p);
            }
            int status = 200;
            String type = "application/json;charset=UTF-8";
            byte[] bytes;
            // Images and the update file are sent as raw bytes; every other path gets the JSON
            // envelope from answer().
            if (r.path.startsWith("/image/") || r.path.startsWith("/download/")) {
                // Held under LOCK because file() reads the books, types and users maps and fills
                // files.
                synchronized (LOCK) { bytes = file(r.path); }
                // A missing file is the only non-200 status this server sends; API errors still
                // answer 200.
                if (bytes == null) { status = 404; type = "text/plain"; bytes = "not found".getBytes(ISO); }
                else type = r.path.endsWith(".png") ? "image/png" : r.path.endsWith(".jpg") ? "image/jpeg" : "application/vnd.android.package-archive";
            } else bytes = answer(r).getBytes(UTF8);
            System.out.println(r.method + " " + r.path + " " + (bytes.length < 300 ? new String(bytes, UTF8) : status + " " + bytes.length + " bytes"));
            // The "t" header, carrying the new session token, is added only when the request
            // logged someone in.
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n" + (r.newToken != null ? "t: " + r.newToken + "\r\n" : "") + "\r\n").getBytes(ISO));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the stream ends before any byte, so an empty string means a blank
     * line, the end of the headers. A trailing CR is dropped.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(ISO);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    // Form fields and query parameters; a field that holds a JSON object is merged in as well.
    static void form(String text, JSONObject p) {
        // For example, a=1&b gives a="1" and b=""; URLDecoder also turns + into a space.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            put(p, URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF8));
        }
    }

    /**
     * A value starting with { is also parsed and its fields merged into p, so json={"id":1} yields
     * both json and id. A value that fails to parse stays only as text.
     */
    static void put(JSONObject p, String k, String v) {
        p.put(k, v);
        if (v.startsWith("{")) try { p.putAll(JSON.parseObject(v)); } catch (Exception ignored) { }
    }

    // multipart/form-data: text parts become params, the part with a filename is the file.
    static void multipart(String ctype, byte[] body, Req r) {
        // Takes the boundary with or without quotes: boundary=XyZ gives XyZ. If no boundary= is
        // present, the whole content type is used as the boundary.
        String boundary = ctype.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        // Splits on --boundary. The empty piece before the first boundary and the closing -- piece
        // have no blank line, so the next check skips them.
        for (String part : new String(body, ISO).split(Pattern.quote("--" + boundary))) {
            int he = part.indexOf("\r\n\r\n");
            if (he < 0) continue;
            // Part headers are re-read as UTF-8 so non-ASCII field names decode; the content stays
            // as ISO-8859-1 text until it is known to be a file or a text field.
            String head = new String(part.substring(0, he).getBytes(ISO), UTF8), content = part.substring(he + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            // The [; ] before name= keeps it from matching inside filename=.
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            // A part with filename= is the upload, its bytes restored exactly through ISO-8859-1;
            // if there are several, the last wins. Text fields are decoded as UTF-8 and go through
            // put(), so JSON values merge too.
            if (head.contains("filename=")) r.file = content.getBytes(ISO);
            else if (name.find()) put(r.p, name.group(1), new String(content.getBytes(ISO), UTF8));
        }
    }

    /**
     * One upgraded connection, with its session token and user id fixed when it opens.
     */
    static class Ws {
        final Socket s; final OutputStream out; final String token, uid;
        boolean closed;
        Ws(Socket s, OutputStream out, String token, String uid) { this.s = s; this.out = out; this.token = token; this.uid = uid; }
        void send(JSONObject m) { frame(1, m.toJSONString().getBytes(UTF8)); }
        /**
         * Synchronized so a push from a request thread and a pong from the reader thread cannot
         * interleave their bytes. 0x80 sets FIN, so each message is one unmasked frame. The length
         * takes one byte below 126; 126 and then two bytes up to 65535; otherwise 127 and eight
         * bytes, the top four written as zero. A 300-byte message is sent as 126, 1, 44.
         */
        synchronized void frame(int op, byte[] b) {
            if (closed && op != 8) return;
            try {
                out.write(0x80 | op);
                if (b.length < 126) out.write(b.length);
                else if (b.length < 65536) { out.write(126); out.write(b.length >> 8); out.write(b.length & 255); }
                else { out.write(127); for (int i = 7; i >= 0; i--) out.write(i > 3 ? 0 : (b.length >> (8 * i)) & 255); }
                out.write(b);
                out.flush();
            } catch (IOException e) { close(); }
        }
        /**
         * Removes the socket from sockets on every call, but only the first call sends a close
         * frame with status 1000 (bytes 3, 232) and closes the socket. closed is set before that
         * frame, so a write failure inside it calls close() again, which returns at once.
         */
        void close() {
            sockets.remove(this);
            if (closed) return;
            closed = true;
            frame(8, new byte[]{3, (byte) 232});
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    // Upgrade to a websocket bound to session t; an unknown session gets a type -1 message and is closed.
    static void webSocket(Socket s, InputStream in, OutputStream out, Map<String, String> h, String t) throws Exception {
        // Sec-WebSocket-Accept is the Base64 of SHA-1 over the client key plus the fixed GUID from
        // RFC 6455.
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((h.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ISO)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(ISO));
        out.flush();
        String uid;
        // The session is looked up once, under LOCK; a later /userService/exit closes this socket
        // by its token.
        synchronized (LOCK) { uid = t == null ? null : sessions.get(t); }
        Ws ws = new Ws(s, out, t, uid);
        System.out.println("WS open user=" + uid);
        // An unknown or missing session still completes the handshake, then gets the timeout push
        // and a close, and is never added to sockets.
        if (uid == null) { ws.send(push(-1, TIMEOUT, null)); ws.close(); return; }
        sockets.add(ws);
        // From here on there is no read timeout: the loop waits for the client however long it
        // stays silent.
        s.setSoTimeout(0);
        try {
            while (true) {
                // Frames are read only to notice pings and closes. The low 7 bits of the second
                // byte are the length; 126 means a 16-bit length follows and 127 a 64-bit one.
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                long len = b1 & 127;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                byte[] mask = (b1 & 128) != 0 ? in.readNBytes(4) : null, payload = in.readNBytes((int) len);
                // Client frames are masked, so each payload byte is XORed with mask byte i mod 4.
                for (int i = 0; mask != null && i < payload.length; i++) payload[i] ^= mask[i % 4];
                // Opcode 8 (close) ends the loop and 9 (ping) is answered with 10 (pong) and the
                // same payload; any other frame, text included, is dropped.
                if ((b0 & 15) == 8) break;
                if ((b0 & 15) == 9) ws.frame(10, payload);
            }
        } catch (IOException ignored) {
        } finally {
            ws.close();
            System.out.println("WS closed user=" + uid);
        }
    }

    // Push message as MainService reads it: {type, msg, extra}; type -1 carries a plain text msg.
    static JSONObject push(int type, String content, JSONObject from) {
        // With from null the result is {"type":-1,"msg":"text"}; otherwise msg becomes {fuserId,
        // content, user:{id, nickname}}, taken from the sender.
        JSONObject m = new JSONObject();
        m.put("type", type);
        if (from == null) { m.put("msg", content); return m; }
        JSONObject user = new JSONObject();
        user.put("id", from.get("id"));
        user.put("nickname", from.get("nickname"));
        JSONObject msg = new JSONObject();
        msg.put("fuserId", from.get("id"));
        msg.put("content", content);
        msg.put("user", user);
        m.put("msg", msg);
        return m;
    }

    /**
     * Sends to every socket of uid whose token is not listed; login() passes the caller's old and
     * new tokens, so only the user's other devices are told. w.uid is never null, because only
     * sockets with a user are in the list.
     */
    static void pushTo(String uid, JSONObject m, String... exceptTokens) {
        for (Ws w : sockets) if (w.uid.equals(uid) && !Arrays.asList(exceptTokens).contains(w.token)) w.send(m);
    }

    // ---------------------------------------------------------------- the API

    static String answer(Req r) {
        JSONObject env = new JSONObject();
        try {
            Object json;
            synchronized (LOCK) { json = api(r); }
            env.put("type", "success");
            env.put("message", "");
            env.put("json", json);
        } catch (Fail f) {
            env.put("type", "error");
            env.put("message", f.getMessage());
            env.put("json", f.json);
        } catch (Exception e) {
            e.printStackTrace();
            env.put("type", "error");
            env.put("message", "服务器错误:" + e.getMessage());
        }
        return env.toJSONString();
    }

    /**
     * Register, login and loadNew work without a session. Every later path needs the t header
     * mapped to an existing user, or it fails with the timeout message; a path matching no case
     * fails as unknown.
     */
    static Object api(Req r) throws Exception {
        JSONObject p = r.p, settings = data.getJSONObject("settings");
        long now = System.currentTimeMillis();
        switch (r.path) {
            case "/userService/register": {
                JSONObject u = new JSONObject(true);
                // The new id is one above the highest existing id and at least 10000, so ids 10000
                // and 10003 give 10004; every user id must parse as a number.
                long id = 10000;
                for (String k : users.keySet()) id = Math.max(id, Long.parseLong(k) + 1);
                u.put("id", id);
                // Eight characters from an alphabet that leaves out l, o, 0 and 1.
                u.put("password", code("abcdefghijkmnpqrstuvwxyz23456789", 8));
                u.put("nickname", "书友" + id);
                u.put("icon", "/image/avatar/" + id + ".png");
                u.put("channel", empty(p.get("channel")) ? settings.getString("defaultChannel") : p.getString("channel"));
                // newUser's fields are applied last and replace any same-named values set above.
                u.putAll(data.getJSONObject("newUser"));
                String self = code("abcdefghijkmnpqrstuvwxyz23456789", 5);
                // A selfCode that clashes with an existing user's is drawn again.
                for (JSONObject x : users.values()) if (self.equals(x.getString("selfCode"))) self = code("abcdefghijkmnpqrstuvwxyz23456789", 5);
                u.put("selfCode", self);
                u.put("createDate", now);
                users.put(String.valueOf(id), u);
                // Register ends in login(), so the new account comes back with a session token.
                return login(r, u);
            }
            case "/userService/login": {
                // Both are compared as strings; an unknown id and a wrong password get the same
                // message.
                JSONObject u = users.get(str(p.get("id")));
                if (u == null || !u.getString("password").equals(str(p.get("password")))) throw new Fail("账号或密码错误");
                return login(r, u);
            }
            case "/appService/loadNew": {
                JSONObject app = data.getJSONObject("app");
                // A given packageName that differs from the app's answers null json, meaning no
                // update; the download path is made absolute with the request's Host.
                if (!empty(p.get("packageName")) && !app.getString("packageName").equals(p.getString("packageName"))) return null;
                JSONObject j = new JSONObject(true);
                for (String k : new String[]{"versionCode", "versionName", "newName", "descr", "size"}) j.put(k, app.get(k));
                j.put("path", r.host + "/download/" + app.getString("newName"));
                return j;
            }
        }
        // A missing t header looks up null and finds no user.
        JSONObject me = users.get(r.t == null ? null : sessions.get(r.t));
        if (me == null) throw new Fail(TIMEOUT);
        String uid = me.getString("id");
        switch (r.path) {
            // Each of qqId, weixinId and weiboId that is given is looked up among users, and the
            // last one found decides which account is logged in. Only when none is found are the
            // request's fields copied onto the caller (sex through toInt, default 1). The first
            // such call also sets register to 1 and grants loginVipDays of level 2 VIP.
            case "/userService/loginBy3Id": {
                String[] keys = {"qqId", "weixinId", "weiboId"};
                JSONObject u = me;
                for (String k : keys) {
                    if (empty(p.get(k))) continue;
                    JSONObject owner = find(users.values(), x -> p.getString(k).equals(x.getString(k)));
                    if (owner != null) u = owner;
                }
                if (u == me) {
                    for (String k : p.keySet()) if (!k.equals("id") && !k.equals("from") && !empty(p.get(k))) me.put(k, k.equals("sex") ? toInt(p.get(k), 1) : p.get(k));
                    if (me.getIntValue("register") != 1) {
                        me.put("register", 1);
                        addVip(me, settings.getIntValue("loginVipDays"), 2, me, "登录奖励:VIP +" + settings.getIntValue("loginVipDays") + "天");
                    }
                }
                return login(r, u);
            }
            // Ends only this session: its token is removed and that token's websockets are closed,
            // while the user's other sessions stay.
            case "/userService/exit":
                sessions.remove(r.t);
                for (Ws w : sockets) if (w.token.equals(r.t)) w.close();
                return null;
            // Works once per user. The code is matched case-insensitively and the caller's own
            // code is refused; both sides get inviteVipDays of level 2 VIP, each with a type 8
            // push.
            case "/userService/updateInviter": {
                String codeIn = str(p.get("inviterCode")).toLowerCase();
                if (!empty(me.get("inviterCode"))) throw new Fail("你已获取过奖了");
                JSONObject inviter = find(users.values(), x -> codeIn.equalsIgnoreCase(x.getString("selfCode")));
                if (inviter == null) throw new Fail("邀请码不正确");
                if (inviter == me) throw new Fail("无法使用自己的邀请码");
                me.put("inviterCode", codeIn);
                JSONObject inv = new JSONObject(true);
                inv.put("id", seq++);
                inv.put("selfId", inviter.get("id"));
                inv.put("friendId", me.get("id"));
                inv.put("enabled", 1);
                inv.put("createDate", now);
                invites.add(inv);
                int days = settings.getIntValue("inviteVipDays");
                addVip(me, days, 2, inviter, "邀请奖励:VIP +" + days + "天");
                addVip(inviter, days, 2, me, "好友" + me.getString("nickname") + "接受了你的邀请,VIP +" + days + "天");
                return pick(me, "vip", "vipSdate", "vipEdate", "inviterCode");
            }
            case "/userService/updateSex": {
                // The value is read from the parameter with an empty name; only 1 or 2 is
                // accepted.
                int sex = toInt(p.get(""), 0);
                if (sex != 1 && sex != 2) throw new Fail("性别参数有误");
                me.put("sex", sex);
                return null;
            }
            case "/userService/updateAddress":
                // Only nearby-prefixed fields, latitude, longitude and address are copied; the
                // rest are ignored.
                for (String k : p.keySet()) if (k.startsWith("nearby") || k.equals("latitude") || k.equals("longitude") || k.equals("address")) me.put(k, p.get(k));
                return null;
            case "/userService/spendCoin": {
                // toInt truncates, so 2.9 spends 2; a balance that is too small fails with the
                // current coin in json.
                int coin = toInt(p.get("coin"), 0);
                if (coin <= 0) throw new Fail("书币数量有误");
                if (me.getIntValue("coin") < coin) throw new Fail("书币余额不足", pick(me, "coin"));
                me.put("coin", me.getIntValue("coin") - coin);
                return pick(me, "coin");
            }
            // Rebuilt from data's tree rather than the types map, so tabs keep file order. Per
            // category, loadCover adds a cover URL and loadBookNum adds a count of enabled books
            // whose typeId1 is that category.
            case "/bookTypeService/loadTypes": {
                JSONArray tabs = new JSONArray();
                for (Object o : data.getJSONArray("types")) {
                    JSONObject top = (JSONObject) o, tab = pick(top, "id", "name");
                    JSONArray cats = new JSONArray();
                    for (Object c : top.getJSONArray("children")) {
                        JSONObject cat = (JSONObject) c, item = pick(cat, "id", "parentId", "name");
                        if ("true".equals(p.getString("loadCover"))) item.put("cover", r.host + "/image/type/" + cat.get("id") + ".png");
                        if ("true".equals(p.getString("loadBookNum")))
                            item.put("num", books.values().stream().filter(b -> b.getIntValue("enabled") == 1 && eq(b.get("typeId1"), cat.get("id"))).count());
                        JSONArray subs = new JSONArray();
                        for (Object sub : cat.getJSONArray("children")) subs.add(pick((JSONObject) sub, "id", "parentId", "name"));
                        item.put("children", subs);
                        cats.add(item);
                    }
                    tab.put("children", cats);
                    tabs.add(tab);
                }
                JSONObject root = new JSONObject();
                root.put("children", tabs);
                return root;
            }
            // Each filter applies only when its parameter is non-empty. finish filters only when
            // it is 1, and keyword matches name or author regardless of case.
            case "/bookService/loadMapList": {
                String kw = str(p.get("keyword")).trim().toLowerCase();
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject b : books.values()) {
                    if (!empty(p.get("enabled")) && !eq(b.get("enabled"), p.get("enabled"))) continue;
                    if (!empty(p.get("type")) && !eq(b.get("type"), p.get("type"))) continue;
                    if (!empty(p.get("typeId1")) && !eq(b.get("typeId1"), p.get("typeId1"))) continue;
                    if (!empty(p.get("typeId2")) && !eq(b.get("typeId2"), p.get("typeId2"))) continue;
                    if (toInt(p.get("finish"), 0) == 1 && b.getIntValue("finish") != 1) continue;
                    if (!kw.isEmpty() && !b.getString("name").toLowerCase().contains(kw) && !b.getString("author").toLowerCase().contains(kw)) continue;
                    list.add(b);
                }
                // The first of hot, good and fresh set to 1 chooses readCount, score or
                // createDate, sorted high to low. List.sort is stable, so ties keep data.json
                // order, and with none set the order is the file's.
                String order = toInt(p.get("hot"), 0) == 1 ? "readCount" : toInt(p.get("good"), 0) == 1 ? "score" : toInt(p.get("fresh"), 0) == 1 ? "createDate" : null;
                if (order != null) list.sort((a, b) -> Double.compare(b.getDoubleValue(order), a.getDoubleValue(order)));
                JSONArray out = new JSONArray();
                for (JSONObject b : page(list, p)) out.add(book(r, b, "true".equals(p.getString("loadTypeName"))));
                return out;
            }
            // Authors come back as type 1 and book names as type 2, each text once at its first
            // match. An empty keyword gives an empty list, and limit defaults to 10.
            case "/bookService/loadKeywords": {
                String kw = str(p.get("keyword")).trim().toLowerCase();
                Map<String, Integer> found = new LinkedHashMap<>();
                for (JSONObject b : books.values()) {
                    if (kw.isEmpty() || b.getIntValue("enabled") != 1) continue;
                    if (b.getString("author").toLowerCase().contains(kw)) found.putIfAbsent(b.getString("author"), 1);
                    if (b.getString("name").toLowerCase().contains(kw)) found.putIfAbsent(b.getString("name"), 2);
                }
                JSONArray out = new JSONArray();
                for (Map.Entry<String, Integer> e : found.entrySet()) {
                    if (out.size() >= toInt(p.get("limit"), 10)) break;
                    JSONObject k = new JSONObject(true);
                    k.put("keyword", e.getKey());
                    k.put("type", e.getValue());
                    out.add(k);
                }
                return out;
            }
            case "/bookshelfService/loadMapList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject s : shelf) if (eq(s.get("userId"), uid) && (empty(p.get("enabled")) || eq(s.get("enabled"), p.get("enabled")))) list.add(s);
                // Comparing on top != 1 puts top entries first, since false sorts before true;
                // newer updateDate comes next.
                list.sort(Comparator.comparing((JSONObject s) -> s.getIntValue("top") != 1).thenComparing(s -> -s.getLongValue("updateDate")));
                JSONArray out = new JSONArray();
                for (JSONObject s : page(list, p)) out.add(shelfItem(r, s, "true".equals(p.getString("loadShowBook"))));
                return out;
            }
            // An enabled entry for the same book is reused; otherwise a new one is made with top
            // defaulting to 2. updateDate is refreshed in both cases.
            case "/bookshelfService/add": {
                JSONObject b = books.get(str(p.get("bookId")));
                if (b == null) throw new Fail("书籍不存在");
                JSONObject s = find(shelf, x -> eq(x.get("userId"), uid) && eq(x.get("bookId"), b.get("id")) && x.getIntValue("enabled") == 1);
                if (s == null) {
                    s = new JSONObject(true);
                    s.put("id", seq++);
                    s.put("userId", me.get("id"));
                    s.put("bookId", b.get("id"));
                    s.put("top", toInt(p.get("top"), 2));
                    s.put("enabled", 1);
                    shelf.add(s);
                }
                s.put("updateDate", now);
                return shelfItem(r, s, true);
            }
            case "/bookshelfService/edit": {
                // The entry is found by the parameter with an empty name, and only among the
                // caller's own entries.
                JSONObject s = find(shelf, x -> eq(x.get("id"), p.get("")) && eq(x.get("userId"), uid));
                if (s == null) throw new Fail("书架中没有这本书");
                if (!empty(p.get("enabled"))) s.put("enabled", toInt(p.get("enabled"), 1));
                if (!empty(p.get("top"))) s.put("top", toInt(p.get("top"), 2));
                s.put("updateDate", now);
                return shelfItem(r, s, false);
            }
            // Removes the caller's entries outright, enabled or not.
            case "/bookshelfService/delAll":
                shelf.removeIf(x -> eq(x.get("userId"), uid));
                return null;
            case "/chapterService/loadCatalog": {
                JSONObject b = books.get(str(p.get("bookId")));
                if (b == null) throw new Fail("书籍不存在");
                // Every catalog load raises readCount by one, which the hot ordering of
                // loadMapList sorts by.
                b.put("readCount", b.getIntValue("readCount") + 1);
                JSONArray out = new JSONArray();
                for (Object o : b.getJSONArray("chapters")) out.add(pick((JSONObject) o, "id", "name", "bookId"));
                return out;
            }
            case "/chapterService/loadChapter": {
                JSONObject ch = chapters.get(str(p.get("id")));
                if (ch == null) throw new Fail("章节不存在");
                return pick(ch, "id", "name", "bookId", "content");
            }
            // The price per chapter is product 112's coin, and the first freeCount(size) chapters
            // are free. buyChapter wants one chapter, buyChapters wants coin/price. The walk
            // starts at chapterId and skips free or owned chapters; for a single chapter the first
            // such one ends the walk, so nothing is charged. With price 10, coin 35 and free 5,
            // starting at index 4 buys indexes 5, 6 and 7 for 30.
            case "/chapterService/buyChapter":
            case "/chapterService/buyChapters": {
                JSONObject first = chapters.get(str(p.get("chapterId")));
                if (first == null || !eq(first.get("bookId"), p.get("bookId"))) throw new Fail("章节不存在");
                JSONArray list = books.get(first.getString("bookId")).getJSONArray("chapters");
                int price = products.get("112").getIntValue("coin"), free = freeCount(list.size());
                int want = r.path.endsWith("buyChapter") ? 1 : toInt(p.get("coin"), 0) / price;
                List<String> buy = new ArrayList<>();
                for (int i = list.indexOf(first); i < list.size() && buy.size() < want; i++) {
                    String cid = list.getJSONObject(i).getString("id");
                    if (i >= free && !bought.contains(uid + "/" + cid)) buy.add(cid);
                    else if (want == 1) break;
                }
                int charge = buy.size() * price;
                // The whole batch is refused if the balance is short, and nothing changes then.
                if (me.getIntValue("coin") < charge) throw new Fail("书币余额不足", pick(me, "coin"));
                me.put("coin", me.getIntValue("coin") - charge);
                for (String cid : buy) bought.add(uid + "/" + cid);
                JSONObject j = new JSONObject(true);
                j.put("chapterId", first.get("id"));
                // chapterIds lists only the chapters charged; coin is the negative charge and
                // balance is what is left.
                j.put("chapterIds", buy);
                j.put("coin", -charge);
                j.put("balance", me.getIntValue("coin"));
                return j;
            }
            case "/inviterService/loadMapList": {
                Object self = empty(p.get("selfId")) ? uid : p.get("selfId");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject i : invites) if (eq(i.get("selfId"), self) && (empty(p.get("enabled")) || eq(i.get("enabled"), p.get("enabled")))) list.add(i);
                list.sort(Comparator.comparing(i -> -i.getLongValue("createDate")));
                JSONArray out = new JSONArray();
                for (JSONObject i : page(list, p)) {
                    JSONObject o = (JSONObject) i.clone();
                    if ("true".equals(p.getString("loadFriendName"))) o.put("friendName", users.get(i.getString("friendId")).get("nickname"));
                    out.add(o);
                }
                return out;
            }
            case "/feedbackService/add":
            case "/reportUserService/add":
                return pick(record(r, me, r.path.startsWith("/feedback") ? "feedback" : "reportUser"), "id");
            case "/imageService/checkShaAndSave":
                // A sha already uploaded gets a new image record without resending the file; an
                // unknown sha answers an empty object.
                return files.containsKey(str(p.get("sha"))) ? image(r, me, str(p.get("sha"))) : new JSONObject();
            case "/imageService/uploadImage": {
                if (r.file == null || r.file.length == 0) throw new Fail("没有收到图片");
                StringBuilder sha = new StringBuilder();
                // %02x on a negative byte adds 256, so each byte gives exactly two hex digits.
                // Identical uploads share one entry, but each gets its own record.
                for (byte b : MessageDigest.getInstance("SHA-1").digest(r.file)) sha.append(String.format("%02x", b));
                files.put(sha.toString(), r.file);
                return image(r, me, sha.toString());
            }
            case "/orderService/create":
                return order(r, me, now);
        }
        throw new Fail("接口不存在:" + r.path);
    }

    // Opens a session for u, answers the login payload and sends type 4 to u's other open sockets.
    static JSONObject login(Req r, JSONObject u) {
        long now = System.currentTimeMillis();
        // An expired VIP drops to level 1 at login.
        if (u.getIntValue("vip") > 1 && u.getLongValue("vipEdate") < now) u.put("vip", 1);
        // The new token is a random UUID's 32 hex digits.
        r.newToken = UUID.randomUUID().toString().replace("-", "");
        sessions.put(r.newToken, u.getString("id"));
        pushTo(u.getString("id"), push(4, "你的账号已在其他设备登录", u), r.t, r.newToken);
        // A shallow copy, so making icon absolute does not change the stored user.
        JSONObject user = (JSONObject) u.clone();
        user.put("icon", abs(r, u.getString("icon")));
        JSONObject param = new JSONObject(true), j = new JSONObject(true);
        // badCn and badPinyin go out as Base64 of their UTF-8 bytes; the share fields are made
        // absolute when they start with /.
        for (String k : new String[]{"badCn", "badPinyin"})
            param.put(k, Base64.getEncoder().encodeToString(data.getJSONObject("param").getString(k).getBytes(UTF8)));
        for (String k : new String[]{"shareLink", "shareTitle", "shareDescr", "shareIcon"})
            param.put(k, abs(r, data.getJSONObject("param").getString(k)));
        JSONArray privilege = new JSONArray(), list = new JSONArray();
        // Only privileges whose minVip is at most the user's level are sent.
        for (Object o : data.getJSONArray("privileges")) if (((JSONObject) o).getIntValue("minVip") <= u.getIntValue("vip")) privilege.add(o);
        for (JSONObject pr : products.values()) {
            JSONObject o = (JSONObject) pr.clone();
            // Each product copy also carries its id under the empty key, as book() and shelfItem()
            // do.
            o.put("", pr.get("id"));
            list.add(o);
        }
        j.put("user", user);
        j.put("param", param);
        j.put("privilege", privilege);
        j.put("products", list);
        return j;
    }

    // VIP days added (from the later of now and the current end); pushes type 8 to the user's sockets.
    static void addVip(JSONObject u, int days, int level, JSONObject from, String content) {
        long now = System.currentTimeMillis();
        // Active means a level above 1 with an end date still ahead.
        boolean active = u.getIntValue("vip") > 1 && u.getLongValue("vipEdate") > now;
        if (!active) { u.put("vip", 1); u.put("vipSdate", now); }
        // Days extend an active VIP from its end, otherwise from now. Active until now+3 days plus
        // 30 gives now+33 days; inactive gives now+30 days.
        u.put("vipEdate", (active ? u.getLongValue("vipEdate") : now) + days * DAY);
        // The level only rises, never falls.
        u.put("vip", Math.max(level, u.getIntValue("vip")));
        JSONObject m = push(8, content, from);
        // extra carries the new vip, vipSdate and vipEdate.
        m.put("extra", pick(u, "vip", "vipSdate", "vipEdate"));
        pushTo(u.getString("id"), m);
    }

    // payType 3 pays from the coin balance (100 coins = 1 yuan) and delivers at once; 1 and 2 stay unpaid.
    static JSONObject order(Req r, JSONObject me, long now) {
        JSONObject p = r.p, prod = products.get(str(p.get("productId")));
        if (prod == null) throw new Fail("商品不存在");
        // times is at least 1 for pricing, and payType defaults to 2.
        int times = Math.max(1, toInt(p.get("times"), 1)), payType = toInt(p.get("payType"), 2);
        // The price is newPrice times times, rounded to cents, so 9.9 times 3 is 29.7. money comes
        // from the request, but zero, negative or above price falls back to price.
        double price = round2(prod.getDoubleValue("newPrice") * times), money = empty(p.get("money")) ? price : Double.parseDouble(str(p.get("money")));
        if (money <= 0 || money > price) money = price;
        JSONObject o = new JSONObject(true);
        o.put("orderId", "O" + now + (seq++));
        o.put("userId", me.get("id"));
        o.put("productId", prod.get("id"));
        o.put("name", prod.get("name"));
        o.put("times", toInt(p.get("times"), 1));
        o.put("price", price);
        o.put("money", money);
        o.put("payType", payType);
        for (String k : new String[]{"bookId", "chapterId", "start", "end", "remark"}) if (p.containsKey(k)) o.put(k, p.get(k));
        o.put("createDate", now);
        if (payType == 3) {
            // Coins for money at 100 per yuan, rounded, so 29.7 costs 2970.
            int cost = (int) Math.round(money * 100);
            if (me.getIntValue("coin") < cost) {
                // The failure carries the balance both as money and as coin.
                JSONObject j = new JSONObject(true);
                j.put("money", me.getIntValue("coin") / 100.0);
                j.put("coin", me.getIntValue("coin"));
                throw new Fail("余额不足", j);
            }
            me.put("coin", me.getIntValue("coin") - cost);
            String kind = prod.getString("kind");
            // VIP products last months*30 days at level id minus 98, so product 101 gives level 3.
            if (kind.equals("vip")) addVip(me, prod.getIntValue("months") * 30, prod.getIntValue("id") - 98, me, "已开通" + prod.getString("name") + "会员");
            // Coin products add num after the cost is taken.
            if (kind.equals("coin")) me.put("coin", me.getIntValue("coin") + prod.getIntValue("num"));
            if (kind.equals("chapters") && books.containsKey(str(p.get("bookId")))) {
                JSONArray list = books.get(str(p.get("bookId"))).getJSONArray("chapters");
                // Marks the chapters at indexes start up to end-1, clipped to the book, so start 0
                // and end 10 buy the first ten.
                for (int i = Math.max(0, toInt(p.get("start"), 0)); i < Math.min(list.size(), toInt(p.get("end"), 0)); i++)
                    bought.add(me.getString("id") + "/" + list.getJSONObject(i).getString("id"));
            }
            // State 2 marks an order settled here.
            o.put("state", 2);
        } else {
            // Unpaid orders get the fields the client's payment requests need, all built here from
            // the order id, the time and a random nonce; nothing is sent to any payment service.
            o.put("state", 1);
            o.put("orderInfo", "out_trade_no=" + o.getString("orderId") + "&total_amount=" + money + "&subject=" + prod.getString("name"));
            o.put("prepayId", "wx" + o.getString("orderId"));
            o.put("nonceStr", code("abcdefghijklmnopqrstuvwxyz0123456789", 16));
            o.put("timeStamp", String.valueOf(now / 1000));
            o.put("packageValue", "Sign=WXPay");
        }
        o.put("coin", me.getIntValue("coin"));
        records.add(o);
        return o;
    }

    /**
     * A copy of every request parameter plus id, kind, userId and createDate, kept in records.
     */
    static JSONObject record(Req r, JSONObject me, String kind) {
        JSONObject rec = (JSONObject) r.p.clone();
        rec.put("id", seq++);
        rec.put("kind", kind);
        rec.put("userId", me.get("id"));
        rec.put("createDate", System.currentTimeMillis());
        records.add(rec);
        return rec;
    }

    static JSONObject image(Req r, JSONObject me, String sha) {
        JSONObject rec = record(r, me, "image");
        rec.put("sha", sha);
        // The URL points at /image/upload/<sha>.jpg, which file() serves from files by sha.
        rec.put("url", r.host + "/image/upload/" + sha + ".jpg");
        return pick(rec, "id", "sha", "url", "type", "feedbackId", "reportUserId", "width", "height", "format");
    }

    static JSONObject book(Req r, JSONObject b, boolean typeNames) {
        // Only the listed fields the book has are copied; the id also goes under the empty key,
        // and the cover URL uses the request's Host.
        JSONObject o = pick(b, "id", "name", "author", "introShort", "introLong", "type", "typeId1", "typeId2", "finish", "score", "readCount", "enabled", "createDate");
        o.put("", b.get("id"));
        o.put("coverSmall", r.host + "/image/cover/" + b.get("id") + ".png");
        JSONArray list = b.getJSONArray("chapters");
        int words = 0;
        // wordCount counts non-whitespace characters over all chapters, and updateWord counts them
        // over the last one, so a book needs at least one chapter.
        for (Object c : list) words += ((JSONObject) c).getString("content").replaceAll("\\s", "").length();
        JSONObject last = list.getJSONObject(list.size() - 1);
        o.put("wordCount", words);
        o.put("chapterCount", list.size());
        o.put("lastChapter", last.get("name"));
        o.put("updateWord", last.getString("content").replaceAll("\\s", "").length());
        // Type names need type, typeId1 and typeId2 to be ids in types.
        if (typeNames) {
            o.put("typeName", types.get(b.getString("type")).get("name"));
            o.put("type1Name", types.get(b.getString("typeId1")).get("name"));
            o.put("type2Name", types.get(b.getString("typeId2")).get("name"));
        }
        return o;
    }

    static JSONObject shelfItem(Req r, JSONObject s, boolean withBook) {
        // A copy of the entry with its id also under the empty key, plus the book summary with
        // type names when asked.
        JSONObject o = (JSONObject) s.clone();
        o.put("", s.get("id"));
        if (withBook) o.put("book", book(r, books.get(s.getString("bookId")), true));
        return o;
    }

    // ---------------------------------------------------------------- images and the update file

    static byte[] file(String path) throws IOException {
        // /image/cover/7.png splits into "", image, cover and 7.png, so part[2] is the kind and
        // part[3] the file.
        String[] part = path.split("/");
        // The only download is /download/<app newName>: size bytes that begin with a text line and
        // are zero after it. Any other name gives null, which becomes a 404.
        if (part[1].equals("download")) {
            JSONObject app = data.getJSONObject("app");
            if (!path.equals("/download/" + app.getString("newName"))) return null;
            byte[] b = new byte[app.getIntValue("size")];
            byte[] head = ("stand-in update package " + app.getString("versionName") + "\n").getBytes(UTF8);
            System.arraycopy(head, 0, b, 0, Math.min(head.length, b.length));
            return b;
        }
        if (part.length != 4) return null;
        String id = part[3].replaceAll("\\.[a-z]+$", "");
        // Uploads are found by sha alone, whatever the extension.
        if (part[2].equals("upload")) return files.get(id);
        // Drawn images are cached by full path, so later requests get the same bytes.
        if (files.containsKey(path)) return files.get(path);
        // Only covers, types and avatars whose book, type or user exists are drawn.
        JSONObject owner = part[2].equals("cover") ? books.get(id) : part[2].equals("type") ? types.get(id) : part[2].equals("avatar") ? users.get(id) : null;
        if (owner == null) return null;
        // The owner's cover colour string goes through Color.decode. Otherwise the colour comes
        // from the id's hash, with each channel kept at most 127 so brighter() has room.
        Color c = owner.containsKey("cover") ? Color.decode(owner.getString("cover")) : new Color(id.hashCode() & 0x7f7f7f);
        // Covers are 150 by 200; type icons and avatars are 120 by 120.
        int w = part[2].equals("cover") ? 150 : 120, h = part[2].equals("cover") ? 200 : 120;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter().brighter());
        // A lighter bar; on a cover it starts at 18, 133 and is 112 by 16.
        g.fillRect(w / 8, h * 2 / 3, w * 3 / 4, h / 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        files.put(path, out.toByteArray());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- small helpers

    static List<JSONObject> page(List<JSONObject> list, JSONObject p) {
        // offset is clamped into the list and limit defaults to 20, a negative limit giving
        // nothing. 25 items at offset 20 give 5, and at offset 40 none; the result is a view of
        // list.
        int from = Math.min(list.size(), Math.max(0, toInt(p.get("offset"), 0)));
        return list.subList(from, Math.min(list.size(), from + Math.max(0, toInt(p.get("limit"), 20))));
    }

    static int freeCount(int size) {
        // 30 chapters give 5 free, 120 give 20 and 400 give 50; five or fewer are all free.
        return size <= 5 ? size : size <= 50 ? 5 : size <= 100 ? 10 : size <= 200 ? 20 : size <= 300 ? 30 : 50;
    }

    static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) if (from.containsKey(k)) o.put(k, from.get(k));
        return o;
    }

    static JSONObject find(Collection<JSONObject> list, Predicate<JSONObject> test) {
        for (JSONObject o : list) if (test.test(o)) return o;
        return null;
    }

    static String abs(Req r, String url) { return url != null && url.startsWith("/") ? r.host + url : url; }
    static String str(Object o) { return o == null ? "" : o.toString(); }
    static boolean empty(Object o) { return str(o).trim().isEmpty(); }
    /**
     * Compares string forms, so 7, 7L and "7" are equal; null equals nothing, not even null.
     */
    static boolean eq(Object a, Object b) { return a != null && b != null && a.toString().equals(b.toString()); }
    static double round2(double d) { return Math.round(d * 100) / 100.0; }

    /**
     * Parsed through BigDecimal so decimals work too: " 3.9 " gives 3, and empty or non-numeric
     * text gives def.
     */
    static int toInt(Object o, int def) {
        try { return new BigDecimal(str(o).trim()).intValue(); } catch (Exception e) { return def; }
    }

    static String code(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return b.toString();
    }
}
