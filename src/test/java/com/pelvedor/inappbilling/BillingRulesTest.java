package com.pelvedor.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

	/**
	 * Fixed clock value in milliseconds that the time server reports; every date in these tests is
	 * set relative to it.
	 */
	static final long NOW = 1800000000000L;
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	HttpServer timeServer;
	/**
	 * Kept so tearDown can restore it.
	 */
	String timeServerUrl = BillingConst.TIME_SERVER_URL;
	Activity activity;
	BillingJobsTest.Recorder recorder = new BillingJobsTest.Recorder();

	// The test's own time server: it tells the time NOW.
	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		timeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		timeServer.createContext("/time/timecheck2.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The body is NOW followed by a newline, and the header gives its exact byte
				// length.
				byte[] body = (NOW + "\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		timeServer.start();
		BillingConst.TIME_SERVER_URL = "http://127.0.0.1:" + timeServer.getAddress().getPort() + "/time/timecheck2.php";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		BillingConst.initConstants(activity.getPackageName());
		activity.registerReceiver(recorder, BillingConst.INTENT_FILTER_BILLING);
	}

	@After
	public void tearDown() {
		timeServer.stop(0);
		BillingConst.TIME_SERVER_URL = timeServerUrl;
		BillingConst.LICENSE_TYPE = BillingConst.LicenseType.GOOGLE_PLAY;
	}

	void update(AmazonIAPObserver observer, long endTime) {
		// The subscription starts a day before NOW and ends at endTime; the second set in the
		// response is left empty.
		Receipt receipt = new Receipt("pro_subscription", Item.ItemType.SUBSCRIPTION,
				new SubscriptionPeriod(new Date(NOW - DAY), new Date(endTime)));
		observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
				new HashSet<Receipt>(Collections.singleton(receipt)), new HashSet<String>()));
		// Idling delivers whatever the observer posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void amazonSubscriptionLastsUntilItsEndByTheTimeServer() {
		BillingConst.LICENSE_TYPE = BillingConst.LicenseType.AMAZON_APPSTORE;
		AmazonIAPObserver observer = new AmazonIAPObserver(activity);
		// An end of NOW + 1 is after the server's time, so the first update is a purchase with
		// that end as payload. An end of exactly NOW already counts as expired, which gives the
		// two recorded calls in that order.
		update(observer, NOW + 1);
		update(observer, NOW);
		assertEquals("[purchased pro_subscription " + (NOW + 1) + ", expired pro_subscription " + NOW + "]",
				recorder.calls.toString());
	}

	@Test
	public void storeSubscriptionRunsOneYearOrSixMonthsFromThePurchaseInItsPayload() {
		// The start time, 200 days before NOW, goes in as the payload. That is under a year, so
		// the one-year product must still be purchased, but past six months, so the six-month one
		// must be expired.
		String started = String.valueOf(NOW - 200 * DAY);
		assertEquals(BillingConst.PurchaseState.PURCHASED, BillingManager.verifySubscription(
				"pro_subscription_1yr", BillingConst.PurchaseState.PURCHASED, started, 0, 0));
		assertEquals(BillingConst.PurchaseState.EXPIRED, BillingManager.verifySubscription(
				"pro_subscription_6mo", BillingConst.PurchaseState.PURCHASED, started, 0, 0));
	}

	/**
	 * Calls the recorder's onReceive directly, so dispatch is tested without the broadcast system
	 * or the looper.
	 */
	void receive(String action, String productId, int state, String result) {
		Intent intent = new Intent(action);
		intent.putExtra("product_id", productId);
		intent.putExtra("purchase_state", state);
		intent.putExtra("payload", "x");
		intent.putExtra(BillingConst.INTENT_EXTRA_RESULT, result);
		recorder.onReceive(activity, intent);
	}

	@Test
	public void broadcastsAreDispatchedToTheirHandlers() {
		// Every purchase state is sent by ordinal; the expected list maps ordinals 0 to 4 to
		// purchased, canceled, refunded, expired and pending.
		for (BillingConst.PurchaseState state : BillingConst.PurchaseState.values()) {
			receive(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED, "p", state.ordinal(), null);
		}
		// A missing product id must add no call.
		receive(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED, null, 0, null);
		// Clearing transactions must give reset.
		receive(BillingConst.INTENT_ACTION_CLEAR_TRANSACTIONS, "p", 0, null);
		assertEquals("[purchased p x, canceled p, refunded p, expired p x, pending p, reset]", recorder.calls.toString());

		// A successful restore response shows no toast.
		receive(BillingConst.INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE, null, 0, BillingConst.INTENT_EXTRA_RESULT_SUCCESS);
		assertNull(ShadowToast.getTextOfLatestToast());
		// Any other result shows the connection message as a toast.
		receive(BillingConst.INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE, null, 0, "error");
		assertEquals("Unable to connect to the Android Market.  Please try again later.", ShadowToast.getTextOfLatestToast());
	}
}
