/*
 * Static pass-through that keeps the ServiceConfig in FeatureFlags; SsoService reads the caller
 * allow list through it.
 */
package com.draratro.snei.np.android.sso.service;

import config.FeatureFlags;

public final class ConfigHolder {

	public static ServiceConfig getConfig() {
		return FeatureFlags.getServiceConfig();
	}

	public static void setConfig(ServiceConfig newConfig) {
		FeatureFlags.setServiceConfig(newConfig);
	}	
}
