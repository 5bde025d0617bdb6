/*
 * Sends one HttpRequest over HttpURLConnection and passes the fully read HttpResponse to a
 * ResponseHandler. request() runs execute(), which builds a connection from the client's timeouts,
 * redirect flag, SSL factory and user agent. The request then sets its method and headers, any
 * body is written, and execute waits for a status. The response body is read into memory and the
 * headers are copied before the finally block closes the response stream, so the handler gets data
 * that no longer depends on the connection. Settings are plain fields read each time a connection
 * is made, so changing them affects later requests only.
 */
package app.http;

import app.util.Logger;
import app.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient
{
	private static final String[] SUPPORTED_PROTOCOLS = { "http", "https" };

	private static final String[] DATE_HEADER_NAMES = { "Date", "Last-Modified", "Expires" };

	private String userAgent;

	/**
	 * Milliseconds, so 60000 is one minute; setTimeout overwrites this and readTimeout together.
	 */
	private int connectTimeout = 60000;

	private int readTimeout = 60000;

	/**
	 * Taken from the JVM-wide HttpURLConnection default when the client is created; later changes
	 * to that global do not reach this client.
	 */
	private boolean followRedirects = HttpURLConnection.getFollowRedirects();

	private SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	private HttpClient( final String userAgent )
	{
		this.userAgent = userAgent;
	}

	public void close()
	{
	}

	private HttpResponse execute( final HttpRequest request ) throws IOException
	{
		request.onStart();
		HttpURLConnection connection = null;
		try {
			try {
				connection = createConnection( request );

				// Only requests reporting isDoOutput send a body, and even then a null body sends
				// nothing.
				if ( connection.getDoOutput() ) {
					final HttpBody body = request.getBody();
					if ( body != null ) {
						final OutputStream output = connection.getOutputStream();
						try {
							body.writeTo( output );
						} finally {
							// Closing the output finishes the request body before the response is
							// awaited.
							StreamUtils.closeQuietly( output );
						}
					}
				}

				// Ignored if getOutputStream already connected; for requests without a body this
				// call opens the connection.
				connection.connect();
			} catch ( final IOException e ) {
				Logger.infoWithFormat( "NpHttp", "Connection error. exception=%s, msg=%s", e.getClass().getSimpleName(), e.getMessage() );
				// Logged and rethrown unchanged, so callers still see the original exception type.
				throw e;
			}
			ensureResponse( connection );
			final int statusCode = connection.getResponseCode();
			final String statusText = connection.getResponseMessage();

			// Reads the whole body, from the error stream for failed statuses, before disconnect
			// closes that stream.
			final HttpBody body = HttpUtils.createResponseBody( connection );
			final HttpResponse response = new HttpResponse( statusCode, statusText, body );

			for ( final Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet() ) {
				final String name = entry.getKey();
				// HttpURLConnection reports the status line under a null key, so it is not copied
				// as a header.
				if ( name == null ) {
					continue;
				}

				if ( isDateHeader( name ) ) {
					// getHeaderFieldDate yields -1 when the value does not parse; the header then
					// falls through and is stored as plain text like any other.
					final long v = connection.getHeaderFieldDate( name, -1 );
					if ( v >= 0 ) {
						// Only the last value of a repeated date header is kept here, while plain
						// headers keep every value.
						final String s = connection.getHeaderField( name );
						response.putDateHeader( name, s, v );
						continue;
					}
				}

				for ( final String value : entry.getValue() ) {
					response.putHeader( name, value );
				}
			}
			response.onStart();
			return response;
		} finally {
			// Runs on both success and failure; connection is still null if createConnection
			// threw.
			disconnect( connection );
		}
	}

	private <T> T executeAndHandle( final HttpRequest request, final ResponseHandler<T> handler ) throws IOException
	{
		final HttpResponse response = execute( request );
		return handler.handle( response );
	}

	private static HttpURLConnection openConnection( final URL url ) throws IOException
	{
		return (HttpURLConnection)url.openConnection();
	}

	/**
	 * Closes only the response stream, and ignores any IOException from getting it so it can't
	 * replace an exception already leaving execute.
	 */
	private static void disconnect( final HttpURLConnection connection )
	{
		if ( connection == null ) {
			return;
		}

		try {
			StreamUtils.closeQuietly( HttpUtils.getResponseStream( connection ) );
		} catch ( final IOException e ) {
			// ignore
		}
	}

	private static boolean isDateHeader( final String name )
	{
		for ( final String s : DATE_HEADER_NAMES ) {
			if ( s.equals( name ) ) {
				return true;
			}
		}
		return false;
	}

	private HttpURLConnection createConnection( final HttpRequest request ) throws IOException
	{
		URL url;
		try {
			url = new URL( request.getUrl() );
		} catch ( final MalformedURLException e ) {
			Logger.infoWithFormat( "NpHttp", "URL is malformed. url=%s", request.getUrl() );
			throw e;
		}

		final String protocol = url.getProtocol();
		if ( !isSupportedProtocol( protocol ) ) {
			Logger.infoWithFormat( "NpHttp", "Protocol is not supported. protocol=%s", protocol );
			throw new IllegalArgumentException( protocol + " protocol is not supported." );
		}

		final HttpURLConnection connection = HttpClient.openConnection( url );
		// Client settings go first, so request headers applied next with setRequestProperty
		// replace the User-Agent added here.
		configureConnection( connection );
		request.applyTo( connection );
		return connection;
	}

	// Reads the status code a second time if the first attempt fails; rethrows the first error otherwise.
	private static void ensureResponse( final HttpURLConnection connection ) throws IOException
	{
		try {
			connection.getResponseCode();
		} catch ( final IOException e ) {
			Logger.infoWithFormat( "NpHttp", "An error has occurred in the first step. (exception=%s, msg=%s)", e.getClass().getSimpleName(), e.getMessage() );
			try {
				final int statusCode = connection.getResponseCode();
				if ( statusCode < 0 ) {
					Logger.infoWithFormat( "NpHttp", "Failed to recovery, throw the first step's exception. (statusCode=%d)", statusCode );
					throw e;
				}
			} catch ( final Throwable t ) {
				Logger.infoWithFormat( "NpHttp", "An error has occurred in the recovery step. (exception=%s, msg=%s)", t.getClass().getSimpleName(), t.getMessage() );
				Logger.infoWithFormat( "NpHttp", "Failed to recovery, throw the first step's exception." );
				throw e;
			}
		}
	}

	private static boolean isSupportedProtocol( final String protocol )
	{
		for ( final String s : SUPPORTED_PROTOCOLS ) {
			if ( s.equals( protocol ) ) {
				return true;
			}
		}
		return false;
	}

	private void configureConnection( final HttpURLConnection connection )
	{
		connection.setConnectTimeout( getConnectTimeout() );
		connection.setReadTimeout( getReadTimeout() );
		// Turned off so responses are never served from a local HTTP cache.
		connection.setUseCaches( false );
		connection.setInstanceFollowRedirects( isFollowRedirects() );

		if ( connection instanceof HttpsURLConnection ) {
			( (HttpsURLConnection)connection ).setSSLSocketFactory( getSslSocketFactory() );
		}

		if ( userAgent != null ) {
			connection.addRequestProperty( "User-Agent", userAgent );
		}
	}

	public static HttpClient create( final String userAgent )
	{
		return new HttpClient( userAgent );
	}

	public <T> T request( final HttpRequest request, final ResponseHandler<T> handler ) throws IOException
	{
		Logger.errorWithFormat( "NpHttp", "Enter. url=%s", request.getUrl() );
		final T r = executeAndHandle( request, handler );
		Logger.errorWithFormat( "NpHttp", "Leave. url=%s", request.getUrl() );
		return r;
	}

	/**
	 * Sets connect and read timeouts to the same value; 0 means no timeout to HttpURLConnection,
	 * and a negative value makes the next connection setup throw.
	 */
	public void setTimeout( int millis )
	{
		connectTimeout = millis;
		readTimeout = millis;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public SSLSocketFactory getSslSocketFactory()
	{
		return sslSocketFactory;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public boolean isFollowRedirects()
	{
		return followRedirects;
	}

	public void setFollowRedirects( boolean followRedirects )
	{
		this.followRedirects = followRedirects;
	}

	public void setSslSocketFactory( SSLSocketFactory sslSocketFactory )
	{
		this.sslSocketFactory = sslSocketFactory;
	}
}
