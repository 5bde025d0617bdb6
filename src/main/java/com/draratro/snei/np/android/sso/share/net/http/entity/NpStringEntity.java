/*
 * Encodes a string once at construction and then serves those bytes through getContent and
 * writeTo, the same way NpRawEntity does.
 */
package com.draratro.snei.np.android.sso.share.net.http.entity;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class NpStringEntity extends NpHttpEntity {

	private final byte[] bytes;

	public NpStringEntity(String message) throws UnsupportedEncodingException {
		this(message, null, null);
	}

	public NpStringEntity(String message, String mimeType, String charset) throws UnsupportedEncodingException {
		// Null mime type and charset default to text/plain and ISO-8859-1. The same charset
		// encodes the bytes and is written into the content type, e.g. "text/plain;
		// charset=ISO-8859-1", so getContentCharSet can read it back. An unknown charset name
		// throws UnsupportedEncodingException from getBytes.
		String mime = mimeType == null ? "text/plain" : mimeType;
		String chs = charset == null ? "ISO-8859-1" : charset;
		this.bytes = message.getBytes(chs);
		this.setContentType(mime + "; charset=" + chs);
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		outstream.write(bytes);
		outstream.flush();
	}

}
