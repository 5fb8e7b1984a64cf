/*
 * Stand-in for the flip and search part of the newscloud API (http://news2.example/oz/). It works
 * on the content store's stored files (stubs/content/s3-eu-west-1.amazonaws.com/oz-live-eu/):
 *   POST flipapi/getflipview?ressortPath=P&...&searchItem=T&...
 *        -> the flip start data (StartData JSON): the top-teaser ressort (ressorts/ressort_topteaser_1.json),
 *           each requested ressort that is stored (ressorts/ressort_<P>_1.json, P named as the app
 *           names it), in the requested order, under the path it was asked by; for each search item
 *           a topic with the stored articles that contain it ("searchItems"); the breaking news
 *           of flip/flipView.json
 *   GET  flipapi/reloadSearchItem?searchItem=T -> a ressort with the stored articles that contain T
 *   GET  search/searchJSON?q=Q                 -> a ressort with the stored articles that contain Q
 * An article contains a term when its title, subtitle, teaser or text does, in any case; the hits
 * come newest first, without their text. A test may have the newsroom publish no top teasers
 * (publishTopTeasers), as on a day without any, and read the requests served (calls).
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewsCloudFlip implements HttpHandler {

    static final String HOST = "news2.example";
    static final String FLIP = "/oz/flipapi/getflipview";
    static final String RELOAD = "/oz/flipapi/reloadSearchItem";
    static final String SEARCH = "/oz/search/searchJSON";

    private static final String STORE = "s3-eu-west-1.amazonaws.com";

    private static final List<String> CALLS = new ArrayList<String>();
    private static boolean sTopTeasers = true;

    /** Whether the top teasers are published (true at start). */
    public static synchronized void publishTopTeasers(boolean publish) {
        sTopTeasers = publish;
    }

    /** The requests served so far, e.g. "getflipview ressortPath=[sport] searchItem=[]". */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(CALLS);
    }

    /** Forgets the requests and publishes the top teasers again. */
    public static synchronized void reset() {
        CALLS.clear();
        sTopTeasers = true;
    }

    static void register() {
        NewsCloudFlip handler = new NewsCloudFlip();
        StandIns.route(HOST, FLIP, handler);
        StandIns.route(HOST, RELOAD, handler);
        StandIns.route(HOST, SEARCH, handler);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> parameters = StandIns.parameters(exchange);
        JsonObject answer;
        if (path.startsWith(FLIP)) {
            record("getflipview ressortPath=" + values(parameters, "ressortPath") + " searchItem="
                    + values(parameters, "searchItem"));
            answer = flipView(values(parameters, "ressortPath"), values(parameters, "searchItem"));
        } else if (path.startsWith(RELOAD)) {
            record("reloadSearchItem " + StandIns.parameter(parameters, "searchItem"));
            answer = topic(StandIns.parameter(parameters, "searchItem"));
        } else if (path.startsWith(SEARCH)) {
            String query = StandIns.parameter(parameters, "q");
            record("searchJSON " + query);
            answer = new JsonObject();
            answer.addProperty("ressortTitle", "Suche");
            answer.addProperty("searchItem", query);
            answer.add("articles", search(query));
        } else {
            StandIns.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StandIns.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static synchronized void record(String call) {
        CALLS.add(call);
    }

    private static synchronized boolean topTeasers() {
        return sTopTeasers;
    }

    private static List<String> values(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    static JsonObject flipView(List<String> ressortPaths, List<String> searchItems) throws IOException {
        JsonArray ressorts = new JsonArray();
        JsonObject topTeasers = topTeasers() ? read("ressorts/ressort_topteaser_1.json") : null;
        if (topTeasers != null) {
            topTeasers.addProperty("ressortPath", "topteaser");
            ressorts.add(topTeasers);
        }
        for (String path : ressortPaths) {
            JsonObject ressort = read("ressorts/" + fileName(path));
            if (ressort != null) {
                ressort.addProperty("ressortPath", path);
                JsonArray articles = ressort.getAsJsonArray("articles");
                if (!ressort.has("firstArticleHeadline1") && articles != null && articles.size() > 0) {
                    ressort.add("firstArticleHeadline1", articles.get(0).getAsJsonObject().get("title"));
                }
                ressorts.add(ressort);
            }
        }
        JsonArray topics = new JsonArray();
        for (String searchItem : searchItems) {
            topics.add(topic(searchItem));
        }
        JsonObject startData = new JsonObject();
        startData.add("ressorts", ressorts);
        startData.add("searchItems", topics);
        JsonObject stored = read("flip/flipView.json");
        if (stored != null && stored.has("breakingNews")) {
            startData.add("breakingNews", stored.get("breakingNews"));
        }
        return startData;
    }

    /** The ressort file as the app names it: "sport" is ressort_sport_1.json. */
    static String fileName(String path) {
        String name = path;
        if (!name.startsWith("ressort") && !name.startsWith("special-ressort")) {
            name = "ressort_" + name;
        }
        return name.endsWith(".json") ? name : name + "_1.json";
    }

    static JsonObject topic(String searchItem) throws IOException {
        JsonObject topic = new JsonObject();
        topic.addProperty("searchItem", searchItem);
        topic.addProperty("topic", true);
        JsonArray articles = search(searchItem);
        if (articles.size() > 0) {
            topic.add("firstArticleHeadline1", articles.get(0).getAsJsonObject().get("title"));
        }
        topic.add("articles", articles);
        return topic;
    }

    /** The stored articles that contain the term, newest first, without their text. */
    static JsonArray search(String term) throws IOException {
        List<JsonObject> hits = new ArrayList<JsonObject>();
        File[] files = new File(store(), "articles").listFiles();
        if (term != null && !term.trim().isEmpty() && files != null) {
            String wanted = term.trim().toLowerCase(Locale.GERMAN);
            for (File file : files) {
                JsonObject article = parse(file);
                if (article != null && contains(article, wanted)) {
                    article.remove("content");
                    hits.add(article);
                }
            }
        }
        Collections.sort(hits, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject one, JsonObject two) {
                int byDate = text(two, "sourceUpdated").compareTo(text(one, "sourceUpdated"));
                return byDate != 0 ? byDate : text(one, "articleNodeId").compareTo(text(two, "articleNodeId"));
            }
        });
        JsonArray articles = new JsonArray();
        for (JsonObject hit : hits) {
            articles.add(hit);
        }
        return articles;
    }

    private static boolean contains(JsonObject article, String wanted) {
        for (String field : new String[]{"title", "subTitle", "teaserText", "content"}) {
            if (text(article, field).replaceAll("<[^>]*>", " ").toLowerCase(Locale.GERMAN).contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static File store() {
        return new File(StandIns.content(STORE), "oz-live-eu");
    }

    private static JsonObject read(String path) throws IOException {
        File file = new File(store(), path);
        return file.isFile() ? parse(file) : null;
    }

    static JsonObject parse(File file) throws IOException {
        JsonElement element = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
