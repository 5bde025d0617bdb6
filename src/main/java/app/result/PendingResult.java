/*
 * An abstract result holder that callers use in one of two ways: they register a StatusCallback
 * that receives a Status, or they block in await for at most the given time.
 */
package app.result;

import com.google.android.gms.common.api.Status;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    public interface StatusCallback {
        void onResult(Status result);
    }

    public abstract void setResultCallback(StatusCallback callback);

    @ResultIgnorabilityUnspecified
    public abstract R await(long time, TimeUnit units);
}
