package com.draratro.snei.np.android.sso.service;

import javax.net.ssl.SSLSocketFactory;

/**
 * Attributes that adjust the SSO service operation.
 * 
 * <p>
 * To know more about the adjustment, see {@link #getAnalyticsEventListener()}, {@link #getSSLSocketFactory(String)}, {@link #getSsoServiceCallerValidator()} and {@link #isNpenvAllowed()}.
 * </p>
 *
 */
public class SsoServiceAttribute {

	//
	// default
	//
	private final SsoServiceCallerValidator mDefaultCallerValidator = new SsoServiceCallerValidator();

	/**
	 * The same validator instance, created with this attribute, is returned on every call. A
	 * subclass may override this to supply different caller rules, just as it can for the optional
	 * getters below.
	 */
	public SsoServiceCallerValidator getSsoServiceCallerValidator() {
		return mDefaultCallerValidator;
	}
	
	//
	// optional
	//
	/**
	 * This returns {@link AnalyticsEventListener} to implement WebView's action or state events.
	 *
	 * @return {@link AnalyticsEventListener}. {@code null} is default.
	 */
	public AnalyticsEventListener getAnalyticsEventListener() {
		// by default, nothing to do.
		return null;
	}

	/**
	 * This returns the {@link SSLSocketFactory} to use when communicating with the specified host.
	 * 
	 * @param host Specified host name to communicate with.
	 * @return {@link SSLSocketFactory} for the host. {@code null} is default.
	 */
	public SSLSocketFactory getSSLSocketFactory(String host) {
		// by default, nothing to do.
		return null;
	}

	/**
	 * Whether connecting to an NP Environment server is allowed.
	 * 
	 * @return {@code boolean} true if allowed, otherwise false
	 */
	public boolean isNpenvAllowed() {
		// by default, disable it.
		return false;
	}
}
