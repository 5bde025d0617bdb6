/*
 * Result of one exchange: the status code, the status text and an in-memory body, plus headers the
 * client adds while building it.
 */
package app.http;

public class HttpResponse extends HttpMessage
{
	private final int statusCode;

	private final String message;

	private final HttpBody body;

	/* package */HttpResponse( final int statusCode, final String message, final HttpBody body )
	{
		super();
		this.statusCode = statusCode;
		this.message = message;
		this.body = body;
	}

	public HttpBody getBody()
	{
		return body;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
