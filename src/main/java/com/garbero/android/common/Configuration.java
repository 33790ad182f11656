/*
 * Holds the logging rules an application runs under: whether to log on an emulator or under a
 * debugger, a minimum log level, and a set of enabled condition filters. Instances come from a
 * server JSON object, from a bundled default resource, or from a Parcel. The constructor turns a
 * Tree of flags into a set of Filter values. filterMessage then applies the emulator and level
 * rules to each outgoing message and returns null for dropped ones.
 */
package com.garbero.android.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.Garbero;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Protocol;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements Parcelable {

	public static final String TAG = Configuration.class.getSimpleName();
	
	private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";
	private static final boolean DEFAULT_LOG_EMULATOR = false;
	private static final String DEFAULT_LOG_LEVEL = "INFO";
	
	private boolean logEmulatorOrDebugger;
	private String logLevel;
	private Set<Filter> conditionFilter;
	
	public Configuration () {
		// The no-argument form allows emulator logging and sets no level, so filterMessage skips
		// the level check.
		logEmulatorOrDebugger = true;
		logLevel = null;
		conditionFilter = null;
	}
	
	public Configuration (boolean logEmulator, String logLevel, Tree conditionFilter) {
		logEmulatorOrDebugger = logEmulator;
		this.logLevel = logLevel;
		
		// A null tree leaves conditionFilter null rather than empty.
		if (conditionFilter != null) {
			this.conditionFilter = new LinkedHashSet<Filter>();
			// Only flattened keys that name a Filter and map to Boolean true are kept. Unknown
			// keys are logged and skipped, and false or non-Boolean values are dropped silently.
			// The LinkedHashSet keeps first-seen order and ignores repeats.
			for (Map.Entry<String,Object> e : conditionFilter.toFlat().entrySet()) {
				Filter f = Filter.fromKey(e.getKey());
				if (f == null) {
					LibLog.i(TAG, "Invalid key '" + e.getKey() + "' found in condition filter");
					continue;
				}
				Object val = e.getValue();
				if (val instanceof Boolean) {
					if ((Boolean)val) {
						this.conditionFilter.add(f);
					}
				}
			}
		}
	}
	
	public boolean canLogOnEmulatorOrDebugger() {
		return logEmulatorOrDebugger;
	}     
	
	public String getMinLogLevel() {
		return logLevel;
	}
	
	public Set<Filter> getConditionFilter() {
		return conditionFilter;
	}
	
	public static Configuration fromJSONObject (JSONObject jsonConf) {
		Configuration conf = null;
		try {
			// All three keys are required; a missing key or a wrong type returns null rather than
			// a partial configuration.
			boolean logEmulator = jsonConf.getBoolean("log_emulator");
			String logLevel = jsonConf.getString("logging_level");
			Tree condFilter = Tree.fromJSONObject(jsonConf.getJSONObject("condition_filter"));
			LibLog.v(TAG, "Conf: emulator=" + Boolean.toString(logEmulator) + ", level=" + logLevel);
			LibLog.v(TAG, "Conf: condition_filter=" + condFilter);
			conf = new Configuration(logEmulator, logLevel, condFilter);
		} catch (JSONException e) {
			conf = null;
		}
		return conf;
	}
	
	public static Configuration getDefault (Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		ResourceManager rm = new ResourceManager(context, null);
		InputStream is = rm.getRaw(DEFAULT_CONDITION_FILTER);
		String json = Files.readAll(is);
		LibLog.v(TAG, "Default condition filter = " + json);
		Tree tf = null;
		// If readAll yields null, the tree stays null and the default has no filter set.
		if (json != null) {
			tf = Tree.fromJSON(json);
		}
		return new Configuration(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, tf);
	}	
	
	public static boolean isLevelAtLeast(String level, String ref) {
		// Each name's index in Protocol.MC.LEVELS is found, and a later duplicate wins; an unknown
		// or null name throws. A smaller or equal index counts as at least the reference, e.g. a
		// level at index 1 against a ref at index 3 returns true.
		int levelNo = -1, refNo = -1;
		for (int i = 0; i < Protocol.MC.LEVELS.length; i++) {
			if (Protocol.MC.LEVELS[i].equals(level)) {
				levelNo = i;
			}
			if (Protocol.MC.LEVELS[i].equals(ref)) {
				refNo = i;
			}
		}
		if (levelNo < 0 || refNo < 0) {
			throw new IllegalArgumentException("Invalid logging level.");
		}
		return (levelNo <= refNo);
	}
	
	/**
	 * Filters out message data based on given group and tree content.
	 *
	 * @param group group of the message
	 * @param data parts of the message to pass through the filter
	 * @return the message data, or <code>null</code> if the message was dropped
	 */
	public Tree filterMessage(String group, Tree data){
		if (data == null) {
			throw new IllegalArgumentException("Message data shall not be null.");
		}
		// Garbero.getClient() is consulted only when emulator logging is disabled, because &&
		// short-circuits.
		boolean dontLogDueToEmuOrDebug = !logEmulatorOrDebugger && Garbero.getClient().isOnEmulatorOrDebugged();  
		// ISSUE messages pass even on an emulator or under a debugger; every other group is
		// dropped there.
		if (dontLogDueToEmuOrDebug && !group.equals("ISSUE")) {
			LibLog.v(TAG, "Message dropped -- running on emulator or with debugger.");
			data = null;
			
		} else if (logLevel != null && group.equals("LOG")) {
			String level = (String)data.getValue("level");
			if (level != null && !isLevelAtLeast(level, logLevel)) {
				LibLog.v(TAG, "Log dropped -- too low level (" + level + " vs " + logLevel + ")");
				data = null;
			}
		}
		return data;	
	}
	
	public static enum Filter {
		Screen		("screen"),
		Power		("power"),
		Location	("location"),
		Network		("networking"),
		Telephony	("telephony"),
		System		("system"),
		Custom		("custom");
	
		private String jsonKey;
		
		public String getKey() {
			return jsonKey;
		}
		
		Filter (String jsonKey) {
			this.jsonKey = jsonKey;
		}
		
		/**
		 * Matches the JSON key, such as "networking", not the constant name. A null key throws,
		 * and an unknown key returns null so the constructor can skip it.
		 */
		public static Filter fromKey(String jsonKey) {
			if (jsonKey == null) {
				throw new IllegalArgumentException("No key for condition filter provided.");
			}
			for (Filter f : values()) {
				if (f.getKey().equals(jsonKey)) {
					return f;
				}
			}
			return null;
		}		 
	}

	/*******************************
	 * Parcelable **
	 *******************************/
	
	public Configuration (Parcel src) {
		readFromParcel(src);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Boolean goes out boxed through writeValue and comes back through readValue with a
		// cast, so both methods must keep this order.
		dest.writeValue(logEmulatorOrDebugger);
		dest.writeString(logLevel);
		// Condition filters
		List<String> filters = new ArrayList<String>();
		// A null conditionFilter, as after the no-argument constructor or with a null tree, is
		// written as an empty list.
		if (conditionFilter != null) {
			for (Filter f : conditionFilter) {
				// Filters are stored by constant name through toString, not by JSON key, and
				// readFromParcel turns them back with valueOf.
				filters.add(f.toString());
			}
		}
		dest.writeStringList(filters);
	}
	
	public final void readFromParcel(Parcel src) {
		logEmulatorOrDebugger = (Boolean)src.readValue(null);
		logLevel = src.readString();
		// Condition filters
		List<String> filters = new ArrayList<String>();
		src.readStringList(filters);
		Set<Filter> filterSet = new LinkedHashSet<Filter>();
		for (String f : filters) {
			filterSet.add(Filter.valueOf(f));
		}
		// Reading always produces a set, so a configuration parceled with a null filter set comes
		// back with an empty one.
		conditionFilter = filterSet;
	}
	
	public static final Parcelable.Creator<Configuration> CREATOR = new Parcelable.Creator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel source) {
            return new Configuration(source);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };

}
