/*
 * Registers the native view type "PSMControllerInterceptorView" with React Native. Each instance
 * it creates is a ControllerInterceptorView, and the allow list, enabled and filterMotionEvents
 * props are copied straight onto that view's fields as React applies them.
 */
package com.ralverio.psmobilerncontrollerfocus

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager

class PSMControllerInterceptorViewManager : ReactViewManager() {
    companion object {
        const val REACT_CLASS = "PSMControllerInterceptorView"
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactProp(name = "buttonAllowList")
    fun setButtonAllowList(view: ControllerInterceptorView, buttonAllowList: ReadableArray?) {
        // A null prop clears the allow list; otherwise the list is copied into a Kotlin array of
        // the same size, keeping the order of the entries.
        view.buttonAllowList = buttonAllowList?.let { list -> Array(list.size()) { list.getString(it).toString() } }
    }

    @ReactProp(name = "enabled")
    fun setEnabled(view: ControllerInterceptorView, enabled: Boolean) {
        view.enabled = enabled
    }

    @ReactProp(name = "filterMotionEvents")
    fun setFilterMotionEvents(view: ControllerInterceptorView, filterMotionEvents: Boolean) {
        view.filterMotionEvents = filterMotionEvents
    }

    /**
     * The declared return type is ReactViewGroup, but the instance is a ControllerInterceptorView,
     * so the prop setters above receive that subclass.
     */
    override fun createViewInstance(context: ThemedReactContext): ReactViewGroup {
        return ControllerInterceptorView(context)
    }
}
