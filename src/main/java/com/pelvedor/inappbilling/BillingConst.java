package com.pelvedor.inappbilling;

import android.content.IntentFilter;

public class BillingConst {

	public enum LicenseType {
		FREE,
		GOOGLE_PLAY,
		AMAZON_APPSTORE
	}

	// The store this build sells through. It is never FREE: FREE would license every user.
	public static LicenseType LICENSE_TYPE = LicenseType.GOOGLE_PLAY;

	public static boolean DEBUG = false;

	// Billing API version 2 is the first that sells subscriptions ("subs").
	public static final int BILLING_MIN_API_VERSION = 2;

	// Substrings of a product id that mark a subscription and its length.
	public static final String PRODUCT_ID_KEY_SUBSCRIPTION = "subscription";
	public static final String PRODUCT_ID_KEY_1YR = "1yr";
	public static final String PRODUCT_ID_KEY_6MO = "6mo";

	// The time server that subscription expiry is checked against (plain-text epoch milliseconds).
	public static String TIME_SERVER_URL = System.getProperty("inappbilling.timeserver",
			"http://127.0.0.1:18302/time/timecheck2.php");

	/**
	 * Null until initConstants runs; call that first with the app's package name.
	 */
	public static String INTENT_ACTION_PURCHASE_STATE_CHANGED;
	public static String INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE;
	public static String INTENT_ACTION_CLEAR_TRANSACTIONS;
	public static IntentFilter INTENT_FILTER_BILLING;

	public static final String INTENT_EXTRA_RESULT = "result";
	public static final String INTENT_EXTRA_RESULT_SUCCESS = "success";
	public static final String INTENT_EXTRA_RESULT_CANCELED = "canceled";

	// The purchase state of the store's purchase records, by ordinal; PENDING is the library's own.
	public enum PurchaseState {
		/**
		 * The order must follow the store's numbering: PURCHASED is 0 and PENDING is 4.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED,
		EXPIRED,
		PENDING
	}

	// The store's response codes, by ordinal.
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps the store's integer code by position, so the constant order must not change; an
		 * index outside 0..6 throws ArrayIndexOutOfBoundsException.
		 */
		public static ResponseCode valueOf(int index) {
			return values()[index];
		}
	}

	// The library's own broadcasts carry the app's package name, so that no other app's are taken for them.
	public static void initConstants(String packageName) {
		// For example, package "com.example.app" gives
		// "com.example.app.inappbilling.PURCHASE_STATE_CHANGED".
		INTENT_ACTION_PURCHASE_STATE_CHANGED = packageName + ".inappbilling.PURCHASE_STATE_CHANGED";
		INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE = packageName + ".inappbilling.RESTORE_TRANSACTIONS_RESPONSE";
		INTENT_ACTION_CLEAR_TRANSACTIONS = packageName + ".inappbilling.CLEAR_TRANSACTIONS";
		// A fresh filter on each call, holding exactly the three actions above.
		INTENT_FILTER_BILLING = new IntentFilter();
		INTENT_FILTER_BILLING.addAction(INTENT_ACTION_PURCHASE_STATE_CHANGED);
		INTENT_FILTER_BILLING.addAction(INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE);
		INTENT_FILTER_BILLING.addAction(INTENT_ACTION_CLEAR_TRANSACTIONS);
	}
}
