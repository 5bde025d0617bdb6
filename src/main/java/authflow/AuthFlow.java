package authflow;

import authflow.FlowTypes.FlowResult;
import app.util.Logger;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

/**
 * SSOLib Flow 를 관리하는 파일입니다.
 */
public abstract class AuthFlow {
  /**
   * flow 진행 상태. (0: 진입 전, 1: 진입, 2: 시작, 3: 종료)
   */
  private int flowState;
  /**
   * 진입한 flow 의 현재 상태. flow 에 진입하지 않았으면 null 이다.
   */
  private FlowState currentState;

  private final Context context;
  private final String caller;
  private final boolean dryRun;

  private static final String KEY_FLOW = AuthFlow.class.getCanonicalName() + "@Zwb"; //$NON-NLS-1$
  private static final String KEY_DRY_RUN = AuthFlow.class.getCanonicalName() + "@Mqp"; //$NON-NLS-1$
  private static final String KEY_CALLER = AuthFlow.class.getCanonicalName() + "@ZKS"; //$NON-NLS-1$
  private static final String KEY_ACTION = AuthFlow.class.getCanonicalName() + "@mvF"; //$NON-NLS-1$
  private static final String KEY_FLOW_STATE = AuthFlow.class.getCanonicalName() + "@3II"; //$NON-NLS-1$

  /**
   * 새 {@link AuthFlow}를 만든다.
   *
   * @param context 현재 앱의 context
   * @param dryRun 어떤 로깅 정보도 수집하지 않는 flow
   * @param caller {@link AuthFlow}를 호출하는 것임
   */
  public AuthFlow(Context context, boolean dryRun, String caller) {
    this.context = context;
    this.dryRun = dryRun;
    this.caller = caller;

    this.currentState = null;
    // 0 means not entered; every start method requires this, and finish returns here.
    this.flowState = 0;

    Logger.errorWithFormat("AA(core)", "caller=%s, dryRun=%b, flowState=%d", this.caller, this.dryRun, //$NON-NLS-1$
        this.flowState);
  }

  /** flowState 를 변경하고 변경 내용을 로그로 남긴다. */
  private void setFlowState(int newFlowState) {
    // An equal value is neither logged nor changed, so dispatching with the current flowState
    // leaves the state untouched.
    if (this.flowState == newFlowState)
      return;

    Logger.errorWithFormat("AA(core)", "Flow state changed. (%d -> %d)", this.flowState, newFlowState); //$NON-NLS-1$
    this.flowState = newFlowState;
  }

  /** 액션을 전송하고 flowState를 설정한다. */
  private void dispatchAction(FlowAction action, int newFlowState) {
    Logger.errorWithFormat("AA(core)", "%s", action); //$NON-NLS-1$

    // In a dry run nothing reaches the listener, but flowState still advances, so the state checks
    // behave the same.
    if (!isDryRun())
      action.send(getListener());
    setFlowState(newFlowState);
  }

  /** 새로운 상태(state)를 시작하고 그에 맞게 flowState를 조정한다. */
  private void startState(FlowState state) {
    Logger.errorWithFormat("AA(core)", "%s", state); //$NON-NLS-1$

    if (!isDryRun())
      state.send(getListener());

    currentState = state;
    // isEntered needs both flowState above 0 and a non-null currentState, so both are set here.
    setFlowState(1); // Entered!
  }

  /** FlowState가 해당 메소드를 실행하기에 적절한지 확인한다. */
  private boolean canEnterFlow() {
    // Only one flow at a time: every start method is ignored until finish resets flowState to 0.
    if (isEntered()) {
      Logger.errorWithFormat("AA(core)", "Flow is already entered. mFlowState=%d", flowState); //$NON-NLS-1$
      return false;
    }
    return true;
  }

  /**
   * 상태가 전송 종료 작업에 적합하면 true,
   * 그렇지 않으면 false를 반환한다.
   */
  private boolean canFinishFlow() {
    if (!isEntered()) {
      Logger.errorWithFormat("AA(core)", "Flow is not entered. mFlowState=%d", flowState); //$NON-NLS-1$
      return false;
    }
    // 3 means the end action was already sent.
    if (flowState >= 3) {
      Logger.errorWithFormat("AA(core)", "Flow is already finished. mFlowState=%d", flowState); //$NON-NLS-1$
      return false;
    }
    return true;
  }

  /**
   * 상태가 전송 시작 작업에 적합하면 true,
   * 그렇지 않으면 false를 반환한다.
   */
  private boolean canStartFlow() {
    if (!isEntered()) {
      Logger.errorWithFormat("AA(core)", "Flow is not entered. mFlowState=%d", flowState); //$NON-NLS-1$
      return false;
    }
    // Only 1 moves to 2; a repeated sendStart is ignored.
    if (flowState >= 2) {
      Logger.errorWithFormat("AA(core)", "Flow is already started. mFlowState=%d", flowState); //$NON-NLS-1$
      return false;
    }
    return true;
  }

