/*
 * Builds the action sent when a flow ends, under the name "state.end": a bundle carrying the
 * state's name, the milliseconds since that state was created, and the result label is passed to
 * FlowAction.
 */
package authflow;

import authflow.FlowTypes.FlowResult;

import android.content.Context;
import android.os.Bundle;

/**
 * 상태(state)에 대한 액션을 정의하는 파일로, flow 종료를 나타낸다.
 */
class EndAction extends FlowAction {
  public EndAction(Context context, FlowState parentState, FlowResult flowResult) {
    super(context, parentState, "state.end", createEndBundle(context, parentState, flowResult));
  }

  private static Bundle createEndBundle(Context context, FlowState parentState, FlowResult flowResult) {
    Bundle endBundle = new Bundle();
    putEndFields(endBundle, context, parentState, flowResult);
    return endBundle;
  }

  private static void putEndFields(Bundle endBundle, Context context, FlowState parentState, FlowResult flowResult) {
    endBundle.putString("state.name", parentState.getStateName()); //$NON-NLS-1$
    // Counted from the FlowState's creation time, not from the start action; elapsedMillis clamps
    // to 0 if that time lies ahead of the clock.
    endBundle.putInt("state.elapsed_time", FlowUtils.elapsedMillis(parentState.getTimestamp())); //$NON-NLS-1$
    endBundle.putString("state.result", flowResult.getLabel()); //$NON-NLS-1$
  }
}
