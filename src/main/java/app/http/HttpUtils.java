/*
 * Helpers that build request parts and read responses. createResponseBody gets the response
 * stream, falling back to the error stream, reads it fully into a BytesBody, and tags the body
 * with the connection's content type. readBody later turns that body into text using the charset
 * parsed from the type. Other helpers build a Basic Authorization header and a URL-encoded form
 * string.
 */
package app.http;

import app.http.body.BytesBody;
import app.util.Logger;
import app.util.StreamUtils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils
{
	public static Header basicAuthHeader( String username, String password )
	{
		// For "a" and "b" this gives "a:b", encoded without line breaks as "Basic YTpi"; the bytes
		// use the platform default charset.
		final String t = username + ":" + password;
		final Charset c = Charset.defaultCharset();
		final byte[] b = t.getBytes( c );
		final String v = Base64.encodeToString( b, Base64.NO_WRAP );
		final String h = "Basic " + v;
		return new Header( "Authorization", h );
	}

	public static HttpBody createResponseBody( final HttpURLConnection c ) throws IOException
	{
		final InputStream i = getResponseStream( c );
		final byte[] b = readBytes( i );
		final HttpBody e = new BytesBody( b );
		e.setContentType( c.getContentType() );
		return e;
	}

	/**
	 * Keeps the pair order and joins pairs with "&"; a null value yields "k=", so [("q","a
	 * b"),("x",null)] in UTF-8 gives "q=a+b&x=".
	 */
	public static String encodeForm( List<Pair<String, String>> d, String c ) throws UnsupportedEncodingException
	{
		StringBuilder b = new StringBuilder();
		for ( final Pair<String, String> e : d ) {
			final String k = URLEncoder.encode( e.first, c );
			final String v = null == e.second ? "" : URLEncoder.encode( e.second, c );
			if ( b.length() > 0 ) {
				b.append( "&" );
			}
			b.append( k );
			b.append( "=" );
			b.append( v );
		}
		return b.toString();
	}

	public static InputStream getResponseStream( final HttpURLConnection c ) throws IOException
	{
		InputStream n;
		try {
			// getInputStream throws for error statuses such as 404, and the error stream then
			// supplies the server's error body; the original exception is rethrown only when no
			// error stream exists.
			n = c.getInputStream();
		} catch ( final IOException e ) {
			n = c.getErrorStream();
			if ( n == null ) {
				throw e;
			}
			Logger.infoWithFormat( "NpHttp", "Due to input stream is not available, use error stream instead." );
		}
		return n;
	}

	public static String getCharset( HttpBody b )
	{
		if ( b != null ) {
			final String ct = b.getContentType();
			if ( ct != null ) {
				// For "text/html; charset=\"UTF-8\"" group 1 is UTF-8; a bare "charset=" yields an
				// empty string, which readText treats as no charset.
				final Pattern p = Pattern.compile( "charset\\s*=\\s*\"?([^\\s;\"]*)", Pattern.CASE_INSENSITIVE );
				final Matcher m = p.matcher( ct );
				if ( m.find() && m.groupCount() > 0 ) {
					return m.group( 1 );
				}
			}
		}
		return null;
	}

	public static byte[] readBytes( final InputStream i ) throws IOException
	{
		try {
			final ByteArrayOutputStream o = new ByteArrayOutputStream();
			StreamUtils.copy( i, o );
			return o.toByteArray();
		} finally {
			// The stream is closed even when copying fails.
			StreamUtils.closeQuietly( i );
		}
	}

	public static String readBody( final HttpBody e ) throws IOException
	{
		return readText( e.openStream(), getCharset( e ) );
	}

	public static String readText( final InputStream i, final String c ) throws IOException
	{
		BufferedReader r = null;
		try {
			// Without a charset, bytes decode as ISO-8859-1, one char per byte.
			final String e = TextUtils.isEmpty( c ) ? Charset.forName( "ISO-8859-1" ).name() : c;
			r = new BufferedReader( new InputStreamReader( i, e ) );
			final StringBuilder b = new StringBuilder();
			while ( true ) {
				// readLine drops each "\r\n" or "\n" ending and a "\n" is appended after every
				// line, so "a\r\nb" becomes "a\nb\n".
				final String l = r.readLine();
				if ( null == l ) {
					return b.toString();
				} else {
					b.append( l );
					b.append( "\n" );
				}
			}
		} finally {
			StreamUtils.closeQuietly( r );
		}
	}
}
