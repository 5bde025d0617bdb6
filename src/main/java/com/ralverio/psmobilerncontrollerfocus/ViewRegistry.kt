/*
 * Keeps the lookup tables from a path to its views, to its parent path and to its child paths,
 * which FocusNavigator uses for all its tree walks. Views register and unregister as they appear
 * and disappear. Several views may share one path, and lookups return the most recently registered
 * one. When a view registers at the path that currently holds focus, focus is applied to it again.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.os.Handler
import android.os.Looper

object ViewRegistry {
    /**
     * Each path keeps a list of its views, with the newest registered view at index 0.
     */
    private val viewsByPath = HashMap<String?, MutableList<FocusView>>()
    private val parentPathByPath = HashMap<String?, String?>()
    /**
     * Children are kept in registration order, which decides which child counts as the first one
     * in FocusNavigator's fallbacks.
     */
    private val childPathsByParent = HashMap<String?, MutableList<String>>()
    private val handler = Handler(Looper.getMainLooper())

    fun registerView(view: FocusView, fullPathOverride: String? = null) {
        val path = fullPathOverride ?: view.fullPath

        if (path.isEmpty()) {
            return
        }

        // Writes to all three tables are synchronized on viewsByPath, while the getters read
        // without the lock.
        synchronized(viewsByPath) {
            val views = viewsByPath[path]

            if (views == null) {
                viewsByPath[path] = mutableListOf(view)
            } else {
                if (views.contains(view)) return

                views.add(view)
                // Appending and then reversing moves the new view to the front: [a] plus b becomes
                // [b, a], then plus c becomes [b, a, c] and then [c, a, b]. As a result,
                // findViewByPath returns the newest view.
                if (views.size > 1) {
                    views.reverse()
                }
            }

            val parentPath = view.parentPath

            parentPathByPath[path] = parentPath

            val childPaths = childPathsByParent[parentPath]

            if (childPaths == null) {
                childPathsByParent[parentPath] = mutableListOf(path)
            } else {
                if (!childPaths.contains(path)) {
                    childPaths.add(path)
                }
            }
        }

        // A view that registers at the focused path gets focus back: a container forwards it to
        // its child, while a leaf fires onFocus and the highlight again on the main thread.
        if (path == FocusNavigator.getCurrentFocusPath()) {
            if (view.focusChild) {
                FocusNavigator.requestChildFocus(view.defaultChild, path)
            } else {
                handler.post {
                    notifyFocusRestored(view)
                }
            }
        }
    }

    private fun notifyFocusRestored(view: FocusView) {
        // onFocus runs only when focus is enabled and a controller is present, but the highlight
        // is updated either way.
        val focusActive = PSMFocusManager.getInstance()?.focusEnabled == true

        if (focusActive && PSMFocusManager.getInstance()?.hasController == true) {
            val prevPath = FocusNavigator.getPreviousFocusPath()
            view.onFocus(
                prevPath ?: "",
                FocusNavigator.getCurrentFocusPath()
            )
        }
        FocusHighlightManager.focusView(view)
    }

    fun getChildPaths(path: String?): MutableList<String>? = childPathsByParent[path]

    fun getView(path: String?): FocusView? = this.findViewByPath(path)

    /**
     * This follows HashMap key order, so it returns an arbitrary registered path rather than the
     * earliest one.
     */
    fun getFirstRegisteredPath(): String? {
        return viewsByPath.keys.firstOrNull()
    }

    fun findViewByPath(path: String?): FocusView? {
        val views = viewsByPath[path]
        return if (views.isNullOrEmpty()) null else views[0]
    }

    fun getParentPath(path: String?): String? = parentPathByPath[path]

    /**
     * The parent and child entries are removed only when the last view at the path leaves, so
     * another view sharing that path keeps them.
     */
    fun unregisterView(view: FocusView) {
        val path = view.fullPath

        if (path.isEmpty()) {
            return
        }

        synchronized(viewsByPath) {
            viewsByPath[path]?.let { views ->
                if (views.contains(view)) {
                    views.remove(view)

                    if (views.isEmpty()) {
                        viewsByPath.remove(path)
                        parentPathByPath.remove(path)

                        childPathsByParent[view.parentPath]?.let {
                            it.remove(path)
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the view under its current fullPath and registers it under newPath, which rewrites
     * the parent and child tables and may restore focus if newPath is the focused path.
     */
    fun updateViewPath(view: FocusView, newPath: String) {
        unregisterView(view)
        registerView(view, newPath)
    }
}
