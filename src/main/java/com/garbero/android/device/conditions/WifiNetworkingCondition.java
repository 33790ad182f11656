/*
 * Collects Wi-Fi details into a Tree while the object is being built. The adapter's MAC address is
 * always recorded. When the Wi-Fi network reports a connection, the DHCP addresses, the current
 * access point's link details and a security summary are added; the summary comes from the saved
 * configuration whose SSID matches. The constructor obtains the connectivity and Wi-Fi services
 * before fetching. The connection info is stored in the wifiInfo field first and
 * fetchWifiMediumInfo reads it later, so the fetch order matters.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class WifiNetworkingCondition extends Condition {

	private static final String TAG = WifiNetworkingCondition.class.getSimpleName();

	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	private Tree resultTree;
	/**
	 * Set at the start of fetchWifiConditionInfo, before any step that reads it.
	 */
	private WifiInfo wifiInfo;
	private NetworkInfo networkInfo;

	public WifiNetworkingCondition(Context context) {
		super(context);

		resultTree = new Tree();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		fetchWifiConditionInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	private void fetchWifiConditionInfo() {

		wifiInfo = wifiManager.getConnectionInfo();
		fetchMacAddress(wifiInfo);

		// Connected-state details are gathered only when this network info reports a connection;
		// a device without Wi-Fi has none.
		networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo != null && networkInfo.isConnected()) {
			fetchConnectedNetworkInfo();
		}
	}

	private void fetchMacAddress(WifiInfo wi) {
		resultTree.setValue("mac", wi.getMacAddress());
	}

	private void fetchConnectedNetworkInfo() {
		fetchDhcpInfo();
		// The SSID returned here is what links the current connection to its saved configuration,
		// so this step has to run before the lookup.
		String ssid = fetchWifiMediumInfo();
		WifiConfiguration wifiConfig = fetchWifiConfiguration(ssid);

		// If no saved configuration matches, no medium/security key is written.
		if (wifiConfig != null) {
			fetchWifiSecurityInfo(wifiConfig);
		}
	}

	private void fetchDhcpInfo() {
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

		// formatIpAddress turns the packed integer address from DHCP into dotted-quad text.
		resultTree.setValue("ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
		resultTree.setValue("netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
		resultTree.setValue("gateway", Formatter.formatIpAddress(dhcpInfo.gateway));

	}

	private String fetchWifiMediumInfo() {
		String ssid = wifiInfo.getSSID();

		resultTree.setValue("medium/ssid", ssid);
		resultTree.setValue("medium/bssid", wifiInfo.getBSSID());
		resultTree.setValue("medium/hidden", wifiInfo.getHiddenSSID());
		// The RSSI is the received signal strength in dBm, a negative number where values closer
		// to zero mean a stronger signal.
		resultTree.setValue("medium/signal-level", wifiInfo.getRssi());
		// The link speed in megabits per second gets the unit appended, so 72 is stored as 72Mbps.
		resultTree.setValue("medium/data-rate", Integer.toString(wifiInfo.getLinkSpeed()) + "Mbps");
		return ssid;
	}

	private WifiConfiguration fetchWifiConfiguration(String ssid) {
		// Returns the first saved network whose SSID matches either as-is or in quotes, and null
		// when none matches.
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		// configured SSIDs may be stored wrapped in quotes
		for (WifiConfiguration wc : configuredNetworks)
			if (wc.SSID.equals(ssid) || wc.SSID.equals("\"" + ssid + "\""))
				return wc;
		return null;
	}

	private void fetchWifiSecurityInfo(WifiConfiguration wifiConfig) {
		String[] authAlgorithms = fetchAuthAlgorithms(wifiConfig);
		String[] protocols = fetchProtocols(wifiConfig);
		String[] keyManagements = fetchKeyManagements(wifiConfig);

		String security = formatWifiSecurityInfo(authAlgorithms, protocols, keyManagements);

		// The security text is written only when the formatted result is not empty.
		if (!Strings.isEmptyString(security))
			resultTree.setValue("medium/security", security);
	}

	private String[] fetchAuthAlgorithms(WifiConfiguration config) {
		List<String> algorithms = new ArrayList<String>();
		if (config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN))
			algorithms.add("OPEN");
		if (config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED))
			algorithms.add("SHARED");
		if (config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.LEAP))
			algorithms.add("LEAP");

		return algorithms.toArray(new String[algorithms.size()]);
	}

	private String[] fetchProtocols(WifiConfiguration config) {
		List<String> protocols = new ArrayList<String>();
		if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
			protocols.add("WPA");
		// RSN is the protocol id that is labelled WPA2 here.
		if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
			protocols.add("WPA2");

		return protocols.toArray(new String[protocols.size()]);
	}

	private String[] fetchKeyManagements(WifiConfiguration config) {
		List<String> keyMgts = new ArrayList<String>();
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
			keyMgts.add("WPA-EAP");
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
			keyMgts.add("WPA-PSK");
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
			keyMgts.add("IEEE 802.1X");
		// The NONE key-management flag is recorded under its own label, no key man., rather than
		// being left out.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
			keyMgts.add("no key man.");

		return keyMgts.toArray(new String[keyMgts.size()]);
	}

	/**
	 * Auth algorithms and protocols are each joined with slashes, and the key managements are
	 * added in parentheses only when there are any. Then all the parts are joined with spaces. For
	 * example, OPEN, WPA with RSN, and WPA-PSK give OPEN WPA/WPA2 (WPA-PSK).
	 */
	private String formatWifiSecurityInfo(String[] authAlgorithms, String[] protocols, String[] keyManagements) {
		List<String> securityDesc = new ArrayList<String>();
		securityDesc.add(Strings.join(authAlgorithms, "/"));
		securityDesc.add(Strings.join(protocols, "/"));

		if (keyManagements.length > 0)
			securityDesc.add("(" + Strings.join(keyManagements, " or ") + ")");

		return Strings.join(securityDesc, " ");
	}
}
