/*
 * Only getMethod is overridden, so URL handling and everything else stay GetRequest's.
 */
package request;

import app.http.request.GetRequest;

/**
 * A HEAD request: only the response's headers (its Date) are read.
 */
public class ServerDateRequest extends GetRequest
{
	public ServerDateRequest( final String url )
	{
		super( url );
	}

	@Override
	protected String getMethod()
	{
		return "HEAD";
	}
}
