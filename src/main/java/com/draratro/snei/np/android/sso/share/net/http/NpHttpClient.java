package com.draratro.snei.np.android.sso.share.net.http;

import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * This is a lightweight implementation of httpclient on basis of
 * HttpURLConnection.<br>
 * You can send http/https request based on httpclient interface.
 */
public class NpHttpClient {
	private static final String[] supportedProtocols = new String[] { "http",
			"https" };
	private static final String[] cacheDateHeaders = new String[] { "Date",
			"Last-Modified", "Expires" };

	/**
	 * Both timeouts default to 60000 ms, which is 60 seconds.
	 */
	private int connectionTimeoutMillis = 60000;
	private int socketTimeoutMillis = 60000;
	/**
	 * Reads the JVM-wide default once, when the client is built; later changes to it do not reach
	 * this client.
	 */
	private boolean followRedirects = HttpURLConnection.getFollowRedirects();
	private SSLSocketFactory sslSocketFactory = HttpsURLConnection
			.getDefaultSSLSocketFactory();
	private String userAgent;

	private NpHttpClient(final String userAgent) {
		this.userAgent = userAgent;
	}

	public static NpHttpClient newInstance(final String userAgent) {
		return new NpHttpClient(userAgent);
	}

	/**
	 * Set the connection timeout and socket timeout of the connections in
	 * milliseconds.
	 *
	 * @param timeoutMillis
	 *            timeout in milliseconds
	 */
	public void setTimeoutMillis(final int timeoutMillis) {
		this.connectionTimeoutMillis = timeoutMillis;
		this.socketTimeoutMillis = timeoutMillis;
	}

	/**
	 * Returns the connection timeout value in milliseconds.
	 */
	public int getConnectionTimeoutMillis() {
		return connectionTimeoutMillis;
	}

	/**
	 * Returns the socket timeout value in milliseconds.
	 */
	public int getSocketTimeoutMillis() {
		return socketTimeoutMillis;
	}

