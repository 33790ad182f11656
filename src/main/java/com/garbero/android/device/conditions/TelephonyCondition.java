/*
 * Gathers the carrier, radio type, data network type and SIM details from the telephony service
 * into a Tree while the object is being built. The constructor obtains the service first, because
 * every fetch step reads it, and then fills the tree once; asTree returns that tree. Integer codes
 * from the service are turned into readable labels, and any code with no matching case is written
 * as unidentified followed by the number.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garbero.android.common.Tree;

public class TelephonyCondition extends Condition {

	private TelephonyManager telephonyManager;
	private Tree resultTree;

	public TelephonyCondition(Context context) {
		super(context);

		resultTree = new Tree();
		// This must be assigned before fetchTelephonyInfo runs, since each fetch step calls it.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		fetchTelephonyInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	private void fetchTelephonyInfo() {
		fetchGeneralInfo();
		fetchMedium();
		fetchNetworkType();
		fetchSimCardInfo();
	}

	private void fetchGeneralInfo() {
		resultTree.setValue("carrier", telephonyManager.getNetworkOperatorName());
		resultTree.setValue("roaming", telephonyManager.isNetworkRoaming());
		resultTree.setValue("device-id", telephonyManager.getDeviceId());
	}

	private void fetchMedium() {
		String medium;
		// A phone type with no case here, say one reported as 3, is stored as unidentified (3), so
		// the raw code is not lost.
		int phoneType = telephonyManager.getPhoneType();
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			medium = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			medium = "CDMA";
			break;
		default:
			medium = "unidentified (" + phoneType + ")";
			break;
		}

		resultTree.setValue("medium", medium);
	}

	private void fetchNetworkType() {
		String networkType;
		// Only the listed network types get a name; any newer type falls to the default and keeps
		// its numeric code in the label.
		int networkTypeId = telephonyManager.getNetworkType();
		switch (networkTypeId) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkType = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkType = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkType = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkType = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = "HSUPA";
			break;
		default:
			networkType = "unidentified (" + networkTypeId + ")";
			break;
		}

		resultTree.setValue("network-type", networkType);
	}

	private void fetchSimCardInfo() {
		// fetchSimCardState already writes the sim/state label, and its raw return value decides
		// whether the serial number and provider are read. Only a ready SIM adds sim/id and
		// sim/provider, while sim/country is written for every state.
		int simCardState = fetchSimCardState();

		if (simCardState == TelephonyManager.SIM_STATE_READY) {
			fetchReadySimCardInfo();
		}

		resultTree.setValue("sim/country", telephonyManager.getSimCountryIso());
	}

	/**
	 * Both records the readable state in the tree and returns the raw code for the caller to
	 * branch on.
	 */
	private int fetchSimCardState() {
		int state = telephonyManager.getSimState();
		String simState;

		switch (state) {
		case TelephonyManager.SIM_STATE_UNKNOWN:
			simState = "unknown";
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			simState = "absent";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			simState = "locked (network PIN required)";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			simState = "locked (PIN required)";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			simState = "locked (PUK required)";
			break;
		case TelephonyManager.SIM_STATE_READY:
			simState = "ready";
			break;
		default:
			simState = "unidentified (" + state + ")";
			break;
		}

		resultTree.setValue("sim/state", simState);

		return state;
	}

	private void fetchReadySimCardInfo() {
		String serialNumber = telephonyManager.getSimSerialNumber();
		// Combines the operator name with its numeric operator code, so the name Net with the code
		// 12345 becomes Net (12345).
		String provider = telephonyManager.getSimOperatorName() + " (" + telephonyManager.getSimOperator() + ")";

		resultTree.setValue("sim/id", serialNumber);
		resultTree.setValue("sim/provider", provider);
	}
}
