package com.draratro.snei.np.android.sso.share.net.http;

import java.util.ArrayList;
import java.util.List;

public abstract class NpHttpMessage {
	/**
	 * Keeps insertion order and allows the same name more than once.
	 */
	private final List<NpHttpHeader> headers = new ArrayList<NpHttpHeader>();

	public void addHeader(final NpHttpHeader header) {
		headers.add(header);
	}

	public void addHeader(final String name, final String value) {
		final NpHttpHeader header = new NpHttpHeader(name, value);
		headers.add(header);
	}

	public void addHeaderDate(final String name, final String value,
			final long timestamp) {
		final DateHeader header = new DateHeader(name, value, timestamp);
		headers.add(header);
	}

	public NpHttpHeader getFirstHeader(final String name) {
		for (final NpHttpHeader header : headers) {
			// Case-insensitive. When a name repeats, the earliest header wins.
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}

	/**
	 * Retrieves all headers for the request.
	 *
	 * @return Headers
	 */
	public List<NpHttpHeader> getAllHeaders() {
		// A copy, so callers cannot change this message's headers through it.
		return new ArrayList<NpHttpHeader>(headers);
	}

	/**
	 * Returns the value of the field parsed as a date. The value of the 'Date'
	 * header field is represented as number of milliseconds since January 1,
	 * 1970 GMT, or the specified default value if no field is defined.
	 *
	 * @param name
	 *            The name of a header field.
	 * @param defaultValue
	 *            Default value.
	 *
	 * @return Header value (as number of milliseconds since January 1, 1970
	 *         GMT), or the specified default if no value found.
	 */
	public long getHeaderFieldDate(final String name, final long defaultValue) {
		final NpHttpHeader header = getFirstHeader(name);
		// Only the first header with that name is checked. If it is a plain header, the default is
		// returned even when a later one is a DateHeader.
		if (header instanceof DateHeader) {
			return ((DateHeader) header).getTimestamp();
		}
		return defaultValue;
	}

	final void markComplete() {
	}

	/**
	 * Holds the raw text and the parsed milliseconds, so both forms stay available.
	 */
	private static class DateHeader extends NpHttpHeader {
		private final long timestamp;

		public DateHeader(final String name, final String value,
				final long timestamp) {
			super(name, value);
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
}
