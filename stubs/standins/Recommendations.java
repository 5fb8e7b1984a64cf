/*
 * Stand-in for the recommendation service (https://farm.plista.com/api, PlistaRestClient):
 *   GET /api/recommendation/<domainId>/app/?objectid=<article node id>&clientid=<id>&count=<n>&adcount=<m>
 *   with "Authorization: Basic base64(<domainId>:<api key>)"
 * answers a JSON array of n recommendations: up to m ads of its own (type "pet") and, for the rest,
 * other articles of the content store (stubs/content/s3-eu-west-1.amazonaws.com/oz-live-eu/articles),
 * never the article asked about and never an info page. The articles are taken in the order of their
 * node ids, starting after the article asked about, so that each article gets others.
 * Without the Authorization of the domain in the path it answers 401, without objectid 400.
 * No account exists: the app's strings hold placeholder values, which this stand-in accepts.
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Recommendations implements HttpHandler {

    static final String HOST = "farm.plista.com";
    static final String PREFIX = "/api/recommendation/";

    private static final String STORE_URL = "http://s3-eu-west-1.amazonaws.com/oz-live-eu";

    /** The service's own ads: title, text, target, image file under stubs/content/farm.plista.com/ads/. */
    private static final String[][] ADS = {
            {"Sommerreifen jetzt günstig", "Bis Ende Juni 20 Prozent auf alle Reifen.", "http://info.example/anzeige/reifen.html", "reifen.png"},
            {"Ferienwohnung an der See", "Noch freie Wochen im August.", "http://info.example/anzeige/ferien.html", "ferien.png"},
            {"Das Abo zum Kennenlernen", "Vier Wochen lesen, drei bezahlen.", "http://info.example/anzeige/abo.html", "abo.png"},
    };

    /** How many recommendation requests arrived, for tests. */
    private static int sRequests;

    public static synchronized int requests() {
        return sRequests;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        synchronized (Recommendations.class) {
            sRequests++;
        }
        // /api/recommendation/<domainId>/app/
        String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        if (parts.length < 2 || !"app".equals(parts[1]) || !"GET".equals(exchange.getRequestMethod())) {
            StandIns.send(exchange, 404, "text/plain", "not found");
            return;
        }
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), parts[0])) {
            StandIns.send(exchange, 401, "text/plain", "unknown domain or key");
            return;
        }
        Map<String, List<String>> parameters = StandIns.parameters(exchange);
        String objectId = StandIns.parameter(parameters, "objectid");
        if (objectId == null || objectId.isEmpty()) {
            StandIns.send(exchange, 400, "text/plain", "objectid missing");
            return;
        }
        int count = number(StandIns.parameter(parameters, "count"), 5);
        int adCount = Math.min(count, number(StandIns.parameter(parameters, "adcount"), 0));

        JsonArray answer = new JsonArray();
        for (int i = 0; i < adCount && i < ADS.length; i++) {
            JsonObject ad = new JsonObject();
            ad.addProperty("type", "pet");
            ad.addProperty("objectid", "pet" + (i + 1));
            ad.addProperty("status", "ok");
            ad.addProperty("title", ADS[i][0]);
            ad.addProperty("text", ADS[i][1]);
            ad.addProperty("url", ADS[i][2]);
            ad.addProperty("img", "https://" + HOST + "/ads/" + ADS[i][3]);
            ad.addProperty("kicker", "Anzeige");
            answer.add(ad);
        }
        for (JsonObject article : articlesAfter(objectId, count - answer.size())) {
            answer.add(article);
        }
        StandIns.send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer));
    }

    /** The Basic user must be the domain of the path, with any key. */
    private static boolean authorized(String authorization, String domainId) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = user.indexOf(':');
            return colon > 0 && user.substring(0, colon).equals(domainId) && colon < user.length() - 1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Up to max stored articles, by node id, starting after the one given and wrapping round. */
    private static List<JsonObject> articlesAfter(String objectId, int max) throws IOException {
        TreeMap<Long, File> byNodeId = new TreeMap<Long, File>();
        File[] files = new File(NewsCloudFlip.store(), "articles").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.startsWith("article_") && name.endsWith(".json")) {
                try {
                    byNodeId.put(Long.parseLong(name.substring(8, name.length() - 5)), file);
                } catch (NumberFormatException e) {
                    // not an article of a node id
                }
            }
        }
        List<Long> order = new ArrayList<Long>(byNodeId.keySet());
        long asked;
        try {
            asked = Long.parseLong(objectId);
        } catch (NumberFormatException e) {
            asked = -1;
        }
        int start = 0;
        while (start < order.size() && order.get(start) <= asked) {
            start++;
        }
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (int i = 0; i < order.size() && result.size() < max; i++) {
            long nodeId = order.get((start + i) % order.size());
            if (nodeId == asked) {
                continue;
            }
            JsonObject article = NewsCloudFlip.parse(byNodeId.get(nodeId));
            if (isInfoPage(nodeId) || !article.has("firstHeadline")) {
                continue;
            }
            JsonObject recommendation = new JsonObject();
            recommendation.addProperty("type", "article");
            recommendation.addProperty("status", "ok");
            recommendation.addProperty("objectid", String.valueOf(nodeId));
            recommendation.addProperty("title", NewsCloudFlip.text(article, "firstHeadline"));
            recommendation.addProperty("text", NewsCloudFlip.text(article, "teaserText").replaceAll("<[^>]*>", ""));
            recommendation.addProperty("kicker", NewsCloudFlip.text(article, "secondHeadline"));
            recommendation.addProperty("url", article.has("articleURL") && NewsCloudFlip.text(article, "articleURL").startsWith("http")
                    ? NewsCloudFlip.text(article, "articleURL") : STORE_URL + "/articles/article_" + nodeId + ".json");
            recommendation.addProperty("img", NewsCloudFlip.text(article, "imageURL"));
            result.add(recommendation);
        }
        return result;
    }

    private static boolean isInfoPage(long nodeId) {
        return Arrays.asList(900001L, 900002L, 900003L, 900004L, 900005L).contains(nodeId);
    }
}
