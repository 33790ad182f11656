package com.garbero.android.device.conditions;

import android.content.Context;

import com.garbero.android.common.Tree;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for all device conditions.
 * 
 */
public abstract class Condition {

	/**
	 * Never null; the constructor enforces this for every subclass.
	 */
	private Context context;

	/**
	 * @return current context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Class constructor.
	 * 
	 * @param context
	 *            execution context
	 * @throws IllegalArgumentException
	 *             if null context is passed
	 */
	public Condition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		this.context = context;
	}

	/**
	 * Returns the full current device condition, including screen condition, power condition, location, networking,
	 * telephony and system.
	 * 
	 * @param context
	 *            context to use
	 * @return full device condition as a {@link Tree}
	 * @throws IllegalArgumentException
	 *             if {@code null} context is passed
	 */
	public static Tree getFullCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		// HashMap iteration order is unspecified, so the subtrees are attached in no fixed order.
		Map<String, Condition> conditions = new HashMap<String, Condition>();
		// An exception from any of these constructors, or from asTree below, aborts the whole
		// call. Bluetooth details are reached through NetworkingCondition, not a separate entry.
		conditions.put("screen", new ScreenCondition(context));
		conditions.put("power", new PowerCondition(context));
		conditions.put("location", new LocationCondition(context));
		conditions.put("networking", new NetworkingCondition(context));
		conditions.put("telephony", new TelephonyCondition(context));
		conditions.put("system", new SystemCondition(context));

		Tree res = new Tree();
		for (Map.Entry<String, Condition> e : conditions.entrySet()) {
			res.attachTree(e.getKey(), e.getValue().asTree());
		}

		return res;
	}

	/**
	 * Returns current condition description as {@link Tree}.
	 * 
	 * @return current condition as a {@link Tree}
	 */
	public abstract Tree asTree();

}
