/*
 * Runs a native scenario through JNI and returns its Long result.
 */
package com.ralverio.party.core

internal class WebApiClientScenarioTest {
    fun run(): Long {
        return nativeRun()
    }

    external fun nativeRun(): Long
}
