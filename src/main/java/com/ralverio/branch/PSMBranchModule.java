package com.ralverio.branch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import io.branch.rnbranch.RNBranchModule;

import io.branch.referral.Branch;

/**
 * Exposes the Branch SDK to React Native under the name "PSMBranch", with static methods that
 * forward to RNBranchModule.
 */
public class PSMBranchModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  public PSMBranchModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "PSMBranch";
  }

  // Add static forwarding methods
  public static void getAutoInstance(Context context) {
    RNBranchModule.getAutoInstance(context);
  }

  public static void getAutoInstanceWithTestInstance(Context context, boolean testMode) {
    // In test mode Branch's test mode is enabled before the auto instance is obtained.
    if (testMode) {
      Branch.enableTestMode();
    }
    RNBranchModule.getAutoInstance(context);
  }

  public static void initSession(Uri data, Activity activity) {
    // The session is started only while Branch tracking is not disabled.
    if (!Branch.getInstance().isTrackingDisabled())
      RNBranchModule.initSession(data, activity);
  }

  public static void onNewIntent(Intent intent) {
    // Forwards only while tracking is not disabled and the intent carries branch_force_new_session set to
    // true; a null intent or a missing or false extra is ignored.
    if (!Branch.getInstance().isTrackingDisabled() && intent != null &&
      intent.hasExtra("branch_force_new_session") &&
      intent.getBooleanExtra("branch_force_new_session", false)) {
      RNBranchModule.onNewIntent(intent);
    }
  }
}
