/*
 * Exposes an installation ID and token as asynchronous Firebase Tasks.
 */
package identity;

import com.google.android.gms.tasks.Task;

import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationIdentity {
    Task<InstallationTokenResult> getToken(boolean forceRefresh);

    Task<String> getId();
}
