package app.interceptor

import ke.D_2
import ke.v_2
import qe.g_2

object CopyingInterceptor : v_2 {
    override fun a(chain: v_2.a_2): D_2 {
        // The chain must be a g_2, otherwise this cast throws ClassCastException.
        val transparentChain = chain as g_2
        val request = transparentChain.d().u(transparentChain)

        // Copy of the chain that only replaces the value obtained above
        val forwarderRequest = transparentChain.c(exchange = request)
        return forwarderRequest.a(transparentChain.h())
    }
}
