/*
 * Holds a fixed byte array as an HTTP entity; getContent and writeTo both serve the same bytes, so
 * the content can be read or written any number of times.
 */
package com.draratro.snei.np.android.sso.share.net.http.entity;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The class of HttpEntity which contains raw byte data.
 */
public class NpRawEntity extends NpHttpEntity {

	private final byte[] bytes;

	public NpRawEntity(byte[] bytes) {
		// Copies the caller's array so later changes to it don't alter the entity.
		this.bytes = Arrays.copyOf(bytes, bytes.length);
	}

	/** {@inheritDoc} */
	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(bytes);
	}

	/** {@inheritDoc} */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		os.write(bytes);
		os.flush();
	}

}
