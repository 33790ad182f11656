/*
 * Sends the HTTP GET for one request. It builds the URL from the request, sets it on the given
 * HttpGet, runs it with the given client, then syncs cookies and returns the unread response to
 * the caller.
 */
package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class RecommendationsFetcher {
    private final HttpClient client;
    private final RecommendationsUrlBuilder recommendationsUrlBuilder;
    private final HttpGet httpGet;
    private final OBCookieSyncer cookieSyncer;

    public RecommendationsFetcher(HttpClient client, RecommendationsUrlBuilder recommendationsUrlBuilder, HttpGet httpGet, OBCookieSyncer cookieSyncer) {
        this.client = client;
        this.recommendationsUrlBuilder = recommendationsUrlBuilder;
        this.httpGet = httpGet;
        this.cookieSyncer = cookieSyncer;
    }

    public HttpResponse fetch(OBRequest request) throws IOException, URISyntaxException {

        String url = recommendationsUrlBuilder.getUrl(request);

        // new URI throws URISyntaxException on a malformed built URL, before any network call.
        // Each fetch overwrites the URI on the same HttpGet.
        httpGet.setURI(new URI(url));
        HttpResponse response = client.execute(httpGet);
        // Cookie sync runs only after execute returns; if execute throws, cookies are not synced.
        cookieSyncer.syncCookies();
        return response;
    }
}
