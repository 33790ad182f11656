package com.pelvedor.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Hands the store's broadcasts to the billing service, as the commands that handleCommand reads.
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A copy, so the broadcast's extras reach the service unchanged; only its action and class
		// are replaced.
		Intent command = new Intent(intent);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			command.setAction("GET_PURCHASE_INFORMATION");
		} else if (!"com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)
				&& !"com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// Any other action is not for billing and is dropped.
			return;
		}
		// The billing service is the app's subclass of BillingManager, known once the app has made it.
		if (BillingManager.mInstance == null) {
			Log.w(BillingManager.TAG, "No billing service for " + action);
			return;
		}
		command.setClass(context, BillingManager.mInstance.getClass());
		context.startService(command);
	}
}
