/*
 * Default service settings. Each instance owns its own allow list, and subclasses can override the
 * other getters, which return false, an empty map or null.
 */
package com.draratro.snei.np.android.sso.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ServiceConfig {

	private final CallerAllowList allowList = new CallerAllowList();

	public CallerAllowList getAllowList() {
		return allowList;
	}
	
	public boolean isDebug() {
		return false;
	}

	public Map<String, String> getHeaders() {
		return new HashMap<>();
	}

	public List<String> getPinnedHosts() {
		return null;
	}

	public SSLSocketFactory getSocketFactory(String host) {
		return null;
	}

	public ResponseSink getEventSink() {
		return null;
	}
}
