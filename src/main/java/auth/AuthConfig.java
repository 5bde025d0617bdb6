/*
 * The app's side of the sign-in contract. AuthenticatorFactory reads getServices from it and gives
 * it to SsoCallbackWrapper as the place results go. TelemetryClient reads getAccountId, which
 * setAccountId can change.
 */
package auth;

import android.os.Bundle;

import auth.ui.AccountInfo;
import auth.ui.Authenticator;
import auth.ui.ResultCallback;
import auth.ui.SsoServiceConfig;

import java.util.List;

import token.Token;

/**
 * What the app tells the sign-in library: the account services it offers, its token, account id
 * and SSO service config, and where sign-in results go.
 */
public interface AuthConfig extends ResultCallback {
    List<AccountInfo> getServices();

    Token getToken();

    String getAccountId();

    SsoServiceConfig getConfig();

    void onResult(Authenticator.ResultType type, Bundle info);

    void setAccountId(String accountId);
}
