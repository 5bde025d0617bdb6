package identity;

import async.AsyncResult;

import com.google.firebase.installations.InstallationTokenResult;

/**
 * Source of this installation's ID and token, both delivered asynchronously.
 */
public interface InstallationIdentity {
    AsyncResult<InstallationTokenResult> getToken(boolean forceRefresh);

    AsyncResult<String> getId();
}
