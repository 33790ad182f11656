// Stand-in for Twitter's OAuth 1.0a sign-in and status-update API (a sign-in service), served by ContentServer under
// /twitter/: request tokens, a sign-in page that hands back a verifier, access tokens, and posted statuses kept in memory.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * oauth/request_token (POST; oauth_callback), oauth/authorize?oauth_token= (the sign-in
 * page; its link goes to the callback with the verifier), oauth/access_token (POST; oauth_token and oauth_verifier),
 * 1.1/statuses/update.json (POST status=, signed with an access token). OAuth parameters come in the Authorization
 * header or the form body. The signatures are not checked.
 */
public class TwitterApi {
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
	final SecureRandom mRandom = new SecureRandom();
	final Map<String, String[]> mRequests = new HashMap<String, String[]>();	// token -> {callback, verifier}
	final Map<String, String> mAccess = new HashMap<String, String>();		// access token -> screen name
	final List<String> mPosted = new ArrayList<String>();

	/** The statuses posted so far, oldest first. */
	public synchronized List<String> posted() {
		return new ArrayList<String>(mPosted);
	}

	synchronized void handle(HttpExchange ex, String path, String method, Map<String, String> q, String body) throws IOException {
		Map<String, String> oauth = ContentServer.query(body);
		oauth.putAll(oauthParams(ex.getRequestHeaders().getFirst("Authorization")));
		if (path.equals("oauth/authorize") && method.equals("GET")) {
			String[] request = mRequests.get(q.get("oauth_token"));
			if (request == null) {
				ContentServer.send(ex, 401, "text/html; charset=UTF-8", "<html><body><p>This sign-in request is unknown or used.</p></body></html>");
				return;
			}
			request[1] = token();
			String back = request[0] + (request[0].contains("?") ? "&" : "?") + "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + request[1];
			ContentServer.send(ex, 200, "text/html; charset=UTF-8", "<html><body><p>Let this app post for you?</p><p><a id=\"allow\" href=\""
					+ ContentServer.esc(back) + "\">Authorize app</a></p></body></html>");
		} else if (!method.equals("POST")) {
			ContentServer.send(ex, 405, "text/plain", "method not allowed\n");
		} else if (path.equals("oauth/request_token") && oauth.get("oauth_consumer_key") != null && oauth.get("oauth_callback") != null) {
			String token = token();
			mRequests.put(token, new String[] {oauth.get("oauth_callback"), null});
			ContentServer.send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
		} else if (path.equals("oauth/access_token")) {
			String[] request = mRequests.get(oauth.get("oauth_token"));
			if (request == null || request[1] == null || !request[1].equals(oauth.get("oauth_verifier"))) {
				ContentServer.send(ex, 401, "text/plain", "Invalid request token or verifier\n");
				return;
			}
			mRequests.remove(oauth.get("oauth_token"));
			String token = token();
			// Every sign-in gets the one fixed screen name, unlike Twitter, which names the
			// account that signed in.
			mAccess.put(token, "prosports_fan");
			ContentServer.send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token() + "&user_id=" + mAccess.size() + "&screen_name=prosports_fan");
		} else if (path.equals("1.1/statuses/update.json")) {
			String user = mAccess.get(oauth.get("oauth_token"));
			String status = oauth.get("status");
			if (user == null) {
				ContentServer.send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			} else if (status == null || status.trim().isEmpty() || status.codePointCount(0, status.length()) > 280) {
				ContentServer.send(ex, 403, "application/json", "{\"errors\":[{\"code\":186,\"message\":\"Status is empty or too long.\"}]}");
			} else {
				// A repeated identical status is kept again here, whereas Twitter refuses
				// duplicates.
				mPosted.add(status);
				int id = mPosted.size();
				ContentServer.send(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"created_at\":\"" + DATE.format(Instant.now())
						+ "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\",\"user\":{\"id\":1,\"screen_name\":\"" + user + "\"}}");
			}
		} else {
			ContentServer.send(ex, 404, "text/plain", "not found\n");
		}
	}

	String token() {
		return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE) + Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
	}

	/** The parameters of an "OAuth k="v", ..." Authorization header, percent-decoded. */
	static Map<String, String> oauthParams(String header) {
		Map<String, String> p = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return p;
	}
}
