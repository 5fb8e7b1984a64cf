package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the servers the app talks to (content store, newscloud API, access server, e-paper
 * server, recommendation service), on this machine. The app's host names stay as they are: the
 * JVM's hosts file (-Djdk.net.hosts.file, made by the build from stubs/hosts) maps them to
 * {@code standins.ip} (default 127.0.0.1), where these listen on the ports the URLs name, 80 and
 * 443 (a certificate of their own, from the build's keystore, which the JVM trusts).
 * <p>
 * Each host serves the files under stubs/content/&lt;host&gt;/, and the routes that the stand-in
 * classes register for a path prefix.
 */
public final class StandIns {

    private static final Map<String, Map<String, HttpHandler>> ROUTES = new LinkedHashMap<String, Map<String, HttpHandler>>();
    private static boolean sStarted;

    private StandIns() {
    }

    /**
     * Starts the stand-ins once per JVM.
     */
    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        try {
            register();
            String ip = System.getProperty("standins.ip", "127.0.0.1");
            HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
            http.createContext("/", new Dispatcher());
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", new Dispatcher());
            https.start();
            sStarted = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins could not start", e);
        }
    }

    /**
     * The routes of the stand-ins that do more than serve files.
     */
    private static void register() {
        AccessServer.register();
        EpaperServer.register();
        route("news2.example", PushChannels.PREFIX, new PushChannels());
        route(Recommendations.HOST, Recommendations.PREFIX, new Recommendations());
        route(ReporterMail.HOST, ReporterMail.PATH, new ReporterMail());
        NewsCloudFlip.register();
    }

    /**
     * Adds a handler for the requests to the host whose path starts with the prefix.
     */
    static void route(String host, String prefix, HttpHandler handler) {
        Map<String, HttpHandler> routes = ROUTES.get(host.toLowerCase(Locale.ROOT));
        if (routes == null) {
            routes = new LinkedHashMap<String, HttpHandler>();
            ROUTES.put(host.toLowerCase(Locale.ROOT), routes);
        }
        routes.put(prefix, handler);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standins.keystorePassword", "standins").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(System.getProperty("standins.keystore", "target/standins.jks"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The folder of the files that a host serves.
     */
    static File content(String host) {
        return new File(System.getProperty("standins.content", "stubs/content"), host.toLowerCase(Locale.ROOT));
    }

    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase(Locale.ROOT);
    }

    /**
     * The query's parameters and, for a form POST, the body's, each name with all its values.
     */
    static Map<String, List<String>> parameters(HttpExchange exchange) throws IOException {
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        parse(exchange.getRequestURI().getRawQuery(), parameters);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), parameters);
        }
        return parameters;
    }

    static String parameter(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static void parse(String query, Map<String, List<String>> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = into.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                into.put(name, values);
            }
            values.add(value);
        }
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves a stored file, with Last-Modified, and 304 when it has not changed since
     * If-Modified-Since.
     */
    static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        long modified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (modified <= http.parse(since).getTime()) {
                    send(exchange, 304, null, (byte[]) null);
                    return;
                }
            } catch (java.text.ParseException e) {
                // An unreadable date: the file is sent.
            }
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (lower.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".pdf")) {
            return "application/pdf";
        } else if (lower.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    /**
     * Hands a request to the route of its host with the longest matching prefix, else serves the
     * host's stored file at the request's path.
     */
    private static class Dispatcher implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String host = host(exchange);
                String path = exchange.getRequestURI().getPath();
                HttpHandler best = null;
                int bestLength = -1;
                Map<String, HttpHandler> routes = ROUTES.get(host);
                if (routes != null) {
                    for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                        if (path.startsWith(route.getKey()) && route.getKey().length() > bestLength) {
                            best = route.getValue();
                            bestLength = route.getKey().length();
                        }
                    }
                }
                if (best != null) {
                    best.handle(exchange);
                } else if (path.contains("..")) {
                    send(exchange, 400, "text/plain", "bad path");
                } else {
                    sendFile(exchange, new File(content(host), path));
                }
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        }
    }
}
