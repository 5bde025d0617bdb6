package authflow;

import android.content.Context;
import android.os.Bundle;

/**
 * 뷰 내 액션 이벤트를 처리하는 클래스
 * {@link AuthFlow}
 */
class FlowAction extends FlowEvent {
  private final Bundle contextData;
  private final String actionName;

  private static final String KEY_ACTION_NAME = FlowAction.class.getCanonicalName() + "@t2T"; //$NON-NLS-1$
  private static final String KEY_CONTEXT_DATA = FlowAction.class.getCanonicalName() + "@4pF"; //$NON-NLS-1$

  /**
   * {@link FlowAction}을 만든다.
   * <p>
   * observer는 발송된 {@link FlowAction}를 어떤 수정없이 수신할 것이다.
   *
   * @param context 현재 활성 컨텍스트
   * @param parentState null 이 아닌 상위 상태만 가능함
   * @param actionName a non-empty action name
   * @param contextData 뷰, 버튼 등을 반영하여 key-value 쌍으로 이루어진 non-null {@link Bundle}
   */
  public FlowAction(Context context, FlowState parentState, String actionName, Bundle contextData) {
    this.actionName = actionName;

    // 스토어프런트를 채웁니다. (필요한 경우)
    Bundle fullContextData = new Bundle(contextData);
    addStorefront(fullContextData, context, parentState);

    this.contextData = fullContextData;
  }

  private void addStorefront(Bundle fullContextData, Context context, FlowState parentState) {
    String storefrontKey = "page.storefront"; //$NON-NLS-1$

    // A storefront supplied by the caller wins. Otherwise the parent's is used, so parentState
    // must be non-null.
    if (fullContextData.containsKey(storefrontKey)) {
      return;
    }

    fullContextData.putString(storefrontKey, parentState.getStorefront());
  }

  @Override
  protected void dispatchTo(FlowListener listener) {
    // The listener gets a new HashMap on each dispatch, so changes to it do not reach this action.
    listener.onAction(getActionName(), FlowUtils.toMap(this.contextData));
  }

  /** 조치의 이름을 반환한다. */
  public String getActionName() {
    return actionName;
  }

  /** 문자열 표현형을 반환한다. (디버깅 목적) */
  @Override
  public String toString() {
    return String.format("Action [name=%s, contextData=%s]", actionName, contextData); //$NON-NLS-1$
  }

}
