// Stand-in for the framework's android.net.http.AndroidHttpClient (gone from the platform): Apache's DefaultHttpClient sending the given User-Agent.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient {
	final DefaultHttpClient mClient = new DefaultHttpClient();

	/**
	 * Sets only the User-Agent; the platform class also turns off redirects and sets timeouts.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		client.mClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		return client;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
		return mClient.execute(request, handler);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
