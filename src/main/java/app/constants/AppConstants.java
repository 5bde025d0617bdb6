/*
 * Holds shared constants, including a reusable empty string array.
 */
package app.constants;

import app.util.ObjectUtils;

/**
 * 定义应用中公用的常量
 */
public interface AppConstants {

  String[] EMPTY_STRINGS = new String[0];

  String DEFAULT_VALUE = ObjectUtils.identity(null);
}
