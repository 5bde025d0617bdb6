/*
 * Receives named error and event records, each with a parameter map.
 */
package com.draratro.snei.np.android.sso.service;

import java.util.Map;

public interface ResponseSink {
	void logError(String keyName, Map<String, Object> params);
	void logEvent(String keyName, Map<String, Object> params);
}
