/*
 * Builds pending results whose value is set immediately after construction, either from a
 * caller-supplied Result or from a bare Status.
 */
package app.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.s_2;

import common.Preconditions;

public final class PendingResults {

    public static <R extends Result> PendingResult<R> immediateResult(R result, ApiClient client) {
        Preconditions.checkNotNull(result, "Result must not be null");
        // Rejects a result whose status reports true from t(). The same result object is also what
        // ImmediateResult hands back as its failure value.
        Preconditions.checkArgument(!result.getStatus().t(), "Status code must not be SUCCESS");
        BasePendingResult basePendingResult = new ImmediateResult<R>(client, result);
        ((BasePendingResult) basePendingResult).setResult(result);
        return basePendingResult;
    }

    public static PendingResult<Status> immediateStatusResult(Status status, ApiClient client) {
        Preconditions.checkNotNull(status, "Result must not be null");
        BasePendingResult<Status> basePendingResult = new s_2(client);
        basePendingResult.setResult(status);
        return basePendingResult;
    }
}
