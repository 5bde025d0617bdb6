/*
 * Abstract HTTP body with an optional content type; NpHttpRequest copies that type into the
 * Content-Type request header, and NpHttpClient calls writeTo to send the body.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NpHttpEntity {
	private String contentType = null;

	/**
	 * Sets Content-Type.
	 */
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Returns Content-Type which has been set
	 */
	public String getContentType() {
		return contentType;
	}

	public abstract InputStream getContent();

	public abstract void writeTo(OutputStream outStream) throws IOException;

}
