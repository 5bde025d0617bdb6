/*
 * Wraps a Play services Status as a Result and returns exactly the object it was built with, null
 * included.
 */
package app.result;

import com.google.android.gms.common.api.Status;

/**
 * A result that is only its status.
 */
public class StatusResult implements Result {
    private final Status status;

    public StatusResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
