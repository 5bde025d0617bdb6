/*
 * Replaces CredentialManager from API 34 on, so a request to get a credential or to create one
 * fails at once with the matching error. Both answers are posted through the caller's executor, as
 * real results are, so the callback runs on whatever thread that executor uses.
 */
package com.draratro.sie.metropolis;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * The device's credential service as it answers with no credential provider installed (Robolectric's
 * never answers): a request for a passkey ends with "no credential", one to create a passkey with "no
 * create options".
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class NoCredentialProvider {
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // TYPE_NO_CREDENTIAL is the error a caller gets when no provider holds a matching
        // credential; the request's content is never looked at.
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
    }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        // Creation fails the same way, with TYPE_NO_CREATE_OPTIONS, whatever the request asks for.
        executor.execute(() -> callback.onError(
                new CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No create options available")));
    }
}
