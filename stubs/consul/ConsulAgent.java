/*
 * Imitates a local Consul agent on the JDK HTTP server. A ConcurrentHashMap of services backs the
 * three endpoints, a two-thread scheduler polls HTTP checks, and index counts each register and
 * drop for X-Consul-Index.
 */
package consul;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a Consul agent (no Consul server is served here), written from what the starter's
 * ConsulClient calls: PUT /v1/agent/service/register, PUT /v1/agent/service/deregister/{id} and
 * GET /v1/catalog/service/{name}. It also does the agent's work for HTTP checks: each registered
 * check is polled at its Interval, and a service whose check stays critical for longer than its
 * DeregisterCriticalServiceAfter is dropped from the catalog. It listens on 127.0.0.1 only.
 * <p>
 * Start: {@code java stubs/consul/ConsulAgent.java [port]} (port 8500 by default).
 */
public class ConsulAgent {

    private static final Pattern DURATION = Pattern.compile("(\\d+)(ms|s|m|h)");

    private final Map<String, Service> services = new ConcurrentHashMap<>();

    private final ScheduledExecutorService checker = Executors.newScheduledThreadPool(2);

    private final HttpServer server;

    private long index = 1;

    public ConsulAgent(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("consul agent stand-in listening on 127.0.0.1:" + getPort());
    }

    public static void main(String[] args) throws IOException {
        new ConsulAgent(args.length > 0 ? Integer.parseInt(args[0]) : 8500);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        checker.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body = "";
        if ("PUT".equals(method) && path.equals("/v1/agent/service/register")) {
            register((Map<?, ?>) new Json(read(exchange.getRequestBody())).value());
        } else if ("PUT".equals(method) && path.startsWith("/v1/agent/service/deregister/")) {
            drop(path.substring("/v1/agent/service/deregister/".length()), "deregistered");
        } else if ("GET".equals(method) && path.startsWith("/v1/catalog/service/")) {
            // Query parameters such as index and wait are ignored and the answer comes at once.
            // Consul instead holds such a blocking query until the catalog changes or the wait
            // ends.
            body = catalog(path.substring("/v1/catalog/service/".length()));
        } else {
            status = 404;
            body = "no such endpoint in the stand-in: " + method + " " + path;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("X-Consul-Index", String.valueOf(index));
        // The leader and last-contact headers are fixed values here, whereas Consul reports its
        // real state.
        exchange.getResponseHeaders().add("X-Consul-Knownleader", "true");
        exchange.getResponseHeaders().add("X-Consul-Lastcontact", "0");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized void register(Map<?, ?> definition) {
        Service service = new Service();
        service.id = String.valueOf(definition.get("ID") != null ? definition.get("ID") : definition.get("Name"));
        service.name = String.valueOf(definition.get("Name"));
        service.address = definition.get("Address") == null ? "127.0.0.1" : String.valueOf(definition.get("Address"));
        service.port = definition.get("Port") == null ? 0 : ((Number) definition.get("Port")).intValue();
        Map<?, ?> check = (Map<?, ?>) definition.get("Check");
        drop(service.id, "replaced");
        services.put(service.id, service);
        index++;
        log("registered " + service.id + " (" + service.name + " at " + service.address + ":" + service.port + ")");
        // Only an HTTP check under Check is run. TTL, TCP and other check kinds, and a Checks
        // list, are ignored, so such services never turn critical here, unlike in Consul.
        if (check != null && check.get("HTTP") != null) {
            service.checkUrl = String.valueOf(check.get("HTTP"));
            service.deregisterAfterMillis = millis(check.get("DeregisterCriticalServiceAfter"));
            long interval = Math.max(100, millis(check.get("Interval") == null ? "10s" : check.get("Interval")));
            log("check of " + service.id + ": GET " + service.checkUrl + " every " + interval + " ms");
            service.check = checker.scheduleAtFixedRate(() -> check(service), 0, interval, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void drop(String id, String why) {
        Service service = services.remove(id);
        if (service != null) {
            index++;
            if (service.check != null) {
                service.check.cancel(false);
            }
            log(why + " " + id);
        }
    }

    private synchronized String catalog(String name) {
        StringBuilder json = new StringBuilder("[");
        for (Service service : services.values()) {
            if (service.name.equals(name)) {
                // Node and node Address are fixed and ServiceTags is always empty, since
                // registered Tags are not kept. Consul returns the node's own values and the
                // service's tags.
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"Node\":\"stand-in\",\"Address\":\"127.0.0.1\",\"ServiceID\":").append(quote(service.id))
                        .append(",\"ServiceName\":").append(quote(service.name))
                        .append(",\"ServiceAddress\":").append(quote(service.address))
                        .append(",\"ServicePort\":").append(service.port)
                        .append(",\"ServiceTags\":[]}");
            }
        }
        return json.append("]").toString();
    }

    private void check(Service service) {
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(service.checkUrl).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            code = connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            code = -1;
        }
        long now = System.currentTimeMillis();
        if (code >= 200 && code < 300) {
            if (service.criticalSince != 0) {
                log("check of " + service.id + " passing");
            }
            service.criticalSince = 0;
        } else {
            if (service.criticalSince == 0) {
                service.criticalSince = now;
                log("check of " + service.id + " critical (" + code + ")");
            }
            if (service.deregisterAfterMillis > 0 && now - service.criticalSince >= service.deregisterAfterMillis
                    && services.get(service.id) == service) {
                drop(service.id, "critical longer than " + service.deregisterAfterMillis + " ms, dropped");
            }
        }
    }

    /**
     * A Go duration as Consul takes it, such as 10s, 1m30s or 500ms.
     */
    private static long millis(Object duration) {
        long millis = 0;
        Matcher matcher = DURATION.matcher(duration == null ? "" : String.valueOf(duration));
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            switch (matcher.group(2)) {
                case "ms":
                    millis += value;
                    break;
                case "s":
                    millis += TimeUnit.SECONDS.toMillis(value);
                    break;
                case "m":
                    millis += TimeUnit.MINUTES.toMillis(value);
                    break;
                default:
                    millis += TimeUnit.HOURS.toMillis(value);
                    break;
            }
        }
        return millis;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void log(String message) {
        System.out.println("[consul stand-in] " + message);
    }

    private static class Service {
        String id;
        String name;
        String address;
        int port;
        String checkUrl;
        long deregisterAfterMillis;
        volatile long criticalSince;
        ScheduledFuture<?> check;
    }

    /**
     * The small JSON reader the request bodies need: objects, arrays, strings, numbers, true, false, null.
     */
    private static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (!next('}')) {
                    String key = (String) value();
                    next(':');
                    map.put(key, value());
                    next(',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (!next(']')) {
                    list.add(value());
                    next(',');
                }
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            if ("null".equals(word)) {
                return null;
            }
            if ("true".equals(word) || "false".equals(word)) {
                return Boolean.valueOf(word);
            }
            return Double.valueOf(word);
        }

        private boolean next(char expected) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == expected) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
