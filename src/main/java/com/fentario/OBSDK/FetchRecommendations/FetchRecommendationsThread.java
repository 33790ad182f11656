/*
 * Fetches one recommendations request on a background thread and hands the outcome to the listener
 * on the Android main thread. run builds a URL builder and a fetcher, reads the response body, and
 * parses it either as recommendations or as an error. Each outcome is posted through a main-looper
 * Handler, so listener callbacks run on the UI thread. The static SESSION_ADS_PAGE_VIEW flag is
 * shared by all instances: building a request with index 0 clears it, and each non-empty
 * successful response sets it from its apv setting.
 */
package com.fentario.OBSDK.FetchRecommendations;

import android.os.Handler;
import android.os.Looper;

import com.fentario.OBSDK.Entities.OBError;
import com.fentario.OBSDK.Entities.OBLocalSettings;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.fentario.OBSDK.OutbrainException;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class FetchRecommendationsThread extends Thread {

    /**
     * Passed into the OBError built when a 200 reply parses but RecommendationsAnalyzer finds it
     * empty.
     */
    private static final int EMPTY_RECS_STATUS_CODE = 2000;

    /**
     * Static, so one value is shared by every instance. It is written both from constructors and
     * from run on background threads.
     */
    public static boolean SESSION_ADS_PAGE_VIEW = false;
    private final OBRequest request;
    private final OBLocalSettings localSettings;
    private final RecommendationsListener recommendationsListener;
    private final OBCookieSyncer cookieSyncer;

    public OBRequest getRequest() {
        return request;
    }

    public FetchRecommendationsThread(OBRequest request, OBLocalSettings localSettings, RecommendationsListener listener, OBCookieSyncer cookieSyncer) {
        this.request = request;

        // The flag is cleared here at construction, before any fetch. A request with index 0
        // therefore starts without the value left by an earlier response.
        if (request.getIdx() == 0) {
            SESSION_ADS_PAGE_VIEW = false;
        }

        this.localSettings = localSettings;
        this.recommendationsListener = listener;
        this.cookieSyncer = cookieSyncer;
    }

    @Override
    public void run() {
        OBHttpClient httpClient = OBHttpClient.getInstance();
        HttpGet httpGet = new HttpGet();


        RecommendationsUrlBuilder recommendationsUrlBuilder = new RecommendationsUrlBuilder(localSettings);
        RecommendationsFetcher fetcher = new RecommendationsFetcher(httpClient, recommendationsUrlBuilder, httpGet, cookieSyncer);

        try {
            HttpResponse response = fetcher.fetch(request);

            // The body is read before the status check because both branches parse it: one as
            // recommendations, the other as an error.
            String responseString = EntityUtils.toString(response.getEntity());

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                OBRecommendationsResponse recommendationsResponse = RecommendationsParser.parse(responseString);

                if (RecommendationsAnalyzer.isEmpty(recommendationsResponse)) {
                    notifyRecommendationsFailed(new OBError(EMPTY_RECS_STATUS_CODE, "No recommendations came back"));
                } else {
                    SESSION_ADS_PAGE_VIEW = recommendationsResponse.getSettings().getApv();
                    notifySuccessfullRecommendations(recommendationsResponse);
                }
            } else {
                // Any status other than 200 is read as an error body. If that body is not valid
                // JSON or lacks "response", the JSONException lands in the catch below and reaches
                // the listener as a general exception.
                notifyRecommendationsFailed(RecommendationsParser.parseError(responseString));
            }
        } catch (final Exception ex) {
            // The exception is wrapped here and wrapped again inside notifyGeneralException before
            // it reaches the listener.
            notifyGeneralException(new OutbrainException(ex));
        }
    }

    private void notifyGeneralException(final Exception ex) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                recommendationsListener.onOutbrainRecommendationsFailure(new OutbrainException(ex));
            }
        });
    }

    private void notifyRecommendationsFailed(final OBError error) throws JSONException {
        // post queues the Runnable on the main looper, so the failure callback runs on the UI
        // thread, not on this fetch thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener gets only the content of the error's status, not the OBError
                // itself.
                recommendationsListener.onOutbrainRecommendationsFailure(new OutbrainException(error.status.getContent()));
            }
        });
    }

    private void notifySuccessfullRecommendations(final OBRecommendationsResponse recommendations) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                recommendationsListener.onOutbrainRecommendationsSuccess(recommendations);
            }
        });
    }
}
