/*
 * Builds a networking Tree eagerly in the constructor: the Wi-Fi and Bluetooth condition trees are
 * attached under interfaces, and then the active network type is added. Each step catches its own
 * permission failure, so a denied permission only drops that step's key. asTree returns the same
 * tree on every call.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbero.android.common.Tree;
import com.garbero.android.util.LibLog;

import java.util.Locale;

/**
 * Class representing detailed device {@link Condition} for devices with at least one networking interface.
 * 
 */
public class NetworkingCondition extends Condition {

	private static final String TAG = NetworkingCondition.class.getSimpleName();

	private ConnectivityManager connectivityManager;

	private Tree resultTree = new Tree();

	/**
	 * Class constructor fetching all device details like active network interface, WI-FI interface details and
	 * Bluetooth interface details.
	 * 
	 * @param context
	 *            execution context
	 */
	public NetworkingCondition(Context context) {
		super(context);

		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		fetchNetworkingConditionInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	private void fetchNetworkingConditionInfo() {
		fetchWifiInterfaceInfo();
		fetchBluetoothInterfaceInfo();
		fetchActiveInterface();
	}

	private void fetchWifiInterfaceInfo() {
		try {
			// A SecurityException from building or reading the Wi-Fi condition is logged, and the
			// interfaces/wifi subtree is left out.
			WifiNetworkingCondition wnc = new WifiNetworkingCondition(getContext());
			resultTree.attachTree("interfaces/wifi", wnc.asTree());
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for reading network state (ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE)", e);
		}
	}

	private void fetchBluetoothInterfaceInfo() {
		// getSafely returns null when Bluetooth permission is denied, and in that case no
		// bluetooth subtree is attached.
		BluetoothNetworkingCondition bnc = BluetoothNetworkingCondition.getSafely(getContext());
		if (bnc != null) {
			resultTree.attachTree("interfaces/bluetooth", bnc.asTree());
		}
	}

	private void fetchActiveInterface() {
		String activeInterface;
		try {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// With no active network the result is null, and the active-interface key is then left
			// out.
			if (netInfo == null) {
				activeInterface = null;
			} else {
				// Lowercasing with Locale.US keeps the result independent of the device locale, so
				// a type name such as "WIFI" becomes "wifi".
				activeInterface = netInfo.getTypeName().toLowerCase(Locale.US);
			}
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for getting active network interface (ACCESS_NETWORK_STATE)");
			activeInterface = null;
		}

		if (activeInterface != null) {
			resultTree.setValue("active-interface", activeInterface);
		}
	}

}