  /**
   * Control checks if an exception is a cancellation exception.
   * If it is, return the corresponding bundle.
   * If it's not a cancel exception, return a failure bundle.
   *
   * @param exception Exception
   * @return {@link Bundle}
   */
  public Bundle errorToBundle(Throwable exception) {
    Bundle errorBundle = new Bundle();
    errorBundle.putBoolean("booleanResult", false);
    // The cancel code is the one getResultType reads back as CANCEL; any other throwable yields
    // the same code getErrorCode returns by default.
    if (exception instanceof OperationCanceledException) {
      errorBundle.putInt("9qz", -2146500607);
    } else {
      errorBundle.putInt("9qz", -1895825153);
    }
    return errorBundle;
  }

  /**
   * The null level drops out of the join, so the state name is "android:ssolib:signin:at_by_ac".
   */
  public void startAtByAc() {
    if (!canEnterFlow())
      return;

    startState(new FlowState(context, "signin", "at_by_ac", null, caller));
  }

  public void startAtByRt() {
    if (!canEnterFlow())
      return;

    startState(new FlowState(context, "signin", "at_by_rt", null, caller));
  }

  public void startAtBySc() {
    if (!canEnterFlow())
      return;

    startState(new FlowState(context, "signin", "at_by_sc", null, caller));
  }

  public void startAtByScDars() {
    if (!canEnterFlow())
      return;

    startState(new FlowState(context, "signin", "at_by_sc_dars", null, caller));
  }

  public void startAcBySc() {
    if (!canEnterFlow())
      return;

    startState(new FlowState(context, "signin", "ac_by_sc", null, caller));
  }

  public void startAuthorize() {
    if (!canEnterFlow())
      return;

    startState(new FlowState(context, "signin", "authorize", null, caller));
  }

  public void signOut() {
    if (!canEnterFlow())
      return;

    startState(new FlowState(context, "signout", "signout", null, caller));
  }

  public boolean isDryRun() {
    return this.dryRun;
  }

  /** 시작 액션이 전송되어 flow가 진행 중인지 확인한다. */
  public boolean isStarted() {
    return (flowState == 2);
  }

  public boolean isEntered() {
    // A restored flow can carry flowState above 0 without a saved action; it then counts as not
    // entered.
    return (flowState > 0 && currentState != null);
  }

  /**
   * flow가 완료되었을 경우 end 또는 error 이벤트를
   * 디스패치하고 flow를 삭제한다.
   *
   * @param result flow 결과값을 나타내는 {@link Bundle}
   */
  public void finish(Bundle result) {
    if (!isEntered()) {
      Logger.errorWithFormat("AA(core)", "Flow is not entered. mFlowState=%d", flowState);
      return;
    }

    // End and error actions go out only after sendStart. An entered but unstarted flow is cleared
    // without them.
    if (isStarted()) {
      handleResult(result);
    }
    Logger.errorWithFormat("AA(core)", "%s", currentState); //$NON-NLS-1$

    currentState = null;
    // Back to 0, so a new flow can be entered on this object.
    setFlowState(0); // Out of flow!
  }

  /**
   * 이 {@link AuthFlow}를 기존 state Status {@link Bundle} 에 저장합니다.
   *
   * @param savedState 현재 {@link AuthFlow} 상태를 저장할 빈 {@link Bundle}.
   */
  public void saveState(Bundle savedState) {
    Bundle authFlow = new Bundle();

    // It's ok to put null values on bundles.
    authFlow.putString(KEY_CALLER, caller);
    authFlow.putBoolean(KEY_DRY_RUN, dryRun);

    // The action bundle is written only when a state exists; the restoring constructor then leaves
    // currentState null.
    if (currentState != null) {
      Bundle actionBundle = new Bundle();
      currentState.saveToBundle(actionBundle);
      authFlow.putBundle(KEY_ACTION, actionBundle);
    }

    authFlow.putInt(KEY_FLOW_STATE, flowState);

    savedState.putBundle(KEY_FLOW, authFlow);
  }

