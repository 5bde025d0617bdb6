package com.ralverio.psmobilerncontrollerfocus

import android.content.Context
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.facebook.react.views.scroll.ReactScrollView
import com.facebook.react.views.view.ReactViewGroup
import focus.input.PSMFocusHighlightStyle as FocusHighlightStyle
import focus.input.SoundManager
import kotlin.math.PI
import kotlin.math.tan

/**
 * FocusView extends the ReactViewGroup and adds the attributes and properties we need
 * to be able to focus the element.
 *
 */
class FocusView(context: Context) : ReactViewGroup(context), Comparable<FocusView> {
    companion object {
        private var instanceCounter = 0
    }

    // Field of view angles (degrees) used to test intersection - defaults to 90
    var fieldOfView: Number? = null
        internal set
    var fieldOfViewUp: Number? = null
        internal set
    var fieldOfViewDown: Number? = null
        internal set
    var fieldOfViewLeft: Number? = null
        internal set
    var fieldOfViewRight: Number? = null
        internal set

    /**
     * Whether this view hands its focus on to a child.
     *
     * */
    var focusChild: Boolean = false
        set(newFocusChild) {
            field = newFocusChild

            // Turning the flag on while this view holds focus moves focus to defaultChild. Turning
            // it off while focus sits inside this subtree pulls it back to this view.
            if (newFocusChild && FocusNavigator.isCurrentFocus(this)) {
                // Give default focus to the default child
                FocusNavigator.requestChildFocus(defaultChild, fullPath)

            } else if (!newFocusChild && FocusNavigator.containsFocus(this)) {
                // Take the focus back from the child
                FocusNavigator.requestFocus(fullPath)
            }
        }
    var defaultChild: String? = null
        internal set
    var nextFocusUp: String? = null
        internal set
    var nextFocusDown: String? = null
        internal set
    var nextFocusLeft: String? = null
        internal set
    var nextFocusRight: String? = null
        internal set
    var lockFocus: Boolean = false
        internal set
    var focusDisabled: Boolean = false
        internal set
    var ignoreIntersectingContainers: Boolean = false
        internal set
    /**
     * Ids follow construction order starting at 0, and compareTo relies on this.
     */
    val instanceId: Int = instanceCounter++
    var focusHighlightStyle : FocusHighlightStyle? = null
        internal set(value) {
            field = value
            // Posted so the highlight is redrawn after the current UI pass, and only if this view
            // is the focused one.
            post {
                if (FocusHighlightManager.getFocusedView() == this)
                    FocusHighlightManager.focusView(this)
            }
        }
    var scrollView: View? = null
        internal set(value) {
            field = value
            // Runs a scroll that onFocus deferred because no scroll view was known yet.
            if (value != null && scrollIfPossible) {
                post {
                    propagateScroll(null)
                }
            }
        }
    var autoScrollOffset: Float = 0F
        internal set
    var autoScrollInset: Float = 0F
        internal set
    var autoScrollPosition: Float = 0.5F
        internal set
    var autoScrollDisabled: Boolean = false
        internal set
    var autoScrollToContainer: Boolean = false
        internal set
    var scrollIfPossible: Boolean = false
        internal set

    var onPressAcceptSound: String? = null
        internal set
    var onPressCancelSound: String? = null
        internal set

    /**
     * Returns the full path of the FocusView object, parent and self.
     *
     * */
    var fullPath = ""
        internal set(newFullPath) {
            // updateViewPath runs before the field is assigned, so during that call this.fullPath
            // still returns the old path. Unchanged paths and views without a parent leave the
            // registry alone.
            if (field != newFullPath) {
                // Should this logic live here, or in propertySet and updateLayout()
                if (hasParent()) {
                    // Our path changed so update the viewregistry with the new path and tree
                    ViewRegistry.updateViewPath(this, newFullPath)
                }
                field = newFullPath
            }
        }

    /**
     * Set the FocusView parentPath.
     *
     * */
    var parentPath: String = ""
        internal set(newParentPath) {
            // if something has changed, update the path
            if (field != newParentPath) {
                field = newParentPath

                // fullPath stays empty until both parts are set; parentPath "root" and focusId
                // "item" give "root/item".
                fullPath = if (newParentPath.isNotEmpty() && focusId.isNotEmpty())
                            "$newParentPath/$focusId"
                        else
                            ""
            }
        }

