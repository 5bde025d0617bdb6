package auth.ui;

import android.os.Bundle;

/**
 * Where a sign-in delegate hands its results (success, cancel or error, with the result bundle).
 */
public interface ResultCallback {
    void onResult(Authenticator.ResultType type, Bundle info);
}
