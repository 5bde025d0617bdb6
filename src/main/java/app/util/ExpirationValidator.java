/*
 * Decides whether a fixed expiration date has passed, measured against a server's clock instead of
 * the device's. The first isValid call requests the given URL and reads the server time from the
 * response's Date header. Later calls add the local time elapsed since that fetch to the cached
 * server value.
 */
package app.util;

import android.content.Context;

import app.http.HttpClient;
import app.http.HttpException;
import app.http.HttpResponse;

import request.ServerDateRequest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpirationValidator {

    private static final String TAG = "ExpirationTimeValidator";

    private final Date expirationDate;
    private final String url;
    private final String userAgent;

    private Long cachedServerTime = null;
    private long localTimeAtFetch = 0;

    /**
     * The text must match the pattern yyyy/MM/dd-HH:mm:ss z in the US locale. A parse failure is
     * logged and rethrown as a RuntimeException, so construction fails on bad input.
     */
    public ExpirationValidator(Context context, String expirationDate, String url) {
        super();
        try {
            this.userAgent = context.getPackageName() + ".USER_AGENT";

            this.url = url;

            final DateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.expirationDate = df.parse(expirationDate);
        } catch (ParseException e) {
            Logger.info(TAG, "Invalid expirationDate format: " + expirationDate);
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws HttpException when the response has no Date header, which getDateHeader reports as
     * -1. Otherwise it returns the header value, which callers treat as epoch milliseconds; the
     * status code is only logged.
     */
    private static Long parseServerDate(HttpResponse r) throws HttpException {

        final int responseCode = r.getStatusCode();
        Logger.errorWithFormat(TAG, "responseCode=%d", responseCode);

        final long serverDate = r.getDateHeader("Date", -1);
        if (serverDate < 0) {
            throw new HttpException("No Date header found.");
        }

        return serverDate;
    }

    /**
     * Creates a fresh client with a 30 second timeout on each call and closes it in finally, even
     * when the request throws.
     */
    public long fetchServerTime() throws IOException {
        long serverDate = 0;

        HttpClient httpClient = null;
        try {
            // the request is only used to read the response Date header
            ServerDateRequest serverDateRequest = new ServerDateRequest(url);

            httpClient = HttpClient.create(this.userAgent);
            httpClient.setTimeout(30 * 1000);

            serverDate = httpClient.request(serverDateRequest, ExpirationValidator::parseServerDate);
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }

        return serverDate;
    }

    public boolean isValid() throws IOException {
        boolean valid = true;

        // Only the first successful call fetches the server time. If fetchServerTime throws,
        // cachedServerTime stays null and the next call tries again.
        boolean isFirstTimeChecking = cachedServerTime == null;

        if (isFirstTimeChecking) {
            cachedServerTime = fetchServerTime();

            localTimeAtFetch = System.currentTimeMillis();

            Logger.errorWithFormat(TAG, "Server date=%s", new Date(cachedServerTime));
            Logger.errorWithFormat(TAG, "Local date=%s", new Date(localTimeAtFetch));
        }

        // For example, if the server reported 1000 ms and 500 ms of local time have passed since
        // the fetch, serverTimeNow is 1500 ms. Changing the device clock after the fetch shifts
        // this estimate.
        long serverTimeNow = cachedServerTime + (System.currentTimeMillis() - localTimeAtFetch);

        Date date = new Date(serverTimeNow);
        // The exact expiration instant already counts as expired.
        if (date.before(this.expirationDate)) {
            valid = true;
        } else {
            valid = false;
            Logger.info(TAG, String.format("Expired: exp=\"%s\" cur=\"%s\"", this.expirationDate, date));
        }

        return valid;
    }
}
