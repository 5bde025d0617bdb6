package app.http.body;

import app.http.HttpBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body held in memory as bytes; it can be read more than once.
 */
public class BytesBody extends HttpBody
{
	/**
	 * This is the caller's array itself, not a copy, so later changes to that array change the
	 * body.
	 */
	private final byte[] bytes;

	public BytesBody( final byte[] bytes )
	{
		this.bytes = bytes;
	}

	@Override
	public void writeTo( final OutputStream output ) throws IOException
	{
		output.write( bytes );
		output.flush();
	}

	@Override
	public InputStream openStream()
	{
		// Each call starts a new stream at the first byte.
		return new ByteArrayInputStream( bytes );
	}
}
