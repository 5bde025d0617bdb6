package com.draratro.snei.np.android.sso.service;

import java.util.Map;

/**
 * This is the listener which is notified whenever webview action or state events occur.
 */
public interface AnalyticsEventListener {
	/**
	 * An action event occurred.
	 *
	 * @param eventName Unique identifier for event.
	 * @param properties A map of key-value pairs for event.
	 */
	public void onTrackAction(String eventName, Map<String, Object> properties);
	
	/**
	 * A state event occurred.
	 *
	 * @param eventName Unique identifier for event.
	 * @param properties A map of key-value pairs for event.
	 */
	public void onTrackState(String eventName, Map<String, Object> properties);
}
