package authflow;

import errors.ErrorEncoder;

import android.content.Context;
import android.os.Bundle;

/**
 * authorization error에 대한 액션을 정의한다.
 */
class ErrorAction extends FlowAction {
  public ErrorAction(Context context, FlowState parentState, int errorCode) {
    super(context, parentState, "error.served", createErrorBundle(context, parentState, errorCode)); //$NON-NLS-1$
  }

  private static Bundle createErrorBundle(Context context, FlowState parentState, int errorCode) {
    Bundle errorBundle = new Bundle();
    putErrorFields(errorBundle, context, parentState, errorCode);
    return errorBundle;
  }

  /**
   * Puts the error information into errorBundle.
   *
   * @param errorBundle Bundle errorBundle
   * @param context Context context
   * @param parentState {@link FlowState}
   * @param errorCode int error code
   */
  private static void putErrorFields(Bundle errorBundle, Context context, FlowState parentState, int errorCode) {
    errorBundle.putString("error.state.name", parentState.getStateName()); //$NON-NLS-1$
    errorBundle.putInt("error.state.elapsed_time", FlowUtils.elapsedMillis(parentState.getTimestamp())); //$NON-NLS-1$
    // The raw code in decimal, with its minus sign when negative.
    errorBundle.putString("error.id", String.valueOf(errorCode)); //$NON-NLS-1$
    // Storefront plus 8 hex digits of the encoded code. An encoded value of 255 would give
    // "android:ssolib:000000FF".
    errorBundle.putString("error.type", FlowUtils.joinWithColon(parentState.getStorefront(), FlowUtils.toHex(ErrorEncoder.encode(errorCode), 8))); //$NON-NLS-1$
  }
}
