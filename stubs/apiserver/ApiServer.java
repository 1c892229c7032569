/* Stand-in for the app's API server: feature toggles per device and country votes, kept in memory, loopback only. */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApiServer {

    private static final String[][] FEATURES = {
            {"Ad blocker", "adblock", "-1"},
            {"Malware protection", "malware", "1"},
            {"Tracker blocker", "trackers", "-1"},
    };

    private final HttpServer server;
    private final Map<String, Map<String, String>> deviceStates = new HashMap<>();
    private final Map<String, Integer> votes = new HashMap<>();

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer api = new ApiServer(http);
        http.createContext("/", api::handle);
        http.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api = start(port);
        System.out.println("API stand-in listening on http://127.0.0.1:" + api.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/api/session/features") && !path.equals("/api/session/features/update")
                    && !path.equals("/api/session/vote")) {
                error(exchange, 404, "unknown path");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "method not allowed");
                return;
            }
            String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
            if (key == null || key.isEmpty()) {
                error(exchange, 401, "missing api key");
                return;
            }
            JSONObject body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                error(exchange, 400, "body is not a JSON object");
                return;
            }
            if (path.equals("/api/session/features")) {
                features(exchange, body);
            } else if (path.equals("/api/session/features/update")) {
                update(exchange, body);
            } else {
                vote(exchange, body);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void features(HttpExchange exchange, JSONObject body) throws IOException {
        String device = body.optString("devicename", null);
        if (device == null) {
            error(exchange, 400, "devicename is required");
            return;
        }
        Map<String, String> states = deviceStates.getOrDefault(device, new HashMap<>());
        JSONArray data = new JSONArray();
        for (String[] feature : FEATURES) {
            JSONObject item = new JSONObject();
            put(item, "name", feature[0]);
            put(item, "shortname", feature[1]);
            put(item, "default_state", states.getOrDefault(feature[1], feature[2]));
            data.put(item);
        }
        JSONObject answer = new JSONObject();
        put(answer, "data", data);
        send(exchange, 200, answer);
    }

    private synchronized void update(HttpExchange exchange, JSONObject body) throws IOException {
        String device = body.optString("devicename", null);
        JSONObject changes = body.optJSONObject("features");
        if (device == null || changes == null) {
            error(exchange, 400, "features and devicename are required");
            return;
        }
        Map<String, String> accepted = new HashMap<>();
        Iterator<String> names = changes.keys();
        while (names.hasNext()) {
            String name = names.next();
            String state = changes.optString(name);
            if (!isFeature(name)) {
                error(exchange, 400, "unknown feature: " + name);
                return;
            }
            if (!state.equals("1") && !state.equals("-1")) {
                error(exchange, 400, "state must be \"1\" or \"-1\": " + name);
                return;
            }
            accepted.put(name, state);
        }
        deviceStates.computeIfAbsent(device, d -> new HashMap<>()).putAll(accepted);
        JSONObject answer = new JSONObject();
        put(answer, "status", "ok");
        send(exchange, 200, answer);
    }

    private synchronized void vote(HttpExchange exchange, JSONObject body) throws IOException {
        String country = body.optString("country", null);
        String device = body.optString("devicename", null);
        if (country == null || device == null) {
            error(exchange, 400, "country and devicename are required");
            return;
        }
        int count = votes.merge(country, 1, Integer::sum);
        JSONObject answer = new JSONObject();
        put(answer, "country", country);
        put(answer, "votes", count);
        send(exchange, 200, answer);
    }

    private static boolean isFeature(String shortname) {
        for (String[] feature : FEATURES) {
            if (feature[1].equals(shortname)) {
                return true;
            }
        }
        return false;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject answer = new JSONObject();
        put(answer, "error", message);
        send(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
