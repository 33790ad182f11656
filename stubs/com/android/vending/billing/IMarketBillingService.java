// Stand-in for the store's in-app billing v2 service (IMarketBillingService) and the store behind it: plain.
// Billing is supported; a purchase is never paid: its buy page answers that the user canceled. Other requests
// are answered done, with no purchase on record. It signs nothing. A test hands a Stub to the app's binding.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static class Stub extends Binder implements IMarketBillingService {

		private final Context mContext;
		private long mLastRequestId;

		public Stub(Context context) {
			mContext = context;
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			return (obj instanceof IMarketBillingService) ? (IMarketBillingService) obj : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String method = request.getString("BILLING_REQUEST");
			String packageName = request.getString("PACKAGE_NAME");
			long requestId = ++mLastRequestId;
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", 0);
			response.putLong("REQUEST_ID", requestId);
			if ("REQUEST_PURCHASE".equals(method)) {
				// The buy page: unpaid, it answers 1, the user canceled.
				Intent answer = responseCode(packageName, requestId, 1);
				response.putParcelable("PURCHASE_INTENT",
						PendingIntent.getBroadcast(mContext, (int) requestId, answer, PendingIntent.FLAG_IMMUTABLE));
			} else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
				mContext.sendBroadcast(responseCode(packageName, requestId, 0));
			}
			return response;
		}

		private static Intent responseCode(String packageName, long requestId, int code) {
			Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
			intent.setPackage(packageName);
			intent.putExtra("request_id", requestId);
			intent.putExtra("response_code", code);
			return intent;
		}
	}
}
