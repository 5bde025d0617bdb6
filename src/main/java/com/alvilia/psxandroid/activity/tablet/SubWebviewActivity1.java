/*
 * Tablet variant of the first shared sub-webview: runs the parent's onCreate, then applies
 * DeviceUtil tablet settings to it.
 */
package com.alvilia.psxandroid.activity.tablet;

import android.os.Bundle;

public class SubWebviewActivity1 extends com.alvilia.psxandroid.activity.SubWebviewActivity1 {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.alvilia.psxandroid.util.DeviceUtil.applyTabletSettings(this);

	}
}
