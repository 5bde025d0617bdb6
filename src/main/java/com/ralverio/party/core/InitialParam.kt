/*
 * Holds start-up parameters in a process-wide slot that setInstance fills and getInstance reads;
 * getInstance returns null until setInstance has been called.
 */
package com.ralverio.party.core

class InitialParam {
    class AccessToken {
        var token: String = ""
        var expiryDate: Long = 0
    }

    class DebugSettings {
        var fakePushDropRate: Int = 0
    }

    var npEnv: String = ""
    var accountId: String = ""
    var debugSettings: DebugSettings? = null

    companion object {
        /**
         * Each setInstance call overwrites this value, and no synchronization is applied.
         */
        private var instance: InitialParam? = null

        fun getInstance(): InitialParam? {
            return instance
        }

        fun setInstance(initialParam: InitialParam) {
            instance = initialParam
        }
    }
}
