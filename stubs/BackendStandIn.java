/*
 * Stand-in for the TalveTix backend server, which can't be had here. It answers only the calls
 * that AppBackendClient makes (install, heartbeat, update), from what it is sent, on 127.0.0.1.
 *
 * java stubs/BackendStandIn.java PORT VERSION_CODE VERSION_NAME NOTES DOWNLOAD_URL SHA256 MIN_CODE
 *
 * PORT 0 takes a free port. The latest release is the one given; a version code below MIN_CODE
 * must update. Point the app's "backend_url" setting at the address printed on the first line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn {
    private static final Set<String> INSTALLATIONS = ConcurrentHashMap.newKeySet();
    private static final Pattern INSTALLATION_ID =
        Pattern.compile("\"installation_id\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int latestCode = Integer.parseInt(args[1]);
        int minCode = Integer.parseInt(args[6]);
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/", exchange -> {
            String call = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            String answer;
            if (call.equals("update")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                int code = Integer.parseInt(query.getOrDefault("version_code", "0"));
                answer = code >= latestCode ? "{\"update_available\":false}"
                    : "{\"update_available\":true,\"required\":" + (code < minCode)
                        + ",\"version_code\":" + latestCode + ",\"version_name\":" + quote(args[2])
                        + ",\"release_notes\":" + quote(args[3]) + ",\"download_url\":" + quote(args[4])
                        + ",\"sha256\":" + quote(args[5]) + "}";
                System.out.println("update version_code=" + code + " installation_id="
                    + query.getOrDefault("installation_id", "") + " -> " + answer);
            } else if (call.equals("install") || call.equals("heartbeat")) {
                Matcher id = INSTALLATION_ID.matcher(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String installation = id.find() ? id.group(1) : "";
                if (call.equals("install") && !installation.isEmpty()) INSTALLATIONS.add(installation);
                answer = "{\"ok\":" + INSTALLATIONS.contains(installation) + "}";
                System.out.println(call + " installation_id=" + installation + " -> " + answer);
            } else {
                send(exchange, 404, "{}");
                return;
            }
            send(exchange, 200, answer);
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = part.split("=", 2);
            values.put(pair[0], pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
