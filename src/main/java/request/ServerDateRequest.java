package request;

import app.http.HttpRequest;

/**
 * A HEAD request: only the response's headers (its Date) are read.
 */
public class ServerDateRequest extends HttpRequest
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

	@Override
	protected boolean isDoInput()
	{
		return true;
	}

	@Override
	protected boolean isDoOutput()
	{
		return false;
	}
}
