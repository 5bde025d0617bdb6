/*
 * Reports whether the device has a vibrator by querying the system Vibrator service.
 */
package com.draratro.sie.tesseract.notification.util;

import android.content.Context;
import android.os.Vibrator;

public class AppUtil {

  public static boolean hasVibrator(Context context) {
    Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    return mVibrator.hasVibrator();
  }

}
