/*
 * Turns device events into condition reports for a Client. hook(filter) registers broadcast
 * receivers, a location listener or a phone state listener for that filter, and each callback
 * builds a Tree of the values it read and passes it to reportChange. reportChange keeps one merged
 * Tree of every value seen so far, shared by all filters, and forwards to the client only the keys
 * whose values are new or differ. unhook and unhookAll undo the registrations, and the hooks set
 * records which filters are active so that unhook skips filters that were never hooked.
 */
package com.garbero.android.logic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.Configuration.Filter;
import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.device.conditions.BluetoothNetworkingCondition;
import com.garbero.android.device.conditions.LocationCondition;
import com.garbero.android.device.conditions.NetworkingCondition;
import com.garbero.android.device.conditions.PowerCondition;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.device.conditions.SystemCondition;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * Subscribes for notifications about device condition changes and reports them
 * to the referenced client object.
 *
 */
public class ConditionWatcher {

	public static final String TAG = ConditionWatcher.class.getSimpleName();
	/**
	 * onSignalStrengthChanged multiplies this by 1000, giving 30,000 ms between signal-level
	 * reports.
	 */
	public static final int SIGNAL_LEVEL_REPORT_INTERVAL = 30; // seconds
	/**
	 * Multiplied by 1000, this gives the 300,000 ms minimum time between location updates
	 * requested from each provider.
	 */
	public static final int LOCATION_MIN_UPDATE_TIME = 300; // seconds

	/**
	 * Merged snapshot of every condition value reported so far, across all filters. It stays null
	 * until the first non-null report, and from then on reportChange compares each new report
	 * against it.
	 */
	private Tree current = null;

