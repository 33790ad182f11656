/*
 * Turns the purchasing library's observer callbacks into broadcasts that billing receivers decode
 * by the extras "product_id", "purchase_state" (a PurchaseState ordinal) and "payload". When the
 * SDK becomes available, BillingManager is marked ready. A user-id response first broadcasts a
 * clear when BillingManager reports a changed user, then requests the whole purchase history. The
 * updates response replays receipts and revoked SKUs as state-changed broadcasts, and a purchase
 * response sends a single result.
 */
package com.pelvedor.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class AmazonIAPObserver extends BasePurchasingObserver {

    /**
     * This activity sends every broadcast built in this class.
     */
    Activity mActivity;
    
    public AmazonIAPObserver(Activity activity)
    {
        super(activity);
        mActivity = activity;
    }
    
    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        BillingManager.setStatus(BillingManager.BillingStatus.STATUS_READY);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        // When updateCurrentUser returns true, the clear broadcast goes out before the history
        // request below is made, so receivers can reset before purchases are replayed.
        if (BillingManager.updateCurrentUser(getUserIdResponse.getUserId()) == true)
        {
            Intent intent = new Intent();
            intent.setAction(BillingConst.INTENT_ACTION_CLEAR_TRANSACTIONS);
            mActivity.sendBroadcast(intent);
            
        }
        // Offset.BEGINNING asks for every receipt, so onPurchaseUpdatesResponse sees the full
        // history and not just recent changes.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    
        Log.d("Amazon", purchaseUpdatesResponse.toString());
        
         // These are the SKUs seen among the receipts. The revoked pass below skips them, so a SKU
         // that has a receipt is never also broadcast as canceled.
         ArrayList<String> purchasedList = new ArrayList<String>();
         
         // This becomes true once one subscription receipt verifies as PURCHASED. After that,
         // later subscription intents are held back, and revoked subscription SKUs are not
         // canceled.
         boolean succeed = false;
         
         // handle purchases from previous sessions
         Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
         // This holds the last subscription intent built. It is only sent at the end if no
         // subscription verified.
         Intent lastSend = null;
         
         if(receipts != null)
         {
             Iterator<Receipt> iter = receipts.iterator();
             while (iter.hasNext())
             {
                 Receipt r = iter.next();
                 
                 String productId = r.getSku();
                 
                 Intent intent = new Intent();
                 intent.setAction(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED);
                 intent.putExtra("product_id", productId);
                 
                 if(r != null) {
                     // Subscriptions go through verification and may be held back. Any other item
                     // type is broadcast at once as PURCHASED with no payload.
                     if(r.getItemType() == Item.ItemType.SUBSCRIPTION) {
                         // A missing start or end date leaves 0 in its place.
                         long dtPurchase = 0;
                         long dtExpire = 0;
                         
                         SubscriptionPeriod timeLimit = r.getSubscriptionPeriod();
                         Date pDate = timeLimit.getStartDate();
                         Date eDate = timeLimit.getEndDate();
                        
                         if (pDate != null)
                             dtPurchase = pDate.getTime();
                         
                         // In DEBUG mode a missing end date becomes start plus 60*60*1000*24 =
                         // 86,400,000 ms, one day. For example, a start of 1,000 gives 86,401,000.
                         // Outside DEBUG mode it stays 0.
                         if (eDate != null)
                             dtExpire = eDate.getTime();
                         else if (eDate == null && BillingConst.DEBUG == true)
                             dtExpire = dtPurchase + 60 * 60 * 1000 * 24;
                         
                         // The state comes from BillingManager's check of the two dates, not from
                         // the receipt itself. The payload carries the expiry in ms as a decimal
                         // string.
                         BillingConst.PurchaseState state = BillingManager.verifySubscription(productId, BillingConst.PurchaseState.PURCHASED, null, dtPurchase, dtExpire);
                         intent.putExtra("purchase_state", state.ordinal());
                         intent.putExtra("payload", String.valueOf(dtExpire));
                         lastSend = intent;
                         // Only the first subscription that verifies as PURCHASED is broadcast.
                         // Later subscriptions only replace lastSend.
                         if (succeed == false && state == BillingConst.PurchaseState.PURCHASED)
                         {
                             succeed = true;
                             mActivity.sendBroadcast(intent);
                         }
                     }
                     else {
                         intent.putExtra("purchase_state", BillingConst.PurchaseState.PURCHASED.ordinal());
                         mActivity.sendBroadcast(intent);
                     }
                 }
                 purchasedList.add(productId);
             }
            
             // If no subscription verified, the last one built is still sent, for example with an
             // expired state, so receivers learn its state. If one did verify, lastSend is
             // dropped.
             if (succeed == false && lastSend != null)
                 mActivity.sendBroadcast(lastSend);
            
         }
         
         Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
         if (revokedSkus != null)
         {
             Iterator<String> iter = revokedSkus.iterator();
             while(iter.hasNext()) {
                 
                 String productId = iter.next();
                 // A revoked SKU is broadcast as CANCELED unless a receipt listed it, or it
                 // contains the subscription key while some subscription verified. For example, a
                 // revoked SKU containing that key is canceled when succeed is false and skipped
                 // when succeed is true.
                 if (purchasedList.contains(productId) == false && 
                         (productId.contains(BillingConst.PRODUCT_ID_KEY_SUBSCRIPTION) == false || succeed == false) )
                 {   
                     Intent intent = new Intent();
                     intent.setAction(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED);
                     intent.putExtra("purchase_state", BillingConst.PurchaseState.CANCELED.ordinal());
                     intent.putExtra("product_id", productId);
                     mActivity.sendBroadcast(intent);
                 }
             }
         }
         
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.d("AmazonSDKTester", "wtf1");
        if (purchaseResponse != null) {
            Intent intent = new Intent();
            intent.setAction(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED);
            PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
            
            // SUCCESSFUL maps to PURCHASED and FAILED maps to CANCELED. Other statuses leave
            // "purchase_state" unset, so BillingBroadcastReceiver reads its -1 default and calls
            // no handler.
            switch(status) {
            case SUCCESSFUL:
                intent.putExtra("purchase_state", BillingConst.PurchaseState.PURCHASED.ordinal());
                break;
            case FAILED:
                intent.putExtra("purchase_state", BillingConst.PurchaseState.CANCELED.ordinal());
                break;
            default:
                break;
            }

            Receipt receipt = purchaseResponse.getReceipt();
            // Without a receipt no broadcast is sent at all, whatever the status.
            if (receipt != null)
            {
                String productId = purchaseResponse.getReceipt().getSku();
                intent.putExtra("product_id", productId);
                String payload = null;
                
                // For subscriptions the payload here is the period's start time in ms, whereas the
                // updates path sends the end time. For other items it is whatever BillingManager
                // returns for this request id.
                if(receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
                    SubscriptionPeriod timeLimit = receipt.getSubscriptionPeriod();
                    Date eDate = timeLimit.getStartDate();
                    payload = String.valueOf(eDate.getTime());
                }
                else {
                    String requestId = purchaseResponse.getRequestId();
                    payload = BillingManager.getPurchaseRequestInfo(requestId);
                }
                
                intent.putExtra("payload", payload);
                
                mActivity.sendBroadcast(intent);
            }
        }
    }

}
