/*
 * Wraps CredentialManager for passkey sign-in and passkey creation. Each call takes WebAuthn
 * request JSON and hands back the response JSON, or an error, through a two-method Callback. Both
 * calls are asynchronous and deliver on the main thread through the main executor captured at
 * create. The activity passed to each call is what the system UI attaches to, separate from the
 * context that built the client. The cancellation signal is made per call and not kept, so nothing
 * outside can cancel a request.
 */
package credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

/** Passkeys through Android's Credential Manager: WebAuthn request JSON in, response JSON out. */
public class CredentialClient {
    public interface Callback {
        void onResult(String responseJson);

        void onError(Exception error);
    }

    private final CredentialManager credentialManager;
    private final Executor mainExecutor;

    private CredentialClient(Context context) {
        this.credentialManager = CredentialManager.create(context);
        // Because of getMainExecutor, every Callback method runs on the main thread, so callers
        // may touch UI directly.
        this.mainExecutor = context.getMainExecutor();
    }

    public static CredentialClient create(Context context) {
        return new CredentialClient(context);
    }

    /** Signs in with a passkey (navigator.credentials.get). */
    public void getPasskey(Context activity, String requestJson, final Callback callback) {
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetPublicKeyCredentialOption(requestJson)).build();
        // The system picker needs the activity context passed here; the client's own context was
        // used only to build the manager.
        credentialManager.getCredentialAsync(activity, request, new CancellationSignal(), mainExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a public key credential carries the authentication JSON. Any other
                        // credential type the manager returns is reported as an
                        // IllegalStateException that names the type.
                        if (credential instanceof PublicKeyCredential) {
                            callback.onResult(((PublicKeyCredential) credential).getAuthenticationResponseJson());
                        } else {
                            callback.onError(new IllegalStateException("not a passkey: " + credential.getType()));
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // Errors pass through unwrapped, so callers can test for specific
                        // GetCredentialException subclasses such as a user cancellation.
                        callback.onError(e);
                    }
                });
    }

    /** Creates a passkey (navigator.credentials.create). */
    public void createPasskey(Context activity, String requestJson, final Callback callback) {
        credentialManager.createCredentialAsync(activity, new CreatePublicKeyCredentialRequest(requestJson),
                new CancellationSignal(), mainExecutor,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse response) {
                        // Only the registration response JSON is handed on; no other part of the
                        // response reaches the caller.
                        callback.onResult(((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson());
                    }

                    @Override
                    public void onError(CreateCredentialException e) {
                        callback.onError(e);
                    }
                });
    }
}
