package authflow;

import java.util.HashMap;

/**
 * 목표: authflow 이벤트를 handling하는 리스너
 */
public interface FlowListener {
  /**
   * View 의 Action 과 관련된 Event 시 호출되는 method 입니다.
   * 
   * @param name Action 의 명칭
   * @param context Action 과 관련된 context 정보들
   */
  void onAction(String name, HashMap<String, Object> context);

  /**
   * Flow 의 State 와 관련된 Event 시 호출되는 method 입니다.
   * 
   * @param name State 의 명칭
   * @param context State 와 관련된 context 정보들
   */
  void onState(String name, HashMap<String, Object> context);
}
