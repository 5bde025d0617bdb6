/*
 * Scrolls React Native scroll views so that a focused view comes into sight, by animating the
 * scrollX or scrollY property with ObjectAnimator. scrollHorizontallyToChild and
 * scrollVerticallyToChild take a navigation direction and measure the child in the scroll view's
 * coordinates. They move at most one speed step (75 dp) per call and return false when they do not
 * scroll. scrollXToChild and scrollYToChild place the child at a chosen position in one 150 ms
 * decelerating animation. They map the child's rect through offsetRectToAncestor, which accounts
 * for negatively scaled views.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.facebook.react.views.scroll.ReactScrollView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Auto Scroll.
 *
 */


private fun getScrollSpeed(): Int = PixelUtil.toPixelFromDIP(75.0).roundToInt()

/**
 * Version of android.view.ViewGroup#offsetRectBetweenParentAndChild that supports
 * negative scale.
 */
fun offsetRectToAncestor(startView: View, descendantParam: View, rect: Rect) {
    // A view is its own ancestor, so the rect is already in the right coordinates.
    if (descendantParam === startView) return

    // Start at the descendant and retrieve its parent
    var descendant: View = descendantParam
    var parent = descendant.parent

    // Up the view hierarchy until we hit the parent
    while (parent != null && parent is View && parent !== startView) {

        // Mirror the rect on y if the view is flipped
        val m1 = if (descendant.scaleY < 0f) -1 else 1
        // A negative scale flips the content, so coordinates are negated and then offset from the
        // far edge. For example, left 10 under scaleX -1 becomes -10, measured from the
        // descendant's right edge.
        val m2 = if (descendant.scaleX < 0f) -1 else 1

        rect.top *= m1
        rect.bottom *= m1

        // Do same on x
        rect.left *= m2
        rect.right *= m2

        // Update the rectangle with offset, a flipped view starts at its far edge
        rect.offset(
            (if (m2 < 0) descendant.right else descendant.left) - descendant.scrollX,
            (if (m1 < 0) descendant.bottom else descendant.top) - descendant.scrollY
        )

        descendant = parent as View
        parent = descendant.getParent()
    }

    // The direct child of startView gets a plain offset, without its own scale being mirrored.
    if (parent === startView) {
        rect.offset(descendant.left - descendant.scrollX, descendant.top - descendant.scrollY)
    }
    else {
        // Reached when the chain ends (a null or non-View parent) before startView. Callers catch
        // this and skip scrolling.
        throw IllegalArgumentException("parameter must be a descendant of this view")
    }
}

fun ReactHorizontalScrollView.animateScrollX(offset: Int) {
    val scrollSpeed = getScrollSpeed()
    // Duration is |offset| * 150 / scrollSpeed ms, so the view moves one scrollSpeed step per 150
    // ms. With a speed of 150 px, an offset of -150 takes 150 ms.
    val a1 = scrollSpeed / 150.0
    val b1 = kotlin.math.abs(offset) / a1
    val duration = b1.roundToLong()
    // The target is clamped at 0 only; no upper bound is applied here.
    val x = max(0, scrollX + offset)
    val animator = ObjectAnimator.ofInt(this,
        "scrollX",
        x).setDuration(duration)
    animator.interpolator = LinearInterpolator()
    animator.start()
}

fun ReactScrollView.animateScrollY(offset: Int) {
    val a1 = getScrollSpeed() / 150.0
    val b1 = abs(offset) / a1
    val duration = b1.roundToLong()
    val y = max(0, scrollY + offset)
    val animator =
        ObjectAnimator.ofInt(
            this,
            "scrollY",
            y
        ).setDuration(duration)
    animator.interpolator = LinearInterpolator()
    animator.start()
}

fun ReactHorizontalScrollView.scrollHorizontallyToChild(
    child: FocusView,
    inputDirection: FocusNavigator.Direction
): Boolean {
    val scrollSpeed = getScrollSpeed()
    val r = Rect()
    child.getDrawingRect(r)

    // Alter the direction if the scrollView is scaled
    var direction = inputDirection

    try {
        // Maps the child's drawing rect into this view's coordinates. It throws if the child is no
        // longer a descendant.
        this.offsetDescendantRectToMyCoords(child, r)
    }
    catch (ex: IllegalArgumentException) {
        // The child is no longer a descendant of this view
        return false
    }

    // autoScrollInset is a fraction of the width to keep clear beside the child. With width 1000
    // and an inset of 0.1, that is 100 px.
    val inset = width * child.autoScrollInset
    // When the child plus the inset cannot fit, neither direction scrolls.
    val largerThanScrollView = width - r.width() - inset < 0

    // A mirrored scroll view shows its content reversed, so the requested direction is swapped.
    if (scaleX < 0f) {
        direction =
            when (direction) {
                FocusNavigator.Direction.left -> FocusNavigator.Direction.right
                FocusNavigator.Direction.right -> FocusNavigator.Direction.left
                else -> direction
            }
    }

    var scrollDelta = 0

    when (direction) {
        FocusNavigator.Direction.left -> {
            // How far the child's left edge lies before left + scrollX + inset. A positive value
            // means more scrolling is needed.
            val result = (left + scrollX + inset - r.left).roundToInt()
            // A gap of 1 px or less counts as visible. The step is capped at scrollSpeed, so a
            // child 400 px away with a 150 px speed scrolls by -150 and needs further calls.
            scrollDelta =
                if (!largerThanScrollView && result > 1)
                    (-result).coerceAtLeast(-scrollSpeed)
                else
                    return false
        }
        FocusNavigator.Direction.right -> {
            val result = (r.right + inset - right - scrollX).roundToInt()
            scrollDelta =
                if (!largerThanScrollView && result > 1) result.coerceAtMost(scrollSpeed)
                else return false
        }
        FocusNavigator.Direction.up -> return false
        FocusNavigator.Direction.down -> return false
    }

    animateScrollX(scrollDelta)

    return true
}

