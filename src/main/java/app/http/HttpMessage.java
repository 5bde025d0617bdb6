/*
 * Keeps an ordered list of headers for requests and responses, allowing duplicates and looking up
 * the first match by name, ignoring case. Date headers also carry their parsed time in
 * milliseconds, so getDateHeader can return it without reparsing.
 */
package app.http;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpMessage
{
	private final List<Header> headers = new ArrayList<Header>();

	/* package */ final void onStart()
	{
	}

	public HttpMessage()
	{
	}

	public void addHeader( final Header header )
	{
		this.headers.add( header );
	}

	public void putHeader( final String name, final String value )
	{
		final Header header = new Header( name, value );
		this.headers.add( header );
	}

	public void putDateHeader( final String name, final String value, final long v )
	{
		final Header header = new DateHeader( name, value, v );
		this.headers.add( header );
	}

	public List<Header> getHeaders()
	{
		// Returns a copy, so callers can't change this message's headers through it.
		return new ArrayList<Header>( this.headers );
	}

	/**
	 * The first match wins; returns null when no header has the name.
	 */
	public Header getHeader( final String name )
	{
		for ( final Header header : headers ) {
			if ( header.getName().equalsIgnoreCase( name ) ) {
				return header;
			}
		}
		return null;
	}

	/**
	 * Falls back to defaultValue when the first matching header holds only text, such as a date
	 * value that did not parse.
	 */
	public long getDateHeader( final String name, final long defaultValue )
	{
		final Header header = getHeader( name );
		if ( header instanceof DateHeader ) {
			return ( (DateHeader)header ).getValue();
		}
		return defaultValue;
	}

	private static class DateHeader extends Header
	{
		private final long value;

		public DateHeader( String name, String text, long v )
		{
			super( name, text );
			this.value = v;
		}

		public long getValue()
		{
			return value;
		}
	}
}
