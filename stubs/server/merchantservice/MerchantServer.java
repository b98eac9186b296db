/*
 * Stand-in (stubs/) for the merchants JSON web service that net/HttpHelper talks to, on the JDK's
 * own HTTP server. It answers from a data file of categories and merchants:
 *   ?action=getCategories            -> {"results":[categories]}
 *   (no action)                      -> {"results":[all merchants]}
 *   ?action=updateStores&timestamp=N -> {"results":[merchants whose updated_at is after N]}
 * A request without HTTP Basic authorization gets 401. Tests and the start run it in-process.
 */
package merchantservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class MerchantServer {

    private MerchantServer() {
    }

    public static HttpServer start(int port, File dataFile) throws IOException, JSONException {
        final JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                respond(exchange, data);
            } catch (JSONException | RuntimeException e) {
                send(exchange, 400, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
        if (!isBasicAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "authorization required");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String action = query.get("action");
        JSONArray results;
        if (action == null) {
            results = data.getJSONArray("merchants");
        } else if (action.equals("getCategories")) {
            results = data.getJSONArray("categories");
        } else if (action.equals("updateStores")) {
            long timestamp = Long.parseLong(query.get("timestamp"));
            JSONArray merchants = data.getJSONArray("merchants");
            results = new JSONArray();
            for (int i = 0; i < merchants.length(); i++) {
                if (merchants.getJSONObject(i).getLong("updated_at") > timestamp) {
                    results.put(merchants.getJSONObject(i));
                }
            }
        } else {
            send(exchange, 400, "unknown action " + action);
            return;
        }
        send(exchange, 200, new JSONObject().put("results", results).toString());
    }

    /** True for "Basic " followed by base64 of "user:password". */
    private static boolean isBasicAuthorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            return new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).contains(":");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
