/*
 * Connects an app to an in-app purchase back end chosen by BillingConst.LICENSE_TYPE: either the
 * market billing service, bound over IPC, or the Amazon purchasing library. init binds the service
 * or registers the Amazon observer. onServiceConnected checks billing support and starts a
 * transaction restore, moving the shared static mStatus through its states. The static purchase
 * entry point sends requests through mInstance. Market replies arrive as intents in handleCommand,
 * which verifies signed purchase data, confirms notifications and rebroadcasts results as
 * BillingConst intents. Pending requests, request-id tags and Amazon payloads live in static
 * collections shared by every instance.
 */
package com.pelvedor.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IMarketBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Declared abstract so it is used through a subclass, which can override onPurchaseStateChanged.
 * The object is both the Service and the ServiceConnection handed to bindService, so the same
 * instance receives onServiceConnected.
 */
public abstract class BillingManager extends Service implements ServiceConnection {
	
	/**
	 * init does its full setup only from STATUS_UNINTIALIZED and retries verifyStatus from
	 * STATUS_BILLING_NOT_SUPPORTED. purchase sends a request only in STATUS_READY.
	 */
	public enum BillingStatus {
		STATUS_UNINTIALIZED,
		STATUS_INTIALIZING,
		STATUS_INITIALIZED,
		STATUS_READY,
		STATUS_BILLING_NOT_SUPPORTED
	}
	
	static final String TAG = "BillingManager";
	
	/**
	 * Static, so a binder obtained by one instance is seen by all of them. It stays null until
	 * onServiceConnected, and handleCommand ignores every action while it is null.
	 */
	private static IMarketBillingService mService;
	BillingReceiver mBillingReceiver;
	/**
	 * Maps Amazon purchase request ids to the developer payload given to purchase.
	 */
	protected static HashMap<String, String> mPurchaseRequestMap = new HashMap<String, String>();
	
	boolean mIsBound;
	/**
	 * The static purchase method calls requestPurchase and verifyStatus through this, so it must
	 * be set before purchase is called.
	 */
	protected static BillingManager mInstance;
	/**
	 * Set by init; used to launch the buy page and to reach the activity's preferences in
	 * updateCurrentUser.
	 */
	static Activity mActivity;
	/**
	 * Holds REQUEST_PURCHASE response bundles, each tagged with ITEM_ID, so that a later
	 * RESPONSE_CODE intent can be matched to them by REQUEST_ID.
	 */
	static ArrayList<Bundle> mPendingRequests = new ArrayList<Bundle>();
	/**
	 * Tags request ids with the method that produced them, so checkResponseCode knows which
	 * request a response code belongs to.
	 */
	static HashMap<Long, String> mRequests = new HashMap<Long, String>();
	long mRequestId;
	/**
	 * Holds the latest nonce; each getPurchaseInformation or restoreTransactions call overwrites
	 * it.
	 */
	long mNonce;
	
	static BillingStatus mStatus = BillingStatus.STATUS_UNINTIALIZED;

