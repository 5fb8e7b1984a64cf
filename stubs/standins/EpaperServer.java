package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the e-paper server, host epaper.example (the app's string available_books_url
 * names it): the list of available books, each issue's zip of PDFs and the page thumbnails.
 * <p>
 * It holds its issues under stubs/content/epaper.example/epaper/issues/&lt;paper&gt;/&lt;yyyyMMdd&gt;/:
 * the page thumbnails seite_N.png (one per page) and the issue's PDFs, one per page (seite_N.pdf)
 * or, for a paper whose paper.properties says delivery=complete, one PDF of the whole issue.
 * paper.properties also holds the paper's name, product id, code and its order in the list.
 * <ul>
 * <li>POST /epaper/availableBooks with the form fields USR and PWD: the XML list of every issue
 * it holds, the papers in their order, each paper's newest issue first; 403 for another login.</li>
 * <li>GET /epaper/zip/&lt;paper&gt;/&lt;yyyyMMdd&gt;.zip: a zip of that issue's PDFs, 404 if it holds none.</li>
 * <li>GET /epaper/issues/...: the stored thumbnails themselves (served as files).</li>
 * </ul>
 */
public final class EpaperServer {

    static final String HOST = "epaper.example";

    private static volatile String sListUser = "epaper-app";
    private static volatile String sListPassword = "epaper-list";

    private EpaperServer() {
    }

    static void register() {
        StandIns.route(HOST, "/epaper/availableBooks", new BookList());
        StandIns.route(HOST, "/epaper/zip/", new IssueZip());
    }

    /**
     * Sets the list login this server accepts (by default the app's list user and password).
     */
    public static void listLogin(String user, String password) {
        sListUser = user;
        sListPassword = password;
    }

    private static File issuesDir() {
        return new File(new File(StandIns.content(HOST), "epaper"), "issues");
    }

    private static Properties paper(File paperDir) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(new File(paperDir, "paper.properties"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }

    /**
     * The list of available books, built from the issues held.
     */
    private static class BookList implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StandIns.send(exchange, 405, "text/plain", "POST only");
                return;
            }
            java.util.Map<String, List<String>> form = StandIns.parameters(exchange);
            if (!sListUser.equals(StandIns.parameter(form, "USR")) || !sListPassword.equals(StandIns.parameter(form, "PWD"))) {
                StandIns.send(exchange, 403, "text/plain", "Zugang verweigert");
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            final List<File> paperDirs = new ArrayList<File>();
            final List<Properties> papers = new ArrayList<Properties>();
            File[] dirs = issuesDir().listFiles();
            for (File dir : dirs == null ? new File[0] : dirs) {
                if (new File(dir, "paper.properties").isFile()) {
                    paperDirs.add(dir);
                }
            }
            Collections.sort(paperDirs, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    try {
                        return Integer.parseInt(paper(a).getProperty("order", "0")) - Integer.parseInt(paper(b).getProperty("order", "0"));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n<ds>\n");
            for (File paperDir : paperDirs) {
                Properties paper = paper(paperDir);
                File[] issues = paperDir.listFiles();
                Arrays.sort(issues, Collections.reverseOrder());
                for (File issue : issues) {
                    if (!issue.isDirectory() || !issue.getName().matches("\\d{8}")) {
                        continue;
                    }
                    String date = issue.getName();
                    String zipUrl = base + "/epaper/zip/" + paperDir.getName() + "/" + date + ".zip";
                    xml.append("<content>\n");
                    element(xml, "name", paper.getProperty("name"));
                    element(xml, "product_id", paper.getProperty("product_id", ""));
                    element(xml, "pubdate", date + "000000");
                    element(xml, "crdate", date + "000000");
                    element(xml, "url_path", zipUrl);
                    element(xml, "complete_pdf_zip", "complete".equals(paper.getProperty("delivery")) ? zipUrl : "");
                    element(xml, "zip", date + ".zip");
                    element(xml, "code", paper.getProperty("code", ""));
                    element(xml, "version", "1");
                    xml.append("<pages>\n");
                    for (int page = 1; new File(issue, "seite_" + page + ".png").isFile(); page++) {
                        xml.append("<page>\n");
                        element(xml, "page_file", "seite_" + page + ".pdf");
                        element(xml, "page_thumb", base + "/epaper/issues/" + paperDir.getName() + "/" + date + "/seite_" + page + ".png");
                        xml.append("</page>\n");
                    }
                    xml.append("</pages>\n</content>\n");
                }
            }
            xml.append("</ds>\n</xml>\n");
            StandIns.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
        }
    }

    /**
     * An issue's PDFs as one zip.
     */
    private static class IssueZip implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath().substring("/epaper/zip/".length());
            String[] parts = path.split("/");
            if (path.contains("..") || parts.length != 2 || !parts[1].endsWith(".zip")) {
                StandIns.send(exchange, 404, "text/plain", "not found");
                return;
            }
            File issue = new File(new File(issuesDir(), parts[0]), parts[1].substring(0, parts[1].length() - 4));
            File[] files = issue.listFiles();
            List<File> pdfs = new ArrayList<File>();
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().endsWith(".pdf")) {
                    pdfs.add(file);
                }
            }
            if (pdfs.isEmpty()) {
                StandIns.send(exchange, 404, "text/plain", "not found");
                return;
            }
            Collections.sort(pdfs);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (File pdf : pdfs) {
                zip.putNextEntry(new ZipEntry(pdf.getName()));
                zip.write(Files.readAllBytes(pdf.toPath()));
                zip.closeEntry();
            }
            zip.close();
            StandIns.send(exchange, 200, "application/zip", bytes.toByteArray());
        }
    }
}
