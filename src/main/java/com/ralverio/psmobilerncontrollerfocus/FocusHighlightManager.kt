/*
 * Keeps one focused FocusView and one PSMFocusHighlightView overlay as shared state. focusView
 * records the view and removes the old overlay. When highlighting is on and the style isn't
 * hidden, it adds a new overlay to the focused view's parent, styles it, then plays its appear
 * animation.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.view.ViewGroup

object FocusHighlightManager {
    private var focusedView: FocusView? = null
    private var focusedPath: String? = null
    private var highlightView: PSMFocusHighlightView? = null
    private var highlightEnabled = false
    private var highlightAllowed = true

    private fun attachHighlight() {
        focusedView?.parent?.let {
            (it as? ViewGroup)?.addView(highlightView)
        }
    }

    private fun removeHighlight() {
        highlightView?.parent?.let {
            (it as? ViewGroup)?.removeView(highlightView)
        }
        highlightView = null
    }

    private fun applySkip(skip: Boolean) {
        highlightView?.animateAppear(skip)
    }

    private fun updateHighlight(direction: FocusNavigator.Direction?) {
        focusedView?.let {
            val focusHighlightStyle = it.focusHighlightStyle
            highlightView?.applyFocusStyle(it, focusHighlightStyle, direction)
        }
    }

    fun getHighlightAllowed(): Boolean {
        return highlightAllowed
    }

    fun getFocusedView(): FocusView? {
        return focusedView
    }

    fun clearHighlight() {
        removeHighlight()
    }

    fun focusView(view: FocusView, direction: FocusNavigator.Direction? = null) {
        // Computed before focusedPath is updated, so refocusing a view with the same fullPath
        // passes skip=true to animateAppear.
        val skip = focusedPath == view.fullPath

        if (focusedView != view) {
            focusedView = view
            focusedPath = focusedView?.fullPath
        }

        removeHighlight()

        val focusHighlightStyle = view.focusHighlightStyle
        // A hidden style suppresses only the overlay; the view still becomes the focused view.
        val hide = focusHighlightStyle?.hidden ?: false

        if (highlightEnabled && !hide) {
            // removeHighlight has just set highlightView to null, so a new overlay is built on
            // every call.
            highlightView = highlightView ?: PSMFocusHighlightView(view.context)

            attachHighlight()
            updateHighlight(direction)
            applySkip(skip)
        }
    }

    fun setHighlightAllowed(value: Boolean) {
        highlightAllowed = value
    }

    fun setColors(colors: Array<Int>) {
        FocusPalette.applyColors(colors)
    }

    fun setHighlightEnabled(value: Boolean) {
        if (highlightEnabled != value) {
            highlightEnabled = value

            if (highlightEnabled) {
                // Re-runs focusView without a direction. The path is unchanged, so skip is true.
                focusedView?.let { focusView(it) }
            } else {
                clearHighlight()
            }
        }
    }
}
