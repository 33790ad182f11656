/*
 * Runs the SDK's recommendation fetch, click reporting and error parsing against a local
 * RecommendationsServer, which is started once for the class; the SDK is registered again before
 * every test. Each fetch hands a Listener to the SDK and then polls it, pumping the Robolectric
 * main looper, until a success or failure callback lands. The click test reads the server's click
 * log over HTTP to see which clicks were reported.
 */
package com.fentario.OBSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsParser;
import com.fentario.OBSDK.IronDome.IronDomeService;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.RecommendationsServer;

/**
 * The SDK's jobs against the replacement server, on the address in the OBConfig.json asset.
 */
@RunWith(RobolectricTestRunner.class)
public class OutbrainTest {

    /**
     * Article address used as the request URL. Fetches for it are expected to return
     * recommendations, while the unknown site in the failure test is expected to return none.
     */
    private static final String ARTICLE = "http://127.0.0.1:18302/pages/a.html";
    private static RecommendationsServer server;

    /**
     * Keeps whichever callback arrives. The SDK writes the fields, and the test thread reads them
     * after await.
     */
    static class Listener implements RecommendationsListener {
        OBRecommendationsResponse response;
        Exception failure;
        boolean onMainThread;

        public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse r) {
            response = r;
            // Records whether the success callback ran on the main looper's thread, so tests can
            // check that results are delivered there.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        public void onOutbrainRecommendationsFailure(Exception e) {
            failure = e;
        }

        /**
         * Polls up to 500 times, 20 ms apart, for about 10 s in all. Each round idles the paused
         * main looper so that callbacks posted to it run. It returns even if no callback came,
         * leaving both fields null.
         */
        Listener await() throws InterruptedException {
            for (int i = 0; i < 500 && response == null && failure == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class and is stopped after the last test.
        server = RecommendationsServer.start(RecommendationsServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void register() throws Exception {
        Outbrain.register(RuntimeEnvironment.getApplication());
    }

    private static Listener fetch(String article, String widgetId) throws InterruptedException {
        OBRequest request = new OBRequest();
        request.setUrl(article);
        request.setWidgetId(widgetId);
        Listener listener = new Listener();
        Outbrain.fetchRecommendations(request, listener);
        return listener.await();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next() return the whole stream as one token. An empty body
            // has no token, hence the empty string.
            Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        }
    }

    @Test
    public void fetchHandsTheServersRecommendationsToTheListener() throws Exception {
        Listener listener = fetch(ARTICLE, "AR_1");

        assertNull(listener.failure);
        assertTrue(listener.onMainThread);
        assertTrue(listener.response.getAll().size() >= 2);
        OBRecommendation first = listener.response.getAll().get(0);
        assertTrue(first.getUrl().startsWith("http://127.0.0.1:18303/redirect?doc="));
        assertTrue(first.getThumbnail().getUrl().startsWith("http://127.0.0.1:18303/img/"));
        // the visitor cookie the server set reaches the WebView cookie store
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("obuid="));
    }

    @Test
    public void anEmptyAnswerOrAnErrorReachesTheFailureCallback() throws Exception {
        // a site the server does not serve: a 200 with no recommendations
        assertEquals("No recommendations came back", fetch("http://elsewhere.example/a.html", "AR_1").failure.getMessage());
        // a 400 with the wrapped error body: the server's message comes through
        assertEquals("widgetId missing", fetch(ARTICLE, "").failure.getMessage());
    }

    @Test
    public void parseErrorRejectsAnErrorPageThatIsNotJson() throws Exception {
        try {
            RecommendationsParser.parseError("<html>Not Found</html>");
            throw new AssertionError("parsed a page");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void aPaidClickIsReportedAndAnOrganicOneIsNot() throws Exception {
        OBRecommendation paid = null, organic = null;
        // Keeps the last paid and the last organic recommendation from the fetch. The test needs
        // at least one of each.
        for (OBRecommendation r : fetch(ARTICLE, "AR_1").response.getAll()) {
            if (r.isPaid()) paid = r; else organic = r;
        }
        // getUrl is expected to return the recommendation's own URL unchanged, whether it is paid
        // or organic.
        assertEquals(organic.getUrl(), Outbrain.getUrl(organic));
        assertEquals(paid.getUrl(), Outbrain.getUrl(paid));

        // The doc= part of the paid URL, up to the end, is what identifies this click in the
        // server's log.
        String doc = paid.getUrl().substring(paid.getUrl().indexOf("doc="));
        String clicks = "";
        // The click report arrives asynchronously, so the log is polled up to 250 times, 20 ms
        // apart, until it holds the paid doc.
        for (int i = 0; i < 250 && !clicks.contains(doc); i++) {
            Thread.sleep(20);
            clicks = get("http://127.0.0.1:18303/clicks");
        }
        assertTrue(clicks, clicks.startsWith(doc + " widgetId=AR_1 url=" + ARTICLE + " obuid=v"));
        // The log must hold exactly one line, so the organic click left no entry.
        assertEquals(1, clicks.split("\n").length);
    }

    @Test
    public void ironDomeHandsItsRecommendationsToTheListenerOnTheMainThread() throws Exception {
        Listener listener = new Listener();
        // Calls the service directly rather than through the fetch helper, then checks that its
        // results also reach the listener on the main thread.
        IronDomeService.getInstance().getRecommendations(listener, ARTICLE, "AR_1", 0);
        listener.await();

        assertNull(listener.failure);
        assertTrue(listener.onMainThread);
        assertTrue(listener.response.getAll().size() >= 2);
    }
}
