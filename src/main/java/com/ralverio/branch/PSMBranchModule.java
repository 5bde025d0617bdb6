package com.ralverio.branch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import io.branch.rnbranch.RNBranchModule;

import lc.d_2;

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
    // In test mode lc.d_2.B() runs before the auto instance is obtained.
    if (testMode) {
      lc.d_2.B();
    }
    RNBranchModule.getAutoInstance(context);
  }

  public static void initSession(Uri data, Activity activity) {
    // The session is started only when d_2.V().p0() returns false.
    if (!d_2.V().p0())
      RNBranchModule.initSession(data, activity);
  }

  public static void onNewIntent(Intent intent) {
    // Forwards only when p0() is false and the intent carries branch_force_new_session set to
    // true; a null intent or a missing or false extra is ignored.
    if (!d_2.V().p0() && intent != null &&
      intent.hasExtra("branch_force_new_session") &&
      intent.getBooleanExtra("branch_force_new_session", false)) {
      RNBranchModule.onNewIntent(intent);
    }
  }
}