	private final BroadcastReceiver screenBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (client == null) {
				return;
			}
			final String action = intent.getAction();
			// Stays null for any other action, and reportChange ignores a null tree.
			Tree data = null;
			if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				data = new Tree();
				final ScreenCondition sc = new ScreenCondition(context);
				data.setValue("screen/orientation", sc.getScreenOrientation());
				data.setValue("screen/rotation", sc.getScreenRotation());
			}
			reportChange(data, Configuration.Filter.Screen);
		}
	};

	private final BroadcastReceiver powerAndCustomBroadcastReceiver = new BroadcastReceiver() {
		@Override
			public void onReceive(final Context context, final Intent intent) {
			if (client == null) {
				return;
			}
			final String action = intent.getAction();
			// A report is built only for battery-changed broadcasts and only while Power is in the
			// hook set; any other action received here sends nothing.
			if (action.equals(Intent.ACTION_BATTERY_CHANGED) && isHooked(Filter.Power)) {
				Tree data = new Tree();
				data.attachTree("power", new PowerCondition(context, intent).asTree());
				reportChange(data, Configuration.Filter.Power);
			}
		}
	};

	private final BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (client == null) {
				return;
			}

			final String action = intent.getAction();
			Tree data = null;
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				data = new Tree();

				// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it is treated as
				// connected and the networking condition is read.
				final boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConn) {
					LibLog.d(TAG, "Detected no connectivity.");
					data.setValue("networking/active-interface", "none");
				} else {
					final Tree netCond = new NetworkingCondition(context).asTree();
					// An empty networking tree is not attached, so it adds no keys to the report.
					if (netCond.getItems().size() > 0) {
						data.attachTree("networking", netCond);
					}
					final NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (ni.isConnected()) { // don't send the message in main thread!
						// A new thread is started for each connected broadcast, so the receiver
						// returns without waiting for the client callback.
						Thread handleNetworkConnectionThread = new Thread() {

							@Override
							public void run() {
								client.onNetworkConnection();
							}
						};
						handleNetworkConnectionThread.start();

					}
				}
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				// RSSI changes yield an empty tree, which reportChange finds has no items, so
				// nothing is sent.
				data = new Tree();
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				data = new Tree();
				data.attachTree("networking/interfaces/bluetooth", BluetoothNetworkingCondition.getSafely(client.getContext()).asTree());
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				data = new Tree();
				// A missing bond state reads as BOND_NONE, which leaves the tree empty so nothing
				// is reported; only a newly bonded device is described.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

				if (state == BluetoothDevice.BOND_BONDED) {
					BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (dev != null) {
						Tree deviceTree = BluetoothNetworkingCondition.describeBluetoothDevice(dev);
						if (deviceTree != null) {
							// Stored as a one-element array that holds only this device, not every
							// paired device.
							data.setValue("networking/interfaces/bluetooth/medium/paired-devices", new Tree[] { deviceTree });
						}
					}
				}
			}

			reportChange(data, Configuration.Filter.Network);
		}
	};

	private BroadcastReceiver systemBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (client == null) {
				return;
			}

			final String action = intent.getAction();
			Tree data = new Tree();
			// A locale change reports the locale; the storage and media broadcasts report the
			// system condition again, of which only the changed keys are sent.
			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				data.setValue("system/locale", Locale.getDefault().getDisplayName());
			} else {
				data.attachTree("system", new SystemCondition(context).asTree());
			}
			reportChange(data, Configuration.Filter.System);
		}
	};

	private final FileObserver memoryObserver = new FileObserver("/proc/meminfo", FileObserver.MODIFY) {
		@Override
		public void onEvent(final int event, final String path) {
			final Tree data = new Tree();
			// Reads /proc/meminfo as key/value pairs and reports only the MemTotal and MemFree
			// entries, under system/memory.
			final Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));
			data.setValue("system/memory/total", mem.get("MemTotal"));
			data.setValue("system/memory/free", mem.get("MemFree"));
			reportChange(data, Configuration.Filter.System);
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Tree data = new Tree();
			data.attachTree("location", new LocationCondition(client.getContext(), location).asTree());
			reportChange(data, Configuration.Filter.Location);
		}

		@Override
		public void onProviderDisabled(final String provider) {
		};

		@Override
		public void onProviderEnabled(final String provider) {
		};

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		};
	};

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Set when the watcher is created, so the first signal-level report comes at least 30
		// seconds after construction.
		private long lastReportTime = System.currentTimeMillis();

		@Override
		public void onServiceStateChanged(final ServiceState serviceState) {
			Tree data = new Tree();
			data.setValue("telephony/carrier", serviceState.getOperatorAlphaLong());
			data.setValue("telephony/roaming", serviceState.getRoaming());
			reportChange(data, Configuration.Filter.Telephony);
		}

		@Override
		public void onCellLocationChanged(final CellLocation location) {
			Tree data = new Tree();
			data.attachTree("location", new LocationCondition(client.getContext(), location).asTree());
			reportChange(data, Configuration.Filter.Location);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onSignalStrengthChanged(final int asu) {

			// Signal changes can arrive very often, so the level is reported
			// at most once per SIGNAL_LEVEL_REPORT_INTERVAL.
			final long currTime = System.currentTimeMillis();
			// With the last report at t=0, a change at 29,999 ms is dropped and one at 30,000 ms
			// is reported and resets the timer. Dropped levels are not queued.
			if (currTime - lastReportTime >= 1000L * SIGNAL_LEVEL_REPORT_INTERVAL) {
				Tree data = new Tree();
				data.setValue("telephony/signal-level", asu);
				reportChange(data, Configuration.Filter.Telephony);
				lastReportTime = currTime;
			}
		}
	};

	private final Client client;
	private EnumSet<Filter> hooks;

	/**
	 * Instantiates a new condition watcher.
	 *
	 * @param client
	 *            the client object to report condition changes to. Must NOT be null.
	 */
	public ConditionWatcher(final Client client) {
		// Rejecting null here lets every callback use the final client field without a further
		// check.
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		this.client = client;
		// Starts empty; hook adds a filter and unhook removes it, keeping the set in step with the
		// registered listeners.
		this.hooks = EnumSet.noneOf(Filter.class);
	}

	/**
	 * 
	 * @return The referenced client object.
	 */
	public Client getClient() {
		return client;
	}

	/** Check whether given filter is currently hooked, i.e. the user will receive update when the filtered conditions change. */
	public boolean isHooked(final Filter f) {
		return hooks.contains(f);
	}

	/** Hook given filter, i.e. make it watch the given filter for changes. */
	public void hook(final Filter filter) {
		if (filter == null) {
			throw new IllegalArgumentException("Filter cannot be null");
		}
		if (client == null) {
			throw new IllegalStateException("No client object provided.");
		}

		// Listeners are registered before the filter is added to the set, so a registration that
		// throws leaves the filter out of the hook set.
		switch (filter) {
		case Screen:
			initializeScreenWatchers();
			break;
		case Power:
			initializePowerWatchers();
			break;
		case Location:
			initializeLocationWatchers();
			break;
		case Network:
			initializeNetworkWatchers();
			break;
		case Telephony:
			initializeTelephonyWatchers();
			break;
		case System:
			initializeSystemWatchers();
			break;
		}

		hooks.add(filter);
	}

	private void initializeScreenWatchers() {
		final Context context = client.getContext();
		context.registerReceiver(screenBroadcastReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
	}

	private void initializePowerWatchers() {
		final Context context = client.getContext();
		context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Below API level DONUT only the battery broadcast is registered.
		if (!DeviceUtils.supportsApiVersion(Build.VERSION_CODES.DONUT)) {
			return;
		}
		context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
	}

	private void initializeLocationWatchers() {
		final Context context = client.getContext();
		// Updates are delivered on the main Looper, which always runs, so the thread that hooks the
		// filter needs no Looper of its own.
		try {
			final LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			try {
				// The minimum time is 1000 * 300 = 300,000 ms and the minimum distance is 0, so
				// updates are limited by time alone.
				locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * LOCATION_MIN_UPDATE_TIME, 0, locationListener, Looper.getMainLooper());
			} catch (IllegalArgumentException e) {
				// ignored when the network provider is not available; GPS is still requested
			}
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * LOCATION_MIN_UPDATE_TIME, 0, locationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for requesting location updates (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)");
		} catch (RuntimeException e) {
			// ignored, e.g. when a provider is not available
		}
	}

	private void initializeNetworkWatchers() {
		final Context context = client.getContext();
		// Each action gets its own registerReceiver call on the same receiver; the Bluetooth
		// actions are added only from API level ECLAIR on.
		context.registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		context.registerReceiver(networkBroadcastReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		if (!DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
			return;
		}
		context.registerReceiver(networkBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		context.registerReceiver(networkBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	@SuppressWarnings("deprecation")
	private void initializeTelephonyWatchers() {
		final TelephonyManager teleMgr = (TelephonyManager) client.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Service state is requested first and outside the try, so it stays registered even when
		// the permission-guarded requests below fail. Each listen call replaces the listener's
		// events, so each one asks for the events granted so far as well.
		int events = PhoneStateListener.LISTEN_SERVICE_STATE;
		teleMgr.listen(phoneStateListener, events);
		try {
			teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
			// The flag is added only after the listen call returns, so a denied signal-strength
			// request is not repeated in the cell-location request.
			events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for requesting singnal strength updates (READ_PHONE_STATE)");
		}
		try {
			teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_CELL_LOCATION);
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)");
		}
	}

	private void initializeSystemWatchers() {
		final Context context = client.getContext();
		// Storage and media broadcasts all go to systemBroadcastReceiver; locale changes are added
		// only from API level ECLAIR_MR1 on.
		context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
		context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK));
		context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_MEDIA_MOUNTED));
		context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL));
		context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_MEDIA_REMOVED));
		if (!DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR_MR1)) {
			return;
		}
		context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
	}

	private void reportChange(Tree data, final Filter filter) {
		// Callbacks pass null when the event had nothing to report.
		if (data == null) {
			return;
		}
		Tree diff;
		// The first report becomes the snapshot itself and is sent whole.
		if (current == null) {
			current = data;
			diff = data;
		} else {
			// Both trees are flattened to path keys such as power/level, so the comparison is done
			// per leaf value.
			final Map<String, Object> flatCurrent = current.toFlat();
			final Map<String, Object> flatNew = data.toFlat();
			diff = new Tree();

			for (final Map.Entry<String, Object> e : flatNew.entrySet()) {

				// A key goes into the diff when it is new or when its value differs by equals; two
				// nulls count as equal.
				boolean add;
				if (!flatCurrent.containsKey(e.getKey())) {
					add = true;
				} else {

					final Object currVal = flatCurrent.get(e.getKey());
					if (currVal != null) {
						if (currVal.equals(e.getValue())) {
							add = false;
						} else {
							add = true;
						}
					} else {
						if (e.getValue() != null) {
							add = true;
						} else {
							add = false;
						}
					}
				}

				if (add) {
					diff.setValue(e.getKey(), e.getValue());
				}

				// Every incoming key, changed or not, is written into the snapshot, and keys
				// absent from the new report keep their old values. For example, with a snapshot
				// of screen/rotation=0 and screen/orientation=1, a report of rotation=1 and
				// orientation=1 gives a diff holding only screen/rotation=1.
				current.setValue(e.getKey(), e.getValue());
			}
		}

		// The client hears nothing when no value changed. The filter passed on is the caller's,
		// even though the snapshot is shared by all filters.
		if (diff.getItems().size() > 0) {
			client.reportConditionChange(diff, filter);
		}
	}

	/** Detach given filter, i.e. remove it from watching list. */
	public void unhook(final Filter filter) {
		if (client == null) {
			throw new IllegalStateException("No client object provided.");
		}
		// Unhooking a filter that is not in the set only logs a warning and returns, so repeated
		// unhooks do no work.
		if (!isHooked(filter)) {
			LibLog.w(TAG, "Attempted to unhook condition filter " + filter.toString() + " when it wasn't hooked");
			return;
		}
		switch (filter) {
		case Screen:
			finalizeScreenWatchers();
			break;
		case Power:
			finalizePowerWatchers();
			break;
		case Location:
			finalizeLocationWatchers();
			break;
		case Network:
			finalizeNetworkWatchers();
			break;
		case Telephony:
			finalizeTelephonyWatchers();
			break;
		case System:
			finalizeSystemWatchers();
			break;
		}
		hooks.remove(filter);
	}

	private void finalizeScreenWatchers() {
		// A receiver registered for several actions is unregistered by a single call, which
		// removes it for all of them.
		com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), screenBroadcastReceiver);
	}

	private void finalizePowerWatchers() {
		com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), powerAndCustomBroadcastReceiver);
	}

	private void finalizeLocationWatchers() {
		final LocationManager locMgr = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeUpdates(locationListener);
	}

	private void finalizeNetworkWatchers() {
		com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), networkBroadcastReceiver);
	}

	private void finalizeTelephonyWatchers() {
		final TelephonyManager teleMgr = (TelephonyManager) client.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops every event for this listener at once, whichever subset was granted.
		teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private void finalizeSystemWatchers() {
		com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), systemBroadcastReceiver);
		memoryObserver.stopWatching();
	}

	/** Unhooks all currently hooked subsystems. */
	public void unhookAll() {
		LibLog.v(TAG, "Unhooking all condition watcher subsystems");
		// Walks every Filter constant and unhooks only those in the hook set, so unhook's warning
		// is never logged from here.
		for (final Configuration.Filter f : Configuration.Filter.values()) {
			if (isHooked(f)) {
				unhook(f);
			}
		}
		LibLog.d(TAG, "Unhooked all condition watcher subsystems");
	}
}
