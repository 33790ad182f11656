/*
 * Runs the billing jobs under Robolectric. setUp resets BillingManager's static status, instance
 * and request queues and the PurchasingManager paid flag, then registers a Recorder for the
 * billing intent filter. bindStore makes a bind to the store's billing intent return an
 * IMarketBillingService.Stub, then inits the manager. settle drains the services the app started
 * and runs each through a fresh TestBillingManager, idling the main looper between commands. Tests
 * then read the Recorder's calls and the broadcasts the application sent.
 */
package com.pelvedor.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The billing jobs as the app runs them: its billing service and receiver are small subclasses of the test's own.
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

	/**
	 * Creates the subclass lazily in the shared mInstance field; setUp and tearDown null that
	 * field, so the cast finds the subclass it created.
	 */
	public static class TestBillingManager extends BillingManager {
		static TestBillingManager getInstance() {
			if (mInstance == null) {
				mInstance = new TestBillingManager();
			}
			return (TestBillingManager) mInstance;
		}
	}

	/**
	 * Each callback becomes one string: purchased and expired keep the payload, the others drop
	 * it, and the list's toString gives the "[a, b]" form the assertions compare.
	 */
	static class Recorder extends BillingBroadcastReceiver {
		final List<String> calls = new ArrayList<String>();
		public void onPurchased(String productId, String payload) { calls.add("purchased " + productId + " " + payload); }
		public void onCanceled(String productId, String payload) { calls.add("canceled " + productId); }
		public void onRefunded(String productId, String payload) { calls.add("refunded " + productId); }
		public void onExpired(String productId, String payload) { calls.add("expired " + productId + " " + payload); }
		public void onPending(String productId, String payload) { calls.add("pending " + productId); }
		public void onReset() { calls.add("reset"); }
	}

	Application app;
	Activity activity;
	Recorder recorder = new Recorder();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test starts from an uninitialised manager with empty request queues and an unpaid
		// purchasing flag.
		BillingManager.setStatus(BillingManager.BillingStatus.STATUS_UNINTIALIZED);
		BillingManager.mInstance = null;
		BillingManager.mPendingRequests.clear();
		BillingManager.mRequests.clear();
		PurchasingManager.setPaid(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Constants are built from the package name before INTENT_FILTER_BILLING is used to
		// register the recorder.
		BillingConst.initConstants(activity.getPackageName());
		activity.registerReceiver(recorder, BillingConst.INTENT_FILTER_BILLING);
	}

	@After
	public void tearDown() {
		// Restores the license type that the Amazon test switches.
		BillingConst.LICENSE_TYPE = BillingConst.LicenseType.GOOGLE_PLAY;
		PurchasingManager.setPaid(false);
		BillingManager.setStatus(BillingManager.BillingStatus.STATUS_UNINTIALIZED);
		BillingManager.mInstance = null;
	}

	// The store stand-in answers the app's binding; the billing service binds to it and is ready.
	void bindStore() {
		// Binding to the vending BIND intent is answered with this component and a stub service
		// built on the application.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub(app));
		TestBillingManager.getInstance().init(activity);
		settle();
		// Every test that uses bindStore therefore starts from READY.
		assertEquals(BillingManager.BillingStatus.STATUS_READY, BillingManager.getStatus());
	}

	// Delivers what is posted and runs the billing service for each command started, as the system would.
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent command;
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			// Started intents without a component leave the queue but are not run.
			if (command.getComponent() != null) {
				// Any explicit command must target TestBillingManager.
				assertEquals(TestBillingManager.class.getName(), command.getComponent().getClassName());
				// A new service instance is created for each command and started with flags 0 and
				// start id 1.
				Robolectric.buildService(TestBillingManager.class, command).create().startCommand(0, 1);
				// Idling delivers what that command posted, which may start further services for
				// the loop to take.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/**
	 * Scans every broadcast the application has sent so far; calling equals on the arguments keeps
	 * a missing action or result extra from throwing.
	 */
	boolean broadcastSent(String action, String result) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction()) && result.equals(intent.getStringExtra(BillingConst.INTENT_EXTRA_RESULT))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void storePurchaseIsAnsweredUnpaidAndGrantsNothing() {
		bindStore();
		// A store purchase with no payload is expected to give only a pending callback and a
		// restore-transactions response with the canceled result.
		BillingManager.purchase(activity, "upgrade_all_devices", null);
		settle();
		assertEquals("[pending upgrade_all_devices]", recorder.calls.toString());
		assertTrue(broadcastSent(BillingConst.INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE, BillingConst.INTENT_EXTRA_RESULT_CANCELED));
	}

	@Test
	public void restoreTransactionsReportsSuccess() {
		bindStore();
		// Binding alone is expected to give a successful restore-transactions response and no
		// purchase callbacks.
		assertTrue(broadcastSent(BillingConst.INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE, BillingConst.INTENT_EXTRA_RESULT_SUCCESS));
		assertTrue(recorder.calls.isEmpty());
	}

	@Test
	public void signedPurchaseThatCannotBeVerifiedIsRefused() {
		bindStore();
		Intent paid = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		// An order with purchaseState 0 plus a signature is sent as the store would; no callback
		// is expected.
		paid.putExtra("inapp_signed_data", "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"productId\":\"upgrade_all_devices\",\"purchaseState\":0}]}");
		paid.putExtra("inapp_signature", "c2lnbmF0dXJl");
		app.sendBroadcast(paid);
		settle();
		assertTrue(recorder.calls.isEmpty());
	}

	@Test
	public void amazonPurchaseIsUnpaidUntilTheTestPays() {
		// The Amazon path needs no store binding; init and settle alone must reach READY.
		BillingConst.LICENSE_TYPE = BillingConst.LicenseType.AMAZON_APPSTORE;
		TestBillingManager.getInstance().init(activity);
		settle();
		assertEquals(BillingManager.BillingStatus.STATUS_READY, BillingManager.getStatus());
		// Drops anything recorded during init.
		recorder.calls.clear();
		BillingManager.purchase(activity, "upgrade_all_devices", null);
		settle();
		// While unpaid, the purchase gives no callback.
		assertTrue(recorder.calls.isEmpty());
		PurchasingManager.setPaid(true);
		// Once paid, the same product with payload p1 must come back as purchased with p1.
		BillingManager.purchase(activity, "upgrade_all_devices", "p1");
		settle();
		assertEquals("[purchased upgrade_all_devices p1]", recorder.calls.toString());
	}
}
