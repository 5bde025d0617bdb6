/*
 * Registers focus support with React Native. It supplies one native module, PSMFocusManager, built
 * on the application context, and two view managers, PSMFocusableViewManager and
 * PSMControllerInterceptorViewManager, which take no context.
 */
package focus.input

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.ralverio.psmobilerncontrollerfocus.PSMControllerInterceptorViewManager
import com.ralverio.psmobilerncontrollerfocus.PSMFocusManager
import com.ralverio.psmobilerncontrollerfocus.PSMFocusableViewManager

class FocusPackage : ReactPackage {
    /**
     * Each call builds a new module instance; nothing is cached here.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf<NativeModule>(PSMFocusManager(reactContext))
    }
    
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf<ViewManager<*, *>>(
            PSMFocusableViewManager(),
            PSMControllerInterceptorViewManager()
        )
    }
}
