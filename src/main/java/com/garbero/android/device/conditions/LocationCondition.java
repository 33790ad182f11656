/*
 * Collects the device's last cell tower position and last GPS fix into a Tree. Locations come from
 * one of two paths: the caller passes them to the varargs constructor, which formats them at once,
 * or the first asTree call reads them from the telephony and location services. In both paths,
 * formatLocations sends each object by type to a formatter that writes cell or geo keys. The
 * locations field also records that fetching has already happened.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.util.LibLog;

/**
 * Wrapper class around device location details (e.g. information about Cell ID or GPS)
 * 
 */
public class LocationCondition extends Condition {

	private static final String TAG = LocationCondition.class.getSimpleName();

	private Object[] locations = null;
	private Tree resultTree;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;

	/**
	 * Class constructor. Locations are fetched from Android managers when {@link #asTree()} is first called.
	 * 
	 * @param context
	 *            execution context
	 */
	public LocationCondition(Context context) {
		super(context);

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		resultTree = new Tree();
	}

	/**
	 * Class constructor. Sets location details.
	 * 
	 * @param context
	 *            execution context
	 * @param locations
	 *            array of objects describing (user) location
	 */
	public LocationCondition(Context context, Object... locations) {
		this(context);

		// Cloning keeps later changes to the caller's array out of this object. A call with no
		// extra arguments gives an empty, non-null array, so asTree then returns an empty tree and
		// never fetches.
		this.locations = locations.clone();
		formatLocations();
	}

	private void formatLocations() {
		for (Object loc : locations) {
			// Null entries, such as a fetch denied by permissions or a device without a fix, are
			// skipped, and objects of other types are ignored.
			if (loc != null) {
				if (loc instanceof CellLocation) {
					formatCellLocation((CellLocation) loc);
				}
				if (loc instanceof Location) {
					formatGeoLocation((Location) loc);
				}
			}
		}
	}

	private void formatCellLocation(CellLocation loc) {
		String cellLoc = null;

		if (loc instanceof GsmCellLocation) {
			GsmCellLocation gsmCell = (GsmCellLocation) loc;
			// GSM cells become "cid:lac", so cid 1234 and lac 56 give "1234:56".
			cellLoc = String.valueOf(gsmCell.getCid()) + ":" + String.valueOf(gsmCell.getLac());
		}
		// The version test runs first, so CdmaCellLocation is only inspected on ECLAIR or later.
		// Other CellLocation subtypes leave cellLoc null, and no cell key is written.
		if ((DeviceUtils.supportsApiVersion(android.os.Build.VERSION_CODES.ECLAIR)) && (loc instanceof CdmaCellLocation)) {
			CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;
			cellLoc = String.valueOf(cdmaCell.getBaseStationId()) + ":" + String.valueOf(cdmaCell.getNetworkId()) + ":"
					+ String.valueOf(cdmaCell.getSystemId());
		}

		if (cellLoc != null) {
			resultTree.setValue("cell", cellLoc);
		}
	}

	private void formatGeoLocation(Location loc) {
		resultTree.setValue("geo/latitude", loc.getLatitude());
		resultTree.setValue("geo/longitude", loc.getLongitude());
		if (loc.hasAltitude()) {
			resultTree.setValue("geo/altitude", loc.getAltitude());
		}
		if (loc.hasAccuracy()) {
			// The location gives a single accuracy figure, so the same value is written as both
			// horizontal and vertical accuracy.
			float accuracy = loc.getAccuracy();
			resultTree.setValue("geo/accuracy/horizontal", accuracy);
			resultTree.setValue("geo/accuracy/vertical", accuracy);
		}
	}

	@Override
	public Tree asTree() {
		if (locations == null) {
			fetchLocations();
			formatLocations();
		}

		return resultTree;
	}

	private void fetchLocations() {
		CellLocation cellLocation = fetchCellLocation();
		Location geoLocation = fetchGeoLocation();
		// The array has two slots even when both are null. That makes locations non-null, which
		// stops a second asTree call from fetching again.
		locations = new Object[] { cellLocation, geoLocation };
	}

	private CellLocation fetchCellLocation() {
		CellLocation cellLocation;
		try {
			cellLocation = telephonyManager.getCellLocation();
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last know cell location (ACCESS_COARSE_LOCATION)");
			cellLocation = null;
		}
		return cellLocation;
	}

	private Location fetchGeoLocation() {
		Location lastKnownLocation;
		try {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
			lastKnownLocation = null;
		}
		return lastKnownLocation;
	}

}
