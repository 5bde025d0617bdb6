/*
 * Contract the SSO module uses to get a result handler, a service config and an account spec list,
 * and to receive result callbacks.
 */
package com.draratro.sie.tesseract.ls.react.module.sso;

import auth.ui.AccountInfo;
import auth.ui.ResultCallback;
import auth.ui.SsoServiceConfig;

import java.util.List;

import token.Token;

public interface LandspeederClientContext extends ResultCallback {

    Token getLogger();

    SsoServiceConfig getSsoClientAttribute();

    List<AccountInfo> createSsoSpecList();

}
