/*
 * Decodes billing broadcasts and hands them to the subclass's abstract hooks. A
 * purchase-state-changed intent is routed by its state ordinal to one of five handlers, each given
 * the product id and payload. A restore-transactions response shows a toast for any result other
 * than success or canceled. A clear-transactions intent calls onReset.
 */
package com.pelvedor.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public abstract class BillingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        Log.d("BillingManager", "Received Broadcast, action = " + action);
        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if (action != null && action.equals(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED)) {

           
            String productId = intent.getStringExtra("product_id");
            // States are matched by ordinal, so the sender and this receiver must share the same
            // PurchaseState order. A missing extra gives -1, which matches no state, so the intent
            // is ignored.
            int purchaseState = intent.getIntExtra("purchase_state", -1);
            // The payload may be absent and is passed to the handler as null.
            String payload = intent.getStringExtra("payload");
           
            Log.d("BillingManger", "Purchase State Changed: productId = " + productId);
            // An intent with no product id dispatches nothing, whatever its state.
            if (productId != null) {
                if (purchaseState == BillingConst.PurchaseState.PURCHASED.ordinal()) {
                    onPurchased(productId, payload);
                } else if (purchaseState == BillingConst.PurchaseState.EXPIRED.ordinal()) {
                    onExpired(productId, payload);
                } else if (purchaseState == BillingConst.PurchaseState.PENDING.ordinal()) {
                    onPending(productId, payload);
                } else if (purchaseState == BillingConst.PurchaseState.CANCELED.ordinal()) {
                    onCanceled(productId, payload);
                } else if (purchaseState == BillingConst.PurchaseState.REFUNDED.ordinal()) {
                    onRefunded(productId, payload);
                }
            }

        } else if (action != null && action.equals(BillingConst.INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE)) {
            String result = intent.getStringExtra(BillingConst.INTENT_EXTRA_RESULT);
            Log.d("BillingManager", "result = " + result);
            // Success and canceled results are silent. Any other result string shows the toast.
            if (result.equals(BillingConst.INTENT_EXTRA_RESULT_SUCCESS) || result.equals(BillingConst.INTENT_EXTRA_RESULT_CANCELED)) {
                // nothing to report
            } else {
                Toast.makeText(context, "Unable to connect to the Android Market.  Please try again later.", Toast.LENGTH_LONG).show();
            }
            Log.d("BillingManger", "RESTORE_TRANSACTIONS");
        } else if (action != null && action.equals(BillingConst.INTENT_ACTION_CLEAR_TRANSACTIONS)) {
            // AmazonIAPObserver sends this action when BillingManager reports a change of user,
            // before the purchase history is replayed.
            onReset();
        }
    }
    
    /**
     * Each hook is called from onReceive, so it runs on the thread that delivers the broadcast.
     */
    public abstract void onPurchased(String productId, String payload);
    public abstract void onCanceled(String productId, String payload);
    public abstract void onRefunded(String productId, String payload);
    public abstract void onExpired(String productId, String payload);
    public abstract void onPending(String productId, String payload);
    public abstract void onReset();
    
}
