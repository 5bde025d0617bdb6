/*
 * Registers the native PSMFocusableView component for React Native. createViewInstance builds
 * FocusView objects, and each @ReactProp setter copies one JavaScript prop onto that view. It also
 * exports four bubbling events (onFocusIn, onFocusOut, onPressAccept and onPressCancel), so
 * handlers on ancestor components receive them too. Most setters are plain assignments. The
 * exceptions turn null strings into empty ones, wrap a style map, or resolve a scroll view from
 * its React tag.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.common.UIManagerType
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager
import focus.input.PSMFocusHighlightStyle as FocusHighlightStyle

class PSMFocusableViewManager(
) : ReactViewManager() {
    companion object {
        const val REACT_CLASS = "PSMFocusableView"
    }

    private var loggingEnabled = false

    /**
     * Takes a closure, so the message string is built only when logging is on.
     */
    private fun logDebug(msgClosure: () -> String) {
        if (loggingEnabled) {
            Log.d("PSMFocusManager", msgClosure())
        }
    }

    /**
     * Each key is an event name sent from native code. phasedRegistrationNames.bubbled names the
     * JS prop that receives the event during the bubble phase, which here is the same name.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            "onFocusIn" to mapOf(
                "phasedRegistrationNames" to mapOf("bubbled" to "onFocusIn"),
            ),
            "onFocusOut" to mapOf(
                "phasedRegistrationNames" to mapOf("bubbled" to "onFocusOut"),
            ),
            "onPressAccept" to mapOf(
                "phasedRegistrationNames" to mapOf("bubbled" to "onPressAccept"),
            ),
            "onPressCancel" to mapOf(
                "phasedRegistrationNames" to mapOf("bubbled" to "onPressCancel"),
            )
        )
    }

    override fun getName() = REACT_CLASS

    /**
     * The primitive props declare no default, so when a prop is removed, React Native calls its
     * setter with false or 0.
     */
    @ReactProp(name = "autoScrollDisabled")
    fun setAutoScrollDisabled(view: FocusView, next: Boolean) {
        view.autoScrollDisabled = next
    }

    @ReactProp(name = "autoScrollInset")
    fun setAutoScrollInset(view: FocusView, next: Float) {
        view.autoScrollInset = next
    }

    @ReactProp(name = "autoScrollOffset")
    fun setAutoScrollOffset(view: FocusView, next: Float) {
        view.autoScrollOffset = next
    }

    @ReactProp(name = "autoScrollPosition")
    fun setAutoScrollPosition(view: FocusView, next: Float) {
        view.autoScrollPosition = next
    }

    @ReactProp(name = "autoScrollToContainer")
    fun setAutoScrollToContainer(view: FocusView, next: Boolean) {
        view.autoScrollToContainer = next
    }

    @ReactProp(name = "defaultChild")
    fun setDefaultChild(view: FocusView, child: String?) {
        view.defaultChild = child
    }

    @ReactProp(name = "fieldOfView")
    fun setFieldOfView(view: FocusView, fov: Float) {
        view.fieldOfView = fov
    }

    @ReactProp(name = "fieldOfViewDown")
    fun setFieldOfViewDown(view: FocusView, fov: Float) {
        view.fieldOfViewDown = fov
    }

    @ReactProp(name = "fieldOfViewLeft")
    fun setFieldOfViewLeft(view: FocusView, fov: Float) {
        view.fieldOfViewLeft = fov
    }

    @ReactProp(name = "fieldOfViewRight")
    fun setFieldOfViewRight(view: FocusView, fov: Float) {
        view.fieldOfViewRight = fov
    }

    @ReactProp(name = "fieldOfViewUp")
    fun setFieldOfViewUp(view: FocusView, fov: Float) {
        view.fieldOfViewUp = fov
    }

    @ReactProp(name = "focusChild")
    fun setFocusChild(view: FocusView, focus: Boolean) {
        view.focusChild = focus
    }

    @ReactProp(name = "focusDisabled")
    fun setFocusDisabled(view: FocusView, disabled: Boolean) {
        view.focusDisabled = disabled
    }

    @ReactProp(name = "focusHighlightStyle")
    fun setFocusHighlightStyle(view: FocusView, map: ReadableMap?) {
        // A null map clears the style. Otherwise the ReadableMap is wrapped in
        // PSMFocusHighlightStyle, which is imported here as FocusHighlightStyle.
        view.focusHighlightStyle = if (map == null) null else FocusHighlightStyle(map)
    }

    @ReactProp(name = "focusId")
    fun setFocusId(view: FocusView, id: String?) {
        // Null becomes an empty string, so the view never receives null from this setter.
        view.focusId = id ?: ""
    }

    @ReactProp(name = "ignoreIntersectingContainers")
    fun setIgnoreIntersectingContainers(view: FocusView, next: Boolean) {
        view.ignoreIntersectingContainers = next
    }

    @ReactProp(name = "lockFocus")
    fun setLockFocus(view: FocusView, lock: Boolean) {
        view.lockFocus = lock
    }

    @ReactProp(name = "nextFocusDown")
    fun setNextFocusDown(view: FocusView, next: String?) {
        view.nextFocusDown = next
    }

    @ReactProp(name = "nextFocusLeft")
    fun setNextFocusLeft(view: FocusView, next: String?) {
        view.nextFocusLeft = next
    }

    @ReactProp(name = "nextFocusRight")
    fun setNextFocusRight(view: FocusView, next: String?) {
        view.nextFocusRight = next
    }

    @ReactProp(name = "nextFocusUp")
    fun setNextFocusUp(view: FocusView, next: String?) {
        view.nextFocusUp = next
    }

    @ReactProp(name = "onPressAcceptSound")
    fun setOnPressAcceptSound(view: FocusView, soundId: String?) {
        view.onPressAcceptSound = soundId
    }

    @ReactProp(name = "onPressCancelSound")
    fun setOnPressCancelSound(view: FocusView, soundId: String?) {
        view.onPressCancelSound = soundId
    }

    @ReactProp(name = "parentPath")
    fun setParentPath(view: FocusView, path: String?) {
        // As with focusId, null becomes an empty string.
        view.parentPath = path ?: ""
    }

    /**
     * Receives a React tag and stores the resolved view, not the number.
     */
    @ReactProp(name = "scrollView")
    fun setScrollView(view: FocusView, tag: Int) {
        // The cast is outside the try, so a context that isn't a ReactContext is not caught here.
        val reactContext: ReactContext = view.context as ReactContext
        try {
            // Uses the DEFAULT UI manager type; if no manager is returned, scrollView is set to
            // null.
            val uiManager : UIManager? = UIManagerHelper.getUIManager(reactContext, UIManagerType.DEFAULT)
            view.scrollView = uiManager?.resolveView(tag)
        } catch (e: java.lang.Exception) {
            logDebug { "Operating on nonexistent scrollView $view : $e" }
        }
    }

    /**
     * Every view this manager creates is a FocusView, which is the type the prop setters above
     * expect.
     */
    override fun createViewInstance(context: ThemedReactContext): ReactViewGroup = FocusView(context)
}
