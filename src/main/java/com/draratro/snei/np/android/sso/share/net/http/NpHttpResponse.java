package com.draratro.snei.np.android.sso.share.net.http;

public class NpHttpResponse extends NpHttpMessage {
	private final int statusCode;
	private final String statusMessage;
	private final NpHttpEntity entity;

	NpHttpResponse(final int statusCode, final String statusMessage, final NpHttpEntity entity) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.entity = entity;
	}

	/**
	 * Returns the status code of response.
	 *
	 * @return Status code
	 */
	public int getStatusCode() {
		// May be -1 when the reply is not valid HTTP but the first getResponseCode call did not
		// throw.
		return statusCode;
	}

	/**
	 * Returns response entity.
	 *
	 * @return Response entity
	 */
	public NpHttpEntity getEntity() {
		return entity;
	}
}
