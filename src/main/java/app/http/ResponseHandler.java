package app.http;

import java.io.IOException;

/**
 * Converts an HTTP response into a result for {@link HttpClient#request(HttpRequest, ResponseHandler)}.
 *
 * @param <T>
 *        The type of object to be returned.
 */
public interface ResponseHandler<T>
{
	/**
	 * Handles a HTTP response.
	 *
	 * @param response
	 *        The HTTP response with its status, headers and body.
	 * @return The object that handled {@code response}.
	 * @throws IOException
	 *         Will be thrown back by {@link HttpClient#request(HttpRequest, ResponseHandler)}.
	 */
	T handle( HttpResponse response ) throws IOException;
}
