// Stand-in for Amazon in-app purchasing v1's PurchasingManager: plain. It answers the registered observer on the
// main thread: the SDK is available (sandbox), the user is this device's one local user, a purchase request FAILS
// (unpaid) and purchase updates hold only what was paid. Only a test's own call, setPaid(true), makes a purchase
// succeed; setPaid(false) is the start: nothing is paid and nothing is on record.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {

	static final String LOCAL_USER_ID = "local-user";

	private static BasePurchasingObserver sObserver;
	private static boolean sPaid;
	private static final Set<Receipt> sReceipts = new HashSet<Receipt>();

	public static void setPaid(boolean paid) {
		sPaid = paid;
		if (!paid) {
			sReceipts.clear();
		}
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
		post(() -> observer.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		GetUserIdResponse response = new GetUserIdResponse(LOCAL_USER_ID);
		post(() -> sObserver.onGetUserIdResponse(response));
		return UUID.randomUUID().toString();
	}

	/**
	 * The offset is ignored and every answer holds all receipts, whereas Amazon's SDK answers from
	 * the given offset.
	 */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		PurchaseUpdatesResponse response =
				new PurchaseUpdatesResponse(new HashSet<Receipt>(sReceipts), new HashSet<String>());
		post(() -> sObserver.onPurchaseUpdatesResponse(response));
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = UUID.randomUUID().toString();
		Receipt receipt = null;
		if (sPaid) {
			receipt = new Receipt(sku, Item.ItemType.ENTITLED, null);
			sReceipts.add(receipt);
		}
		PurchaseResponse response = new PurchaseResponse(requestId,
				sPaid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED,
				receipt);
		post(() -> sObserver.onPurchaseResponse(response));
		return requestId;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
