package authflow;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Flow 전반에 사용되는 유용한 내역은 util 로 제작하면 됩니다.
 */
class FlowUtils {
  private final static char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Elapsed time(단위. ms)을 구한다.
   *
   * @param startTime flow 시작 시각(단위. ms)
   * @return 경과 시간(단위. ms)
   */
  public static int elapsedMillis(long startTime) {
    long currentTime = System.currentTimeMillis();
    long elapsedTime = currentTime - startTime;
    // int 범위를 벗어나지 않도록 0 ~ Integer.MAX_VALUE 로 제한함
    if (elapsedTime < 0) {
      return 0;
    } else if (elapsedTime > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    return (int) elapsedTime;
  }

  /**
   * Join key for authflow.
   *
   * @param separator separator char
   * @param keys key strings
   * @return joined key string.
   */
  private static String join(char separator, String... keys) {
    StringBuilder sb = new StringBuilder();
    for (String key : keys) {
      // Null and empty keys are skipped, so ("a", null, "b") gives "a:b" and all-empty input gives
      // "".
      if (TextUtils.isEmpty(key)) {    // String value 가 null, 또는 Empty String 은 제외하고 구성함
        continue;
      }
      if (sb.length() != 0) {  // 첫 번쨰 값을 제외하고, Separator 를 추가함 ex). AAA:BBB:CCC
        sb.append(separator);
      }
      sb.append(key);
    }
    return sb.toString();
  }

  /**
   * Translate int to hex string.
   *
   * @param value int value
   * @param digits 원하는 자릿수
   * @return HEX number (Hexadecimal) ex). toHex(0xFF, 8) 은 000000FF
   */
  public static String toHex(int value, int digits) {
    StringBuilder sb = new StringBuilder(digits);

    while (digits > 0) {
      int casingData = (digits - 1) * 4; // 4 bits = 1 digits
      // The unsigned shift takes the top nibble first and keeps sign bits as digits, so toHex(-1,
      // 8) is "FFFFFFFF".
      int num =  (value >>> casingData) & 0xF;  // 0xF : 1111 , 즉, 가장 하위 4 Bit 추출
      sb.append(DIGITS[num]);
      digits--;
    }
    return sb.toString();
  }

  public static String buildKey(String storefront, String contentLevel1, String contentLevel2) {
    // Every state name starts with the shared storefront, e.g. "android:ssolib:signout:signout".
    return FlowUtils.joinWithColon(FlowTypes.storefront, storefront, contentLevel1, contentLevel2);
  }

  /**
   * Join with colon key for authflow.
   *
   * @param keys key strings
   * @return joined key string.
   */
  public static String joinWithColon(String... keys) {
    return join(':', keys);
  }

  /**
   * Convert Bundle to HashMap
   *
   * @param fullContextData Bundle object to convert.
   * @return converted HashMap object.
   */
  public static HashMap<String, Object> toMap(Bundle fullContextData) {
    HashMap<String, Object> ret = new HashMap<String, Object>();
    for(String key : fullContextData.keySet()) {
      // Values are put as is; nested bundles stay Bundle objects.
      ret.put(key, fullContextData.get(key));
    }
    return ret;
  }
}
