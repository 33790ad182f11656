/*
 * Turns the numeric class of a remote Bluetooth device into two short English labels, one for the
 * major class and one for the minor class. The constructor stores the given BluetoothClass, then
 * runs the major mapping and the minor mapping. Each mapping is a switch that writes one string
 * field. The getters only return those stored strings, so the labels describe the class as it was
 * at construction. Values that match no case get "unknown".
 */
package com.garbero.android.device;

import android.bluetooth.BluetoothClass;

/**
 * Wrapper class around Bluetooth device class information.
 * 
 */
public class BluetoothDeviceClassMapper {

	/**
	 * Held only so the two mapping methods can read it, so it must be set before they run.
	 */
	private BluetoothClass bluetoothClass;
	/**
	 * Both labels are assigned in the constructor and are not changed afterwards. Every switch
	 * branch, the default included, writes a string, so neither label is null once construction
	 * returns.
	 */
	private String majorClass;
	private String minorClass;

	/**
	 * Returns a human-readable description of major Bluetooth device class.
	 * 
	 * @return description of the major device class of the remote device
	 */
	public String getMajorClass() {
		return majorClass;
	}

	/**
	 * Returns a human-readable description of minor Bluetooth device class.
	 * 
	 * @return description of the minor device class of the remote device
	 */
	public String getMinorClass() {
		return minorClass;
	}

	/**
	 * Class constructor. A human-readable descriptions of major and minor device classes are obtained during this call.
	 * 
	 * @param bluetoothClass
	 *            the object to map
	 * @throws IllegalArgumentException
	 *             if {@code null} {@code bluetoothClass} is passed
	 */
	public BluetoothDeviceClassMapper(BluetoothClass bluetoothClass) {
		// The check comes before the mapping calls because both would dereference the field and
		// fail with a NullPointerException instead of this message.
		if (bluetoothClass == null) {
			throw new IllegalArgumentException("Bluetooth class must not be null");
		}
		this.bluetoothClass = bluetoothClass;

		// The two mappings read only the stored class and write separate fields, so their order
		// does not change either result.
		mapMajorClass();
		mapMinorClass();
	}

	/**
	 * Maps major Bluetooth device class id to descriptions.
	 */
	private void mapMajorClass() {
		// getMajorDeviceClass keeps only the major bits, so a laptop and a desktop both land on
		// the COMPUTER case.
		int majorDeviceClassId = bluetoothClass.getMajorDeviceClass();

		switch (majorDeviceClassId) {
		// Every branch ends in a break, so exactly one label is assigned per call and no case
		// falls through.
		case BluetoothClass.Device.Major.COMPUTER:
			majorClass = "computer";
			break;
		case BluetoothClass.Device.Major.PHONE:
			majorClass = "phone";
			break;
		case BluetoothClass.Device.Major.HEALTH:
			majorClass = "health";
			break;
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			majorClass = "audio/video";
			break;
		case BluetoothClass.Device.Major.IMAGING:
			majorClass = "imaging";
			break;
		case BluetoothClass.Device.Major.MISC:
			majorClass = "miscellanuous";
			break;
		case BluetoothClass.Device.Major.NETWORKING:
			majorClass = "networking";
			break;
		case BluetoothClass.Device.Major.PERIPHERAL:
			majorClass = "peripheral";
			break;
		case BluetoothClass.Device.Major.TOY:
			majorClass = "toy";
			break;
		case BluetoothClass.Device.Major.WEARABLE:
			majorClass = "wearable";
			break;
		// UNCATEGORIZED is a major class that a device can report, and it gets its own label; the
		// default below covers values that match no listed constant.
		case BluetoothClass.Device.Major.UNCATEGORIZED:
			majorClass = "uncategorized";
			break;
		default:
			majorClass = "unknown";
			break;
		}
	}

