// Stand-in (see README "Stand-ins"): WeChat's OAuth web API, served on loopback.
package wechatapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for WeChat's OAuth web API (what com.mellaren.wxapi.WXEntryActivity calls): an HTTP
 * server on loopback. authorize() plays the user's consent in the WeChat app and hands out a
 * one-time code; sns/oauth2/access_token trades it for a token and openid, sns/userinfo answers
 * the user's profile for a valid token. Errors come as WeChat sends them: status 200 with errcode.
 */
public class WeChatApi {
    private final HttpServer server;
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();

    public WeChatApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user with this unionid agrees to sign in: the code WeChat hands the app. */
    public synchronized String authorize(String unionid, String nickname) throws JSONException {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new JSONObject().put("unionid", unionid).put("nickname", nickname)
                .put("openid", "o" + unionid.hashCode()).put("headimgurl", ""));
        return code;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JSONObject answer;
        try {
            answer = answer(ex.getRequestURI().getPath(), q);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
        if (path.endsWith("/sns/oauth2/access_token")) {
            JSONObject user = codes.remove(String.valueOf(q.get("code")));
            if (user == null || !"authorization_code".equals(q.get("grant_type")))
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            return new JSONObject().put("access_token", token).put("expires_in", 7200)
                    .put("openid", user.getString("openid")).put("scope", "snsapi_userinfo")
                    .put("unionid", user.getString("unionid"));
        }
        if (path.endsWith("/sns/userinfo")) {
            JSONObject user = tokens.get(String.valueOf(q.get("access_token")));
            if (user == null || !user.getString("openid").equals(q.get("openid")))
                return new JSONObject().put("errcode", 40001).put("errmsg", "invalid access_token");
            return new JSONObject(user.toString());
        }
        return new JSONObject().put("errcode", 404).put("errmsg", "no such call");
    }
}
