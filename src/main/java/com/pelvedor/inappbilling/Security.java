package com.pelvedor.inappbilling;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;

public class Security {

	static final String TAG = "BillingSecurity";

	/**
	 * One generator, shared by every call to generateNonce.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	// A purchase whose signature has been verified.
	public static class VerifiedPurchase {
		public BillingConst.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String developerPayload;
	}

	/**
	 * Any long can come back, zero and negatives included, so no value can mean "no nonce".
	 */
	public static long generateNonce() {
		return RANDOM.nextLong();
	}

	// The store signs its purchase records with the app's key pair. The public key that would check
	// the signature is hidden in the app's code and is not complete, so no signature can be verified
	// here: every signed purchase is refused.
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		Log.w(TAG, "Purchase refused: its signature cannot be verified.");
		return null;
	}
}
