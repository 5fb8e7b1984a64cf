/*
 * Stand-in for the access server, the sign-in and subscription service at
 * https://auth-server.example/webapps/news_app/server.php/ (REST, XML replies as ErasmoResult reads
 * them: <result method=".." status="NNN">, <authToken>, <profiles><profileId>..) and its web pages
 * gui/login and gui/myabo, which the app also loads from auth.newsportal.example. It holds its own
 * data: the tokens it issued (anonymous ones per device, renewed ones, ones of a sign-in), the
 * readers' accounts, the profiles granted and the purchases checked in.
 * It answers unpaid: no account and no profile exist until a test's own call adds one
 * (addUser, grantProfile), and a purchase is checked in only for a receipt that the billing
 * stand-in (IabHelper.addPurchaseToStore) issued.
 */
package standins;

import com.branetra.auth.utils.billing.IabHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class AccessServer implements HttpHandler {

    static final String PREFIX = "/webapps/news_app/server.php/";

    /** The products on sale (store SKU) and the profile each one opens. */
    private static final Map<String, String> PRODUCTS = new LinkedHashMap<String, String>();

    static {
        PRODUCTS.put("abo_news_30tage", "news");
        PRODUCTS.put("abo_epaper_30tage", "epaper");
    }

    private static final class Token {
        final String subject;
        final String device;
        boolean expired;

        Token(String subject, String device) {
            this.subject = subject;
            this.device = device;
        }
    }

    /** Issued tokens; a token's subject is its reader's name, or "device:" + udid when anonymous. */
    private static final Map<String, Token> TOKENS = new LinkedHashMap<String, Token>();
    private static final Map<String, Set<String>> GRANTS = new LinkedHashMap<String, Set<String>>();
    private static final Map<String, String> USERS = new LinkedHashMap<String, String>();
    private static final List<String> CALLS = new ArrayList<String>();
    private static boolean sReachable = true;

    static void register() {
        AccessServer server = new AccessServer();
        StandIns.route("auth-server.example", PREFIX, server);
        StandIns.route("auth.newsportal.example", PREFIX, server);
    }

    // ------------------------------------------------------------------ for tests only

    /** Grants a profile to a token's reader, to a reader by name, or to a device (its udid). */
    public static synchronized void grantProfile(String tokenUserOrDevice, String profile) {
        Token token = TOKENS.get(tokenUserOrDevice);
        String subject = token != null ? token.subject
                : USERS.containsKey(tokenUserOrDevice) ? tokenUserOrDevice : "device:" + tokenUserOrDevice;
        grant(subject, profile);
    }

    /** Opens a reader's account, with which the login page signs in. */
    public static synchronized void addUser(String name, String password) {
        USERS.put(name, password);
    }

    /** Lets a token run out: the server no longer takes it, but renews it. */
    public static synchronized void expireToken(String token) {
        if (TOKENS.containsKey(token)) {
            TOKENS.get(token).expired = true;
        }
    }

    /** While not reachable, every request's connection is dropped without an answer. */
    public static synchronized void setReachable(boolean reachable) {
        sReachable = reachable;
    }

    /** The profiles the server would answer for a token, null for a token it does not take. */
    public static synchronized Set<String> profilesOf(String token) {
        Token t = TOKENS.get(token);
        return t == null || t.expired ? null : profiles(t);
    }

    /** The requests served so far, e.g. "GET getProfileIds". */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(CALLS);
    }

    /** Forgets all tokens, accounts, grants and requests. */
    public static synchronized void reset() {
        TOKENS.clear();
        GRANTS.clear();
        USERS.clear();
        CALLS.clear();
        sReachable = true;
    }

    // ------------------------------------------------------------------ server

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, List<String>> parameters = StandIns.parameters(exchange);
        String method = exchange.getRequestMethod();
        synchronized (AccessServer.class) {
            if (!sReachable) {
                exchange.close();
                return;
            }
            CALLS.add(method + " " + path);
            String udid = StandIns.parameter(parameters, "udid");
            String authtoken = StandIns.parameter(parameters, "authtoken");
            if ("authtoken/anonymous".equals(path) && "POST".equals(method)) {
                String device = StandIns.parameter(parameters, "uuid");
                String token = issue("device:" + device, device);
                reply(exchange, 201, "anonymous", "<authToken>" + token + "</authToken><uuid>" + xml(device) + "</uuid>");
            } else if ("getProfileIds".equals(path)) {
                Token t = TOKENS.get(authtoken);
                if (t == null || t.expired) {
                    reply(exchange, 401, "getProfileIds", "");
                } else {
                    StringBuilder list = new StringBuilder("<profiles>");
                    for (String profile : profiles(t)) {
                        list.append("<profileId>").append(xml(profile)).append("</profileId>");
                    }
                    reply(exchange, 200, "getProfileIds", list.append("</profiles>").toString());
                }
            } else if ("renewAuthtoken".equals(path)) {
                Token t = TOKENS.remove(authtoken);
                if (t == null) {
                    reply(exchange, 401, "renewAuthtoken", "");
                } else {
                    reply(exchange, 201, "renewAuthtoken", "<authToken>" + issue(t.subject, udid) + "</authToken>");
                }
            } else if ("user/pass".equals(path) && "POST".equals(method)) {
                passIn(exchange, parameters, TOKENS.get(authtoken));
            } else if ("gui/login".equals(path) && "POST".equals(method)) {
                String user = StandIns.parameter(parameters, "user");
                String password = StandIns.parameter(parameters, "password");
                String location = user != null && password != null && password.equals(USERS.get(user))
                        ? "erasmo://login/succeeded?status=200&authtoken=" + issue(user, udid)
                        : "erasmo://login/failed?status=401";
                exchange.getResponseHeaders().set("Location", location);
                StandIns.send(exchange, 302, null, (byte[]) null);
            } else if ("gui/login".equals(path)) {
                StandIns.send(exchange, 200, "text/html; charset=utf-8", loginPage(udid,
                        StandIns.parameter(parameters, "area"), authtoken));
            } else if ("gui/myabo".equals(path)) {
                StandIns.send(exchange, 200, "text/html; charset=utf-8", myAboPage(udid, authtoken));
            } else {
                StandIns.send(exchange, 404, "text/plain", "not found");
            }
        }
    }

    /**
     * Checks a purchase in: the token must be taken, the sales module the store's, the receipt
     * (web-safe Base64 of the purchase JSON, ";", of the signature) one the billing stand-in
     * issued, for a product on sale, bought (purchaseState 0). Its profile goes to the token's
     * reader.
     */
    private static void passIn(HttpExchange exchange, Map<String, List<String>> parameters, Token token)
            throws IOException {
        if (token == null || token.expired) {
            reply(exchange, 401, "pass", "");
            return;
        }
        String productKey = StandIns.parameter(parameters, "productkey");
        String receipt = StandIns.parameter(parameters, "receipt");
        String profile = PRODUCTS.get(productKey);
        try {
            String[] parts = receipt.split(";");
            String json = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            String signature = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JSONObject purchase = new JSONObject(json);
            if (profile != null && "androidmp".equals(StandIns.parameter(parameters, "salesmodule"))
                    && IabHelper.isIssued(json, signature)
                    && productKey.equals(purchase.optString("productId"))
                    && purchase.optInt("purchaseState", -1) == 0) {
                grant(token.subject, profile);
                reply(exchange, 201, "pass", "");
                return;
            }
        } catch (Exception e) {
            // An unreadable receipt is refused below.
        }
        reply(exchange, 400, "pass", "");
    }

    private static String issue(String subject, String device) {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, new Token(subject, device));
        return token;
    }

    private static void grant(String subject, String profile) {
        if (!GRANTS.containsKey(subject)) {
            GRANTS.put(subject, new LinkedHashSet<String>());
        }
        GRANTS.get(subject).add(profile);
    }

    private static Set<String> profiles(Token token) {
        Set<String> profiles = new LinkedHashSet<String>();
        if (GRANTS.containsKey(token.subject)) {
            profiles.addAll(GRANTS.get(token.subject));
        }
        return profiles;
    }

    private static void reply(HttpExchange exchange, int status, String method, String content) throws IOException {
        StandIns.send(exchange, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<result method=\"" + method + "\" status=\"" + status + "\">" + content + "</result>");
    }

    // ------------------------------------------------------------------ pages

    /**
     * The sign-in page: a form that posts the reader's name and password back here (answered with
     * the erasmo: URL of the outcome), the products on sale, and the cancel action that the app's
     * back key calls as emoGUI.action('universal.cancel').
     */
    private static String loginPage(String udid, String area, String authtoken) {
        return page("Anmelden",
                "<p>Für diesen Inhalt (" + xml(area) + ") benötigen Sie ein Abo.</p>"
                        + "<form method=\"post\" action=\"login\">"
                        + "<input type=\"hidden\" name=\"udid\" value=\"" + xml(udid) + "\">"
                        + "<input type=\"hidden\" name=\"area\" value=\"" + xml(area) + "\">"
                        + "<p><label>Benutzername <input name=\"user\"></label></p>"
                        + "<p><label>Passwort <input type=\"password\" name=\"password\"></label></p>"
                        + "<p><button type=\"submit\">Anmelden</button></p></form>"
                        + products(authtoken)
                        + "<p><a href=\"erasmo://login/canceled?status=2\">Abbrechen</a></p>",
                "erasmo://login/canceled?status=2");
    }

    /** The subscription page: what the token opens, the products, sign-in, sign-out and leave. */
    private static String myAboPage(String udid, String authtoken) {
        Token token = TOKENS.get(authtoken);
        Set<String> profiles = token == null || token.expired ? new LinkedHashSet<String>() : profiles(token);
        StringBuilder body = new StringBuilder();
        body.append(profiles.isEmpty() ? "<p>Sie haben kein Abo.</p>" : "<p>Ihr Abo umfasst: " + xml(String.join(", ", profiles)) + "</p>");
        body.append(products(authtoken));
        body.append("<p><a href=\"login?udid=").append(url(udid)).append("&amp;area=")
                .append(token == null ? "" : "&amp;authtoken=" + url(authtoken)).append("\">Anmelden</a></p>");
        body.append("<p><a href=\"erasmo://myabo/logout/succeeded?status=200\">Abmelden</a></p>");
        body.append("<p><a href=\"erasmo://myabo/exit?status=200\">Schließen</a></p>");
        return page("Mein Abo", body.toString(), "erasmo://myabo/exit?status=200");
    }

    private static String products(String authtoken) {
        StringBuilder list = new StringBuilder("<ul>");
        for (Map.Entry<String, String> product : PRODUCTS.entrySet()) {
            list.append("<li><a href=\"erasmo://shop/selected?productkey=").append(url(product.getKey()))
                    .append("&amp;status=200").append(authtoken == null ? "" : "&amp;authtoken=" + url(authtoken))
                    .append("\">Abo ").append(xml(product.getValue())).append(" (30 Tage)</a></li>");
        }
        return list.append("</ul>").toString();
    }

    private static String page(String title, String body, String cancelUrl) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<script>var emoGUI = { action: function(name) {"
                + " if (name == 'universal.cancel') { window.location.href = '" + cancelUrl + "'; } } };</script>"
                + "</head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String url(String text) {
        try {
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
