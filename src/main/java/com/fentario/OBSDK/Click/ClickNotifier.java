package com.fentario.OBSDK.Click;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Reports a click on a recommendation to the server.
 */
public class ClickNotifier {

    private final HttpClient client;
    /**
     * One request object serves every click: setURI rewrites it in place before each execute.
     */
    private final HttpGet httpGet;
    private final OBCookieSyncer cookieSyncer;

    public ClickNotifier(HttpClient client, HttpGet httpGet, OBCookieSyncer cookieSyncer) {
        this.client = client;
        this.httpGet = httpGet;
        this.cookieSyncer = cookieSyncer;
    }

    public void executeClickRequest(OBRecommendation recommendation) throws IOException, URISyntaxException {
        // A malformed click URL throws URISyntaxException before any request is sent.
        httpGet.setURI(new URI(recommendation.getClickUrl()));
        HttpResponse response = client.execute(httpGet);
        // The body is read to the end so the shared client can reuse the connection.
        EntityUtils.consume(response.getEntity());
        // Cookies are copied to the WebView only after the response, so those set by the click are
        // included.
        cookieSyncer.syncCookies();
    }
}
