/*
 * Abstract body that writes itself to an output stream or opens a stream for reading, with an
 * optional content type that is null by default.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class HttpBody
{
	private String contentType = null;

	public abstract void writeTo( final OutputStream output ) throws IOException;

	public abstract InputStream openStream();

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType( String contentType )
	{
		this.contentType = contentType;
	}
}
