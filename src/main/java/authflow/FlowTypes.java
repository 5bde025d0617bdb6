package authflow;

/**
 * 모든 {@code app} 에서 공유하는 Type 들을 처리하는 파일입니다.
 */
class FlowTypes {
  /**
   * Each label equals its constant name; EndAction sends it as state.result.
   */
  public static enum FlowResult {
    SUCCESS("SUCCESS"), //$NON-NLS-1$
    CANCEL("CANCEL"), //$NON-NLS-1$
    FAILURE("FAILURE"); //$NON-NLS-1$

    private final String label;

    private FlowResult(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  public static enum NetworkType {
    UNKNOWN("UNKNOWN"), //$NON-NLS-1$
    DISCONNECTED("DISCONNECTED"), //$NON-NLS-1$
    WIFI("WIFI"), //$NON-NLS-1$
    MOBILE("MOBILE"), //$NON-NLS-1$
    ETHERNET("ETHERNET"); //$NON-NLS-1$

    private final String label;

    private NetworkType(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Joined with a colon this is "android:ssolib", the prefix of every state name and the
   * page.storefront value of every state.
   */
  public static final String storefront = FlowUtils.joinWithColon("android", "ssolib"); //$NON-NLS-1$ //$NON-NLS-2$
  public static final String placeholder = null;
}
