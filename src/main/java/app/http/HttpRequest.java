/*
 * Base for requests. Subclasses choose the method and whether input and output are used, and
 * applyTo copies these, the body's content type and the headers onto a connection.
 */
package app.http;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

public abstract class HttpRequest extends HttpMessage
{
	private final String url;

	private HttpBody body;

	/* package */ void applyTo( final HttpURLConnection connection ) throws ProtocolException
	{
		connection.setRequestMethod( getMethod() );
		connection.setDoInput( isDoInput() );
		connection.setDoOutput( isDoOutput() );

		if ( body != null ) {
			// Set before the headers, so an explicit Content-Type header replaces the body's type.
			connection.setRequestProperty( "Content-Type", body.getContentType() );
		}

		for ( final Header header : getHeaders() ) {
			// setRequestProperty replaces earlier values, so for repeated header names only the
			// last value is sent.
			connection.setRequestProperty( header.getName(), header.getText() );
		}
	}

	protected abstract boolean isDoInput();

	protected abstract boolean isDoOutput();

	protected HttpRequest( final String url )
	{
		this.url = url;
	}

	protected abstract String getMethod();

	public String getUrl()
	{
		return this.url;
	}

	/* package */HttpBody getBody()
	{
		return body;
	}

	public void setBody( HttpBody body )
	{
		this.body = body;
	}
}
