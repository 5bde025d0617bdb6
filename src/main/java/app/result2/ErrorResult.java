package app.result2;

import android.os.Bundle;

public class ErrorResult extends BaseResult {
    public final static Creator<ErrorResult> CREATOR = new ResultCreator();

    public void setHttpCode(Integer httpStatusCode) {
        put("", httpStatusCode);
    }

    public void setErrorSource(String errorSource) {
        put("", errorSource);
    }

    public void setRetryable(boolean retryable) {
        put("", retryable);
    }

    public void setErrorCode(int value) {
        put("", value);
    }

    public void setRetryCount(Integer retryCount) {
        put("", retryCount);
    }

    public void setRequestId(String requestId) {
        put("", requestId);
    }

    public void setFatal(boolean fatal) {
        put("", fatal);
    }

    public String getRequestId() {
        return get("", null);
    }

    public void setErrorUrl(String errorUrl) {
        put("", errorUrl);
    }

    public int getErrorCode() {
        return get("", 0);
    }

    public void setErrorMessage(String errorMessage) {
        put("", errorMessage);
    }

    public String getErrorMessage() {
        return get("", null);
    }

    public String getTraceId() {
        return get("", null);
    }

    public String getDetails() {
        return get("", null);
    }

    public String getErrorSource() {
        return get("", null);
    }

    public Integer getHttpCode() {
        return get("", null);
    }

    public String getErrorUrl() {
        return get("", null);
    }

    public Integer getRetryCount() {
        return get("", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        b.putBoolean("booleanResult", false);
        b.putString("errorMessage", getErrorMessage());

        int errorCode = getErrorCode();
        if (errorCode > 0) {
            b.putInt("errorCode", errorCode);
        }

        Integer httpCode = getHttpCode();
        if (httpCode != null) {
            b.putInt("", httpCode);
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
