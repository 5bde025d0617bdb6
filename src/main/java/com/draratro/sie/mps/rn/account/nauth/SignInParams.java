/*
 * Holds the arguments for one sign-in, bundling the credential strings into an AccountInfo and
 * reshaping the caller's extra bundle.
 */
package com.draratro.sie.mps.rn.account.nauth;

import android.app.Activity;
import android.os.Bundle;

import auth.protocol.AccountInfo;

public class SignInParams {
  final boolean interactive;
  final Activity activity;
  final AccountInfo accountInfo;
  final String accountType;
  final Bundle options;

  public SignInParams(final boolean interactive, final Activity activity, final String userId, final String note,
                      final String deviceId, final String password, final String accountType, final Bundle params) {
    this.interactive = interactive;
    this.activity = activity;
    this.accountInfo = new AccountInfo(userId, note, deviceId, password);
    this.accountType = accountType;
    this.options = toAuthOptions(params);
  }

  /**
   * Returns null for a null or empty bundle. Otherwise it moves "duid" out of the caller's bundle,
   * mutating it, to the top level under DRm and nests the rest under k0m. Example: {duid=x, a=1}
   * becomes {DRm=x, k0m={a=1}}.
   */
  private static Bundle toAuthOptions(final Bundle oldParams) {
    if (oldParams == null || oldParams.isEmpty()) {
      return null;
    }
    Bundle data = new Bundle();
    if (oldParams.containsKey("duid")) {
      String duid = oldParams.getString("duid");
      oldParams.remove("duid");
      data.putString("DRm", duid);
    }
    data.putBundle("k0m", oldParams);
    return data;
  }
}
