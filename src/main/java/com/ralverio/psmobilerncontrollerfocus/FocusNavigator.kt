/*
 * Tracks which registered view holds controller focus, naming views by slash-separated paths, and
 * moves focus in response to direction presses or explicit requests. It looks up views, parents
 * and children through ViewRegistry. Both requestFocus and moveFocus end in applyFocus, which
 * blurs the old view, shifts the current path into the previous one, reports the new path to
 * PSMFocusManager and posts the focus callback and highlight to the main thread. A directional
 * search first tries the view's explicit next-focus target, then scores sibling candidates inside
 * a cone, and climbs toward the root when nothing is found.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import focus.input.SoundManager
import java.util.Stack
import kotlin.math.max
import kotlin.math.min

object FocusNavigator {
    /**
     * Focus callbacks and highlight updates are posted through this main-looper handler, so they
     * run after the path fields have already been updated.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Path that held focus before the latest applyFocus; it is passed to onFocus as the source
     * path, with null reported as an empty string.
     */
    private var previousFocusPath: String? = null
    private var currentFocusPath: String? = null
    /**
     * Root that findInitialFocusLeaf descends from when the current path no longer resolves to a
     * registered view; only setInitialFocus sets it.
     */
    private var initialFocusPath: String? = null

    enum class Direction {
        up, down, left, right
    }

    /**
     * The second argument is forwarded as fromTouch, so when it is true the view's onFocus
     * callback is skipped. A current path that points to an unregistered view counts as no focus.
     */
    fun requestFocusIfNone(nextFocus: String?, disableAutoScroll: Boolean) {
        if ((currentFocusPath == null) || (ViewRegistry.getView(currentFocusPath) == null)) {
            requestFocus(nextFocus, disableAutoScroll)
        }
    }


    fun requestFocus(nextFocus: String?, fromTouch: Boolean = false) {
        // Requesting the already focused path, null or an empty path does nothing, so repeated
        // requests don't fire blur and focus callbacks again.
        if (nextFocus == currentFocusPath || nextFocus == null || nextFocus == "") {
            return
        }
        val view = ViewRegistry.getView(nextFocus)
        // A focusChild container is not given focus itself; the request goes to its default child
        // or, lacking one, to its first registered child, and this repeats if that child is also a
        // container.
        if (view != null && view.focusChild) {
            requestChildFocus(view.defaultChild, nextFocus, fromTouch)
            return
        }
        applyFocus(nextFocus, fromTouch)
    }

    fun requestChildFocus(childId: String?, parentId: String, fromTouch: Boolean = false) {
        // A child path is built as parent plus '/' plus childId, so parent "menu" and child "play"
        // give "menu/play". With no childId the first path registered under the parent is used; if
        // the parent has no children the null request is ignored by requestFocus.
        requestFocus(childId?.let { "$parentId/$it" } ?:
        ViewRegistry.getChildPaths(parentId)?.firstOrNull(), fromTouch)
    }

    fun setInitialFocus(initialPath: String?) {
        initialFocusPath = initialPath
    }

    /**
     * Runs on the main thread after applyFocus. Focus that comes from touch skips onFocus but
     * still moves the highlight, and the move direction is handed to the highlight manager.
     */
    private fun postFocusChange(
        fromTouch: Boolean,
        view: FocusView,
        path: String, direction: Direction?
    ) {
        if (!fromTouch) {
            view.onFocus(previousFocusPath ?: "", path)
        }

        FocusHighlightManager.focusView(view, direction )
    }

    /**
     * Squared distance between the two centers, used only to break ties. For example, centers
     * (0,0) and (3,4) give 25.
     */
    private fun centerDistanceSq(from: RectF, to: RectF): Float {
        val currentCenter = PointF(from.centerX(), from.centerY())
        val candidateCenter = PointF(to.centerX(), to.centerY())
        val dx = currentCenter.x - candidateCenter.x
        val dy = currentCenter.y - candidateCenter.y

        return dx * dx + dy * dy
    }

    private fun notifyFocusCleared() {
        FocusHighlightManager.clearHighlight()
    }

    /**
     * One scored candidate: sqDist is the primary sort key and ctrDist breaks ties.
     */
    private data class FrustumCandidate(
        val sqDist: Float,
        val ctrDist: Float,
        val fullPath: String
    )

    // Picks the candidate inside the direction's search cone, closest first, ties broken by center distance
    private fun findBestCandidate(
        initialView: FocusView,
        startView: FocusView,
        focusCandidates: List<FocusView>,
        direction: Direction
    ): String? {
        /**
         * If the start view sets ignoreIntersectingContainers, its own frame and field-of-view
         * tangent define the cone; otherwise the originally focused view's frame does. Scoring
         * always uses the originally focused view's frame.
         */
        val fieldView = if (startView.ignoreIntersectingContainers) startView else initialView
        val currentRect = fieldView.windowFrame
        val scoringRect = initialView.windowFrame
        val currentCenter = PointF()

        /**
         * Disabled, hidden, fully transparent or detached views are dropped before any geometry is
         * computed.
         */
        val candidates = focusCandidates
            .mapNotNull { candidateView ->
                if (
                    candidateView.focusDisabled ||
                    !candidateView.isShown ||
                    candidateView.alpha <= 0f ||
                    !candidateView.isAttachedToWindow
                ) {
                    return@mapNotNull null
                }

                val candidateRect = candidateView.windowFrame
                val inDirection = axisDistance(currentRect, candidateRect, direction)
                // A negative axis distance means the candidate's near edge lies behind the current
                // edge. For example, moving right from a frame whose right edge is 100, a
                // candidate with left edge 90 gives -10 and is rejected. Edges that just touch
                // give 0 and are kept.
                if (inDirection < 0f) return@mapNotNull null

                val inCone = overlapsSearchCone(
                    currentRect,
                    candidateRect,
                    inDirection,
                    direction,
                    fieldView.getFieldOfViewTangent(direction)
                )
                if (inCone) {
                    val searchRect = buildSearchRect(scoringRect, candidateRect)
                    val sqDist = pointToRectDistanceSq(searchRect, currentCenter)
                    val ctrDist = centerDistanceSq(scoringRect, candidateRect)

                    FrustumCandidate(
                        sqDist = sqDist,
                        ctrDist = ctrDist,
                        fullPath = candidateView.fullPath
                    )
                } else {
                    null
                }
            }
            .sortedWith(compareBy<FrustumCandidate> { it.sqDist }.thenBy { it.ctrDist })
            .firstOrNull()

        return candidates?.fullPath
    }

    /**
     * With no current path this returns the first registered path, and with a path that no longer
     * resolves it descends from the initial path. Otherwise it climbs from the focused path toward
     * the root: at each level it tries the explicit target, then the best sibling, then moves up
     * to the parent.
     */
    private fun searchFocusTarget(direction: Direction, stopAtParentBounds: Boolean): String? {
        val focusedPath = currentFocusPath ?: return ViewRegistry.getFirstRegisteredPath()
        var focusedView = ViewRegistry.getView(focusedPath) ?: return findInitialFocusLeaf()
        var lockFocus = focusedView.lockFocus
        var focusSearchPath: String? = null
        var currentPath: String = focusedPath

        // The loop ends when a target is found or lockFocus is set, or through a break when a path
        // has no registered view or no parent.
        while (focusSearchPath == null && !lockFocus) {
            // initialView stays the originally focused view on every pass, while focusedView
            // follows currentPath as it climbs.
            val initialView = ViewRegistry.getView(focusedPath) ?: break
            focusedView = ViewRegistry.getView(currentPath) ?: break

            val parentPath = ViewRegistry.getParentPath(currentPath) ?: break

            focusSearchPath = getExplicitNextFocus(currentPath, direction)
            if (focusSearchPath == null) {
                val focusSearchViews = getSiblingViews(currentPath)

                focusSearchPath = findBestCandidate(
                    initialView,
                    focusedView,
                    focusSearchViews,
                    direction
                )
            }

            if (focusSearchPath == null) {
                val parentView = ViewRegistry.getView(parentPath)
                if (parentView?.lockFocus == true) {
                    lockFocus = true
                }

                val parentChildPaths = ViewRegistry.getChildPaths(parentPath)
                // With stopAtParentBounds, a parent that has more than one child stops the climb,
                // which keeps the search inside the current group; a parent with a single child is
                // passed through.
                if (
                    parentChildPaths != null &&
                    parentChildPaths.size > 1 &&
                    stopAtParentBounds
                ) {
                    lockFocus = true
                }

                currentPath = parentPath
            } else {
                val targetView = ViewRegistry.getView(focusSearchPath)
                // A container found as the target resolves to its default child path, so focus
                // lands inside it; a container without a defaultChild is returned as is.
                if (targetView?.focusChild == true) {
                    val defaultChild = targetView.defaultChild
                    if (defaultChild != null) {
                        focusSearchPath = "$focusSearchPath/$defaultChild"
                    }
                }
            }
        }
        return focusSearchPath
    }

    /**
     * Walks depth first from initialFocusPath. A container pushes its children in reverse, so the
     * first child pops first, and then pushes its default child on top, so the default child is
     * tried before any other child. The first non-container reached is returned, and any popped
     * path without a registered view, including a null start, ends the walk with null.
     */
    private fun findInitialFocusLeaf(): String? {
        val stack = Stack<String?>()
        stack.push(initialFocusPath)

        var current: FocusView

        while (!stack.isEmpty()) {
            val path = stack.pop()
            current = ViewRegistry.getView(path) ?: return null

            if (current.focusChild) {
                val children = ViewRegistry.getChildPaths(current.fullPath)
                if (children != null) {
                    for (child in children.reversed()) {
                        stack.push(child)
                    }
                }
                val defaultChild = current.defaultChild
                if (defaultChild != null) {
                    stack.push("${current.fullPath}/$defaultChild")
                }
            } else {
                return current.fullPath
            }
        }
        return null
    }

    /**
     * Expands one sibling into candidate paths. A plain view yields itself, a container with a
     * default child yields both itself and that child, and a container without one yields its
     * descendants recursively. Disabled or unregistered views yield nothing.
     */
    private fun collectFocusablePaths(startViewId: String): List<String> {
        val startView = ViewRegistry.getView(startViewId)
        if (startView == null || startView.focusDisabled) return emptyList()

        if (!startView.focusChild) return listOf(startViewId)
        if (startView.defaultChild != null) return listOf(startViewId, "$startViewId/${startView.defaultChild}")

        val children = ViewRegistry.getChildPaths(startViewId)
        if (children != null && !startView.focusDisabled) {
            return children.flatMap { collectFocusablePaths(it) }
        }
        return emptyList()
    }

    /**
     * Siblings are the parent's other children, each expanded through collectFocusablePaths and
     * mapped back to views; a path with no recorded parent gives an empty list.
     */
    private fun getSiblingViews(startViewId: String): List<FocusView> {
        val startView = startViewId
        val combinedPath: String = startView
        val parentPath: String = ViewRegistry.getParentPath(startViewId) ?: return emptyList()

        return ViewRegistry.getChildPaths(parentPath)?.filter {
            it != combinedPath
        }?.flatMap { collectFocusablePaths(it) }?.mapNotNull { ViewRegistry.getView(it) }
            ?: emptyList()
    }

    /**
     * Returns the view's configured target for the direction only while that target path is
     * registered; otherwise it returns null and the geometric search runs.
     */
    fun getExplicitNextFocus(startViewId: String?, direction: Direction): String? {
        val nextFocus = startViewId?.let { ViewRegistry.getView(it) }?.let {
            when (direction) {
                Direction.up -> it.nextFocusUp
                Direction.down -> it.nextFocusDown
                Direction.left -> it.nextFocusLeft
                Direction.right -> it.nextFocusRight
            }
        }

        val targetView = if (nextFocus != null) ViewRegistry.getView(nextFocus) else null
        return if (targetView != null) nextFocus else null
    }

    /**
     * Gap between the facing edges along the move axis, where a positive value means the candidate
     * lies ahead. For example, moving down from a bottom edge of 200 to a candidate whose top edge
     * is 260 gives 60.
     */
    private fun axisDistance(start: RectF, other: RectF, direction: Direction): Float {
        return when (direction) {
            Direction.up -> start.top - other.bottom
            Direction.down -> other.top - start.bottom
            Direction.left -> start.left - other.right
            Direction.right -> other.left - start.right
        }
    }

    private fun overlapsSearchCone(
        start: RectF,
        other: RectF,
        searchAxisDistance: Float,
        direction: Direction,
        fovSlope: Float
    ): Boolean {
        // The start's cross-axis range widens on each side by axis distance times the tangent, so
        // farther candidates get a wider window: distance 100 with tangent 0.5 widens it by 50 on
        // each side. Taking 0.001 off each upper end keeps ranges that merely share an edge from
        // counting as overlapping.
        val (startRange, otherRange) = when (direction) {
            Direction.up, Direction.down -> {
                val span = searchAxisDistance * fovSlope
                (start.left - span..start.right + span - 0.001f) to (other.left..other.right - 0.001f)
            }

            Direction.left, Direction.right -> {
                val span = searchAxisDistance * fovSlope
                (start.top - span..start.bottom + span - 0.001f) to (other.top..other.bottom - 0.001f)
            }
        }

        // This is the intersection of the two ranges; it is empty when its start exceeds its end.
        val overlap = max(startRange.start, otherRange.start)..min(startRange.endInclusive, otherRange.endInclusive)

        return !overlap.isEmpty()
    }

    /**
     * Squared distance from a point to the nearest point of a rect, which is zero when the point
     * lies inside. Each axis takes the gap on whichever side the point falls, so a rect spanning x
     * 10..20 and a point at x 25 give dx = 5.
     */
    private fun pointToRectDistanceSq(from: RectF, to: PointF): Float {
        val dx = max(max(from.left - to.x, 0f), to.x - from.right)
        val dy = max(max(from.top - to.y, 0f), to.y - from.bottom)
        return dx * dx + dy * dy
    }

    /**
     * The width and height equal the sum of both rects' sizes, and the position comes from the
     * differences between their edges.
     */
    private fun buildSearchRect(thisRect: RectF, thatRect: RectF): RectF {
        val left = thisRect.left - thatRect.left - thatRect.width()
        val top = thatRect.top - thisRect.top - thisRect.height()
        val right = thatRect.width() + thisRect.width() + left
        val bottom = thatRect.height() + thisRect.height() + top

        return RectF(left, top, right, bottom)
    }


    /**
     * Sends a press-accept to the focused view; it does nothing when nothing is focused or the
     * path is unregistered.
     */
    fun blurCurrentView() {
        currentFocusPath?.let { focusedPath ->
            ViewRegistry.getView(focusedPath)
        }?.sendPressAccept()
    }

    /**
     * Sends a press-cancel to the focused view, with the same no-op cases as blurCurrentView.
     */
    fun focusCurrentView() {
        currentFocusPath?.let { focusedPath ->
            ViewRegistry.getView(focusedPath)
        }?.sendPressCancel()
    }

    /**
     * The old view is blurred before the paths shift, so onBlur sees the old path with the new one
     * as target. Unlike requestFocus, this does not skip the same path or redirect containers. The
     * paths change and the manager is notified even when the new path has no registered view; only
     * the callback and highlight are then skipped.
     */
    fun applyFocus(
        nextFocus: String,
        fromTouch: Boolean = false,
        direction: Direction? = null
    ) {
        // Update focus paths
        currentFocusPath?.let { focusedPath ->
            ViewRegistry.getView(focusedPath)
        }?.onBlur(currentFocusPath!!, nextFocus)

        previousFocusPath = currentFocusPath
        currentFocusPath = nextFocus

        // Notify focus manager
        PSMFocusManager.getInstance()?.sendFocusEvent(nextFocus)

        // Get target view
        val view = ViewRegistry.getView(nextFocus)
        if (view == null) {
            return
        }

        handler.post {
            postFocusChange(fromTouch, view, nextFocus, direction)
        }
    }


    // Check if view contains the current focus
    fun containsFocus(view: FocusView): Boolean {
        // Only strict descendants match, because the focused path must contain this path followed
        // by '/'; the view itself being focused returns false. The test is a substring match
        // anywhere in the path.
        return if (view.fullPath == "") {
            false
        } else {
            currentFocusPath?.contains("${view.fullPath}/")
                ?: false
        }
    }

    // Clear the focus state
    fun clearFocus() {
        // Blurs with an empty target path and leaves previousFocusPath unchanged; the highlight is
        // cleared later on the main thread.
        currentFocusPath?.let { focusedPath ->
            ViewRegistry.getView(focusedPath)
        }?.onBlur(currentFocusPath!!, "")
        currentFocusPath = null

        handler.post {
            notifyFocusCleared()
        }
    }

    fun moveFocus(direction: Direction, stopAtParentBounds: Boolean = false) {
        val focusedView =
            currentFocusPath?.let { path -> ViewRegistry.getView(path) }
        // When the focused view's tryScrollInDirection returns true, the press is consumed and
        // focus stays where it is.
        if (focusedView?.tryScrollInDirection(direction) == true) return

        val nextFocus = searchFocusTarget(direction, stopAtParentBounds)
        // The pending sound plays and focus is applied only when the search yields a different,
        // non-null path.
        if ((nextFocus == currentFocusPath) or (nextFocus == null)) return

        SoundManager.playPending()
        applyFocus(nextFocus!!, direction = direction)
    }

    fun getCurrentFocusPath(): String? = currentFocusPath

    fun getPreviousFocusPath(): String? = previousFocusPath

    fun isCurrentFocus(view: FocusView): Boolean {
        return view.fullPath == currentFocusPath
    }

    /**
     * Returns null when the view has no recorded parent or the parent path is unregistered.
     */
    fun getParentView(view: FocusView): FocusView? {
        val path = view.fullPath
        val parentPath = ViewRegistry.getParentPath(path)
        return ViewRegistry.getView(parentPath)
    }
}
