/*
 * A request whose method is "GET"; it is marked to read an answer and to write no body.
 */
package app.http.request;

import app.http.HttpRequest;

public class GetRequest extends HttpRequest
{
	public GetRequest( final String url )
	{
		super( url );
	}

	@Override
	protected String getMethod()
	{
		return "GET";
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
