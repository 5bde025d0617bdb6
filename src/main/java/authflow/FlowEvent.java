package authflow;

import app.util.Logger;

import android.os.Bundle;

/**
 * {@link FlowEvent}는 단일 디스패치 이벤트에 해당하는 추상 클래스이다.
 *
 * @see FlowState
 * @see FlowAction
 *
 */
abstract class FlowEvent {
  private final long timestamp;
  private boolean sent;

  private static final String KEY_TIMESTAMP = FlowEvent.class.getCanonicalName() + "@LKE"; //$NON-NLS-1$
  private static final String KEY_SENT = FlowEvent.class.getCanonicalName() + "@Oeu"; //$NON-NLS-1$

  /**
   * 이벤트를 만들고 생성 시각을 기록하며, 아직 전송되지 않은 것으로 설정한다.
   * 서브클래스의 생성자를 종료하기 전에 이 생성자를 호출해 주십시오.
   */
  public FlowEvent() {
    super();
    // Elapsed times in EndAction, ErrorAction and StartAction are measured from this creation time
    // of the parent state.
    this.timestamp = System.currentTimeMillis();
    this.sent = false;
  }

  /** 이벤트 생성 시각을 나타낸다. (단위. ms) */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * 이 {@link FlowEvent}를 {@link Bundle}으로 직렬화한다.
   *
   * @param eventBundle 이 {@link FlowEvent}를 저장할 빈 {@link Bundle}
   */
  void saveToBundle(Bundle eventBundle) {
    eventBundle.putLong(KEY_TIMESTAMP, timestamp);
    eventBundle.putBoolean(KEY_SENT, sent);
  }

  /**
   * 이벤트를 전달하고 sent 로 설정한다. 이 이벤트가 이미 전송된 경우 로그만 남기고 무시한다.
   *
   * @param listener 이벤트를 위임할 {@link FlowListener}
   */
  void send(FlowListener listener) {
    if (sent) {
      Logger.errorWithFormat("AA(core)", "Already sent. %s", this); //$NON-NLS-1$
      return;
    }

    // sent is set only after dispatchTo returns, so if the listener throws, a later send
    // dispatches again.
    dispatchTo(listener);
    sent = true;
  }

  /**
   * 하위 클래스에서 고유의 디스패치 로직을 처리한다.
   *
   * @param listener 이벤트를 전달할 {@link FlowListener}
   */
  protected abstract void dispatchTo(FlowListener listener);

  /**
   * Constructs a {@link FlowEvent} from {@link Bundle}.
   *
   * @see #saveToBundle(Bundle)
   *
   * @param eventBundle A {@link Bundle} that contains a serialized {@link FlowEvent}
   */
  public FlowEvent(Bundle eventBundle) {
    // A restored event keeps its saved time and sent flag. Missing keys read as 0 and false, so
    // such an event would be sent again.
    this.timestamp = eventBundle.getLong(KEY_TIMESTAMP);
    this.sent = eventBundle.getBoolean(KEY_SENT);
  }
}