	/**
	 * Maps minor Bluetooth device class id to descriptions.
	 */
	private void mapMinorClass() {
		// getDeviceClass returns the major and minor bits together. Each constant below therefore
		// identifies one major/minor pair, and a minor value never collides with the same bits
		// under another major class.
		int minorDeviceClassId = bluetoothClass.getDeviceClass();

		// TODO Peripheral minor class (3 MSB's of byte 1)

		// the "uncategorized" minor class of each major class shares the major class value
		switch (minorDeviceClassId) {
		case BluetoothClass.Device.Major.COMPUTER:
			minorClass = "uncategorized";
			break;
		case BluetoothClass.Device.COMPUTER_DESKTOP:
			minorClass = "desktop";
			break;
		case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
			minorClass = "handheld PC (PDA)";
			break;
		case BluetoothClass.Device.COMPUTER_LAPTOP:
			minorClass = "laptop";
			break;
		case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
			minorClass = "palm-size PC (PDA)";
			break;
		case BluetoothClass.Device.COMPUTER_SERVER:
			minorClass = "server";
			break;
		case BluetoothClass.Device.COMPUTER_WEARABLE:
			// This label is the same as the one for the wearable major class, so callers need
			// getMajorClass to tell a wearable computer from a generic wearable.
			minorClass = "wearable";
			break;
		case BluetoothClass.Device.Major.PHONE:
			minorClass = "uncategorized";
			break;
		case BluetoothClass.Device.PHONE_CELLULAR:
			minorClass = "cellular";
			break;
		case BluetoothClass.Device.PHONE_CORDLESS:
			minorClass = "cordless";
			break;
		case BluetoothClass.Device.PHONE_ISDN:
			minorClass = "ISDN";
			break;
		case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
			minorClass = "modem/gateway";
			break;
		case BluetoothClass.Device.PHONE_SMART:
			minorClass = "smartphone";
			break;
		case BluetoothClass.Device.Major.HEALTH:
			minorClass = "uncategorized";
			break;
		case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
			minorClass = "blood pressure";
			break;
		case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
			minorClass = "data display";
			break;
		case BluetoothClass.Device.HEALTH_GLUCOSE:
			minorClass = "glucose";
			break;
		case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
			minorClass = "pulse oximeter";
			break;
		case BluetoothClass.Device.HEALTH_PULSE_RATE:
			minorClass = "pulse rate";
			break;
		case BluetoothClass.Device.HEALTH_THERMOMETER:
			minorClass = "thermometer";
			break;
		case BluetoothClass.Device.HEALTH_WEIGHING:
			minorClass = "weighing";
			break;
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			minorClass = "uncategorized";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
			minorClass = "camcorder";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
			minorClass = "car audio";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
			minorClass = "hands-free";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
			minorClass = "headphones";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
			minorClass = "wearable headset";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
			minorClass = "Hi-Fi audio";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
			minorClass = "loudspeaker";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
			minorClass = "microphone";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
			minorClass = "portable audio";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
			minorClass = "set top box (?)";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VCR:
			minorClass = "VCR";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
			minorClass = "video camera";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
			minorClass = "video conferencing";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
			minorClass = "video display & loudspeaker";
			break;
		// A gaming toy reported under the audio/video major lands here and not in the TOY cases
		// below, because the combined value carries the major bits.
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
			minorClass = "video gaming toy";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
			minorClass = "video monitor";
			break;
		case BluetoothClass.Device.Major.WEARABLE:
			minorClass = "uncategorized";
			break;
		case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
			minorClass = "wrist watch";
			break;
		case BluetoothClass.Device.WEARABLE_PAGER:
			minorClass = "pager";
			break;
		case BluetoothClass.Device.WEARABLE_JACKET:
			minorClass = "jacket";
			break;
		case BluetoothClass.Device.WEARABLE_HELMET:
			minorClass = "helmet";
			break;
		case BluetoothClass.Device.WEARABLE_GLASSES:
			minorClass = "glasses";
			break;
		case BluetoothClass.Device.Major.TOY:
			minorClass = "uncategorized";
			break;
		case BluetoothClass.Device.TOY_ROBOT:
			minorClass = "robot";
			break;
		case BluetoothClass.Device.TOY_VEHICLE:
			minorClass = "vehicle";
			break;
		case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
			minorClass = "doll action figure";
			break;
		case BluetoothClass.Device.TOY_CONTROLLER:
			minorClass = "controller";
			break;
		case BluetoothClass.Device.TOY_GAME:
			minorClass = "game";
			break;
		// Any combined value not listed ends up here, including every device whose major class has
		// no cases above, such as imaging or networking.
		default:
			minorClass = "unknown";
			break;
		}
	}

}
