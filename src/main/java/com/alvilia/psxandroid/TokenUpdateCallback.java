/*
 * One method receives a finished token update's type, its result code and its extra values as a
 * map.
 */
package com.alvilia.psxandroid;

import java.util.Map;

/** Told the result of a token update (auth.TokenUpdateTask): its type, the sign-in's state and "result". */
public interface TokenUpdateCallback {
    void onTokenUpdateResult(int type, int resultCode, Map<String, Object> additionalResult);
}
