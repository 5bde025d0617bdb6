/*
 * Matches GetRequest in every respect except two: the method is "POST", and isDoOutput is true so
 * a body can be written.
 */
package app.http.request;

import app.http.HttpRequest;

/**
 * Sends its body (setBody) as the request's content.
 */
public class PostRequest extends HttpRequest
{
	public PostRequest( final String url )
	{
		super( url );
	}

	@Override
	protected String getMethod()
	{
		return "POST";
	}

	@Override
	protected boolean isDoInput()
	{
		return true;
	}

	@Override
	protected boolean isDoOutput()
	{
		return true;
	}
}