fun ReactScrollView.scrollVerticallyToChild(
    child: FocusView,
    inputDirection: FocusNavigator.Direction
): Boolean {
    val scrollSpeed = getScrollSpeed()

    val r = Rect()
    child.getDrawingRect(r)

    // Alter the direction if the scrollView is scaled
    var direction = inputDirection

    try {
        this.offsetDescendantRectToMyCoords(child, r)
    }
    catch (ex: IllegalArgumentException) {
        // The child is no longer a descendant of this view
        return false
    }

    val inset = height * child.autoScrollInset
    // Same fit test as the horizontal case, using height.
    val largerThanScrollView = height - r.height() - inset < 0

    if (scaleY < 0f) {
        direction =
            when (direction) {
                FocusNavigator.Direction.up -> FocusNavigator.Direction.down
                FocusNavigator.Direction.down -> FocusNavigator.Direction.up
                else -> direction
            }
    }

    var scrollDelta = 0

    when (direction) {
        FocusNavigator.Direction.up -> {
            val result = (top + scrollY + inset - r.top).roundToInt()
            scrollDelta =
                if (!largerThanScrollView && result > 1) (-result).coerceAtLeast(-scrollSpeed)
                else return false
        }
        FocusNavigator.Direction.down -> {
            val result = (r.bottom + inset - bottom - scrollY).roundToInt()
            scrollDelta =
                if (!largerThanScrollView && result > 1) result.coerceAtMost(scrollSpeed)
                else return false
        }
        FocusNavigator.Direction.left -> return false
        FocusNavigator.Direction.right -> return false
    }

    animateScrollY(scrollDelta)

    return true
}

fun ReactHorizontalScrollView.scrollXToChild(child: View, position: Float, offset: Float) {
    val r = Rect()
    child.getDrawingRect(r)

    try {
        offsetRectToAncestor(this, child, r)
    }
    catch (ex: IllegalArgumentException) {
        // The child is no longer a descendant of this view
        return
    }

    var x = 0
    // p is the free space beside the child. position places the child within that space, and
    // offset shifts it further.
    val p = width - r.width()

    if (p >= 0) {
        // Example: width 1000, a child 200 wide at r.left 1500, position 0.5 and offset 0 give p
        // 800 and x 1100. The child then shows at 400..600, centred.
        x = max(0, (r.left - (position * p + offset)).roundToInt())
    }
    else {
        // Subtract half width to place child in the middle
        val r1 = width * 0.5
        // If the viewport centre lies right of the child's centre, the child's right edge is
        // brought to the viewport centre; otherwise its left edge is.
        x = max(0, ((if (scrollX + r1 > r.centerX()) r.right else r.left) - r1).roundToInt())
    }

    val duration = 150L
    val animator = ObjectAnimator.ofInt(
        this, "scrollX", x
    ).setDuration(duration)
    // A fixed 150 ms whatever the distance, unlike the constant-speed helpers.
    animator.interpolator = DecelerateInterpolator()
    animator.start()
}

fun ReactScrollView.scrollYToChild(child: View, position: Float, offset: Float) {
    val r = Rect()
    child.getDrawingRect(r)

    try {
        offsetRectToAncestor(this, child, r)
    }
    catch (ex: IllegalArgumentException) {
        // The child is no longer a descendant of this view
        return
    }

    // Same placement rules as scrollXToChild, using height and top/bottom.
    val p = height - r.height()
    val y =
        if (p >= 0) {
            max(0, (r.top - (position * p + offset)).roundToInt())
        }
        else {
            // Subtract half height to place child in the middle
            val r1 = height * 0.5
            max(0, ((if (scrollY + r1 > r.centerY()) r.bottom else r.top) - r1).roundToInt())
        }

    val duration = 150L
    val animator = ObjectAnimator.ofInt(
        this, "scrollY", y
    ).setDuration(duration)
    animator.interpolator = DecelerateInterpolator()
    animator.start()
}
