// Replacement for the recommendations server of the OBSDK (com.fentario.OBSDK) and its IronDome storage: picks
// recommendations from its own documents for the article, widget and page asked about, records clicks, serves redirects and thumbnails.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Paths:
 * <ul>
 * <li>GET /recommendations?url=&lt;article&gt;&amp;widgetId=&lt;w&gt;&amp;idx=&lt;page&gt;&amp;apv=&lt;bool&gt;: {"response":{"settings":{"apv"},"documents":[...]}};
 * an empty list for an article on a site it does not serve or a page past the end; 400 with the wrapped error for a missing url or widget.</li>
 * <li>GET /irondome/&lt;fbk&gt;_&lt;w&gt;_&lt;page&gt;: the same answer, the article known by its key (hex MD5 of its URL).</li>
 * <li>GET /click?doc=&amp;widgetId=&amp;url=: records a click; GET /clicks lists them, one a line.</li>
 * <li>GET /redirect?doc=: a page that sends the reader to the document; GET /img/&lt;file&gt;: thumbnails.</li>
 * </ul>
 * A visitor without the "obuid" cookie gets one; clicks record it.
 */
public class RecommendationsServer {

    public static final int PORT = 18303;
    static final File DATA = new File("stubs/servers/data/recommendations");

    private final HttpServer server;
    private final JsonObject data;
    private final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger visitors = new AtomicInteger();

    private RecommendationsServer(int port) throws IOException {
        // Same-source documents are articles of the content server, at the app's own setting.
        String seed = ContentServer.read(new File(DATA, "documents.json"));
        data = JsonParser.parseString(seed.replace("${content}", System.getProperty("prosports.server", "http://127.0.0.1:18302/"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (RuntimeException e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public static RecommendationsServer start(int port) throws IOException {
        return new RecommendationsServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Recommendations server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = ContentServer.query(ex.getRequestURI().getRawQuery());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        String uid = visitor(ex);
        if (path.equals("/recommendations")) {
            String url = q.get("url"), widgetId = q.get("widgetId");
            if (url == null || url.isEmpty() || widgetId == null || widgetId.isEmpty()) {
                String error = "{\"response\":{\"status\":{\"id\":400,\"content\":\"" + (url == null || url.isEmpty() ? "url" : "widgetId") + " missing\"}}}";
                send(ex, 400, "text/javascript", ("outbrain.returnedError(" + error + ")").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String site = URI.create(url).getHost();
            boolean served = false;
            for (JsonElement s : data.getAsJsonArray("sites")) served |= s.getAsString().equals(site);
            int idx = q.containsKey("idx") ? Integer.parseInt(q.get("idx")) : 0;
            sendJson(ex, answer(served ? url : null, url, widgetId, idx, "true".equals(q.get("apv")), host));
        } else if (path.startsWith("/irondome/")) {
            String key = path.substring("/irondome/".length());
            int first = key.indexOf('_'), last = key.lastIndexOf('_');
            if (first < 0 || first == last) {
                send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String fbk = key.substring(0, first);
            String article = null;
            for (JsonElement d : data.getAsJsonArray("documents")) {
                String target = d.getAsJsonObject().get("target").getAsString();
                if (md5(target).equals(fbk)) article = target;
            }
            sendJson(ex, answer(fbk, article, key.substring(first + 1, last), Integer.parseInt(key.substring(last + 1)), false, host));
        } else if (path.equals("/click") && document(q.get("doc")) != null) {
            clicks.add("doc=" + q.get("doc") + " widgetId=" + q.get("widgetId") + " url=" + q.get("url") + " obuid=" + uid);
            send(ex, 204, null, null);
        } else if (path.equals("/clicks")) {
            StringBuilder b = new StringBuilder();
            synchronized (clicks) {
                for (String c : clicks) b.append(c).append('\n');
            }
            send(ex, 200, "text/plain", b.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/redirect") && document(q.get("doc")) != null) {
            String target = document(q.get("doc")).get("target").getAsString();
            String page = "<html><head><script>window.location.replace('" + target + "');</script></head>"
                    + "<body><a href='" + target + "'>" + target + "</a></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/") && new File(DATA, path).isFile() && !path.contains("..")) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(DATA, path).toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * One page of recommendations for an article: every document but the article itself, in an order of its own for each
     * article and widget. seed is null when the server has nothing for the article. apv tells whether the page view has
     * shown paid documents, this page or an earlier one.
     */
    private JsonObject answer(final String seed, String article, final String widgetId, int idx, boolean apv, String host) {
        List<JsonObject> candidates = new ArrayList<JsonObject>();
        if (seed != null) {
            for (JsonElement d : data.getAsJsonArray("documents")) {
                if (!d.getAsJsonObject().get("target").getAsString().equals(article)) candidates.add(d.getAsJsonObject());
            }
        }
        Collections.sort(candidates, Comparator.comparing((JsonObject d) -> md5(seed + "|" + widgetId + "|" + d.get("id").getAsString())));
        int perPage = data.get("perPage").getAsInt();
        JsonArray documents = new JsonArray();
        for (JsonObject d : candidates.subList(Math.min(idx * perPage, candidates.size()), Math.min((idx + 1) * perPage, candidates.size()))) {
            String id = d.get("id").getAsString();
            boolean paid = d.get("paid").getAsBoolean();
            apv |= paid;
            JsonObject doc = new JsonObject();
            doc.addProperty("url", host + "/redirect?doc=" + id);
            doc.addProperty("content", d.get("title").getAsString());
            doc.addProperty("source_name", d.get("source").getAsString());
            doc.addProperty("paid", paid);
            doc.addProperty("same_source", !paid);
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", host + "/img/" + d.get("image").getAsString());
            doc.add("thumbnail", thumbnail);
            doc.addProperty("click_url", host + "/click?doc=" + id + "&widgetId=" + encode(widgetId) + "&url=" + encode(article == null ? seed : article));
            documents.add(doc);
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("apv", apv);
        JsonObject response = new JsonObject();
        response.add("settings", settings);
        response.add("documents", documents);
        JsonObject body = new JsonObject();
        body.add("response", response);
        return body;
    }

    private JsonObject document(String id) {
        for (JsonElement d : data.getAsJsonArray("documents")) {
            if (d.getAsJsonObject().get("id").getAsString().equals(id)) return d.getAsJsonObject();
        }
        return null;
    }

    private String visitor(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith("obuid=")) return c.substring(6);
            }
        }
        String uid = "v" + visitors.incrementAndGet();
        ex.getResponseHeaders().add("Set-Cookie", "obuid=" + uid + "; Path=/");
        return uid;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
