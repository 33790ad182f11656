package com.garbero.android.device.conditions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;

/**
 * Wrapper class around device power condition details (power level, battery info, etc).
 * 
 */
public class PowerCondition extends Condition {

	/**
	 * Null means the battery state has not been read yet; asTree reads it at most once.
	 */
	private Intent batteryIntent = null;
	private Tree resultTree = new Tree();

	/**
	 * Class constructor.
	 * 
	 * @param context
	 *            execution context
	 */
	public PowerCondition(Context context) {
		super(context);
	}

	/**
	 * Class constructor, sets power condition from a battery intent.
	 * 
	 * @param context
	 *            execution context
	 * @param batteryIntent
	 *            intent with {@link Intent#ACTION_BATTERY_CHANGED} action
	 * @throws IllegalArgumentException
	 *             if {@code null} intent or intent with other action is passed
	 */
	public PowerCondition(Context context, Intent batteryIntent) {
		this(context);

		if (batteryIntent == null) {
			throw new IllegalArgumentException("Intent must not be null.");
		}
		if (!batteryIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			throw new IllegalArgumentException("Invalid intent action (should be " + Intent.ACTION_BATTERY_CHANGED + ")");
		}

		this.batteryIntent = batteryIntent;
		parseBatteryIntent();
	}

	@Override
	public Tree asTree() {
		if (batteryIntent == null) {
			// Registering a null receiver returns the current sticky battery intent without
			// registering anything.
			batteryIntent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			parseBatteryIntent();
		}

		return resultTree;
	}

	private void parseBatteryIntent() {
		if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
			// Missing extras default to 0; a scale of 0 is treated as unknown below.
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			String state;
			switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
			case -1:
				/* plugged state is missing */
				state = null;
				break;
			case 0: // 0 means we are not charging
				state = "battery";
				break;
			default:
				// Plugged in with level below scale is charging, e.g. level 80 of 100. A full
				// level or an unknown scale counts as charged.
				if (scale > 0 && level < scale) {
					state = "charging";
				} else {
					state = "charged";
				}
				break;
			}
			resultTree.setValue("state", state);

			// EXTRA_PRESENT defaults to true when absent, so the level is written unless the
			// intent says there is no battery.
			if (batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) {
				// Percent of scale, e.g. level 45 of scale 200 gives 22.5. With no scale the raw
				// level is stored.
				float batteryLevel = (scale > 0 ? ((float) level / scale) * 100.0f : level);
				resultTree.setValue("battery/level", batteryLevel);
			}
		}
	}

}
