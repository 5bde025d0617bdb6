/*
 * Wraps a Status by passing it to the StatusResult constructor and adds nothing else.
 */
package app.result;

import com.google.android.gms.common.api.Status;

public class FailedStatusResult extends StatusResult {

    public FailedStatusResult(Status status) {
        super(status);
    }
}
