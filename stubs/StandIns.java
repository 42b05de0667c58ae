/*
 * Stand-in servers (not the real ones, which can't be had here) for everything the app talks to:
 * the domain-pool API, the lines, the update manifest and Sentry. One HTTPS server on this
 * machine answers for every host name; stubs/hosts points those names at 127.0.0.1 for the JVM
 * that runs the app (jdk.net.hosts.file), stubs/truststore.p12 makes it trust stubs/standin.p12.
 *
 * What each host answers is set in a properties file (stubs/standins.properties), looked up as
 * "host/path", then "host":
 *   ok | <HTTP status> | down (closes without an answer) | slow:<ms> (ok after a wait)
 *   | redirect:<Location> | pool (pool.enabled, pool.domains or pool.json) | update
 *   (update.version, update.downloadUrl) | sentry (receives the SDK's envelopes and prints each
 *   event's message, level and tags).
 *
 * Run from the project root: java stubs/StandIns.java [stubs/standins.properties] [port, 443]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    public final Properties config;
    /** Events the Sentry stand-in received, each as parsed JSON. */
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /** "host/path" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public StandIns(Properties config) {
        this.config = config;
    }

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/standins.properties");
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            config.load(in);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new StandIns(config).start(port, Path.of("stubs", "standin.p12"));
        System.out.println("[stand-ins] listening on 127.0.0.1:" + port + " (" + file + ")");
    }

    public StandIns start(int port, Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
            .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        requests.add(host + path);
        String rule = config.getProperty(host + path, config.getProperty(host, "404"));
        System.out.println("[stand-ins] " + host + path + " -> " + rule);
        try {
            if (rule.equals("down")) {
                // no answer: the connection is closed below
            } else if (rule.equals("ok")) {
                send(ex, 200, "text/html", "<html><body><h1>" + host + "</h1></body></html>");
            } else if (rule.startsWith("slow:")) {
                Thread.sleep(Long.parseLong(rule.substring(5)));
                send(ex, 200, "text/html", "<html><body><h1>" + host + "</h1></body></html>");
            } else if (rule.startsWith("redirect:")) {
                ex.getResponseHeaders().set("Location", rule.substring(9));
                send(ex, 302, "text/plain", "");
            } else if (rule.equals("pool")) {
                send(ex, 200, "application/json", poolJson());
            } else if (rule.equals("update")) {
                send(ex, 200, "application/json", "{\"version\": \"" + config.getProperty("update.version", "")
                    + "\", \"downloadUrl\": \"" + config.getProperty("update.downloadUrl", "") + "\"}");
            } else if (rule.equals("sentry")) {
                receiveEnvelope(ex);
                send(ex, 200, "application/json", "{}");
            } else {
                send(ex, Integer.parseInt(rule), "text/plain", "HTTP " + rule);
            }
        } catch (InterruptedException | RuntimeException e) {
            System.out.println("[stand-ins] " + host + path + ": " + e);
        } finally {
            ex.close();
        }
    }

    private String poolJson() {
        String raw = config.getProperty("pool.json");
        if (raw != null) return raw;
        StringBuilder domains = new StringBuilder();
        for (String d : config.getProperty("pool.domains", "").split(",")) {
            if (d.isBlank()) continue;
            if (domains.length() > 0) domains.append(", ");
            domains.append('"').append(d.trim()).append('"');
        }
        return "{\"enabled\": " + config.getProperty("pool.enabled", "true") + ", \"domains\": [" + domains + "]}";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** An envelope: a header line, then per item a header line and its payload. */
    private void receiveEnvelope(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = in.readAllBytes();
        int pos = lineEnd(body, 0) + 1;
        while (pos < body.length) {
            int end = lineEnd(body, pos);
            Object header = new Json(new String(body, pos, end - pos, StandardCharsets.UTF_8)).value();
            pos = end + 1;
            if (!(header instanceof Map)) break;
            Object length = ((Map<?, ?>) header).get("length");
            int payloadEnd = length instanceof Number ? pos + ((Number) length).intValue() : lineEnd(body, pos);
            String payload = new String(body, pos, Math.min(payloadEnd, body.length) - pos, StandardCharsets.UTF_8);
            pos = payloadEnd + 1;
            // Only items of type event are kept here; the other item types Sentry accepts in an
            // envelope, such as sessions or transactions, are skipped.
            if (!"event".equals(((Map<?, ?>) header).get("type"))) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> event = (Map<String, Object>) new Json(payload).value();
            events.add(event);
            System.out.println("[sentry] " + event.get("level") + " " + message(event) + " tags=" + event.get("tags"));
        }
    }

    /** The message an event carries, as the SDK writes it. */
    public static String message(Map<String, Object> event) {
        Object m = event.get("message");
        if (m instanceof Map) {
            Object f = ((Map<?, ?>) m).get("formatted");
            return String.valueOf(f != null ? f : ((Map<?, ?>) m).get("message"));
        }
        return String.valueOf(m);
    }

    private static int lineEnd(byte[] b, int from) {
        int i = from;
        while (i < b.length && b[i] != '\n') i++;
        return i;
    }

    /** Just enough JSON for the envelopes: objects, arrays, strings, numbers, literals. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        if (e == 'u') { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        else out.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
                    } else {
                        out.append(ch);
                    }
                }
                i++;
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return Double.parseDouble(word);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
