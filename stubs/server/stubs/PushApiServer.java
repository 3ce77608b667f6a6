// Stand-in for the Notificare push API (push.notifica.re): devices, users and OAuth2 tokens kept in memory, loaded from pushapi-data.json.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the device, token and profile routes from in-memory maps on 127.0.0.1. Each start reloads
 * pushapi-data.json and drops every issued access and refresh token. A device posted again with a
 * known deviceID replaces the stored one and is answered with 200 instead of 201.
 */
public class PushApiServer {
    private static final File DATA = new File("stubs/server/stubs/pushapi-data.json");
    private static final long TOKEN_SECONDS = 3600;

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private String appAuthorization;
    private HttpServer server;
    private int port;

    // Loads the records afresh; a restart keeps the port of the first start.
    @SuppressWarnings("unchecked")
    public synchronized void start() throws IOException {
        Map<String, Object> data = json.readValue(DATA, Map.class);
        Map<String, String> app = (Map<String, String>) data.get("application");
        appAuthorization = "Basic " + Base64.getEncoder().encodeToString((app.get("key") + ":" + app.get("secret")).getBytes(StandardCharsets.UTF_8));
        users.clear();
        devices.clear();
        accessTokens.clear();
        expiries.clear();
        refreshTokens.clear();
        for (Map<String, Object> user : (List<Map<String, Object>>) data.get("users")) {
            users.put((String) user.get("userID"), user);
        }
        for (Map<String, Object> device : (List<Map<String, Object>>) data.get("devices")) {
            devices.put((String) device.get("deviceID"), device);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized List<Map<String, Object>> devices() {
        return new ArrayList<>(devices.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (this) {
            if (route.equals("POST /device")) {
                registerDevice(exchange, auth, body);
            } else if (route.equals("POST /oauth/token")) {
                token(exchange, auth, new String(body, StandardCharsets.UTF_8));
            } else if (route.equals("GET /user/me")) {
                String userID = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
                if (userID == null || expiries.get(auth.substring(7)) < System.currentTimeMillis()) {
                    // RFC 6750: the error is in the header, the body is empty.
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                Map<String, Object> user = new LinkedHashMap<>(users.get(userID));
                user.remove("password");
                reply(exchange, 200, user);
            } else {
                error(exchange, 404, "Not found");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void registerDevice(HttpExchange exchange, String auth, byte[] body) throws IOException {
        // Not 401: the JDK cannot read a 401 answer to a streamed POST (HttpRetryException).
        if (!appAuthorization.equals(auth)) {
            error(exchange, 403, "Invalid application key or secret");
            return;
        }
        Map<String, Object> device;
        try {
            device = json.readValue(body, Map.class);
        } catch (IOException e) {
            error(exchange, 400, "Invalid JSON");
            return;
        }
        if (!(device.get("deviceID") instanceof String)) {
            error(exchange, 400, "deviceID is required");
            return;
        }
        boolean added = devices.put((String) device.get("deviceID"), device) == null;
        reply(exchange, added ? 201 : 200, device);
    }

    private void token(HttpExchange exchange, String auth, String form) throws IOException {
        // A wrong or missing application key gives 400 invalid_client here, while RFC 6749 asks
        // for 401 with a WWW-Authenticate header when the client authenticated through the
        // Authorization header.
        if (!appAuthorization.equals(auth)) {
            error(exchange, 400, "invalid_client");
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String userID = null, refresh = params.get("refresh_token");
        if ("password".equals(params.get("grant_type"))) {
            for (Map<String, Object> user : users.values()) {
                if (user.get("email").equals(params.get("username")) && user.get("password").equals(params.get("password"))) {
                    userID = (String) user.get("userID");
                    refresh = UUID.randomUUID().toString();
                    refreshTokens.put(refresh, userID);
                }
            }
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            userID = refreshTokens.get(refresh);
        } else {
            error(exchange, 400, "unsupported_grant_type");
            return;
        }
        if (userID == null) {
            error(exchange, 400, "invalid_grant");
            return;
        }
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, userID);
        expiries.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", access);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", TOKEN_SECONDS);
        answer.put("refresh_token", refresh);
        reply(exchange, 200, answer);
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        reply(exchange, status, Collections.singletonMap("error", message));
    }

    private void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
