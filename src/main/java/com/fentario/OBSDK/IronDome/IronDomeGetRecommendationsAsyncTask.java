/*
 * Fetches one recommendations response off the main thread: it builds the request URL from the
 * article URL, widget id and index, then runs a GET through the shared client with a 3 s connect
 * and 5 s read timeout. It parses the "response" object of the JSON body and posts either the
 * result or the exception to the listener on the main thread. Every field must be set before
 * execute is called. The finally block reports to the service even when the request or the parsing
 * fails, so the service can start its next queued task.
 */
package com.fentario.OBSDK.IronDome;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.HttpClient.OBHttpClient;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class IronDomeGetRecommendationsAsyncTask extends AsyncTask {

    /**
     * These fields are inputs filled in by the service before execute. They are read only when
     * doInBackground runs.
     */
    public String articleUrl;
    public int idx;
    public String widgetId;
    public RecommendationsListener listener;
    /**
     * This is dereferenced in the finally block, so it must be set, or the task's completion never
     * reaches the service.
     */
    public IronDomeService asyncTaskHandler;

    @Override
    protected Object doInBackground(Object... notneeded)
    {
        // This is the task's return value. It stays empty only if execute throws. A body that
        // fails to parse is still returned.
        String response = "";

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient client = OBHttpClient.getInstance();
        // For example, widget "W1" and idx 2 give the base URL followed by the article URL's MD5
        // hex and "_W1_2".
        String url = IronDomeGetRecommendationsUrlBuilder.getUrl(articleUrl,widgetId,idx);

        HttpGet httpget = new HttpGet(url);
        // The timeouts go on this request only; the client is shared by the SDK's other requests.
        httpget.setParams(httpParameters);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            // BasicResponseHandler throws HttpResponseException, an IOException, for any status of
            // 300 or above. Those statuses therefore take the IOException branch and reach the
            // failure callback.
            response = client.execute(httpget, responseHandler);
            JSONObject jsonResponse = new JSONObject(response);
            // getJSONObject throws JSONException when "response" is missing or is not an object,
            // which also routes to the failure callback.
            OBRecommendationsResponse recommendations = new OBRecommendationsResponse(jsonResponse.getJSONObject("response"));
            notifyListener(recommendations, null);
        } catch (IOException e) {
            e.printStackTrace();
            notifyListener(null, e);
        } catch (JSONException e) {
            e.printStackTrace();
            notifyListener(null, e);
        }
        finally {
            // This runs after notifyListener has only posted its callback, so the service may
            // start the next task before this task's listener has run on the main thread.
            asyncTaskHandler.handleFinishedTask(this);
        }

        return response;
    }

    // The listener may touch views, so it is called on the main thread.
    private void notifyListener(final OBRecommendationsResponse recommendations, final Exception ex) {
        // Posting queues the callback on the main looper, so the listener runs after this call
        // returns, not inside doInBackground.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ex == null) {
                    listener.onOutbrainRecommendationsSuccess(recommendations);
                } else {
                    listener.onOutbrainRecommendationsFailure(ex);
                }
            }
        });
    }


}
