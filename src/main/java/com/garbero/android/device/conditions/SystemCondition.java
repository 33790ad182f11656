/*
 * Collects a snapshot of device, CPU, memory, storage and operating-system details into a Tree
 * once, when the object is built. The constructor creates the tree and then runs every fetch step
 * in a fixed order, and each step writes values under slash-separated keys such as memory/total.
 * After that, asTree only returns the same filled tree. The sources are build constants, the
 * activity service, the CPU and memory files under /proc, StatFs for storage, and the process's
 * environment variables, system properties and default locale.
 */
package com.garbero.android.device.conditions;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.util.Files;

import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class SystemCondition extends Condition {

	private Tree resultTree;

	public SystemCondition(Context context) {
		super(context);

		// The tree must exist before the fetch runs, because every fetch step writes into it.
		resultTree = new Tree();
		fetchSystemConditionInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	private void fetchSystemConditionInfo() {
		fetchDeviceData();
		fetchCpuString();
		fetchMemoryState();
		fetchStorageState();
		fetchOperatingSystemInfo();
	}

	private void fetchDeviceData() {
		String deviceId = DeviceUtils.getDeviceId(getContext());

		resultTree.setValue("device/model", Build.MODEL);
		resultTree.setValue("device/id", deviceId);
	}

	private void fetchCpuString() {
		Map<String, String> cpu = Files.readMap(new File("/proc/cpuinfo"));

		StringBuilder sb = new StringBuilder();
		// The Processor entry always comes first. Each of Hardware, Features and BogoMIPS that is
		// present is then appended after a "; " separator, and the BogoMIPS value gets its unit
		// added as a suffix.
		sb.append(cpu.get("Processor"));
		if (cpu.containsKey("Hardware"))
			sb.append("; " + cpu.get("Hardware"));
		if (cpu.containsKey("Features"))
			sb.append("; " + cpu.get("Features"));
		if (cpu.containsKey("BogoMIPS"))
			sb.append("; " + cpu.get("BogoMIPS") + " bogoMIPS");

		resultTree.setValue("cpu", sb.toString());
	}

	private void fetchMemoryState() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(
				Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		// Memory comes from two sources: total and free are the raw text values from the proc
		// file, while the other keys come from MemoryInfo, the activity service and Debug.
		Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));

		resultTree.setValue("memory/total", mem.get("MemTotal"));
		resultTree.setValue("memory/free", mem.get("MemFree"));

		resultTree.setValue("memory/available", mi.availMem);
		resultTree.setValue("memory/is-low", mi.lowMemory);
		resultTree.setValue("memory/low-threshold", mi.threshold);
		// getMemoryClass is the per-application heap limit in megabytes, not a device total.
		resultTree.setValue("memory/class", am.getMemoryClass());
		resultTree.setValue("memory/app-used", Debug.getGlobalAllocSize());
	}

	private void fetchStorageState() {
		// Internal storage is always recorded, but external storage only when it reports as
		// mounted, so an unmounted card leaves no storage/external keys at all.
		fetchStorageState("internal", "/data");

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			fetchStorageState("external", "/sdcard");
	}

	private void fetchStorageState(String type, String path) {
		StatFs sfs = new StatFs(path);

		// The cast to long happens before the multiply so the product cannot overflow int:
		// 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is above the int maximum of
		// 2,147,483,647.
		long capacityInBytes = (long) sfs.getBlockCount()
				* sfs.getBlockSize();
		// Available blocks counts only the blocks usable by applications, so free can be lower
		// than the filesystem's total free space.
		long freeBytes = (long) sfs.getAvailableBlocks()
				* sfs.getBlockSize();

		resultTree.setValue("storage/" + type + "/capacity", capacityInBytes);
		resultTree.setValue("storage/" + type + "/free", freeBytes);
	}

	private void fetchOperatingSystemInfo() {
		fetchOperatingSystemVersion();
		fetchEnvironmentVariables();
		fetchSystemProperties();
		fetchLocale();
	}

	private void fetchOperatingSystemVersion() {
		resultTree.setValue("os/name", "Android");
		resultTree.setValue("os/version", Build.VERSION.SDK);
		resultTree.setValue("os/info", Build.VERSION.RELEASE + " ("
				+ Build.VERSION.INCREMENTAL + ")");
	}

	private void fetchEnvironmentVariables() {
		// Each variable becomes its own key, so PATH is stored under environment/variables/PATH.
		Map<String, String> env = System.getenv();
		for (Map.Entry<String, String> e : env.entrySet())
			resultTree.setValue("environment/variables/" + e.getKey(),
					e.getValue());
	}

	private void fetchSystemProperties() {
		Properties properties = System.getProperties();

		if (properties != null) {
			// propertyNames also lists names that exist only in the defaults, and getProperty
			// falls back to those defaults, so both kinds are recorded.
			Enumeration<?> names = properties.propertyNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement().toString();
				String value = properties.getProperty(name);

				resultTree.setValue("environment/properties/" + name, value);
			}
		}
	}

	private void fetchLocale() {
		// The display name is localised in the default locale, for example English (United
		// States).
		String localeName = Locale.getDefault().getDisplayName();

		resultTree.setValue("locale", localeName);
	}
}
