/*
 * Static helpers for the HTTP layer: they read a connection's response body into an NpRawEntity,
 * turn an entity or stream into text, and build a URL-encoded form body and a Basic Authorization
 * header. createEntityFromConnection chains getAvailableInputStream and
 * toByteArrayFromInputStream, and the entity keeps the connection's Content-Type.
 * toStringFromEntity then pairs getContentCharSet with toStringFromStream, so the declared charset
 * drives decoding, with ISO-8859-1 used when none is found.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.net.http.entity.NpRawEntity;
import com.draratro.snei.np.android.sso.share.util.IOUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util for HTTP utilities
 */
public class NpHttpUtils {
	public static NpHttpEntity createEntityFromConnection(HttpURLConnection connection) throws IOException {
		byte[] bytes;

		// The stream is closed by toByteArrayFromInputStream before the entity is built, so the
		// whole body is held in memory from here on.
		bytes = toByteArrayFromInputStream(getAvailableInputStream(connection));
		NpHttpEntity entity = new NpRawEntity(bytes);
		entity.setContentType(connection.getContentType());
		return entity;
	}

	/**
	 * get input/error stream if exist.
	 */
	public static InputStream getAvailableInputStream(HttpURLConnection connection)
			throws IOException {
		InputStream inputStream = null;

		try {
			// HttpURLConnection throws here for failed requests such as error statuses, and the
			// error stream then still carries the server's body.
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			inputStream = connection.getErrorStream();
			if (inputStream == null) {
				// With no error stream either, the original exception is rethrown so the caller
				// sees the real failure.
				throw e;
			} else {
				NpLog.debug("NpHttp", "Due to input stream is not available, use error stream instead.");
			}
		}
		return inputStream;
	}

	/**
	 * get string from InputStream line-by-line.
	 */
	public static String toStringFromStream(InputStream inputStream, String encoding)
			throws IOException {
		BufferedReader reader = null;
		try {
			if (TextUtils.isEmpty(encoding)) {
				// A null or empty encoding, for example when getContentCharSet found no charset or
				// an empty "charset=", falls back to ISO-8859-1.
				encoding = "ISO-8859-1";
			}
			reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			StringBuilder builder = new StringBuilder();
			String tmpString;
			while ((tmpString = reader.readLine()) != null) {
				builder.append(tmpString);
				// Every line, the last included, gets a "\n", so "a\r\nb" becomes "a\nb\n"; an
				// empty stream yields an empty string.
				builder.append("\n");
			}
			return builder.toString();
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * get bytes from an InputStream
	 */
	public static byte[] toByteArrayFromInputStream(InputStream inputStream)
			throws IOException {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			IOUtils.copyLarge(inputStream, outputStream);
			return outputStream.toByteArray();
		} finally {
			// The stream is closed even when copying fails, so callers hand ownership of it to
			// this method.
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * get string from an NpHttpEntity
	 */
	public static String toStringFromEntity(NpHttpEntity entity) throws IOException {
		return toStringFromStream(entity.getContent(), getContentCharSet(entity));
	}

	/**
	 * get content char set from NpHttpEntity
	 */
	public static String getContentCharSet(NpHttpEntity httpEntity) {
		String charset = null;
		if (httpEntity != null) {
			String contentType = httpEntity.getContentType();
			if (contentType != null) {
				// Case-insensitive, this allows spaces around '=' and an opening quote; the value
				// stops at whitespace, ';' or a quote, so "text/html; Charset = \"UTF-8\"" yields
				// UTF-8. A null entity, a null content type or no match returns null.
				Pattern pattern = Pattern.compile("charset\\s*=\\s*\"?([^\\s;\"]*)", Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(contentType);
				if (matcher.find() && matcher.groupCount() > 0) {
					charset = matcher.group(1);
				}
			}
		}
		return charset;
	}

	/**
	 * transform params and values to URLEncoded-Form.
	 */
	public static String formatUrlEncoded(List<Pair<String, String>> formItems, String encoding)
			throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Pair<String, String> item : formItems) {
			String key = URLEncoder.encode(item.first, encoding);
			// A null value becomes an empty value; for example, [("a","x y"),("b",null)] in UTF-8
			// gives "a=x+y&b=".
			String value = item.second == null ? "" : URLEncoder.encode(item.second, encoding);
			// The separator goes only between pairs, so an empty list gives an empty string.
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(key);
			builder.append("=");
			builder.append(value);
		}
		return builder.toString();
	}

	/** Creates a Basic authorization header. */
	public static NpHttpHeader createAuthorizationHeader(String userName, String password) {
		String credential = userName + ":" + password;
		// NO_WRAP keeps the Base64 text on one line, since a line break would split the header
		// value.
		String authorization = Base64.encodeToString(credential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
		return new NpHttpHeader("Authorization", "Basic " + authorization);
	}
}
