/*
 * Runs an in-memory HTTP server on the loopback address and handles every request under the
 * instance's own lock, so a request never runs at the same time as another request or as addUser
 * and verify. handle routes each request by path to user lookup, verification reset, user
 * creation, token exchange, authorization, service connection and profile endpoints. Users are
 * stored by identifier and get ids from the map size plus one. Access tokens and authorization
 * codes each map to a user, and a code is removed once it is exchanged. Any exception while
 * handling becomes a 400 response carrying an error JSON.
 */
package com.galvera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Galvera server, not the real service: an in-memory HTTP server on loopback that
 * answers the contract of ../shared/DESIGN.md. The app API is at base + "/app", the API at
 * base + "/api", the token and authorize URLs at base + "/oauth/token" and "/oauth/authorize".
 */
public final class GalveraServerStub {
    private static final class User {
        final JSONObject json;
        final String password;
        boolean verified;
        final Set<String> connections = new LinkedHashSet<>();

        User(int id, String name, String password) {
            json = new JSONObject(Map.of("id", id, "identifier", name));
            this.password = password;
        }
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> codes = new HashMap<>();

    private GalveraServerStub(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } catch (Exception e) {
                send(exchange, 400, "bad request: " + e.getMessage());
            }
        });
        server.start();
    }

    public static GalveraServerStub start(int port, String clientId, String clientSecret) throws IOException {
        return new GalveraServerStub(port, clientId, clientSecret);
    }

    public synchronized void addUser(String username, String password) {
        users.put(username, new User(users.size() + 1, username, password));
    }

    /** Marks a device identifier verified, creating its device user if there is none. */
    public synchronized void verify(String identifier) {
        users.putIfAbsent(identifier, new User(users.size() + 1, identifier, UUID.randomUUID().toString()));
        users.get(identifier).verified = true;
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        User tokenUser = tokens.get(query.get("access_token"));
        String identifier = query.get("identifier");
        User user = users.get(identifier);

        if (path.equals("/app/verified")) {
            JSONObject answer = new JSONObject().put("found", user != null).put("verified", user != null && user.verified);
            send(exchange, 200, user != null && !user.verified ? answer.put("token", user.password) : answer);
        } else if (path.equals("/app/connect/verify/reset") && user == null) {
            send(exchange, 404, "unknown identifier");
        } else if (path.equals("/app/connect/verify/reset")) {
            user.verified = false;
            send(exchange, 200, new JSONObject().put("identifier", identifier).put("verified", false));
        } else if (path.equals("/api/users") && exchange.getRequestMethod().equals("POST")) {
            String name = new JSONObject(body).optString("identifier");
            if (name.isEmpty()) {
                send(exchange, 400, "identifier missing");
            } else if (users.containsKey(name)) {
                send(exchange, 409, "user exists");
            } else {
                addUser(name, UUID.randomUUID().toString());
                send(exchange, 201, users.get(name).json);
            }
        } else if (path.equals("/oauth/token")) {
            token(exchange, new JSONObject(body));
        } else if (path.equals("/oauth/authorize")) {
            authorize(exchange, query);
        } else if (path.startsWith("/api/connect/")) {
            String service = path.substring("/api/connect/".length());
            if (tokenUser != null)
                tokenUser.connections.add(service);
            redirect(exchange, query.get("redirect_uri"), tokenUser == null ? "error=access_denied" : "service=" + service);
        } else if (tokenUser == null && path.startsWith("/api/me")) {
            send(exchange, 401, "invalid token");
        } else if (path.equals("/api/me")) {
            send(exchange, 200, tokenUser.json);
        } else if (path.equals("/api/me/connections")) {
            JSONArray connections = new JSONArray();
            for (String service : tokenUser.connections)
                connections.put(new JSONObject().put("service", service));
            send(exchange, 200, connections);
        } else {
            send(exchange, 404, "not found");
        }
    }

    private void token(HttpExchange exchange, JSONObject request) throws Exception {
        boolean password = request.optString("grant_type").equals("password");
        if (!clientId.equals(request.optString("client_id")) || !clientSecret.equals(request.optString("client_secret"))) {
            send(exchange, 401, "invalid client");
            return;
        }
        User user = password ? users.get(request.optString("username"))
                : request.optString("grant_type").equals("authorization_code") ? codes.remove(request.optString("code")) : null;
        if (password && (user == null || !user.password.equals(request.optString("password")))) {
            send(exchange, 401, "invalid grant");
        } else if (user == null) {
            send(exchange, 400, "invalid code or grant");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            send(exchange, 200, new JSONObject().put("access_token", token).put("scope", "profile,connections"));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
        String redirectUri = query.get("redirect_uri");
        User user = users.get(query.get("username"));
        if (!clientId.equals(query.get("client_id")) || redirectUri == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "invalid request");
        } else if (!query.containsKey("username")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            send(exchange, 200, new StringBuilder("<form><input type=hidden name=client_id value='" + clientId
                    + "'><input type=hidden name=redirect_uri value='" + redirectUri + "'><input type=hidden name=response_type value=code>"
                    + "<input name=username><input name=password type=password><button>Log in</button></form>"));
        } else if (user == null || !user.password.equals(query.get("password"))) {
            redirect(exchange, redirectUri, "error=access_denied");
        } else {
            String code = UUID.randomUUID().toString();
            codes.put(code, user);
            redirect(exchange, redirectUri, "code=" + code);
        }
    }

    private static void redirect(HttpExchange exchange, String uri, String param) throws IOException {
        String[] parts = param.split("=", 2);
        exchange.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + parts[0] + "=" + URLEncoder.encode(parts[1], StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** A String is an error message, sent as {"error": …}; anything else (JSON, the login form) as it is. */
    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        String text = answer instanceof String ? new JSONObject(Map.of("error", answer)).toString() : answer.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type"))
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Arguments: port (0 = any), client id, client secret[, username, password of a web account]. */
    public static void main(String[] args) throws IOException {
        GalveraServerStub stub = start(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 4)
            stub.addUser(args[3], args[4]);
        System.out.println("Galvera server stand-in at " + stub.baseUrl());
    }
}
