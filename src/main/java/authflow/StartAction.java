package authflow;

import android.content.Context;
import android.os.Bundle;

/**
 * 상태(state)의 시작을 나타내는 액션을 정의한다.
 */
class StartAction extends FlowAction {
  /**
   * {@link StartAction} 을 만듭니다.
   * 
   * @param context 현재 Context
   * @param parentState 상위 {@link FlowState}
   */
  public StartAction(Context context, FlowState parentState) {
    // Holds the state name and the time since the state was created; FlowAction adds
    // page.storefront from the parent.
    super(context, parentState, "state.start", createStartBundle(context, parentState)); //$NON-NLS-1$
  }

  /**
   * Puts only state.name and state.elapsed_time.
   */
  private static void addStorefront(Bundle startBundle, Context context, FlowState parentState) {
    startBundle.putString("state.name", parentState.getStateName());
    startBundle.putInt("state.elapsed_time", FlowUtils.elapsedMillis(parentState.getTimestamp()));
  }

  private static Bundle createStartBundle(Context context, FlowState parentState) {
    Bundle startBundle = new Bundle();
    addStorefront(startBundle, context, parentState);
    return startBundle;
  }
}
