package com.garbero.android.device.conditions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.garbero.android.common.Tree;
import com.garbero.android.device.BluetoothDeviceClassMapper;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.util.LibLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class around Bluetooth physical interface condition details.
 * 
 */
public class BluetoothNetworkingCondition extends Condition {

	private static final String TAG = BluetoothNetworkingCondition.class.getSimpleName();

	/**
	 * Filled once by the constructor; asTree returns this same instance every time.
	 */
	private Tree resultTree = new Tree();
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Describes the given Bluetooth device (name, MAC address and device class).
	 * 
	 * @param dev
	 *            the device to describe
	 * @return device description or {@code null} if the device has no Bluetooth class
	 * @throws IllegalArgumentException
	 *             if {@code null} device is passed
	 */
	public static Tree describeBluetoothDevice(BluetoothDevice dev) {
		if (dev == null) {
			throw new IllegalArgumentException("Device can not be null.");
		}

		// Devices without a Bluetooth class yield null and are skipped by fetchPairedDevices.
		BluetoothClass bluetoothClass = dev.getBluetoothClass();
		Tree res;
		if (bluetoothClass == null) {
			res = null;
		} else {
			res = new Tree();
			res.setValue("name", dev.getName());
			res.setValue("mac", dev.getAddress());
			BluetoothDeviceClassMapper bdcm = new BluetoothDeviceClassMapper(bluetoothClass);
			res.setValue("class/major", bdcm.getMajorClass());
			res.setValue("class/minor", bdcm.getMinorClass());
		}

		return res;
	}

	/**
	 * Returns a new instance of {@link BluetoothNetworkingCondition} or {@code null} if permission is denied for
	 * getting Bluetooth info.
	 * 
	 * @param context
	 *            context to use for fetching data on own Bluetooth interface
	 * @return instance of current class or {@code null} if security exception was thrown by
	 *         {@link BluetoothNetworkingCondition#get(Context)}.
	 */
	public static BluetoothNetworkingCondition getSafely(Context context) {
		BluetoothNetworkingCondition condition;
		try {
			condition = BluetoothNetworkingCondition.get(context);
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for getting Bluetooth info (BLUETOOTH)");
			condition = null;
		}

		return condition;
	}

	/**
	 * The SecurityException catch must come before RuntimeException, its superclass, or this will
	 * not compile. Rethrowing it lets getSafely turn it into null.
	 */
	private static BluetoothNetworkingCondition get(Context context) {
		BluetoothNetworkingCondition condition;
		try {
			condition = new BluetoothNetworkingCondition(context);
		} catch (SecurityException e) {
			throw e;
		} catch (RuntimeException e) {
			// The retry treats any other runtime failure as coming from a thread without a Looper.
			// If this thread already has one, Looper.prepare throws, as does a second failure of
			// the constructor.
			Looper.prepare();
			condition = new BluetoothNetworkingCondition(context);
		}
		return condition;
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	/**
	 * Class constructor. Bluetooth technology availability information is collected during this call.
	 * 
	 * @param context
	 *            context to use for fetching data on own Bluetooth interface
	 */
	public BluetoothNetworkingCondition(Context context) {
		super(context);

		// BluetoothAdapter exists only from ECLAIR on; below that the tree stays empty.
		if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
			fetchBluetoothInfo();
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchBluetoothInfo() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A null adapter means the device has no Bluetooth support; the tree then stays empty.
		if (bluetoothAdapter != null) {
			fetchDeviceName();

			// MAC, state, scan mode and paired devices are read only while the adapter is enabled.
			if (bluetoothAdapter.isEnabled()) {
				fetchMoreInfo();
			}
		}
	}

	private void fetchDeviceName() {
		try {
			resultTree.setValue("medium/device-name", bluetoothAdapter.getName());
		} catch (NullPointerException e) {
			/* skip device name */
		}
	}

	private void fetchMoreInfo() {
		fetchMacAddress();
		fetchAdapterState();
		fetchAvailability();
		fetchPairedDevices();
	}

	@SuppressWarnings("deprecation")
	private void fetchMacAddress() {
		resultTree.setValue("mac", bluetoothAdapter.getAddress());
	}

	private void fetchAdapterState() {
		int state = bluetoothAdapter.getState();
		String stateStr;
		switch (state) {
		case BluetoothAdapter.STATE_OFF:
			stateStr = "off";
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			stateStr = "turning off";
			break;
		case BluetoothAdapter.STATE_ON:
			stateStr = "on";
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			stateStr = "turning on";
			break;
		default:
			stateStr = "unknown";
			break;
		}
		resultTree.setValue("state", stateStr);
	}

	private void fetchAvailability() {
		int availabilityInt = bluetoothAdapter.getScanMode();
		String availabilityStr;
		switch (availabilityInt) {
		case BluetoothAdapter.SCAN_MODE_NONE:
			availabilityStr = "none";
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
			availabilityStr = "connectable";
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			availabilityStr = "discoverable";
			break;
		default:
			availabilityStr = "unknown";
			break;

		}
		resultTree.setValue("medium/availability", availabilityStr);
	}

	/**
	 * Collects descriptions of the devices already paired with this adapter.
	 */
	private void fetchPairedDevices() {
		List<Tree> devices = new ArrayList<Tree>();

		for (BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
			Tree deviceTree = describeBluetoothDevice(dev);
			if (deviceTree != null) {
				devices.add(deviceTree);
			}
		}

		// The key is left out entirely when no paired device could be described, rather than being
		// set to an empty list.
		if (devices.size() > 0) {
			resultTree.setValue("medium/paired-devices", devices);
		}
	}

}
