/*
 * Sends one click report off the caller's thread. It builds a ClickNotifier from the singleton
 * HTTP client, a fresh HttpGet and the cookie syncer, then sends the request for the stored
 * recommendation.
 */
package com.fentario.OBSDK.Click;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import org.apache.http.client.methods.HttpGet;

public class ClickThread extends Thread {

    private final OBRecommendation document;
    private final OBCookieSyncer cookieSyncer;

    public ClickThread(OBRecommendation document, OBCookieSyncer cookieSyncer) {
        this.document = document;
        this.cookieSyncer = cookieSyncer;
    }

    @Override
    public void run() {
        OBHttpClient httpClient = OBHttpClient.getInstance();
        HttpGet httpGet = new HttpGet();

        ClickNotifier clickNotifier = new ClickNotifier(httpClient, httpGet, cookieSyncer);

        // Failures are only printed, so the code that queued this task through ClickService never
        // hears of them.
        try {
            clickNotifier.executeClickRequest(document);
        } catch (Exception e) {
            // Reporting only
            e.printStackTrace();
        }

    }
}
