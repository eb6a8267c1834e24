// Stand-in (see README "Stand-ins"): the native app's own backend, served on loopback.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the native app's own backend (com.pelmenix.cloud.CloudApi's server): an HTTP server
 * on loopback that keeps accounts, their contacts, hotspots and balances in memory and answers
 * each call from them. Calls on an account's data name it by a (who, proof) pair: who is its id,
 * full number or country code, proof its session token, password or number. A checkout session
 * is kept as a payment record among the account's contacts and stays unpaid.
 */
public class CloudBackend {
    private static final String ID_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";
    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final List<byte[]> images = new ArrayList<>();
    /** What each payer has paid each contact number, by "payer-id number". */
    private final Map<String, Double> charged = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Whether priced networks need a positive GIGA balance. */
    public volatile boolean enforceBalance = true;

    private CloudBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend on 127.0.0.1:port (0 picks a free port). */
    public static CloudBackend start(int port) throws IOException {
        return new CloudBackend(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: sets the account's GIGA balance (no checkout here ever pays). */
    public synchronized void setBalance(String id, double giga) throws JSONException {
        accounts.get(id).put("gigaAmount", giga);
    }

    public static void main(String[] args) throws IOException {
        CloudBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("backend on http://127.0.0.1:" + backend.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] raw = readAll(ex.getRequestBody());
            synchronized (this) {
                if (path.startsWith("image/") && !path.equals("image/upload")) {
                    auth(form(ex.getRequestURI().getRawQuery()));
                    int n = Integer.parseInt(path.substring(6));
                    if (n < 0 || n >= images.size()) throw new Refused(404, "no such image", false);
                    body = images.get(n);
                    type = "image/png";
                } else {
                    JSONObject answer = path.equals("image/upload") ? upload(ex, raw)
                            : call(path, form(new String(raw, StandardCharsets.UTF_8)));
                    body = answer.put("success", true).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Refused r) {
            status = r.status;
            body = error(r.getMessage(), r.registered);
        } catch (RuntimeException | JSONException e) {
            status = 400;
            body = error("bad request: " + e, false);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String message, boolean registered) {
        try {
            return new JSONObject().put("success", false).put("registered", registered).put("error", message)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject call(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "user/check":
                return new JSONObject().put("registered", accounts.containsKey(need(p, "id")));
            case "user/register": {
                JSONObject account = new JSONObject(need(p, "account"));
                if (accounts.containsKey(account.optString("internalId")))
                    throw new Refused(409, "already registered", true);
                create(account);
                return new JSONObject();
            }
            case "user/login": {
                JSONObject account = accounts.get(need(p, "id"));
                if (account == null) throw new Refused(404, "not registered", false);
                if (!account.optString("password").equals(p.get("password")))
                    throw new Refused(401, "wrong password", true);
                account.put("token", UUID.randomUUID().toString());
                return new JSONObject().put("user", publicView(account));
            }
            case "user/update": {
                JSONObject given = new JSONObject(need(p, "account"));
                JSONObject account = accounts.get(given.optString("internalId"));
                if (account == null) {
                    create(given);
                } else {
                    if (!account.optString("password").equals(given.optString("password")))
                        throw new Refused(401, "wrong password", true);
                    for (String key : new String[]{"email", "firstName", "lastName", "mobile", "countryCode",
                            "deviceId", "imei", "profileImageUrl", "loginType", "type"})
                        if (given.has(key)) account.put(key, given.get(key));
                }
                return new JSONObject();
            }
            case "user/profile": {
                JSONObject account = auth(p);
                if (!account.has("token")) account.put("token", UUID.randomUUID().toString());
                return new JSONObject().put("token", account.getString("token"))
                        .put("profile", new JSONObject().put("merchantId", account.opt("merchantId")));
            }
            case "contacts":
                return new JSONObject().put("contacts", auth(p).getJSONArray("contacts"));
            case "stripe/session": {
                JSONObject account = auth(p);
                int amount = Integer.parseInt(need(p, "amount"));
                if (amount <= 0) throw new Refused(400, "amount must be positive", true);
                String id = "cs_" + code(24);
                // kept among the account's contacts as a payment record
                account.getJSONArray("contacts").put(new JSONObject().put("type", "PAYMENT").put("number", id)
                        .put("name", p.get("currency")).put("value", amount * Integer.parseInt(need(p, "price"))));
                return new JSONObject().put("sessionId", id);
            }
            case "hotspot/create": {
                JSONObject account = auth(p);
                String ssid = need(p, "ssid");
                if (ssid.isEmpty() || ssid.contains("_") || ssid.contains(" "))
                    throw new Refused(400, "SSID must be one word without '_'", true);
                int price = Integer.parseInt(need(p, "price"));
                JSONObject hotspot = new JSONObject().put("ssid", ssid + "_" + price + "@Simplify").put("password", code(10))
                        .put("status", "ACTIVE").put("price", price).put("currencyCode", p.get("currency"))
                        .put("lat", p.get("lat")).put("lng", p.get("lng")).put("mac", p.get("mac"));
                account.getJSONArray("hotspots").put(hotspot);
                return new JSONObject().put("hotspot", hotspot);
            }
            case "balance": {
                JSONObject account = auth(p);
                JSONObject answer = new JSONObject();
                for (String key : new String[]{"gigaAmount", "gigaAccumulated", "totalUsage", "totalSell", "totalUsageGiga"})
                    answer.put(key, account.get(key));
                return answer;
            }
            case "giga/charge": {
                // a sync: the signed-in account pays the account with that number what the GIGA
                // amount adds to what it has already paid that number
                JSONObject account = auth(p), receiver = null;
                double amount = Double.parseDouble(need(p, "amount"));
                String number = need(p, "number");
                for (JSONObject a : accounts.values())
                    if (a.has("mobile") && number.equals(a.optString("countryCode") + a.optString("mobile"))) receiver = a;
                if (receiver == null) throw new Refused(404, "no account with that number", true);
                String key = account.optString("userId") + " " + number;
                double due = amount - charged.getOrDefault(key, 0.0);
                if (amount <= 0 || due > account.getDouble("gigaAmount")) throw new Refused(402, "not enough GIGA", true);
                if (due > 0) {
                    charged.put(key, amount);
                    account.put("gigaAmount", account.getDouble("gigaAmount") - due);
                    receiver.put("gigaAmount", receiver.getDouble("gigaAmount") + due);
                }
                return new JSONObject().put("gigaAmount", account.get("gigaAmount"));
            }
            case "signatures":
                return new JSONObject().put("days", days(need(p, "from")));
            case "policy":
                return new JSONObject().put("enforceBalance", enforceBalance);
            default:
                throw new Refused(404, "no such call: " + path, false);
        }
    }

    private JSONObject upload(HttpExchange ex, byte[] png) throws JSONException {
        if (png.length == 0) throw new Refused(400, "empty image", false);
        images.add(png);
        String host = ex.getRequestHeaders().getFirst("Host");
        return new JSONObject().put("imageUrl", "http://" + host + "/image/" + (images.size() - 1));
    }

    private void create(JSONObject account) throws JSONException {
        String id = account.optString("internalId");
        if (id.isEmpty() || account.optString("password").isEmpty())
            throw new Refused(400, "an account needs an id and a password", false);
        account.put("userId", id).put("contacts", new JSONArray()).put("hotspots", new JSONArray())
                .put("gigaAmount", 0).put("gigaAccumulated", 0).put("totalUsage", 0).put("totalSell", 0)
                .put("totalUsageGiga", 0);
        account.remove("token");
        accounts.put(id, account);
    }

    /** The account the pair names and proves. */
    private JSONObject auth(Map<String, String> p) {
        String who = need(p, "id"), proof = need(p, "key");
        for (JSONObject a : accounts.values()) {
            String msisdn = a.optString("countryCode") + a.optString("mobile");
            boolean named = who.equals(a.optString("internalId")) || (a.has("mobile") && (who.equals(msisdn)
                    || who.equals(a.optString("countryCode"))));
            boolean proven = proof.equals(a.optString("token", null)) || proof.equals(a.optString("password"))
                    || (a.has("mobile") && (proof.equals(a.optString("mobile")) || proof.equals(msisdn)));
            if (named && proven && !who.equals(proof)) return a;
        }
        throw new Refused(401, "unknown account or wrong key", false);
    }

    private static JSONObject publicView(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject(account.toString());
        for (String key : new String[]{"password", "contacts", "hotspots"}) user.remove(key);
        return user;
    }

    /** The hash algorithm of each of the seven days from the given one on. */
    private static JSONObject days(String from) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(from));
        } catch (ParseException e) {
            throw new Refused(400, "from must be yyyyMMdd", false);
        }
        JSONObject days = new JSONObject();
        for (int i = 0; i < 7; i++, c.add(Calendar.DATE, 1))
            days.put(format.format(c.getTime()), c.get(Calendar.DAY_OF_YEAR) % 2 == 0 ? "sha512" : "sha3-512");
        return days;
    }

    private String code(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        return s.toString();
    }

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null) throw new Refused(400, "missing " + key, false);
        return value;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static class Refused extends RuntimeException {
        final int status;
        final boolean registered;

        Refused(int status, String message, boolean registered) {
            super(message);
            this.status = status;
            this.registered = registered;
        }
    }
}
