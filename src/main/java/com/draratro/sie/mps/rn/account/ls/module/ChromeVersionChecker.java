/*
 * Reports a web-view error when the installed Chrome package has a version name starting with 53.
 * or 54., using the app's label as the web view name. Each getChromeError call reruns the check.
 */
package com.draratro.sie.mps.rn.account.ls.module;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.events.ServiceException;

/**
 * Checks current Chrome version.
 */
class ChromeVersionChecker {

  private ServiceException chromeError;
  private final Context context;

  ChromeVersionChecker(final Context context) {
    this.context = context;
  }

  // detect to 53.x - 54.x chrome
  private void checkChrome() {
    PackageInfo pinfo = null;
    PackageManager pm = context.getPackageManager();
    try {
      pinfo = pm.getPackageInfo("com.android.chrome", 0);
    } catch (PackageManager.NameNotFoundException e) {
    }
    // A missing package leaves pinfo null and produces no error; once chromeError is set, it is
    // not cleared by later calls.
    if (pinfo == null) {
      } else {
      String ver = pinfo.versionName;
      if (ver.startsWith("53.") || ver.startsWith("54.")) {
          CharSequence label = pinfo.applicationInfo.loadLabel(context.getPackageManager());
          chromeError = AuthResults.buildWebViewError(label.toString());
      }
    }
  }
  
  ServiceException getChromeError() {
    checkChrome();
    return chromeError;
  }
}
