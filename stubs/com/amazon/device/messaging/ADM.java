// Stand-in for Amazon Device Messaging's ADM, for compiling only: the device provides the real class, so pom.xml keeps this one out of the build's output and isADMAvailable() stays false here.
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
	public ADM(Context context) {}
	public String getRegistrationId() { return null; }
	public void startRegister() {}
}
