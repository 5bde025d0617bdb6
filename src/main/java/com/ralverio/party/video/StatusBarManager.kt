/*
 * Singleton view manager whose view is an empty RelativeLayout used for its side effects. Creating
 * an instance hides the current activity's action bar and system bars, and dropping one shows the
 * system bars again. The context from the latest created view is kept in a shared field and reused
 * on drop to find the activity. Both paths branch on API level: Android R and later use the window
 * insets controller, and older versions use decor view flags plus the translucent navigation
 * window flag.
 */
package com.ralverio.party.video

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.RelativeLayout

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

object StatusBarManager : SimpleViewManager<RelativeLayout>() {
    /**
     * Overwritten on each createViewInstance and never cleared, so a drop always uses the most
     * recently created view's context.
     */
    private var themedReactContext: ThemedReactContext? = null

    private fun showStatusBar(activity: Activity) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.insetsController?.show(WindowInsets.Type.systemBars())
        } else {
            // Setting visibility to 0 clears every flag hideStatusBar set, and clearing
            // translucent navigation undoes its addFlags.
            window?.decorView?.systemUiVisibility = 0
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    public fun hideStatusBar(activity: Activity) {
        val actionBar = activity.actionBar
        if (actionBar != null) {
            // Setting the offset to the full height moves the bar completely out of view.
            actionBar.hideOffset = actionBar.height
            actionBar.hide()
        }
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window?.insetsController
            if (controller != null) {
                // With this behavior, a swipe from the edge shows the bars briefly and they hide
                // again by themselves.
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsets.Type.systemBars())
            }
        } else {
            val decorView = window?.decorView
            // IMMERSIVE keeps the bars hidden after the user touches the screen. The two LAYOUT
            // flags let content draw where the bars would be, so it does not shift when they
            // appear.
            val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                .or(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                .or(View.SYSTEM_UI_FLAG_FULLSCREEN)

            decorView?.systemUiVisibility = uiOptions
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    override fun getName(): String {
        return "StatusBarManagerView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): RelativeLayout {
        val rel = RelativeLayout(reactContext)

        // The context is stored even when no activity is current, so a later drop can still look
        // one up.
        themedReactContext = reactContext
        val activity: Activity? = themedReactContext?.getCurrentActivity()
        if (activity != null) {
            hideStatusBar(activity)
        }

        return rel
    }

    override fun onDropViewInstance(view: RelativeLayout) {
        super.onDropViewInstance(view)

        // The dropped view itself is not used to find the activity, and nothing is restored when
        // no activity is current.
        val activity: Activity? = themedReactContext?.getCurrentActivity()
        if (activity != null) {
            showStatusBar(activity)
        }
    }
}
