/*
 * Stand-in for two servers of the app's maker that cannot be reached here:
 *  - the suggestion/version API at /mobileAPI/index.php (used by app.utils.SuggestionClient), and
 *  - the password-recovery mailer at /verify/forgetpassword.php (used by kk.obvenex.PasswordRecoveryTask).
 * It is not the maker's code; it only answers in the shapes the app reads. It listens on 127.0.0.1 only.
 *
 * Run:  java stubs/server/StandInServer.java [port] [dataDir]     (defaults: 8089, <tmp>/standin)
 * Point the app at it with -Dlocker.server=http://127.0.0.1:<port>  (see app.utils.AppLog.serverUrl).
 *
 * Data: suggestions.json (a JSON array of {Title, Description, Link, ImgPath, Notification}) and version.txt
 * are read, on every request, from dataDir if present there, else from stubs/server/ (relative to the working
 * directory). The mailer writes each mail it would send to dataDir/outbox/<time>-<n>.eml and prints it to stdout.
 * Only JDK classes are used.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class StandInServer {

    public static final String API_PATH = "/mobileAPI/index.php";
    public static final String MAILER_PATH = "/verify/forgetpassword.php";
    /** Where the checked-in data files live, relative to the project root. */
    public static final File DEFAULT_DATA = new File("stubs/server");

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[] KEYS = {"Title", "Description", "Link", "ImgPath", "Notification"};

    private final HttpServer server;
    private final File dataDir;
    private final AtomicInteger mailCount = new AtomicInteger();

    private StandInServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1:port (0 = any free port); dataDir is created if missing. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final StandInServer s = new StandInServer(http, dataDir);
        http.createContext(API_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex, true);
            }
        });
        http.createContext(MAILER_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex, false);
            }
        });
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL to give to -Dlocker.server, e.g. http://127.0.0.1:8089 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = args.length > 1 ? new File(args[1]) : new File(System.getProperty("java.io.tmpdir"), "standin");
        StandInServer s = start(port, dir);
        System.out.println("Stand-in server on " + s.baseUrl() + " (" + API_PATH + ", " + MAILER_PATH
                + "), data dir " + dir.getAbsolutePath());
    }

    // ---- request handling ----

    private void serve(HttpExchange ex, boolean api) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equals(api ? API_PATH : MAILER_PATH)) {
                reply(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not Found");
                return;
            }
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            if (api) {
                reply(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", api(form));
            } else {
                reply(ex, HttpURLConnection.HTTP_OK, "text/html; charset=utf-8", mail(form));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", "Internal Server Error");
        }
    }

    private String api(Map<String, String> form) {
        String method = form.get("Method");
        if ("AppVersion".equals(method)) {
            String version = readData("version.txt");
            if (version == null || !version.trim().matches("\\d+")) {
                return "{\"Output\":{\"Result\":{\"Status\":\"failure\",\"Message\":\"No version\"}}}";
            }
            return "{\"Output\":{\"Result\":{\"Status\":\"success\",\"Version\":" + quote(version.trim()) + "}}}";
        }
        if ("Suggestion".equals(method)) {
            String appName = form.get("AppName");
            if (!"applications".equals(appName) && !"application_others".equals(appName)) {
                return failure("Unknown AppName");
            }
            String text = readData("suggestions.json");
            if (text == null) {
                return failure("No suggestions");
            }
            List<Map<String, String>> entries;
            try {
                entries = new JsonReader(text).readArray();
            } catch (IllegalArgumentException e) {
                System.err.println("suggestions.json: " + e.getMessage());
                return failure("Bad suggestions data");
            }
            StringBuilder sb = new StringBuilder("{\"output\":{\"Result\":{\"status\":\"success\"},\"Suggestion\":[");
            for (int i = 0; i < entries.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('{');
                for (int k = 0; k < KEYS.length; k++) {
                    if (k > 0) sb.append(',');
                    String v = entries.get(i).get(KEYS[k]);
                    if (v == null) v = KEYS[k].equals("Notification") ? "0" : "";
                    sb.append(quote(KEYS[k])).append(':').append(quote(v));
                }
                sb.append('}');
            }
            return sb.append("]}}").toString();
        }
        return failure("Unknown method");
    }

    private static String failure(String message) {
        return "{\"output\":{\"Result\":{\"status\":\"failure\",\"Message\":" + quote(message) + "}}}";
    }

    private String mail(Map<String, String> form) throws IOException {
        String email = form.get("email");
        String passcode = form.get("passcode");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return "Mailer Error: Invalid address: " + oneLine(email == null ? "" : email);
        }
        if (passcode == null || passcode.isEmpty()) {
            return "Mailer Error: Message body empty";
        }
        String name = form.get("name") == null || form.get("name").isEmpty() ? "user" : oneLine(form.get("name"));
        String app = form.get("appname") == null || form.get("appname").isEmpty() ? "the app" : oneLine(form.get("appname"));
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String mail = "To: " + oneLine(email.trim()) + "\r\n"
                + "From: no-reply@stand-in.invalid\r\n"
                + "Subject: " + app + " - password recovery\r\n"
                + "Date: " + rfc.format(new Date()) + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "\r\n"
                + "Hello " + name + ",\r\n"
                + "\r\n"
                + "You asked to recover your " + app + " passcode.\r\n"
                + "Your passcode is: " + passcode + "\r\n";
        File outbox = new File(dataDir, "outbox");
        outbox.mkdirs();
        File file = new File(outbox, System.currentTimeMillis() + "-" + mailCount.incrementAndGet() + ".eml");
        Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        System.out.println("---- mail written to " + file.getPath() + " ----");
        System.out.print(mail.replace("\r\n", "\n"));
        System.out.println("----");
        return "Message has been sent";
    }

    // ---- helpers ----

    private String readData(String name) {
        File f = new File(dataDir, name);
        if (!f.isFile()) f = new File(DEFAULT_DATA, name);
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Cannot read " + name + " from " + dataDir + " or " + DEFAULT_DATA.getAbsolutePath());
            return null;
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return map;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a malformed %-escape: skip that field, as PHP would leave it unusable
            }
        }
        return map;
    }

    private static String oneLine(String s) {
        return s.replaceAll("[\\r\\n]+", " ");
    }

    /** A JSON string literal; non-ASCII is written as \\uXXXX so the reply is plain ASCII on one line. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Reads just what suggestions.json holds: an array of flat objects with string (or number/bool/null) values. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        List<Map<String, String>> readArray() {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            expect('[');
            if (peek() == ']') {
                i++;
            } else {
                do {
                    list.add(readObject());
                } while (comma(']'));
            }
            if (peek() != 0) throw error("trailing text");
            return list;
        }

        private Map<String, String> readObject() {
            Map<String, String> map = new LinkedHashMap<String, String>();
            expect('{');
            if (peek() == '}') {
                i++;
                return map;
            }
            do {
                String key = readString();
                expect(':');
                map.put(key, readValue());
            } while (comma('}'));
            return map;
        }

        private String readValue() {
            char c = peek();
            if (c == '"') return readString();
            int start = i;
            while (i < s.length() && "-+.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return "";
            if (word.equals("true") || word.equals("false") || word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) return word;
            throw error("expected a string, number, true, false or null");
        }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        /** After an item: true on ',', false on the closing char, else an error. */
        private boolean comma(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw error("expected ',' or '" + close + "'");
        }

        private void expect(char c) {
            if (peek() != c) throw error("expected '" + c + "'");
            i++;
        }

        /** Skips white space; 0 at the end. */
        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at offset " + i);
        }
    }
}
