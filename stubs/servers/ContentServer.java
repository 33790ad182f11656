// Replacement for the app's content server (news feeds, gallery XML, contest, next game, web pages, twitter proxy,
// push-token API, time server), its video service and the URL shortener: a small local server on 127.0.0.1 that
// serves its own data from stubs/servers/data/content.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, under http://127.0.0.1:&lt;port&gt;/:
 * feeds/{articles,blogs,galleries}.xml (RSS, newest first, with Last-Modified and If-Modified-Since),
 * code/gallery-xml/?galleryid=N, contest/rss.xml, contest/page.html, nextgame, pages/&lt;name&gt;.html,
 * twitter/home_timeline.php and twitter/user_profile.php (?screen_name=), push/posttoken (POST),
 * push/gettokenstatus (GET with a JSON body), push/settokenstatus (PUT), time/timecheck2.php and img/&lt;file&gt;,
 * story/&lt;guid&gt;.html (an item's article page), templates/articleAppFeedTESTStage?wss=&amp;guid= (that item as a feed),
 * video/&lt;vid&gt;.mp4, and, as the URL shortener, shorten?url= (a short address, one per long one) and s/&lt;n&gt; (its redirect).
 * "${base}" in the data files becomes the address the request came to.
 */
public class ContentServer {
	public static final int DEFAULT_PORT = 18302;
	static final long GAME_MILLIS = 3 * 3600 * 1000L;
	static final String[] FEEDS = {"articles", "blogs", "galleries"};
	static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter RSS_DATE = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);

	final HttpServer mServer;
	final File mData = new File(System.getProperty("content.data", "stubs/servers/data/content"));
	final Map<String, String> mFeeds = new HashMap<String, String>();
	final Map<String, Long> mModified = new HashMap<String, Long>();
	final List<String[]> mGames = new ArrayList<String[]>();		// {start ISO instant, opponent}
	final Map<String, Boolean> mTokens = new HashMap<String, Boolean>();
	final List<String> mShortened = new ArrayList<String>();	// the long addresses; s/<index + 1> leads to each
	int mAdded;
	public final TwitterApi twitter = new TwitterApi();

	ContentServer(int port) throws IOException {
		for (String name : FEEDS) {
			File f = new File(mData, "feeds/" + name + ".xml");
			mFeeds.put(name, read(f));
			mModified.put(name, f.lastModified() / 1000 * 1000);
		}
		for (String line : read(new File(mData, "schedule.txt")).split("\n")) {
			if (!line.startsWith("#") && line.trim().length() > 0) {
				mGames.add(line.trim().split(" ", 2));
			}
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static ContentServer start(int port) {
		try {
			return new ContentServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("ContentServer on http://127.0.0.1:" + port + "/");
	}

	/** Puts a new item at the head of a feed ("articles", "blogs" or "galleries") and moves its Last-Modified on. */
	public synchronized void addItem(String feed, String title, String body) {
		String xml = mFeeds.get(feed);
		int at = xml.indexOf("</title>", xml.indexOf("<channel>")) + "</title>".length();
		long now = Instant.now().toEpochMilli();
		String item = "\n <item>\n  <guid>" + (9000 + ++mAdded) + "</guid>\n  <title>" + esc(title) + "</title>\n"
				+ "  <description>" + esc(title) + "</description>\n  <body><![CDATA[<p>" + body + "</p>]]></body>\n"
				+ "  <author>By Staff</author>\n  <imageUrl>${base}img/a1.png</imageUrl>\n  <thumbnail>${base}img/a1.png</thumbnail>\n"
				+ "  <link>${base}story/" + (9000 + mAdded) + ".html</link>\n  <pubDate>" + RSS_DATE.format(Instant.ofEpochMilli(now)) + "</pubDate>\n </item>";
		mFeeds.put(feed, xml.substring(0, at) + item + xml.substring(at));
		mModified.put(feed, Math.max(now / 1000 * 1000, mModified.get(feed) + 1000));
	}

	/** Adds a game that starts now, so the next-game check answers that a game is on. */
	public synchronized void startGame(String opponent) {
		mGames.add(new String[] {Instant.now().toString(), opponent});
	}

	/** The on/off state stored for a device token, or null when the token was never posted. */
	public synchronized Boolean tokenState(String token) {
		return mTokens.get(token);
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + mServer.getAddress().getPort()) + "/";
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/push/")) {
				push(ex, path.substring(6), method, body);
			} else if (path.startsWith("/twitter/oauth/") || path.startsWith("/twitter/1.1/")) {
				twitter.handle(ex, path.substring(9), method, q, body);
			} else if (!method.equals("GET") && !method.equals("HEAD")) {
				send(ex, 405, "text/plain", "method not allowed\n");
			} else if (path.matches("/feeds/\\w+\\.xml") && mFeeds.containsKey(path.substring(7, path.length() - 4))) {
				feed(ex, path.substring(7, path.length() - 4), base);
			} else if (path.equals("/code/gallery-xml/") || path.equals("/code/gallery-xml")) {
				gallery(ex, q.get("galleryid"), base);
			} else if (path.equals("/contest/page.html") && "true".equals(q.get("responded"))) {
				file(ex, "contest/thanks.html", base);
			} else if (path.equals("/nextgame")) {
				send(ex, 200, "text/plain", nextGame() + "\n");
			} else if (path.equals("/time/timecheck2.php")) {
				send(ex, 200, "text/plain", Instant.now().toEpochMilli() + "\n");
			} else if (path.equals("/twitter/home_timeline.php") || path.equals("/twitter/user_profile.php")) {
				String name = q.getOrDefault("screen_name", "").toLowerCase(Locale.US);
				String kind = path.contains("timeline") ? "-timeline.json" : "-profile.json";
				file(ex, name.matches("\\w+") ? "twitter/" + name + kind : "-", base);
			} else if (path.matches("/story/\\d+\\.html") && item(path.substring(7, path.length() - 5)) != null) {
				story(ex, item(path.substring(7, path.length() - 5)), base);
			} else if (path.equals("/templates/articleAppFeedTESTStage") && item(q.getOrDefault("guid", "")) != null) {
				send(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n <title>Article</title>\n "
						+ item(q.get("guid")) + "\n</channel></rss>\n").replace("${base}", base));
			} else if (path.equals("/shorten") && q.getOrDefault("url", "").length() > 0) {
				send(ex, 200, "text/plain", base + "s/" + shorten(q.get("url")) + "\n");
			} else if (path.matches("/s/[1-9]\\d{0,8}") && longUrl(Integer.parseInt(path.substring(3))) != null) {
				ex.getResponseHeaders().set("Location", longUrl(Integer.parseInt(path.substring(3))));
				send(ex, 302, "text/plain", "moved\n");
			} else if (path.matches("/(contest|pages|img|video)/[\\w.-]+") && !path.contains("..")) {
				file(ex, path.substring(1), base);
			} else {
				send(ex, 404, "text/plain", "not found\n");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e + "\n");
		} finally {
			ex.close();
		}
	}

	void feed(HttpExchange ex, String name, String base) throws IOException {
		String xml;
		long modified;
		synchronized (this) {
			xml = mFeeds.get(name);
			modified = mModified.get(name);
		}
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (ZonedDateTime.parse(since, HTTP_DATE).toInstant().toEpochMilli() >= modified) {
					send(ex, 304, null, null);
					return;
				}
			} catch (RuntimeException e) {
				// an unreadable date asks for the whole feed
			}
		}
		send(ex, 200, "text/xml; charset=UTF-8", xml.replace("${base}", base));
	}

	/** Builds the gallery XML from galleries.txt: one photo element a line, the image address in its name attribute. */
	void gallery(HttpExchange ex, String id, String base) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : read(new File(mData, "galleries.txt")).split("\n")) {
			String[] f = line.split(" ", 3);
			if (f.length == 3 && f[0].equals(id)) {
				sb.append(" <photo name=\"").append(base).append("img/").append(esc(f[1])).append("\"><caption>")
						.append(esc(f[2].trim())).append("</caption></photo>\n");
			}
		}
		if (sb.length() == 0) {
			send(ex, 404, "text/plain", "no gallery " + id + "\n");
		} else {
			send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gallery id=\"" + esc(id) + "\">\n" + sb + "</gallery>\n");
		}
	}

	/** "gametime ..." while a game of the schedule is on (three hours from its start), else "nextgame ..." with the next one. */
	synchronized String nextGame() {
		Instant now = Instant.now();
		String[] next = null;
		for (String[] g : mGames) {
			Instant start = Instant.parse(g[0]);
			if (!start.isAfter(now) && now.isBefore(start.plusMillis(GAME_MILLIS))) {
				return "gametime " + g[0] + " " + g[1];
			}
			if (start.isAfter(now) && (next == null || start.isBefore(Instant.parse(next[0])))) {
				next = g;
			}
		}
		return next == null ? "nextgame none" : "nextgame " + next[0] + " " + next[1];
	}

	/** The number of the long address's short one, the same each time it is asked. */
	synchronized int shorten(String url) {
		if (!mShortened.contains(url)) {
			mShortened.add(url);
		}
		return mShortened.indexOf(url) + 1;
	}

	/** The long address of short number n, or null. */
	synchronized String longUrl(int n) {
		return n <= mShortened.size() ? mShortened.get(n - 1) : null;
	}

	/** The item of the feeds whose guid is the given one, or null. */
	synchronized String item(String guid) {
		for (String xml : mFeeds.values()) {
			for (String item : xml.split("(?=<item>)")) {
				if (item.contains("<guid>" + guid + "</guid>")) {
					return item.substring(0, item.indexOf("</item>") + "</item>".length());
				}
			}
		}
		return null;
	}

	/** An item's article page: its headline and body, and its guid in the contentid meta tag. */
	void story(HttpExchange ex, String item, String base) throws IOException {
		String title = tag(item, "title"), body = tag(item, "body").replace("<![CDATA[", "").replace("]]>", "");
		send(ex, 200, "text/html; charset=UTF-8", ("<html><head><meta name=\"contentid\" content=\"" + tag(item, "guid") + "\">\n<title>"
				+ title + "</title></head>\n<body><h1>" + title + "</h1>\n" + body + "</body></html>\n").replace("${base}", base));
	}

	static String tag(String xml, String name) {
		int start = xml.indexOf("<" + name + ">") + name.length() + 2;
		return start < name.length() + 2 ? "" : xml.substring(start, xml.indexOf("</" + name + ">", start));
	}

	void push(HttpExchange ex, String action, String method, String body) throws IOException {
		String token = field(body, "deviceToken");
		Boolean state = null;
		synchronized (this) {
			if (action.equals("posttoken") && method.equals("POST") && token != null) {
				mTokens.putIfAbsent(token, true);
				state = mTokens.get(token);
			} else if (action.equals("gettokenstatus") && method.equals("GET") && token != null) {
				state = mTokens.get(token);
			} else if (action.equals("settokenstatus") && method.equals("PUT") && token != null && field(body, "deviceSwitch") != null) {
				state = mTokens.containsKey(token) ? Boolean.valueOf(field(body, "deviceSwitch")) : null;
				if (state != null) {
					mTokens.put(token, state);
				}
			} else {
				send(ex, 400, "application/json", "{\"error\":\"bad request\"}");
				return;
			}
		}
		if (state == null) {
			send(ex, 404, "application/json", "{\"error\":\"unknown token\"}");
		} else {
			send(ex, 200, "application/json", "{\"data\":" + state + "}");
		}
	}

	void file(HttpExchange ex, String name, String base) throws IOException {
		File f = new File(mData, name);
		if (!f.isFile()) {
			send(ex, 404, "text/plain", "not found\n");
			return;
		}
		if (name.endsWith(".png") || name.endsWith(".mp4")) {
			ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "video/mp4");
			send(ex, 200, Files.readAllBytes(f.toPath()));
			return;
		}
		String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "text/xml; charset=UTF-8" : "text/html; charset=UTF-8";
		send(ex, 200, type, read(f).replace("${base}", base));
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		send(ex, code, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, byte[] b) throws IOException {
		boolean empty = code == 304 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, empty ? -1 : b.length);
		if (!empty) {
			ex.getResponseBody().write(b);
		}
	}

	/** The value of a string or boolean member of a flat JSON object, unescaped; null when absent. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false))").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
