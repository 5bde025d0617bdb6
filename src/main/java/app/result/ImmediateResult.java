/*
 * A pending result that holds one fixed Result and returns it whenever a failed result is
 * requested, whatever Status is passed.
 */
package app.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

final class ImmediateResult<R extends Result> extends BasePendingResult<R> {

    private final Result result;

    public ImmediateResult(ApiClient client, Result result) {
        super(client);
        this.result = result;
    }

    @Override
    protected final R createFailedResult(Status status) {
        // This cast is unchecked, so the stored value must really be an R or the caller fails
        // later with a ClassCastException.
        return (R) this.result;
    }
}