	public void init(Activity activity) {
		mActivity = activity;
		if (mStatus == BillingStatus.STATUS_UNINTIALIZED) {
			try {
				// Gives the Service the activity as its base context, so bindService,
				// sendBroadcast and getApplicationContext have a Context to work on. The catch
				// covers an object that already has one.
				this.attachBaseContext(mActivity);
			} catch (IllegalStateException ignore) {
				// Base context may already be attached
			}
			if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.GOOGLE_PLAY) {
				bindToMarketService();
			} else if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.AMAZON_APPSTORE){
				PurchasingManager.registerObserver(new AmazonIAPObserver(mActivity));
				// A stored user id means the identity is already known, so purchase updates are
				// fetched from the beginning. Without one, the user id is requested first.
				SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
				String userID = prefs.getString("userID", null);
				if (userID == null) {
					PurchasingManager.initiateGetUserIdRequest();
				} else {
					PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
				}
			}
		} else if (mStatus == BillingStatus.STATUS_BILLING_NOT_SUPPORTED) {
			verifyStatus();
		}
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// bindToMarketService does nothing unless the status is STATUS_UNINTIALIZED, so this does
		// not bind a second time after init has bound.
		bindToMarketService();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		handleCommand(intent, startId);
		// START_STICKY lets the system restart the service with a null intent, which handleCommand
		// returns on.
		return START_STICKY;
	}

	public void handleCommand(Intent intent, int startId) {
		Log.d(TAG, "handleCommand");
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		// Every action needs the bound service, so intents that arrive before onServiceConnected
		// are dropped.
		if (action == null || mService == null) {
			return;
		}
		if (BillingConst.DEBUG) {
			Log.i(TAG, "handleCommand() action: " + action);
		}
		if ("CONFIRM_NOTIFICATION".equals(action)) {
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		} else if ("GET_PURCHASE_INFORMATION".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			try {
				getPurchaseInformation(new String[] { notifyId });
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(startId, signedData, signature);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing request_id gives -1, and a missing response_code is treated as
			// RESULT_ERROR.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code",
					BillingConst.ResponseCode.RESULT_ERROR.ordinal());
			// Example: if requestPurchase stored a bundle with REQUEST_ID 7 and ITEM_ID "gold", a
			// RESPONSE_CODE intent with request_id 7 broadcasts purchase_state PENDING with
			// product_id "gold" before the code itself is checked.
			for (int i = 0; i < mPendingRequests.size(); i++) {
				Bundle pendingResponse = mPendingRequests.get(i);
				if (pendingResponse != null) {
					String itemId = pendingResponse.getString("ITEM_ID");
					long responseRequestId = pendingResponse.getLong("REQUEST_ID", -1);
					if (itemId != null && responseRequestId == requestId) {
						Intent purchaseStateChangeIntent = new Intent();
						purchaseStateChangeIntent
								.setAction(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED);
						purchaseStateChangeIntent.putExtra("purchase_state",
								BillingConst.PurchaseState.PENDING.ordinal());
						purchaseStateChangeIntent.putExtra("product_id", itemId);
						sendBroadcast(purchaseStateChangeIntent);
					}
				}
			}
			BillingConst.ResponseCode responseCode = BillingConst.ResponseCode.valueOf(responseCodeIndex);
			Log.d(TAG, "Response Code, request ID = " + requestId);
			Log.d(TAG, "Response Code, response code = " + responseCodeIndex);
			Log.d(TAG, "Response Code, response code enum = " + responseCode.toString());
			checkResponseCode(requestId, responseCode);
		}
	}

	/**
	 * Every billing request carries the method name, the minimum API version and this package's
	 * name.
	 */
	protected Bundle makeRequestBundle(String method) {
		
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", BillingConst.BILLING_MIN_API_VERSION);
		request.putString("PACKAGE_NAME", getApplicationContext().getPackageName());
		return request;
	}

	/**
	 * Needs a non-null mService, which callers check first. It returns true only when
	 * RESPONSE_CODE equals the RESULT_OK ordinal.
	 */
	public boolean checkBillingSupported() throws RemoteException {
		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
		Bundle response = mService.sendBillingRequest(request);
		int responseCode = response.getInt("RESPONSE_CODE");
		if (BillingConst.DEBUG) {
			Log.i(TAG, "CheckBillingSupported response code: " + BillingConst.ResponseCode.valueOf(responseCode));
		}
		boolean billingSupported = (responseCode == BillingConst.ResponseCode.RESULT_OK.ordinal());
		return billingSupported;
	}

	/**
	 * Returns -1 when the service is unbound or the response has no PURCHASE_INTENT. Otherwise it
	 * returns the market's REQUEST_ID.
	 */
	public long requestPurchase(String productId, String productType, String developerPayload)
			throws RemoteException {

		long requestId = -1;
		if (mService != null) {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", productId);
			request.putString("ITEM_TYPE", productType);
			if (developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", developerPayload);
			}

			Bundle response = mService.sendBillingRequest(request);
			// The bundle is added to the list before ITEM_ID is put into it. The list holds the
			// same object, so handleCommand still sees the ITEM_ID.
			mPendingRequests.add(response);
			response.putString("ITEM_ID", productId);

			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
			} else {
				Intent intent = new Intent();
				startBuyPageActivity(pendingIntent, intent);
				requestId = response.getLong("REQUEST_ID", -1);
			}
		}

		return requestId;
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The nonce is kept so the signed reply can be checked by Security. The request id is tagged
	 * for checkResponseCode.
	 */
	public void getPurchaseInformation(String[] notifyIds) throws RemoteException {
		mNonce = Security.generateNonce();
		Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", mNonce);
		request.putStringArray("NOTIFY_IDS", notifyIds);
		Bundle response = mService.sendBillingRequest(request);
		long requestId = response.getLong("REQUEST_ID", -1);
		mRequests.put(requestId, "GET_PURCHASE_INFORMATION");
	}

	public void purchaseStateChanged(int startId, String signedData, String signature) {
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		// A null result from Security.verifyPurchase ends handling, with nothing confirmed or
		// broadcast.
		if (purchases == null) {
			return;
		}

		ArrayList<String> notifyList = new ArrayList<String>();
		ArrayList<String> productIdList = new ArrayList<String>();
		ArrayList<String> developerPayloadList = new ArrayList<String>();
		ArrayList<BillingConst.PurchaseState> purchaseStates = new ArrayList<BillingConst.PurchaseState>();
		// The product, state and payload lists stay index-aligned. notifyList skips null
		// notification ids, so it can be shorter.
		for (Security.VerifiedPurchase purchase : purchases) {
			if (purchase.notificationId != null) {
				notifyList.add(purchase.notificationId);
			}
			productIdList.add(purchase.productId);
			purchaseStates.add(purchase.purchaseState);
			developerPayloadList.add(purchase.developerPayload);
		}
		if (!notifyList.isEmpty()) {
			String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			Toast.makeText(this, "Purchase Completed Successfully", Toast.LENGTH_LONG);
			confirmNotifications(startId, notifyIds);
		}

		if (purchaseStates.size() > 0) {
			for (int i = 0; i < productIdList.size(); i++) {
				
				String productId = productIdList.get(i);
				String developerPayload = developerPayloadList.get(i);
				
				BillingConst.PurchaseState purchaseState = purchaseStates.get(i);
				
				// The subclass hook can map the state to another value. Whatever int it returns is
				// broadcast as purchase_state.
				int purchaseStateInt = onPurchaseStateChanged(productId, purchaseState, developerPayload);
				
				Intent purchaseStateChangeIntent = new Intent();
				purchaseStateChangeIntent.setAction(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED);
				purchaseStateChangeIntent.putExtra("purchase_state", purchaseStateInt);
				purchaseStateChangeIntent.putExtra("product_id", productIdList.get(i));
				purchaseStateChangeIntent.putExtra("payload", developerPayloadList.get(i));
				sendBroadcast(purchaseStateChangeIntent);
			}
		}
	}
	
	/**
	 * The default broadcasts the state's ordinal unchanged. An override can, for example, map
	 * subscriptions through verifySubscription.
	 */
	public int onPurchaseStateChanged (String productId, BillingConst.PurchaseState purchaseState, String developerPayload) {
		return purchaseState.ordinal();
	}

	/**
	 * Returns -1 when the remote call throws or the response has no REQUEST_ID.
	 */
	long confirmNotifications(int startId, String[] notifyIds) {

		long requestId = -1;
		Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		Bundle response = null;
		try {
			response = mService.sendBillingRequest(request);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (response != null) {
			requestId = response.getLong("REQUEST_ID", -1);
		}
		return requestId;
	}

	/**
	 * Tagging the id as RESTORE_TRANSACTIONS lets checkResponseCode broadcast a restore result
	 * when its response code arrives.
	 */
	public long restoreTransactions() {

		mNonce = Security.generateNonce();
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", mNonce);
		Bundle response = null;
		try {
			response = mService.sendBillingRequest(request);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "restoreTransactions response = " + response);
		long requestId = response.getLong("REQUEST_ID", -1);
		mRequests.put(requestId, "RESTORE_TRANSACTIONS");
		return requestId;
	}

	/**
	 * Only two cases broadcast: a tagged restore with RESULT_OK sends success, and an untagged id
	 * with RESULT_USER_CANCELED sends canceled on the same restore action, such as a purchase
	 * request whose id was never put in mRequests. All other combinations broadcast nothing.
	 */
	void checkResponseCode(long requestId, BillingConst.ResponseCode responseCode) {

		String request = mRequests.get(requestId);
		Intent responseCodeIntent;
		Log.d(TAG, "checkResponseCode action = " + request);
		if (request != null && request == "RESTORE_TRANSACTIONS") {
			if (responseCode == BillingConst.ResponseCode.RESULT_OK) {
				responseCodeIntent = new Intent();
				responseCodeIntent.setAction(BillingConst.INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE);
				responseCodeIntent.putExtra(BillingConst.INTENT_EXTRA_RESULT,
						BillingConst.INTENT_EXTRA_RESULT_SUCCESS);
				sendBroadcast(responseCodeIntent);
			}
		} else if (request == null && responseCode == BillingConst.ResponseCode.RESULT_USER_CANCELED) {
			responseCodeIntent = new Intent();
			responseCodeIntent.setAction(BillingConst.INTENT_ACTION_RESTORE_TRANSACTIONS_RESPONSE);
			responseCodeIntent.putExtra(BillingConst.INTENT_EXTRA_RESULT,
					BillingConst.INTENT_EXTRA_RESULT_CANCELED);
			sendBroadcast(responseCodeIntent);
		}
	}
	
	public static BillingStatus getStatus() {
		return mStatus;
	}
	
	public static void setStatus(BillingStatus status) {
		mStatus = status;
	}
	
	/**
	 * Binding is tried only from STATUS_UNINTIALIZED. Success moves to STATUS_INTIALIZING; failure
	 * leaves the status unchanged, so a later call can try again. setPackage makes the intent
	 * explicit to the market package.
	 */
	void bindToMarketService() {

		if (mStatus == BillingStatus.STATUS_UNINTIALIZED) {
			try {
				boolean bindResult = bindService(new Intent(
						"com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this,
						Context.BIND_AUTO_CREATE);
				if (bindResult) {
					Log.i(TAG, "Service bind successful.");
					mStatus = BillingStatus.STATUS_INTIALIZING;
					mIsBound = true;
				} else {
					Log.e(TAG, "Could not bind to the MarketBillingService.");
				}
	
			} catch (SecurityException e) {
				Log.e(TAG, "Security exception: " + e);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}
	

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The status becomes STATUS_INITIALIZED first and stays there if checkBillingSupported
		// throws RemoteException. Otherwise it moves to STATUS_READY, with a restore started, or
		// to STATUS_BILLING_NOT_SUPPORTED.
		mService = IMarketBillingService.Stub.asInterface(service);
		mStatus = BillingStatus.STATUS_INITIALIZED;
		if (mService != null) {
			try {
				if ((mService != null) && (checkBillingSupported())) {
					mStatus = BillingStatus.STATUS_READY;
					mRequestId = restoreTransactions();
					Log.d(TAG, "Restore Trasactions, request ID = " + mRequestId);
				} else {
					mStatus = BillingStatus.STATUS_BILLING_NOT_SUPPORTED;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * The user id reply goes to the observer registered in init.
	 */
	public static void updateAmazon() {
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	private static String mCurrentUserId;

	/**
	 * Returns true only when the id differs from the cached one. A new id is saved under "userID",
	 * which init reads to choose between the two Amazon requests. A null newUserId throws
	 * NullPointerException, and mActivity must already be set by init.
	 */
	public static boolean updateCurrentUser(String newUserId) {
		boolean userOrStateChanged = false;
		if (!newUserId.equals(mCurrentUserId)) {
			userOrStateChanged = true;
			mCurrentUserId = newUserId;
			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("userID", mCurrentUserId);
			prefsEditor.commit();
		}
		return userOrStateChanged;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	/**
	 * Same check as onServiceConnected, but a null mService gives STATUS_BILLING_NOT_SUPPORTED,
	 * and a RemoteException leaves mStatus as it was.
	 */
	public BillingStatus verifyStatus() {
			try {
				if ((mService != null) && (checkBillingSupported())) {
					mStatus = BillingStatus.STATUS_READY;
					mRequestId = restoreTransactions();
					Log.d(TAG, "Restore Trasactions, request ID = " + mRequestId);
				} else {
					mStatus = BillingStatus.STATUS_BILLING_NOT_SUPPORTED;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		return mStatus;
	}
	
	public void doUnbindService() {

		// The flag stops a second unbindService call, which the platform rejects with
		// IllegalArgumentException.
		if (mIsBound) {
			unbindService(this);
			mIsBound = false;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}
	
	
	public static void purchase(final Activity activity, final String productId, String developerPayload) {
		if (getStatus() == BillingStatus.STATUS_READY) {
			if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.GOOGLE_PLAY) {
				String itemType = "inapp";
				// Product ids that contain the subscription key are sent as subscriptions
				// ("subs"); all others are sent as "inapp".
				if (productId.contains(BillingConst.PRODUCT_ID_KEY_SUBSCRIPTION)) {
					itemType = "subs";
				}
				try {
					mInstance.requestPurchase(productId, itemType, developerPayload);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.AMAZON_APPSTORE) {
				String requestId = PurchasingManager.initiatePurchaseRequest(productId);
				// The payload is stored under the Amazon request id so getPurchaseRequestInfo can
				// return it later.
				addPurchaseRequest(requestId, developerPayload);
				Log.d("Amazon", requestId);
			}
		} else {
			String toastMsg = null;
			// When not ready, the status is re-checked, and a toast appears only if verifyStatus
			// reports not supported. It is posted with runOnUiThread because a Toast must be shown
			// from the UI thread.
			BillingStatus status = mInstance.verifyStatus();
			if ((BillingConst.LICENSE_TYPE == BillingConst.LicenseType.GOOGLE_PLAY) &&
					(status == BillingStatus.STATUS_BILLING_NOT_SUPPORTED)) {
				toastMsg = "Market Billing could not be started.  Try signing in or updating your version of the Android Market App in order to upgrade";
			} else if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.AMAZON_APPSTORE) {
				toastMsg = "There was an error with your purchase. Please check your internet connection and make sure you are signed into the Amazon Appstore.";
			}

			final String msgToToast = toastMsg;
			
			if (status == BillingStatus.STATUS_BILLING_NOT_SUPPORTED) {
				activity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(activity, msgToToast, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
	}
	
	/**
	 * For Google Play, the expireTime argument is replaced by the payload time plus a term chosen
	 * by the product key. Example: payload "1000" on a 6-month product gives 1000 + 15768000000 =
	 * 15768001000, so server time 15768001000 returns EXPIRED, one less returns PURCHASED. A
	 * product with neither key adds 0. A failed time fetch returns null, on which Long.valueOf
	 * throws NumberFormatException.
	 */
	public static BillingConst.PurchaseState verifySubscription(String productId, BillingConst.PurchaseState purchaseState, String developerPayload, long purchaseTime, long expireTime) {
		long currentTime = Long.valueOf(getCurrentTimeFromServer());
		long totalSubscriptionTime = 0;
		if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.GOOGLE_PLAY) {
			if (productId.contains(BillingConst.PRODUCT_ID_KEY_1YR)) {
				totalSubscriptionTime = 31536000000L;
			} else if (productId.contains(BillingConst.PRODUCT_ID_KEY_6MO)) {
				totalSubscriptionTime = 15768000000L;
			}
			// The payload holds the purchase start time in milliseconds
			if (developerPayload != null) {
				expireTime = Long.valueOf(developerPayload) + totalSubscriptionTime;
			}
		}
		
		if (currentTime < expireTime) {
			return BillingConst.PurchaseState.PURCHASED;
		} else {
			return BillingConst.PurchaseState.EXPIRED;
		}
		
	}
	
	/**
	 * Runs the HTTP GET synchronously on the calling thread. Lines are joined with no separators
	 * until end of stream or the first empty line. Null is returned on URI, protocol or I/O
	 * errors.
	 */
	public static String getCurrentTimeFromServer() {
		
			String contentString = null;

			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(BillingConst.TIME_SERVER_URL));
				HttpResponse response;

				response = client.execute(request);

				InputStream ips = response.getEntity().getContent();
				BufferedReader buf = new BufferedReader(new InputStreamReader(ips, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String s;
				while (true) {
					s = buf.readLine();
					if (s == null || s.length() == 0) {
						break;
					}
					sb.append(s);

				}

				buf.close();
				ips.close();

				contentString = sb.toString();
			
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return contentString;
	}
	
	/**
	 * A repeated request id replaces the payload stored before.
	 */
	static void addPurchaseRequest (String requestID, String developerPayload) {
		mPurchaseRequestMap.put(requestID, developerPayload);
	}
	
	/**
	 * Returns null for a request id that was never added.
	 */
	static String getPurchaseRequestInfo (String requestID) {
		return mPurchaseRequestMap.get(requestID);
	}
	
}
