package com.fentario.OBSDK.HttpClient;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The one client the SDK's fetches, clicks and IronDome tasks share; its pool lets them run at the
 * same time.
 */
public class OBHttpClient extends DefaultHttpClient {

    private static OBHttpClient instance;

    private OBHttpClient() {
        // A pooling manager lets requests run concurrently; the default single-connection manager
        // serves one request at a time.
        super(new PoolingClientConnectionManager());
    }

    /**
     * Synchronized so that two first callers cannot build two clients with separate cookie stores.
     */
    public static synchronized OBHttpClient getInstance() {
        if (instance == null) {
            instance = new OBHttpClient();
        }
        return instance;
    }
}