  /**
   * 결과 {@link Bundle} 관리.
   * <ol>
   * <li>사용자 취소</li>
   * </ol>
   *
   * @param resultData 결과값을 나타낸다. 이것은 (1) 서비스를 성공적으로 종료하거나, (2) 에러와 함께 종료하거나, (3) 중간 중지하고 (e.g. {@code launchIntentForResult}를 사용함), 또는 (4) 취소의
   *          경우도 포함한다.
   */
  public void handleResult(Bundle resultData) {
    // This may also run before sendStart; flowState then jumps from 1 straight to 3.
    if (!canFinishFlow())
      return;

    FlowResult result = ResultBundles.getResultType(resultData);

    // 에러 액션을 전송한다.
    if (FlowResult.FAILURE.equals(result)) {
      // With an Intent no error action is sent, but the end action below still reports FAILURE.
      if (ResultBundles.hasIntent(resultData)) {
        Logger.errorWithFormat("AA(core)", "Since resultData contains an Intent, it does not send the error action."); //$NON-NLS-1$
      } else {
        int errorCode = ResultBundles.getErrorCode(resultData);
        // A missing code reads as the default failure code, so only an explicit 0 skips the error
        // action.
        if (errorCode != 0) {
          // Passing the current flowState keeps it; only the end action moves to 3, always after
          // the error action.
          dispatchAction(new ErrorAction(context, currentState, errorCode), flowState);
        }
      }
    }

    dispatchAction(new EndAction(context, currentState, result), 3);
  }

  /**
   * 시작 액션을 보내고 Flow를 현재 실행중인 것으로 표시한다.
   * 이 시작 동작 후 사용자가 fall back 되었을 경우 {@link AuthFlow}의 {@link #finish(Bundle)} 메서드를 호출해야 한다.
   */
  public void sendStart() {
    if (!canStartFlow())
      return;

    dispatchAction(new StartAction(context, currentState), 2);
  }

  protected abstract FlowListener getListener();

  /** A flow whose actions and states go to the SSO service config's event listener, if any. */
  public static AuthFlow create(Context context, boolean dryRun) {
    return new AuthFlow(context, dryRun, context.getPackageName()) {
      @Override
      protected FlowListener getListener() {
        return new FlowListener() {
          @Override
          public void onAction(String name, java.util.HashMap<String, Object> context) {
            onState(name, context);
          }

          @Override
          public void onState(String name, java.util.HashMap<String, Object> context) {
            final auth.ui.SsoServiceConfig config = http.HttpConfig.getServiceConfig();
            if (config != null && config.getEventListener() != null) {
              config.getEventListener().onEvent(name, context);
            }
          }
        };
      }
    };
  }

  /**
   * 이 {@link AuthFlow}를 이전 state Status {@link Bundle} 에서 복원합니다.
   *
   * @param context 현재 {@link Context}
   * @param savedState {@link AuthFlow}의 상태가 저장된 상태.
   */
  public AuthFlow(Context context, Bundle savedState) {
    this.context = context;

    Bundle authFlow = savedState.getBundle(KEY_FLOW);

    // Without a saved flow this matches a fresh, not-entered flow.
    if (authFlow == null) {
      caller = null;
      dryRun = false;
      currentState = null;
      flowState = 0;
    } else {
      caller = authFlow.getString(KEY_CALLER);
      dryRun = authFlow.getBoolean(KEY_DRY_RUN);

      Bundle action = authFlow.getBundle(KEY_ACTION);
      if (action == null) {
        currentState = null;
      } else {
        currentState = new FlowState(action);
      }

      // A missing key reads as 0, i.e. not entered.
      flowState = authFlow.getInt(KEY_FLOW_STATE);
    }

    Logger.errorWithFormat("AA(core)", "caller=%s, dryRun=%b, flowState=%d", caller, dryRun, flowState);
  }

  private static class ResultBundles {
    /**
     * @param resultBundle Bundle resultBundle
     * @return int error code
     */
    public static int getErrorCode(Bundle resultBundle) {
      // A null bundle or a missing code gives the same default failure code.
      if (resultBundle == null)
        return -1895825153;
      if (!resultBundle.containsKey("9qz"))
        return -1895825153;
      return resultBundle.getInt("9qz");
    }

    /**
     * @param resultBundle Bundle resultBundle.
     * @return result(success or failure or cancel)
     */
    public static FlowResult getResultType(Bundle resultBundle) {
      if (resultBundle == null)
        return FlowResult.FAILURE;
      else {
        // booleanResult wins over the code. A missing boolean reads false and a missing code reads
        // 0, which gives FAILURE.
        if (resultBundle.getBoolean("booleanResult")) {
          return FlowResult.SUCCESS;
        }
        if (resultBundle.getInt("9qz") == -2146500607) {
          return FlowResult.CANCEL;
        }
        return FlowResult.FAILURE;
      }
    }

    public static boolean hasIntent(Bundle resultBundle) {
      if (resultBundle == null)
        return false;

      return resultBundle.containsKey("intent");
    }
  }
}
