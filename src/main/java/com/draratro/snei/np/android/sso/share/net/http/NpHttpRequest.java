/*
 * Abstract request holding a URL, an optional entity and headers; subclasses pick the method and
 * the input/output flags, and applyToConnection copies all of it onto a connection.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class NpHttpRequest extends NpHttpMessage {
	private final String url;
	private NpHttpEntity entity;

	protected NpHttpRequest(final String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Sets request entity.
	 */
	public void setEntity(final NpHttpEntity entity) {
		this.entity = entity;
	}

	public NpHttpEntity getEntity() {
		return entity;
	}

	protected abstract String getMethod();

	protected abstract boolean doInput();

	protected abstract boolean doOutput();

	void applyToConnection(final HttpURLConnection urlConn) throws IOException {
		urlConn.setRequestMethod(getMethod());
		urlConn.setDoInput(doInput());
		urlConn.setDoOutput(doOutput());

		if (entity != null) {
			// Reflect Entity's Content-Type to Header
			urlConn.setRequestProperty("Content-Type", entity.getContentType());
		}

		// Headers are applied after the entity's type, so an explicit Content-Type header replaces
		// it; setRequestProperty also lets a later header of the same name win.
		for (final NpHttpHeader header : getAllHeaders()) {
			urlConn.setRequestProperty(header.getName(), header.getValue());
		}
	}
}
