package com.draratro.snei.np.android.sso.service;

import com.draratro.snei.np.android.sso.service.internal.config.SsoServiceAttributeHolder;

/**
 * To know more about the attribute itself, see {@link SsoServiceAttribute}.
 *
 */
public final class SsoServiceConfiguration {

	/**
	 * This method sets the SsoServiceAttribute.
	 *
	 * @param attribute The configuration
	 */
	public static void setSsoServiceAttribute(SsoServiceAttribute attribute) {
		// The holder keeps the attribute. Later calls to set replace it.
		SsoServiceAttributeHolder.set(attribute);
	}

	/**
	 * This method provides the {@link SsoServiceAttribute} that has been set.
	 *
	 * @return {@link SsoServiceAttribute}
	 */
	public static SsoServiceAttribute getSsoServiceAttribute() {
		// Returns whatever attribute the holder currently keeps.
		return SsoServiceAttributeHolder.get();
	}
}
