/*
 * Stand-in for the newscloud mail API of the reader reporter (http://news2.example/oz/mailAPI/send,
 * NewsNC2RESTClient.sendReporterMessage):
 *   POST multipart/form-data with the parts body, telefon, email and, optionally, file (the photo)
 * keeps each message it receives, in arrival order (messages(), for tests), and writes each to a
 * folder of its own under the build folder's reporter-mail/ (message.txt, and the photo under its
 * file name). It answers true, or 400 without a body text.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReporterMail implements HttpHandler {

    static final String HOST = "news2.example";
    static final String PATH = "/oz/mailAPI/send";

    /** A message as the newsroom receives it. */
    public static class Message {
        public final String body;
        public final String telefon;
        public final String email;
        /** the photo's file name and bytes, null without a photo */
        public final String fileName;
        public final byte[] file;

        Message(String body, String telefon, String email, String fileName, byte[] file) {
            this.body = body;
            this.telefon = telefon;
            this.email = email;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private static final List<Message> MESSAGES = new ArrayList<Message>();

    /** The messages received so far. */
    public static synchronized List<Message> messages() {
        return new ArrayList<Message>(MESSAGES);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())
                || type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            StandIns.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        Map<String, Part> parts = parse(StandIns.body(exchange), boundary);
        String body = text(parts.get("body"));
        if (body == null || body.trim().isEmpty()) {
            StandIns.send(exchange, 400, "text/plain", "body missing");
            return;
        }
        Part file = parts.get("file");
        Message message = new Message(body, text(parts.get("telefon")), text(parts.get("email")),
                file == null ? null : file.fileName, file == null ? null : file.data);
        int number;
        synchronized (ReporterMail.class) {
            MESSAGES.add(message);
            number = MESSAGES.size();
        }
        store(message, number);
        StandIns.send(exchange, 200, "application/json; charset=utf-8", "true");
    }

    private static void store(Message message, int number) throws IOException {
        File folder = new File(System.getProperty("standins.mail",
                new File(new File(System.getProperty("standins.keystore", "target/standins.jks")).getParentFile(),
                        "reporter-mail").getPath()), System.currentTimeMillis() + "-" + number);
        if (!folder.mkdirs()) {
            return;
        }
        String text = "email: " + message.email + "\ntelefon: " + message.telefon + "\n\n" + message.body + "\n";
        Files.write(new File(folder, "message.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (message.file != null) {
            String name = message.fileName == null ? "photo" : new File(message.fileName).getName();
            Files.write(new File(folder, name).toPath(), message.file);
        }
    }

    private static class Part {
        String fileName;
        byte[] data;
    }

    private static String text(Part part) {
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart body by their names. */
    private static Map<String, Part> parse(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            Part part = new Part();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headersEnd + 4, Math.max(0, dataEnd - headersEnd - 4));
            part.data = data.toByteArray();
            String name = null;
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    name = attribute(header, "name");
                    part.fileName = attribute(header, "filename");
                }
            }
            if (name != null) {
                parts.put(name, part);
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String item : header.split(";")) {
            String trimmed = item.trim();
            if (trimmed.startsWith(name + "=")) {
                return trimmed.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
