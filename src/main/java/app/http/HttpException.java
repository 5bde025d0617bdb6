/*
 * IOException subtype that can be created empty, with a message, or with a cause.
 */
package app.http;

import java.io.IOException;

public class HttpException extends IOException {
	public HttpException() {
	}

	public HttpException(final String message) {
		super(message);
	}

	public HttpException(final Throwable cause) {
		super(cause);
	}
}
