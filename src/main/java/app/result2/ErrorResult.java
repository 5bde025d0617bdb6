/*
 * Collects failure details (error code, HTTP status, message, source, URL, request id, retry
 * count, retryable and fatal flags) and turns them into a Bundle flagged as unsuccessful.
 * ResultFactory fills these fields while it maps an exception, and then the bundle is built. In
 * toBundle the message is always written, even when null, while every other field is copied only
 * when it holds a usable value.
 */
package app.result2;

import android.os.Bundle;

public class ErrorResult extends BaseResult {
    public final static Creator<ErrorResult> CREATOR = new ResultCreator();

    public void setHttpCode(Integer httpStatusCode) {
        put("httpCode", httpStatusCode);
    }

    public void setErrorSource(String errorSource) {
        put("errorSource", errorSource);
    }

    public void setRetryable(boolean retryable) {
        put("retryable", retryable);
    }

    public void setErrorCode(int value) {
        put("errorCode", value);
    }

    public void setRetryCount(Integer retryCount) {
        put("retryCount", retryCount);
    }

    public void setRequestId(String requestId) {
        put("requestId", requestId);
    }

    public void setFatal(boolean fatal) {
        put("fatal", fatal);
    }

    public String getRequestId() {
        return get("requestId", null);
    }

    public void setErrorUrl(String errorUrl) {
        put("errorUrl", errorUrl);
    }

    /**
     * Defaults to 0 when unset, so callers get a primitive without a null to unbox; setErrorCode
     * takes an int, so a stored value is never null.
     */
    public int getErrorCode() {
        return get("errorCode", 0);
    }

    public void setErrorMessage(String errorMessage) {
        put("errorMessage", errorMessage);
    }

    public String getErrorMessage() {
        return get("errorMessage", null);
    }

    public String getTraceId() {
        return get("traceId", null);
    }

    public String getDetails() {
        return get("details", null);
    }

    public String getErrorSource() {
        return get("errorSource", null);
    }

    public Integer getHttpCode() {
        return get("httpCode", null);
    }

    public String getErrorUrl() {
        return get("errorUrl", null);
    }

    public Integer getRetryCount() {
        return get("retryCount", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        // False here separates failures from the success subclasses, which write true under this
        // key.
        b.putBoolean("booleanResult", false);
        b.putString("errorMessage", getErrorMessage());

        // Any value not above zero is skipped. An unset code reads back as 0 and therefore leaves
        // no entry.
        int errorCode = getErrorCode();
        if (errorCode > 0) {
            b.putInt("errorCode", errorCode);
        }

        // The HTTP status is written only when one was recorded. ResultFactory records it only for
        // error responses, not for redirects or wrapped IO failures.
        Integer httpCode = getHttpCode();
        if (httpCode != null) {
            b.putInt("ndb", httpCode);
        }
        String errorSource = getErrorSource();
        if (errorSource != null) {
            b.putString("", errorSource);
        }
        String errorUrl = getErrorUrl();
        if (errorUrl != null) {
            b.putString("", errorUrl);
        }
        String requestId = getRequestId();
        if (requestId != null) {
            b.putString("", requestId);
        }
        Integer retryCount = getRetryCount();
        if (retryCount != null) {
            b.putInt("", retryCount);
        }
        String details = getDetails();
        if (details != null) {
            b.putString("", details);
        }
        String traceId = getTraceId();
        if (traceId != null) {
            b.putString("", traceId);
        }

        return b;
    }
}
