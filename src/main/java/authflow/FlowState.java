package authflow;

import authflow.FlowTypes.NetworkType;
import app.util.Logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;

/**
 * 목표: 상태 처리하는 file
 * <p>
 * {@link FlowState}는 뷰의 메타 상태를 기반으로 하는 컨테이너, 예: fragment, activity
 * 
 * @see FlowEvent
 * 
 */
class FlowState extends FlowEvent {
  private final String stateName;
  private final Bundle contextData;

  private static final String KEY_STATE_NAME = FlowState.class.getCanonicalName() + "@Jnv"; //$NON-NLS-1$
  private static final String KEY_CONTEXT_DATA = FlowState.class.getCanonicalName() + "@S5b"; //$NON-NLS-1$

  /**
   * {@link FlowState}를 만든다.
   *
   * @param context 현재 유효한 컨텍스트
   * @param storefront 상태를 변경하기 위한 component
   * @param contentLevel1 상태를 변경하기 위한 component
   * @param contentLevel2 상태를 변경하기 위한 component
   * @param caller flow 를 호출한 앱
   */
  public FlowState(Context context, String storefront, String contentLevel1, String contentLevel2, String caller) {
    // With "signin", "at_by_ac" and null this is "android:ssolib:signin:at_by_ac".
    this.stateName = FlowUtils.buildKey(storefront, contentLevel1, contentLevel2);

    Bundle contextData = new Bundle();
    putFields(contextData, context, storefront, contentLevel1, contentLevel2, caller);
    this.contextData = contextData;
  }

  @SuppressLint("MissingPermission")
  private static NetworkType getNetworkType(Context context) {
    ConnectivityManager connectivityManager;
    Network network;
    try {
      // Without the network-state permission this reports UNKNOWN instead of throwing.
      connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      network = connectivityManager.getActiveNetwork();
    }
    catch (SecurityException securityException) {
      Logger.errorWithFormat("AA(core)", "ACCESS_NETWORK_STATE permission is undefined."); //$NON-NLS-1$
      return NetworkType.UNKNOWN;
    }
    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

    // No active network or no capabilities counts as DISCONNECTED.
    if (network == null || capabilities == null) {
      return NetworkType.DISCONNECTED;
    }

    // Wi-Fi is checked first, so a network with several transports reports WIFI.
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      return NetworkType.WIFI;
    }
    else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      return NetworkType.MOBILE;
    }
    else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      return NetworkType.ETHERNET;
    }
    else {
      return NetworkType.UNKNOWN;
    }
  }

  private static void putFields(Bundle contextData, Context context, String storefront, String contentLevel1, String contentLevel2, String caller) {
    contextData.putString("page.server", "mobile app"); //$NON-NLS-1$
    // This is always the shared FlowTypes value; the storefront parameter goes into page.channel
    // instead.
    contextData.putString("page.storefront", FlowTypes.storefront);

    // 각 단계는 이전 단계의 값에 component 를 이어 붙여 구성함
    contextData.putString("page.channel", FlowUtils.joinWithColon(contextData.getString("page.storefront"), storefront));
    contextData.putString("page.contentlevel1", FlowUtils.joinWithColon(contextData.getString("page.channel"), contentLevel1));
    contextData.putString("page.contentlevel2", FlowUtils.joinWithColon(contextData.getString("page.contentlevel1"), contentLevel2));

    String locale = context.getResources().getConfiguration().getLocales().get(0).toString();
    contextData.putString("device_locale",  locale);

    NetworkType networkType = getNetworkType(context);
    contextData.putString("network_type", networkType.getLabel());

    // caller may be null; the bundle stores null as is.
    contextData.putString("caller_app", caller);
  }

  @Override
  protected void dispatchTo(FlowListener listener) {
    listener.onState(getStateName(), FlowUtils.toMap(contextData));
  }

  @Override
  void saveToBundle(Bundle stateBundle) {
    super.saveToBundle(stateBundle);
    stateBundle.putString(KEY_STATE_NAME, stateName);
    // The context data is saved as a nested bundle, so getStorefront still works after a restore.
    stateBundle.putBundle(KEY_CONTEXT_DATA, contextData);
  }

  /** State 의 명칭을 반환합니다. */
  public String getStateName() {
    return stateName;
  }

  public String getStorefront() {
    return contextData.getString("page.storefront");
  }

  /** State 문자열 표현물을 나타냅니다. (Log 목적) */
  @Override
  public String toString() {
    return String.format("State [name=%s, contextData=%s]", stateName, contextData); //$NON-NLS-1$
  }

  /**
   * {@link Bundle}으로 부터 {@link FlowState}를 복원합니다.
   *
   * @param stateBundle 직렬화 된{@link FlowState}을 포함하는 {@link Bundle}
   */
  public FlowState(Bundle stateBundle) {
    // Restoring the sent flag keeps an already sent state from being sent again.
    super(stateBundle);
    this.stateName = stateBundle.getString(KEY_STATE_NAME);
    this.contextData = stateBundle.getBundle(KEY_CONTEXT_DATA);
  }
}