	/**
	 * Configures url connection.<br>
	 * Will perform redirects automatically configure to {@code true} or not.
	 *
	 * @param followRedirects
	 *            {@code true} to follow redirects, {@code false} to not follow
	 *            redirects
	 */
	public void setFollowRedirects(final boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	/**
	 * Returns the value of configuration whether or not the url connection will
	 * perform the redirects automatically.
	 */
	public boolean isFollowRedirects() {
		return followRedirects;
	}

	/**
	 * Sets the SSL socket factory for creation of SSL sockets.
	 *
	 * @param sslSocketFactory
	 *            SSL socket factory
	 */
	public void setSSLSocketFactory(final SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * Returns the SSL socket factory.
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		return sslSocketFactory;
	}

	public <T> T execute(final NpHttpRequest request,
			final NpHttpResponseHandler<T> handler) throws IOException {
		NpLog.trace(TAG, "Enter. url=%s", request.getUrl());
		// An exception skips the Leave trace and goes straight to the caller.
		final T response = executeWithHandler(request, handler);
		NpLog.trace(TAG, "Leave. url=%s", request.getUrl());
		return response;
	}

	/**
	 * Do nothing now
	 */
	public void close() {
		// Do nothing
	}

	private static boolean isSupportedProtocol(final String protocol) {
		for (final String supported : supportedProtocols) {
			if (supported.equals(protocol)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isCacheDateHeader(final String headerName) {
		for (final String date : cacheDateHeaders) {
			if (date.equals(headerName)) {
				return true;
			}
		}
		return false;
	}

	private static HttpURLConnection openConnection(final URL url)
			throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	private static void closeConnection(final HttpURLConnection urlConn) {
		if (urlConn == null) {
			return;
		}
		try {
			// A failure to get the stream is swallowed, so cleanup never replaces the request's
			// result or exception.
			IOUtils.closeQuietly(NpHttpUtils.getAvailableInputStream(urlConn));
		} catch (final IOException e) {
			// ignored
		}
	}

	private <T> T executeWithHandler(final NpHttpRequest request,
			final NpHttpResponseHandler<T> handler) throws IOException {
		final NpHttpResponse response = sendRequest(request);
		// The handler runs only after sendRequest has returned, which means after closeConnection
		// has run.
		final T responseVal = handler.handleResponse(response);
		return responseVal;
	}

	private NpHttpResponse sendRequest(final NpHttpRequest request)
			throws IOException {
		HttpURLConnection urlConn = null;
		try {
			request.markComplete();

			urlConn = prepareConnection(request);

			// A body is written only when the request enables output and has an entity. The stream
			// is closed even if writeTo throws.
			if (urlConn.getDoOutput()) {
				final NpHttpEntity entity = request.getEntity();
				if (entity != null) {
					OutputStream out = null;
					try {
						out = urlConn.getOutputStream();
						entity.writeTo(out);
					} finally {
						IOUtils.closeQuietly(out);
					}
				}
			}

			// After a body is written, getOutputStream has already connected and this call has no
			// effect. Without a body, this call opens the connection.
			urlConn.connect();

			// Must run before reading the status, so that an exception on the first
			// getResponseCode can be recovered.
			verifyResponse(urlConn);

			final int statusCode = urlConn.getResponseCode();
			final String statusMessage = urlConn.getResponseMessage();
			final NpHttpEntity entity = NpHttpUtils
					.createEntityFromConnection(urlConn);
			final NpHttpResponse response = new NpHttpResponse(statusCode,
					statusMessage, entity);

			// Set Headers
			for (final Map.Entry<String, List<String>> header : urlConn
					.getHeaderFields().entrySet()) {
				final String name = header.getKey();
				if (name == null) {
					// Ignore status line, which has a null key.
					continue;
				}
				boolean dateAdded = false;

				// Header names are compared case-sensitively here, so "date" is stored as a plain
				// header.
				if (isCacheDateHeader(name)) {
					// A value that cannot be parsed gives -1. A date before 1970 is also negative,
					// so it too falls back to plain headers.
					final long timestamp = urlConn.getHeaderFieldDate(name, -1L); // returns
																					// -1
																					// if
																					// not
																					// found
					if (timestamp >= 0L) {
						// HttpURLConnection returns only the last value of a repeated header, so a
						// date header keeps a single value.
						final String value = urlConn.getHeaderField(name);
						response.addHeaderDate(name, value, timestamp);
						dateAdded = true;
					}
				}

				if (!dateAdded) {
					for (final String value : header.getValue()) {
						response.addHeader(name, value);
					}
				}
			}

			response.markComplete();

			return response;

		} catch (final IOException e) {
			NpLog.debug(TAG, "Connection error. exception=%s, msg=%s",
					e.getClass().getSimpleName(), e.getMessage());
			throw e;

		} finally {
			closeConnection(urlConn);
		}
	}

	private HttpURLConnection prepareConnection(final NpHttpRequest request)
			throws IOException {
		// Init URL
		URL url = null;
		try {
			url = new URL(request.getUrl());
		} catch (final MalformedURLException e) {
			NpLog.debug(TAG, "URL is malformed. url=%s", request.getUrl());
			throw e;
		}

		// Check Protocol
		final String protocol = url.getProtocol();
		if (!isSupportedProtocol(protocol)) {
			NpLog.debug(TAG, "Protocol is not supported. protocol=%s", protocol);
			// Unchecked, so execute can fail with this as well as with IOException.
			throw new IllegalArgumentException(protocol
					+ " protocol is not supported.");
		}

		// Open Connection
		final HttpURLConnection urlConn = openConnection(url);

		// Apply the setting
		configureConnection(urlConn);
		// Runs after configureConnection, so a User-Agent header on the request replaces the
		// client's value.
		request.applyToConnection(urlConn);

		return urlConn;
	}

	private void configureConnection(final HttpURLConnection urlConn)
			throws IOException {
		// Init Connection Timeout and Read Timeout
		urlConn.setConnectTimeout(getConnectionTimeoutMillis());
		urlConn.setReadTimeout(getSocketTimeoutMillis());

		// Disable caches
		urlConn.setUseCaches(false);

		// Redirect
		urlConn.setInstanceFollowRedirects(isFollowRedirects());

		// SSL Configuration
		if (urlConn instanceof HttpsURLConnection) {
			// Plain http connections keep the default socket setup.
			final HttpsURLConnection httpsUrlConn = (HttpsURLConnection) urlConn;
			httpsUrlConn.setSSLSocketFactory(getSSLSocketFactory());
		}

		// User-Agent Configuration
		if (userAgent != null) {
			urlConn.addRequestProperty("User-Agent", userAgent);
		}
	}

	/**
	 * Verify connection with first getResponseCode() throws IOException
	 */
	private static void verifyResponse(final HttpURLConnection urlConn)
			throws IOException {
		try {
			// The first call may throw. The status is then read again, and the request goes on if
			// that returns a status of zero or more.
			urlConn.getResponseCode();
		} catch (final IOException e) {
			NpLog.debug(TAG,
					"An error has occurred in the first step. (exception=%s, msg=%s)",
					e.getClass().getSimpleName(), e.getMessage());
			try {
				final int statusCode = urlConn.getResponseCode();
				if (statusCode < 0) {
					NpLog.debug(TAG,
							"Failed to recovery, throw the first step's exception. (statusCode=%d)",
							statusCode);
					// This throw is caught by the catch below, so this path also logs the
					// recovery-step messages before rethrowing e.
					throw e;
				}
			} catch (final Throwable t) {
				NpLog.debug(TAG,
						"An error has occurred in the recovery step. (exception=%s, msg=%s)",
						t.getClass().getSimpleName(), t.getMessage());
				NpLog.debug(TAG,
						"Failed to recovery, throw the first step's exception.");
				throw e;
			}
		}
	}

	/**
	 * A static constant, so it can be used by the code above.
	 */
	private final static String TAG = "NpHttp";

}
