/*
 * Tablet variant of the shared PIN code screen: runs the parent's onCreate, then applies
 * DeviceUtil tablet settings to it.
 */
package com.alvilia.psxandroid.activity.tablet;

import android.os.Bundle;

import com.alvilia.psxandroid.util.DeviceUtil;

public class PinCodeActivity extends com.alvilia.psxandroid.activity.PinCodeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtil.applyTabletSettings(this);

	}
}
