// Stands in for the app's REST API behind RestHelper's BaseURL: JSON records per class, Basic auth, check-in and voucher rules.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lannora.helpers.Helper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Records are loaded from restapi-data.json (path from the project root) at each start(). Passwords there are plain;
 * the server keeps them as Helper.encryptString gives them, the form the client posts and sends in ?password=,
 * while Basic auth carries the plain password (DataUpdater decrypts it), so both are compared decrypted.
 */
public class RestApiServer {
    /**
     * Serves every class from the in-memory tree that start builds from restapi-data.json,
     * handling one request at a time under the class lock. Records change only in memory and are
     * replaced on the next start, and tests may edit them through records.
     */
    static final ObjectMapper M = new ObjectMapper();
    static final String SEED_TIME = "2015-01-01T00:00:00Z";
    static final List<String> OWN = Arrays.asList("UserStore", "UserVoucher", "CheckIn", "SuggestedStore", "Gift");
    static final JsonNode DEFAULTS = readTree("{\"*\":{\"IsPublished\":true,\"IsDeleted\":false},"
            + "\"UserStore\":{\"IsHidden\":false,\"SignedUp\":false,\"Points\":0},\"UserVoucher\":{\"IsNew\":false,\"Points\":0}}");
    static HttpServer server;
    static ObjectNode data;

    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", RestApiServer::handle);
            server.start();
        }
        String text = new String(Files.readAllBytes(new File("stubs/server/stubs/restapi-data.json").toPath()), StandardCharsets.UTF_8);
        data = (ObjectNode) M.readTree(text.replace("{img}", baseUrl().replace("/api/", "/img/")));
        // The data file holds each LocalizableString as [Key, Dutch, English].
        ArrayNode strings = M.createArrayNode();
        for (JsonNode r : data.path("LocalizableString")) {
            strings.add(obj("Key", r.get(0).asText(), "Dutch", r.get(1).asText(), "English", r.get(2).asText()));
        }
        data.set("LocalizableString", strings);
        for (Iterator<String> it = data.fieldNames(); it.hasNext(); ) {
            String cls = it.next();
            int id = 0;
            if (!data.get(cls).isArray()) continue;
            for (JsonNode r : data.path(cls)) {
                fill(cls, (ObjectNode) r).put("CreatedAt", r.path("CreatedAt").asText(SEED_TIME)).put("UpdatedAt", r.path("UpdatedAt").asText(SEED_TIME));
                if (!r.has("Id")) ((ObjectNode) r).put("Id", ++id);
                if (cls.equals("User")) ((ObjectNode) r).put("Password", Helper.encryptString(r.path("Password").asText()));
            }
        }
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The live records of a class, for tests to read or change. */
    public static synchronized ArrayNode records(String cls) {
        return data.withArray(cls);
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        int code = method.equals("POST") ? 201 : 200;
        byte[] out;
        // Any /img/ path, including those put in place of {img} in the data, gives a 48 by 48 PNG
        // of one colour taken from the path's hash, with no check of credentials.
        if (path.startsWith("/img/")) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Color c = new Color(path.hashCode() & 0xffffff);
            for (int i = 0; i < 48 * 48; i++) image.setRGB(i % 48, i / 48, c.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            out = png.toByteArray();
            x.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JsonNode reply;
            try {
                byte[] body = readAll(x);
                synchronized (RestApiServer.class) {
                    reply = answer(method, path.substring(path.lastIndexOf('/') + 1), query(x),
                            body.length == 0 ? M.createObjectNode() : (ObjectNode) M.readTree(body), auth(x));
                }
            } catch (Refusal r) {
                code = r.code;
                reply = obj("ExceptionMessage", r.getMessage());
            } catch (IOException | RuntimeException e) {
                code = 500;
                reply = obj("ExceptionMessage", String.valueOf(e));
            }
            out = M.writeValueAsBytes(reply);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    static byte[] readAll(HttpExchange x) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /** Query parameters with lower-case names. */
    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(decode(kv[0]).toLowerCase(), kv.length > 1 ? decode(kv[1]) : "");
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The signed-in user, null for the app account; 401 otherwise. */
    static ObjectNode auth(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.ISO_8859_1).split(":", 2);
            JsonNode app = data.path("App");
            if (up.length == 2) {
                if (up[0].equals(app.path("Username").asText()) && up[1].equals(app.path("Password").asText())) return null;
                ObjectNode u = userByEmail(up[0]);
                if (u != null && !up[1].isEmpty() && up[1].equals(plain(u.path("Password").asText()))) return u;
            }
        }
        throw new Refusal(401, "Authorization has been denied for this request.");
    }

    static String plain(String encrypted) {
        try {
            return Helper.decryptString(encrypted);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonNode answer(String m, String cls, Map<String, String> q, ObjectNode body, ObjectNode me) {
        if (cls.equals("User") && m.equals("POST")) return register(body);
        if (cls.equals("User") && m.equals("GET") && q.containsKey("resetmail")) return resetMail(q.get("resetmail"));
        if (cls.equals("User") && m.equals("GET") && "true".equals(q.get("isfacebookuser"))) return facebookUser(q);
        if (cls.equals("User") && m.equals("GET") && q.containsKey("email")) return login(q.get("email"), q.get("password"));
        if (cls.equals("ErrorLog") && m.equals("POST")) return add(cls, body);
        if (me == null && (OWN.contains(cls) || cls.equals("User") || !m.equals("GET"))) {
            throw new Refusal(401, "Authorization has been denied for this request.");
        }
        switch (m + " " + cls) {
            case "GET User":
                return me;
            case "PATCH User":
                return patchUser(me, q, body);
            case "POST CheckIn":
                return checkIn(me, body, "true".equalsIgnoreCase(q.get("justaddstore")));
            case "POST UserVoucher":
                return claim(me, body);
            case "DELETE UserVoucher":
                return redeem(own(me, cls, q));
            case "PATCH UserVoucher":
            case "PATCH UserStore":
                return patch(own(me, cls, q), body);
            case "POST Gift":
                return gift(me, body);
            case "GET Gift":
                return takeGift(me, q.get("giftguid"));
            case "POST SuggestedStore":
                return suggest(me, body);
            default:
                if (!m.equals("GET")) throw new Refusal(405, m + " " + cls + " is not supported");
                return list(me, cls, q);
        }
    }

    /** GET by class: the user's own records for per-user classes, filtered by updatedsince and by any parameter naming a field. */
    static JsonNode list(ObjectNode me, String cls, Map<String, String> q) {
        long since = q.containsKey("updatedsince") ? LocalDateTime.parse(q.get("updatedsince"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : 0;
        ArrayNode out = M.createArrayNode();
        next:
        for (JsonNode r : records(cls)) {
            if (OWN.contains(cls) && r.path("User_Id").asInt() != id(me)) continue;
            if (cls.equals("UserVoucher") && r.path("IsDeleted").asBoolean()) continue;
            if (time(r.path("UpdatedAt").asText()) < since) continue;
            for (Iterator<String> f = r.fieldNames(); f.hasNext(); ) {
                String field = f.next(), v = q.get(field.replace("_", "").toLowerCase());
                if (v != null && !r.get(field).asText().equalsIgnoreCase(v)) continue next;
            }
            out.add(r);
        }
        if (!q.containsKey("storeguid")) return out;
        if (out.size() == 0) throw new Refusal(404, "Store not found");
        return out.get(0);
    }

    static JsonNode register(ObjectNode b) {
        String email = b.path("EmailAddress").asText("").trim();
        if (email.isEmpty() || b.path("Password").asText("").isEmpty()) throw new Refusal(400, "EmailAddress and Password are required");
        if (userByEmail(email) != null) throw new Refusal(409, "Gebruiker met e-mailadres " + email + " bestaat al");
        b.remove(Arrays.asList("Id", "FanlyPoints"));
        return add("User", b.put("EmailAddress", email));
    }

    static JsonNode login(String email, String password) {
        ObjectNode u = userByEmail(email);
        String given = plain(password);
        if (u == null || given == null || given.isEmpty() || !given.equals(plain(u.path("Password").asText()))) {
            throw new Refusal(401, "Invalid e-mail address or password");
        }
        return u;
    }

    static JsonNode resetMail(String email) {
        ObjectNode u = userByEmail(email);
        if (u == null) throw new Refusal(404, "Unknown e-mail address " + email);
        return add("MailLog", obj("User_Id", id(u), "MailType_Id", find("MailType", "Name", "ResetPassword").path("Id").asInt()));
    }

    /** Finds the user by e-mail or makes a Facebook user with a password of the server's own. */
    static JsonNode facebookUser(Map<String, String> q) {
        ObjectNode u = userByEmail(q.get("email"));
        if (u != null) return u;
        u = obj("EmailAddress", q.get("email"), "FirstName", q.get("firstname"), "IsFacebook", true,
                "Password", Helper.encryptString(UUID.randomUUID().toString()));
        if (!"null".equals(q.get("lastname"))) u.put("LastName", q.get("lastname"));
        if (!"null".equals(q.get("gender"))) u.put("Gender", q.get("gender"));
        return add("User", u);
    }

    static JsonNode patchUser(ObjectNode me, Map<String, String> q, ObjectNode b) {
        if (q.containsKey("id") && !q.get("id").equals(String.valueOf(id(me)))) throw new Refusal(403, "Only your own account can be changed");
        ObjectNode other = userByEmail(b.path("EmailAddress").asText(""));
        if (other != null && other != me) throw new Refusal(409, "E-mailadres " + b.path("EmailAddress").asText() + " bestaat al");
        return patch(me, b);
    }

    /** Takes the body's values except nulls, nested objects, keys, points and stamps. */
    static JsonNode patch(ObjectNode r, ObjectNode b) {
        for (Iterator<Map.Entry<String, JsonNode>> it = b.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String f = e.getKey();
            if (e.getValue().isValueNode() && !e.getValue().isNull() && !f.equals("Id") && !f.endsWith("_Id")
                    && !f.endsWith("Points") && !f.startsWith("Created") && !f.equals("UpdatedAt")) {
                r.set(f, e.getValue());
            }
        }
        return touch(r);
    }

    /**
     * A check-in: too soon after the user's last one at the store is refused ("Excited"); the user follows the store and
     * gets its Points; SecondCheckin when the user checked in there before. JustAddStore only follows, without points.
     * Then the store's first "Random" voucher whose Points the user has reached and never got is given: waiting to be
     * saved (IsPublished false) at a first check-in or a follow, published at once at a repeat (the app reminds of it).
     */
    static JsonNode checkIn(ObjectNode me, ObjectNode b, boolean justAdd) {
        int uid = id(me), given = b.path("User_Id").asInt();
        if (given != 0 && given != uid) throw new Refusal(403, "Check-in for another user");
        ObjectNode store = byId("Store", b.path("Store_Id").asInt());
        int sid = id(store);
        ObjectNode us = null, last = null;
        for (JsonNode r : records("UserStore")) if (r.path("User_Id").asInt() == uid && r.path("Store_Id").asInt() == sid) us = (ObjectNode) r;
        for (JsonNode r : records("CheckIn")) {
            if (r.path("User_Id").asInt() == uid && r.path("Store_Id").asInt() == sid
                    && (last == null || time(r.path("TimeCheckedIn").asText()) >= time(last.path("TimeCheckedIn").asText()))) last = (ObjectNode) r;
        }
        long now = System.currentTimeMillis();
        int gap = data.path("App").path("CheckInGapMinutes").asInt();
        if (justAdd && us != null && !us.path("IsHidden").asBoolean()) throw new Refusal(409, "UserStore bestaat al: you already follow " + store.path("Name").asText());
        if (!justAdd && last != null && now - time(last.path("TimeCheckedIn").asText()) < gap * 60000L) {
            throw new Refusal(429, "Excited! You checked in at " + store.path("Name").asText() + " less than " + gap + " minutes ago");
        }
        if (us == null) us = add("UserStore", obj("User_Id", uid, "Store_Id", sid));
        int points = justAdd ? 0 : store.path("Points").asInt();
        touch(us.put("IsHidden", false).put("Points", us.path("Points").asInt() + points));
        touch(me.put("FanlyPoints", me.path("FanlyPoints").asInt() + points));
        boolean second = !justAdd && last != null;
        JsonNode voucher = null;
        int random = find("VoucherStatus", "Title", "Random").path("Id").asInt();
        for (JsonNode v : records("Voucher")) {
            if (voucher == null && v.path("Store_Id").asInt() == sid && v.path("VoucherStatus_Id").asInt() == random && !expired(v)
                    && !v.path("IsDeleted").asBoolean() && v.path("Points").asInt() <= us.path("Points").asInt()
                    && !holds(uid, id(v))) voucher = v;
        }
        if (voucher != null) {
            add("UserVoucher", obj("User_Id", uid, "Voucher_Id", id(voucher), "VoucherStatus_Id", random, "Points", voucher.path("Points").asInt(),
                    "GUID", UUID.randomUUID().toString(), "IsNew", true, "IsPublished", second));
        }
        ObjectNode c = obj("User_Id", uid, "Store_Id", sid, "TimeCheckedIn", Instant.ofEpochMilli(now).toString(), "Points", points,
                "SecondCheckin", second, "NoNotify", voucher == null, "Lat", b.path("Lat").asText("0"), "Lon", b.path("Lon").asText("0"));
        return justAdd ? touch(c) : add("CheckIn", c);
    }

    static boolean holds(int uid, int voucherId) {
        for (JsonNode r : records("UserVoucher")) if (r.path("User_Id").asInt() == uid && r.path("Voucher_Id").asInt() == voucherId) return true;
        return false;
    }

    /** POST UserVoucher: takes a voucher, paying its Points from the user's points at its store. */
    static JsonNode claim(ObjectNode me, ObjectNode b) {
        ObjectNode v = byId("Voucher", b.path("Voucher_Id").asInt());
        if (expired(v)) throw new Refusal(410, "Voucher Expired");
        int cost = v.path("Points").asInt();
        if (cost > 0) {
            ObjectNode us = null;
            for (JsonNode r : records("UserStore")) if (r.path("User_Id").asInt() == id(me) && r.path("Store_Id").asInt() == v.path("Store_Id").asInt()) us = (ObjectNode) r;
            if (us == null || us.path("Points").asInt() < cost) throw new Refusal(400, "Not enough points for " + v.path("Title").asText());
            touch(us.put("Points", us.path("Points").asInt() - cost));
        }
        int status = b.path("VoucherStatus_Id").asInt() != 0 ? b.path("VoucherStatus_Id").asInt() : v.path("VoucherStatus_Id").asInt();
        return add("UserVoucher", obj("User_Id", id(me), "Voucher_Id", id(v), "VoucherStatus_Id", status, "Points", cost,
                "GUID", UUID.randomUUID().toString()));
    }

    /** DELETE UserVoucher: the voucher is redeemed (kept as deleted with the "Redeemed" status). */
    static JsonNode redeem(ObjectNode uv) {
        if (expired(byId("Voucher", uv.path("Voucher_Id").asInt()))) throw new Refusal(410, "Voucher Expired");
        return touch(uv.put("IsDeleted", true).put("VoucherStatus_Id", find("VoucherStatus", "Title", "Redeemed").path("Id").asInt()));
    }

    /** POST Gift: the voucher leaves the giver and waits under a new code. */
    static JsonNode gift(ObjectNode me, ObjectNode b) {
        Map<String, String> q = new HashMap<>();
        q.put("id", b.path("UserVoucher_Id").asText());
        ObjectNode uv = own(me, "UserVoucher", q);
        if (expired(byId("Voucher", uv.path("Voucher_Id").asInt()))) throw new Refusal(410, "Voucher Expired");
        touch(uv.put("User_Id", 0));
        return add("Gift", obj("EmailAddress", b.path("EmailAddress").asText(), "UserVoucher_Id", id(uv),
                "VoucherGuid", UUID.randomUUID().toString().substring(0, 8).toUpperCase()));
    }

    /** GET Gift?giftGuid=: the code is taken once and its voucher moves to the user. */
    static JsonNode takeGift(ObjectNode me, String code) {
        ObjectNode g = find("Gift", "VoucherGuid", code == null ? "" : code.trim());
        if (g == null) throw new Refusal(404, "Unknown gift code");
        if (g.path("IsDeleted").asBoolean()) throw new Refusal(410, "Gift code already used");
        touch(byId("UserVoucher", g.path("UserVoucher_Id").asInt()).put("User_Id", id(me)).put("IsNew", false).put("IsPublished", true));
        return touch(g.put("IsDeleted", true));
    }

    static JsonNode suggest(ObjectNode me, ObjectNode b) {
        String name = b.path("Name").asText("").trim();
        if (name.isEmpty()) throw new Refusal(400, "Name is required");
        if (find("Store", "Name", name) != null || find("SuggestedStore", "Name", name) != null) throw new Refusal(409, "Winkel " + name + " bestaat al");
        b.remove("Id");
        return add("SuggestedStore", b.put("User_Id", id(me)).put("Name", name));
    }

    /** The user's record of cls named by ?id=, or 404. */
    static ObjectNode own(ObjectNode me, String cls, Map<String, String> q) {
        for (JsonNode r : records(cls)) {
            if (r.path("Id").asText().equals(q.get("id")) && r.path("User_Id").asInt() == id(me) && !r.path("IsDeleted").asBoolean()) return (ObjectNode) r;
        }
        throw new Refusal(404, cls + " " + q.get("id") + " not found");
    }

    static ObjectNode byId(String cls, int id) {
        ObjectNode r = find(cls, "Id", String.valueOf(id));
        if (r == null) throw new Refusal(404, cls + " " + id + " not found");
        return r;
    }

    static ObjectNode find(String cls, String field, String value) {
        for (JsonNode r : records(cls)) if (r.path(field).asText().equalsIgnoreCase(value)) return (ObjectNode) r;
        return null;
    }

    static ObjectNode userByEmail(String email) {
        return email == null || email.trim().isEmpty() ? null : find("User", "EmailAddress", email.trim());
    }

    static boolean expired(JsonNode v) {
        return v.hasNonNull("AvailableTill") && time(v.path("AvailableTill").asText()) < System.currentTimeMillis();
    }

    static ObjectNode add(String cls, ObjectNode r) {
        int id = 0;
        for (JsonNode n : records(cls)) id = Math.max(id, n.path("Id").asInt());
        records(cls).add(fill(cls, touch(r.put("Id", id + 1).put("CreatedAt", now()))));
        return r;
    }

    static ObjectNode fill(String cls, ObjectNode r) {
        for (JsonNode defaults : new JsonNode[] {DEFAULTS.path("*"), DEFAULTS.path(cls)}) {
            for (Iterator<String> f = defaults.fieldNames(); f.hasNext(); ) {
                String k = f.next();
                if (!r.has(k)) r.set(k, defaults.get(k));
            }
        }
        return r;
    }

    static ObjectNode touch(ObjectNode r) {
        return r.put("UpdatedAt", now());
    }

    static String now() {
        return Instant.ofEpochMilli(System.currentTimeMillis()).toString();
    }

    static long time(String iso) {
        return iso.isEmpty() ? 0 : Instant.parse(iso).toEpochMilli();
    }

    static int id(JsonNode r) {
        return r.path("Id").asInt();
    }

    static JsonNode readTree(String json) {
        try {
            return M.readTree(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ObjectNode obj(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return n;
    }
}
