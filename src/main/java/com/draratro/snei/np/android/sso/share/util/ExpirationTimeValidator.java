/*
 * Decides whether a fixed expiration instant has passed using the clock of a remote server instead
 * of the device clock. The constructor parses the expiration text. The first call to validate
 * fetches the server's Date header through retrieveServerTime, and later calls extrapolate from
 * that reading by adding the local elapsed time, so a wrong device clock does not change the
 * outcome.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.content.Context;

import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpHead;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Checks an expiration date against the time reported by a server.
 *
 */
public class ExpirationTimeValidator {

    private static final String LOG_TAG = "ExpirationTimeValidator";

    private final Date expirationDate;
    private final String userAgent;
    private final String url;

    /**
     * Null until the first successful fetch; together with localTimeAtFetch it anchors the server
     * clock to the local clock.
     */
    private Long serverTime = null;
    private long localTimeAtFetch = 0;

    /**
     * The expiration text is parsed in US locale with GMT as the formatter zone; a parse failure
     * is logged and rethrown as RuntimeException, so no instance exists without an expiration
     * date.
     */
    public ExpirationTimeValidator(final Context context, final String expirationDateString, final String url) {
        try {
            userAgent = context.getPackageName() + ".USER_AGENT";
            this.url = url;

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.expirationDate = sdf.parse(expirationDateString);

        } catch (final ParseException e) {
            NpLog.e(LOG_TAG, "Invalid expirationDate format: " + expirationDateString);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a HEAD request with a 30-second timeout and returns the response's Date header in
     * epoch milliseconds. The status code is only logged, so any response carrying a Date header
     * is accepted, and a missing header raises NpClientProtocolException. The client is closed in
     * finally whether or not the request succeeds.
     */
    public long retrieveServerTime() throws IOException {
        NpHttpClient client = null;

        try
        {
            final NpHttpHead httpHead = new NpHttpHead(this.url);
            client = NpHttpClient.newInstance(this.userAgent);
            client.setTimeoutMillis(30000);

            return client.execute(httpHead, new NpHttpResponseHandler<Long>() {
                @Override
                public Long handleResponse(final NpHttpResponse httpResponse)
                        throws NpClientProtocolException, IOException {
                    final int responseCode = httpResponse.getStatusCode();
                    NpLog.trace(LOG_TAG, "responseCode=%d", responseCode);

                    final long dateMsec = httpResponse.getHeaderFieldDate("Date", -1L);

                    if (dateMsec < 0) {
                        throw new NpClientProtocolException("No Date header found.");
                    }

                    return dateMsec;
                }
            });
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Returns true only while the estimated server time is strictly before the expiration, so
     * equal instants count as expired. If the first fetch throws, serverTime stays null and the
     * next call tries again.
     */
    public boolean validate() throws IOException {
        if (this.serverTime == null) {
            this.serverTime = retrieveServerTime();
            this.localTimeAtFetch = System.currentTimeMillis();
            NpLog.trace(LOG_TAG, "Server date=%s", new Date(this.serverTime));
            NpLog.trace(LOG_TAG, "Local date=%s", new Date(this.localTimeAtFetch));
        }

        // Example: if the server reported S and 60,000 ms have passed locally since the fetch, the
        // estimate is S + 60,000, whatever the device's absolute time is.
        final Date nowDate = new Date(this.serverTime + (System.currentTimeMillis() - this.localTimeAtFetch));

        if (nowDate.before(this.expirationDate)) {
            return true;
        } else {
            NpLog.e(LOG_TAG, String.format("Expired: exp=\"%s\" cur=\"%s\"", this.expirationDate, nowDate));
            return false;
        }
    }

}
