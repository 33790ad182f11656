/*
 * The three revoking callbacks share revoke, which filters by product, while onReset skips that
 * filter. Every change goes through setLicensed, which updates the static flag Const.IS_LICENSED,
 * saves the same value in prefs.dat and asks MainFragmentActivity's handler to redraw the
 * navigation.
 */
package com.pelvedor.prosportsframework.billing;

import android.content.SharedPreferences;
import android.os.Handler;

import com.pelvedor.inappbilling.BillingBroadcastReceiver;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;

/**
 * Applies purchase results to the licence: the upgrade bought grants it; cancelled, refunded, expired or
 * reset takes it back. Either way the navigation is redrawn.
 */
public class ProSportsBillingBroadcastReceiver extends BillingBroadcastReceiver {
	/**
	 * Only used here to reach prefs.dat through getSharedPreferences.
	 */
	MainFragmentActivity mActivity;

	public ProSportsBillingBroadcastReceiver(MainFragmentActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onPurchased(String productId, String payload) {
		if (!Const.PRODUCT_ID_UPGRADE_ALL_DEVICES.equals(productId))
			return;
		// setLicensed queues MESSAGE_UPDATE_NAVIGATION before MESSAGE_UPGRADE_PURCHASED, so the
		// handler already sees IS_LICENSED true when the purchase message arrives.
		setLicensed(true);
		Handler handler = MainFragmentActivity.getHandler();
		if (handler != null)
			handler.sendEmptyMessage(Const.Msg.MESSAGE_UPGRADE_PURCHASED.ordinal());
	}

	@Override
	public void onCanceled(String productId, String payload) {
		revoke(productId);
	}

	@Override
	public void onRefunded(String productId, String payload) {
		revoke(productId);
	}

	@Override
	public void onExpired(String productId, String payload) {
		revoke(productId);
	}

	/**
	 * A pending purchase leaves the licence as it is.
	 */
	@Override
	public void onPending(String productId, String payload) {}

	@Override
	public void onReset() {
		// Unlike revoke, a reset drops the licence whatever products were owned.
		setLicensed(false);
	}

	void revoke(String productId) {
		if (Const.PRODUCT_ID_UPGRADE_ALL_DEVICES.equals(productId))
			setLicensed(false);
	}

	void setLicensed(boolean licensed) {
		Const.IS_LICENSED = licensed;
		SharedPreferences prefs = mActivity.getSharedPreferences("prefs.dat", 0);
		// commit writes synchronously, so the stored value matches the static flag once this
		// returns.
		prefs.edit().putBoolean("prefs_key_licensed", licensed).commit();
		Handler handler = MainFragmentActivity.getHandler();
		// With no handler, the flag and stored value still change but nothing is redrawn.
		if (handler != null)
			handler.sendEmptyMessage(Const.Msg.MESSAGE_UPDATE_NAVIGATION.ordinal());
	}
}
