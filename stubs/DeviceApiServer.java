// Stands in for the device API server: pairs devices by one-time codes and takes their heartbeats.
// Run with: java stubs/DeviceApiServer.java PORT INTERVAL CODE...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceApiServer {
    private static final Map<String, Boolean> codeUsed = new ConcurrentHashMap<>();
    private static final Map<String, String> deviceByToken = new ConcurrentHashMap<>();
    private static String config;

    public static void main(String[] args) throws IOException {
        int interval = Integer.parseInt(args[1]);
        config = "{\"interval_seconds\":" + interval + ",\"offline_threshold_seconds\":" + 3 * interval + "}";
        for (int i = 2; i < args.length; i++) codeUsed.put(args[i], false);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/device/pair-with-code", DeviceApiServer::pair);
        server.createContext("/api/v1/heartbeat", DeviceApiServer::heartbeat);
        server.start();
        System.out.println("Device API stand-in on port " + args[0] + ", codes " + codeUsed.keySet());
    }

    private static void pair(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"pairing_code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        String code = m.find() ? m.group(1) : "";
        int status;
        String reply;
        if (codeUsed.replace(code, false, true)) {
            String uuid = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            deviceByToken.put(token, uuid);
            status = 200;
            reply = "{\"device_uuid\":\"" + uuid + "\",\"device_token\":\"" + token + "\",\"heartbeat_config\":" + config + "}";
        } else {
            status = codeUsed.containsKey(code) ? 400 : 404;
            reply = status == 400 ? "{\"error\":\"code already used\"}" : "{\"error\":\"unknown code\"}";
        }
        log("pair-with-code " + code + " " + body, status);
        send(exchange, status, reply);
    }

    private static void heartbeat(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String device = auth.startsWith("Bearer ") ? deviceByToken.get(auth.substring(7)) : null;
        int status = device != null ? 200 : 403;
        log("heartbeat " + (device != null ? device : "unknown token") + " " + body, status);
        send(exchange, status, device != null
                ? "{\"success\":true,\"status\":\"online\",\"heartbeat_config\":" + config + "}"
                : "{\"success\":false,\"status\":\"forbidden\"}");
    }

    private static void log(String what, int status) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + what + " -> " + status);
    }

    private static void send(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
