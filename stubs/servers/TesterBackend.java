// Replacement for the tester SDK's backend (device/identify, device/login, device/messages and the attachment uploads), on 127.0.0.1.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Knows the applications and their testers from stubs/servers/data/tester/seed.json; hands out
 * session keys on login, keeps each packet's messages per session, and answers upload addresses
 * for the attachments of each issue, which it then accepts and keeps.
 */
public class TesterBackend {

	public static final int DEFAULT_PORT = 18301;
	private static final int MAX_ATTACHMENTS = 5;

	private final HttpServer server;
	private final int port;
	private final JsonObject seed;
	private final Map<String, JsonObject> sessions = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());
	private final List<JsonObject> packets = Collections.synchronizedList(new ArrayList<JsonObject>());
	private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final Map<String, String> issues = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private TesterBackend(int port) throws IOException {
		this.port = port;
		seed = JsonParser.parseString(ContentServer.read(new File("stubs/servers/data/tester/seed.json"))).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static TesterBackend start(int port) throws IOException {
		TesterBackend backend = new TesterBackend(port);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Tester backend on http://127.0.0.1:" + (args.length > 0 ? args[0] : DEFAULT_PORT) + "/");
	}

	/** The application's record (testers, permissions, configuration, test_cycles, blocked_versions, update); changes count from the next request. */
	public JsonObject application(String key) {
		return seed.getAsJsonObject("applications").getAsJsonObject(key);
	}

	/** Each session handed out: its key mapped to the login request with the tester's "email". */
	public Map<String, JsonObject> sessions() {
		return sessions;
	}

	/** Each messages request as received, in order. */
	public List<JsonObject> packets() {
		return packets;
	}

	/** The uploaded attachments, as "issue id/file name" mapped to the bytes. */
	public Map<String, byte[]> files() {
		return files;
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		JsonObject answer;
		try {
			if (path.startsWith("/upload/")) {
				upload(ex, path, body);
				return;
			}
			JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			if (path.equals("/device/identify")) {
				answer = identify(req);
			} else if (path.equals("/device/login")) {
				answer = login(req, credentials(ex));
			} else if (path.equals("/device/messages")) {
				answer = messages(req);
			} else {
				reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
		} catch (RuntimeException e) {
			answer = status("BAD_REQUEST");
		}
		reply(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JsonObject identify(JsonObject req) {
		JsonObject app = application(req.get("application_key").getAsString());
		if (app == null) {
			return status("BAD_APPLICATION");
		}
		JsonArray users = new JsonArray();
		for (JsonElement t : app.getAsJsonArray("testers")) {
			JsonObject user = new JsonObject();
			user.add("name", t.getAsJsonObject().get("name"));
			user.add("email", t.getAsJsonObject().get("email"));
			users.add(user);
		}
		JsonObject answer = status("OK");
		answer.add("users", users);
		return answer;
	}

	/**
	 * The anonymous tester is let in; a known tester with a matching password, or with none (picked
	 * from the identify list), is let in; anything else is BAD_CREDENTIALS.
	 */
	private JsonObject login(JsonObject req, String[] credentials) {
		JsonObject app = application(req.get("application_key").getAsString());
		if (app == null) {
			return status("BAD_APPLICATION");
		}
		String email = credentials == null ? null : credentials[0];
		if (email == null || !(email.equals(seed.get("anonymous_email").getAsString())
				|| isTester(app, email, credentials[1]))) {
			return status("BAD_CREDENTIALS");
		}
		int version = req.getAsJsonObject("application_version").get("number").getAsInt();
		JsonObject bootstrap = new JsonObject();
		boolean blocked = app.has("blocked_versions") && app.getAsJsonArray("blocked_versions").contains(req.getAsJsonObject("application_version").get("number"));
		bootstrap.addProperty("permissions", blocked ? "NONE" : app.get("permissions").getAsString());
		bootstrap.add("configuration", app.get("configuration"));
		if (app.has("update") && app.getAsJsonObject("update").getAsJsonObject("current_version").get("number").getAsInt() > version) {
			bootstrap.add("update", app.get("update"));
		}
		String key = "S-" + UUID.randomUUID();
		JsonObject session = req.deepCopy();
		session.addProperty("email", email);
		sessions.put(key, session);
		JsonObject answer = status("OK");
		answer.addProperty("session_key", key);
		answer.add("bootstrap", bootstrap);
		answer.add("ut_test_cycles", app.has("test_cycles") ? app.get("test_cycles") : new JsonArray());
		return answer;
	}

	private static boolean isTester(JsonObject app, String email, String password) {
		for (JsonElement t : app.getAsJsonArray("testers")) {
			JsonObject tester = t.getAsJsonObject();
			if (tester.get("email").getAsString().equals(email)) {
				return password.isEmpty() || tester.get("password").getAsString().equals(password);
			}
		}
		return false;
	}

	/** Keeps the packet; each issue with an id gets upload addresses for its screenshots and overlays. */
	private JsonObject messages(JsonObject req) {
		String key = req.get("session_key").getAsString();
		JsonObject uploadUrls = new JsonObject();
		JsonObject overlayUrls = new JsonObject();
		for (JsonElement m : req.getAsJsonArray("messages")) {
			JsonObject msg = m.getAsJsonObject();
			JsonObject data = msg.getAsJsonObject("data");
			if ("ISSUE".equals(msg.get("group").getAsString()) && data.has("issue_id")) {
				String id = data.get("issue_id").getAsString();
				issues.put(id, key);
				uploadUrls.add(id, urls(id, "screenshot"));
				overlayUrls.add(id, urls(id, "overlay"));
			}
		}
		packets.add(req);
		JsonObject answer = status("OK");
		answer.add("upload_urls", uploadUrls);
		answer.add("overlay_urls", overlayUrls);
		return answer;
	}

	private JsonArray urls(String id, String kind) {
		JsonArray urls = new JsonArray();
		for (int i = 0; i < MAX_ATTACHMENTS; i++) {
			urls.add("http://127.0.0.1:" + port + "/upload/" + id + "/" + kind + "/" + i);
		}
		return urls;
	}

	/** A multipart/form-data POST of one file, to an address handed out for a known issue. */
	private void upload(HttpExchange ex, String path, byte[] body) throws IOException {
		String[] parts = path.split("/");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
		if (parts.length != 5 || !issues.containsKey(parts[2]) || !boundary.find()) {
			reply(ex, 404, "unknown upload".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int headEnd = text.indexOf("\r\n\r\n");
		int end = text.indexOf("\r\n--" + boundary.group(1), headEnd);
		Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(0, Math.max(headEnd, 0)));
		if (headEnd < 0 || end < 0 || !name.find()) {
			reply(ex, 400, "bad multipart".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] content = new byte[end - headEnd - 4];
		System.arraycopy(body, headEnd + 4, content, 0, content.length);
		files.put(parts[2] + "/" + name.group(1), content);
		reply(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static String[] credentials(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
	}

	private static JsonObject status(String status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return o;
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