    /**
     * Sets the focusId.
     *
     * */
    var focusId: String = ""
        internal set(newFocusId) {
            if (field != newFocusId) {
                field = newFocusId

                // Same rule as the parentPath setter, so the order of the two assignments doesn't
                // matter.
                fullPath = if (parentPath.isNotEmpty() && newFocusId.isNotEmpty())
                    "$parentPath/$newFocusId"
                else
                    ""
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ViewRegistry.registerView(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ViewRegistry.unregisterView(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Layout may have moved or resized the view, so the highlight is refreshed after this
        // pass.
        post {
            if (FocusHighlightManager.getFocusedView()  == this)
                FocusHighlightManager.focusView(this)
        }

    }

    /**
     * Get the tangent of half the FOV for a specified direction
     */
    internal fun getFieldOfViewTangent(direction: FocusNavigator.Direction): Float {
        // A direction-specific angle overrides fieldOfView, and when both are null the angle is 90
        // degrees.
        val degrees = when(direction) {
            FocusNavigator.Direction.up -> fieldOfViewUp ?: fieldOfView
            FocusNavigator.Direction.down -> fieldOfViewDown ?: fieldOfView
            FocusNavigator.Direction.left -> fieldOfViewLeft ?: fieldOfView
            FocusNavigator.Direction.right -> fieldOfViewRight ?: fieldOfView
        } ?: 90

        // Halve the angle and convert to radians before tan: 90 gives tan(45°) = 1.0, and 60 gives
        // tan(30°) ≈ 0.577.
        return tan(degrees.toDouble() / 2 * PI / 180).toFloat()
    }

    /**
     * Whether the view is attached to a parent
     *
     * */
    private fun hasParent(): Boolean = parent != null


    /**
     * Returns the bounding box of the current view.
     *
     * */
    fun getBounds(): RectF {
        return RectF(0F, 0F, width + 0F, height + 0F)
    }

    /**
     * Returns the window frame RectF.
     *
     * */
    val windowFrame: RectF
        get() {
            val xy = intArrayOf(0, 0)
            getLocationInWindow(xy)

            // The frame is in window coordinates, while getBounds is local with origin 0,0.
            return RectF(xy[0] + 0F, xy[1] + 0F, width + xy[0] + 0F, height + xy[1] + 0F)
        }

    /**
     * Checks this view and its ancestor views to see if focus is disabled
     */
    val inDisabledSubtree: Boolean
        get() {
            var focusView: FocusView? = this

            // Any focusDisabled ancestor, up to the root that FocusNavigator reports, disables
            // this view.
            while (focusView != null) {
                if (focusView.focusDisabled) {
                    return true
                }

                focusView = FocusNavigator.getParentView(focusView)
            }

            return false
        }

    /**
     * Scroll ScrollView (if possible) to make the child view visible
     *
     * Returns true if ScrollView did more scrolling
     */
    internal fun tryScrollInDirection(direction: FocusNavigator.Direction): Boolean {
        val didScrollVertically = (scrollView as? ReactScrollView)?.
                    scrollVerticallyToChild(this, direction) ?: false
        val didScrollHorizontally = (scrollView as? ReactHorizontalScrollView)?.
                    scrollHorizontallyToChild(this, direction) ?: false

        // At most one cast can match. A null scrollView, or one of another type, gives false.
        return didScrollVertically || didScrollHorizontally
    }

    /**
     * Propagate a ScrollView's scrolling to move the target View to be visible
     *
     * Walks up the focus hierarchy and asks the ScrollView of each ancestor to scroll the
     * source view into sight. A ScrollView that equals "descendantScrollView" (the one the
     * previous level already used) is not asked again.
     */
    internal fun propagateScroll(descendantScrollView: View?, initialSource: FocusView? = null) {
        // Source of current propagation - used for propagation in case of autoScrollToContainer
        var source: FocusView? = initialSource ?: this
        val parent = FocusNavigator.getParentView(this)

        if (!autoScrollDisabled) {
            // If any of the children of this ScrollView are focused, scroll to them if necessary to
            // make them visible
            scrollView?.let {
                // Without autoScrollToContainer, a scroll view the previous level already used is
                // skipped. With it, only the outermost FocusView sharing a scroll view scrolls it,
                // because an inner one skips when its parent has the same scrollView.
                if ((!autoScrollToContainer && it != descendantScrollView) ||
                    (autoScrollToContainer && scrollView != parent?.scrollView)
                ) {
                    (it as? ReactScrollView)?.
                        scrollYToChild(source ?: this, autoScrollPosition, autoScrollOffset)
                    (it as? ReactHorizontalScrollView)?.
                        scrollXToChild(source ?: this, autoScrollPosition, autoScrollOffset)
                }
            }

            // Make sure it is not the container if we start from container
            if (autoScrollToContainer) {
                // A null source makes each ancestor fall back to itself (initialSource ?: this),
                // so outer scroll views bring the container into view rather than this view.
                source = null
            }

            // Our own scrollView goes up so the parent can avoid asking the same scroll view
            // twice.
            parent?.propagateScroll(scrollView, source)
        }

        // Scrolling is handled, clear the pending flag
        scrollIfPossible = false
    }

    /**
     * Send a PressCancel event
     *
     * */
    fun sendPressCancel() {
        // Don't send any events if focus is disabled
        val manager = PSMFocusManager.getInstance()
        // No event or sound fires if the manager instance is missing, focus is off, or any
        // ancestor is disabled. The sound plays only after the event is sent.
        if (manager?.focusEnabled == true && !inDisabledSubtree) {
            val event = WritableNativeMap()
            (context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onPressCancel", event)

            onPressCancelSound?.let {
                SoundManager.play(it)
            }
        }
    }

    /**
     * Send a PressAccept event
     *
     * */
    fun sendPressAccept() {
        // Don't send any events if focus is disabled
        val manager = PSMFocusManager.getInstance()
        if (manager?.focusEnabled == true && !inDisabledSubtree) {
            val event = WritableNativeMap()
            (context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onPressAccept", event)

            onPressAcceptSound?.let {
                SoundManager.play(it)
            }
        }
    }

    fun onFocus(prevFocus: String?, nextFocus: String?) {
        if (PSMFocusManager.getInstance()?.accessibilityEnabled == true)
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)

        // Without a scroll view, scrolling is deferred until one is assigned.
        if (scrollView != null) {
            this.propagateScroll(null)
        }
        else {
            // This serves as a flag that we possibly need scroll the next time
            // a ScrollView is added
            scrollIfPossible = true
        }

        dispatchFocusIn(prevFocus, nextFocus)
    }

    fun onBlur(prevFocus: String?, nextFocus: String?) {
        // Clears any deferred scroll so a later scrollView assignment won't scroll a view that
        // lost focus.
        scrollIfPossible = false
        dispatchFocusOut(prevFocus, nextFocus)
    }

    /**
     * Orders focus views by their creation order
     *
     * */
    override fun compareTo(other: FocusView): Int {
        // A lower instanceId, meaning created earlier, sorts first.
        return instanceId - other.instanceId
    }

    internal fun dispatchFocusIn(prevFocus: String?, nextFocus: String?) {
        // Unlike the press events, this ignores inDisabledSubtree.
        if (PSMFocusManager.getInstance()?.focusEnabled == true) {
            val event = WritableNativeMap()
            // JS receives "" in place of a null path.
            event.putString("prevFocus", prevFocus ?: "")
            event.putString("nextFocus", nextFocus ?: "")

            (context as ReactContext)
                    .getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onFocusIn", event)
        }
    }

    internal fun dispatchFocusOut(prevFocus: String?, nextFocus: String?) {
        if (PSMFocusManager.getInstance()?.focusEnabled == true) {
            val event = WritableNativeMap()
            event.putString("prevFocus", prevFocus ?: "")
            event.putString("nextFocus", nextFocus ?: "")

            (context as ReactContext)
                    .getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onFocusOut", event)
        }
    }
}
