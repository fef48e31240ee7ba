// A small working replacement for the gallery server behind http://gallery.example/ragegallery/,
// which can't be had here. JDK only; the app reaches it through the JVM's standard proxy settings
// (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the app's URLs stay as they are.
// Its data is entries.tsv beside it (name, message, rating, picked; in id order) with the
// pictures in good/; votes change the ratings it holds while it runs.
package gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryServer {
    static final int PAGE = 10;

    public static class Entry {
        public final String name, message;
        public int rating;
        final boolean picked;

        Entry(String line) {
            String[] f = line.split("\t");
            name = f[0];
            message = f[1];
            rating = Integer.parseInt(f[2]);
            picked = f[3].equals("1");
        }
    }

    public final List<Entry> entries = new ArrayList<Entry>();
    private final File dir;
    private final HttpServer server;

    /** Serves the data in dir on 127.0.0.1:port (0 picks a free port). */
    public GalleryServer(File dir, int port) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "entries.tsv").toPath()))
            if (!line.isEmpty())
                entries.add(new Entry(line));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ragegallery/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points this JVM's HTTP requests at the server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public synchronized Entry find(String name) {
        for (Entry e : entries)
            if (e.name.equals(name))
                return e;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/ragegallery/good/") && path.endsWith(".jpg")) {
            File f = new File(new File(dir, "good"), new File(path).getName());
            if (f.isFile())
                send(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
            else
                send(ex, 404, "text/plain", "not found".getBytes());
        } else if (path.equals("/ragegallery/index4.php")) {
            String body;
            if (q.containsKey("vote"))
                body = vote(q.get("vote"), q.get("way"));
            else
                body = json(list(q));
            send(ex, 200, "application/json", (body + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ragegallery/index.php")) {
            send(ex, 200, "text/html", html(list(q)).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private synchronized String vote(String name, String way) {
        Entry e = find(name);
        if (e == null || !("u".equals(way) || "d".equals(way)))
            return "\"ERROR\"";
        e.rating += way.equals("u") ? 1 : -1;
        return "\"OK\"";
    }

    /** The entries that a check= or an order= and o= ask for. */
    private synchronized List<Entry> list(Map<String, String> q) {
        List<Entry> out = new ArrayList<Entry>();
        if (q.containsKey("check")) {
            for (String name : q.get("check").split(","))
                if (find(name) != null)
                    out.add(find(name));
            return out;
        }
        String order = q.containsKey("order") ? q.get("order") : "id";
        for (Entry e : entries)
            if (!order.equals("pick") || e.picked)
                out.add(e);
        if (order.equals("top"))
            out.sort(Comparator.comparingInt((Entry e) -> -e.rating));
        else if (order.equals("bottom"))
            out.sort(Comparator.comparingInt((Entry e) -> e.rating));
        else if (order.equals("random"))
            Collections.shuffle(out);
        else
            Collections.reverse(out);
        int from = Math.min(out.size(), q.containsKey("o") ? Integer.parseInt(q.get("o")) : 0);
        return new ArrayList<Entry>(out.subList(from, Math.min(out.size(), from + PAGE)));
    }

    private static String json(List<Entry> list) {
        StringBuilder sb = new StringBuilder("[");
        for (Entry e : list) {
            if (sb.length() > 1)
                sb.append(',');
            sb.append("{\"name\":").append(quote(e.name)).append(",\"message\":").append(quote(e.message))
                    .append(",\"rating\":").append(e.rating).append('}');
        }
        return sb.append(']').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(List<Entry> list) {
        StringBuilder sb = new StringBuilder("<html><body>\n");
        for (Entry e : list)
            sb.append("<div><h3>").append(escape(e.name)).append(" (").append(e.rating).append(")</h3><img src=\"good/")
                    .append(escape(e.name)).append(".jpg\"><p>").append(escape(e.message)).append("</p></div>\n");
        return sb.append("</body></html>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Runs the server alone: java stubs/server/gallery/GalleryServer.java [port]. */
    public static void main(String[] args) throws IOException {
        GalleryServer s = new GalleryServer(new File("stubs/server/gallery"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Gallery server on 127.0.0.1:" + s.port() + " (set http.proxyHost/http.proxyPort to it)");
    }
}
