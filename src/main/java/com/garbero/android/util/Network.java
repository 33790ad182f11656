package com.garbero.android.util;

import android.net.Uri;
import android.util.Pair;

import com.garbero.android.common.Tree;
import com.garbero.android.logic.ClientConfig;

import it.sauronsoftware.base64.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The utility class for HTTP networking.
 */
public final class Network {
    /**
     * The tag of this class.
     */
    private static final String TAG = Network.class.getSimpleName();

    /**
     * The encoding used in requests.
     */
    private static final String ENCODING = "UTF-8";
    /**
     * The list of mime types for files of different types.
     */
    private static Map<String, String> TYPES = null;

    static {
        // Keys carry the leading dot because they are matched against the output of
        // Files.getExtension, which includes it.
        if (TYPES == null) {
            final Map<String, String> types = new HashMap<String, String>();
            types.put(".png", "image/png");
            types.put(".jpg", "image/jpeg");
            types.put(".gif", "image/gif");
            TYPES = types;
        }
    }

    private Network() {
    }

    private static String getURL(String target) {
        // One leading slash is stripped from target and the rest is appended directly, so the
        // server URL must end with a slash: "host/" and "/api" give "host/api".
        return new StringBuilder().append(ClientConfig.get().getServerUrl()).append(target.startsWith("/") ? target.substring(1) : target).toString();
    }

    public static Uri getUri(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = new StringBuilder("http://").append(url).toString();
        }
        return Uri.parse(url);
    }

    /**
     * Sends JSON-ified {@link Tree} as a POST request to Garbero server.
     *
     * @param target the target of request (server address will be set automatically)
     * @param login the Garbero login
     * @param password the password for account identified with {@code login}
     * @param data the data to send
     * @return the JSON object returned from server, or {@code null} in case of error.
     * @throws IOException error occured while using streams
     */
    public static JSONObject sendRequest(String target, String login, String password, Tree data) throws IOException {
        return sendRequest(target, login, password, data.toMinifiedJSON());
    }

	/**
     * Sends JSON string as a POST request to Garbero server.
     *
     * @param target the target of request (server address will be set automatically)
     * @param login the Garbero login
     * @param password the password for account identified with {@code login}
	 * @param data the data to send as text
     * @return the JSON object returned from server, or {@code null} in case of error.
     * @throws IOException error occured while using streams
     */
    public static JSONObject sendRequest(String target, String login, String password, String data) throws IOException {
        JSONObject object = null;

        URL url;
        try {
            url = new URL(getURL(target));
        } catch (MalformedURLException e) {
            // A malformed URL gives null instead of an exception, the same as a reply that is not
            // JSON.
            return object;
        }

        return sendRequest(url, login, password, data);
    }

    /**
     * Sends JSON-ified {@link Tree} as a POST request to given URL.
     *
     * @param url the target of request
     * @param login the Garbero login
     * @param password the password for account identified with {@code login}
     * @param data the data to send
     * @return the JSON object returned from server, or {@code null} in case of error.
     * @throws IOException error occured while using streams
     */
    public static JSONObject sendRequest(URL url, String login, String password, Tree data) throws IOException {
        return sendRequest(url, login, password, data.toMinifiedJSON());
    }

    /**
     * Sends JSON string as a POST request to given URL.
     *
     * @param url	the target of request
     * @param login the Garbero login
     * @param password the password for account identified with {@code login}
     * @param data	the data to send
     * @return the JSON object returned from server, or {@code null} in case of error.
     * @throws IOException error occured while using streams
     */
    public static JSONObject sendRequest(URL url, String login, String password, String data) throws IOException {
        final URLConnection conn = url.openConnection();
        // Non-HTTP connections skip the method and timeouts but still get the header and body.
        if (conn instanceof HttpURLConnection) {
            final HttpURLConnection httpConn = (HttpURLConnection) conn;

            try {
                httpConn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                return null;
            }

            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            // Both the read and connect timeouts are 30 seconds.
            httpConn.setReadTimeout(30000);
            httpConn.setConnectTimeout(30000);
        }

        if (login != null && password != null) {
            // Credentials are sent as Basic "login:password" in Base64, and only when both are
            // non-null.
            conn.setRequestProperty("Authorization", new StringBuilder("Basic ").append(Base64.encode(new StringBuilder(login).append(":").append(password).toString())).toString());
        }

        // The body is encoded as UTF-8. No content type is set here.
        byte[] reqData = data.getBytes(ENCODING);
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
        try {
            os.write(reqData);
            os.flush();

            Writer w = new StringWriter();
            // For HTTP error statuses getInputStream throws IOException, which reaches the caller.
            // The reply is decoded as UTF-8 whatever the headers say.
            Reader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            char[] buf = new char[1024];
            for (; ; ) {
                int n = r.read(buf);
                if (n == -1) {
                    break;
                }
                w.write(buf, 0, n);
            }
            r.close();

            String resp = w.toString();
            try {
                // A reply that is not a JSON object gives null.
                return new JSONObject(resp);
            } catch (JSONException e) {
            }
        } finally {
            // The output stream is closed on every path.
            os.close();
        }

        return null;
    }

    /**
     * Detects mime type for given filename.
     *
     * @param filename	the filename
     * @return			the mime type
     */
    private static String detectMimeType(String filename) {
        if (filename == null || filename.length() == 0)
            throw new IllegalArgumentException("Filename must not be null or empty");

        String ext = Files.getExtension(filename);
        // Lookup is exact and case-sensitive: "a.png" gives "image/png", while "a.PNG" or "a.bmp"
        // gives null.
        return ext == null || ext.length() == 0 ? null : TYPES.get(ext);
    }

    /**
     * Uploads files.
     *
     * @param uploadUrls	the upload urls
     * @param files					the list of params/files pairs
     * @return						<code>true</code> if operation finished successfuly, <code>false</code> otherwise
     */
    public static boolean uploadFiles(JSONArray uploadUrls, List<Pair<String, File>> files) {
        if (uploadUrls == null || uploadUrls.length() == 0)
            throw new IllegalArgumentException("URL must not be null or empty");
        if (files == null || files.size() == 0) throw new IllegalArgumentException("No files specified for upload");

        try {
            for (Pair<String, File> entry : files) {
                // The URL for each file is picked by the file's position in the list, as found by
                // indexOf. Having fewer URLs than files raises JSONException, and the method then
                // returns false.
                ClientHttpRequest chr = createFilesUploadRequest(uploadUrls.getString(files.indexOf(entry)),
                        entry.first, entry.second);
                chr.post();
            }
            // True only when every post returned without an exception. Files posted before a
            // failure are not undone.
            return true;
        } catch (IOException e) {
            LibLog.d(TAG, "Exception occured while uploading files", e);
        } catch (JSONException e) {
            LibLog.d(TAG, "Exception occured while uploading files", e);
        }
        return false;
    }

    /**
     * Creates file upload request.
     *
     * @param url	the URL to which we send request
     * @param param	the parameter for file
     * @param file	the file to be uploaded
     * @return		the HTTP request
     * @throws IOException in case of I/O error
     * @throws FileNotFoundException if the file does not exist
     */
    private static ClientHttpRequest createFilesUploadRequest(String url, String param, File file) throws IOException,
            FileNotFoundException {
        ClientHttpRequest chr = new ClientHttpRequest(url);
        String fileName = file.getName();
        // The mime type is null for extensions that are not in TYPES.
        chr.setParameter(param, fileName, new FileInputStream(file), detectMimeType(fileName));
        return chr;
    }

}
