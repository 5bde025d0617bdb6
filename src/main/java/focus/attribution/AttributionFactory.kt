package focus.attribution

import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import com.facebook.fresco.ui.common.ControllerListener2.Extras

/**
 * Copies the given values onto a fresh Extras on each call, so separate calls never share one
 * instance.
 */
object AttributionFactory {
    @JvmStatic
    fun create(
        componentAttribution: Map<String, Any>,
        shortcutAttribution: Map<String, Any>,
        dataSourceExtras: Map<String, Any>?,
        imageSourceExtras: Map<String, Any>?,
        viewportDimensions: Rect?,
        scaleType: String?,
        focusPoint: PointF?,
        imageExtras: Map<String, Any>?,
        callerContext: Any?,
        logWithHighSamplingRate: Boolean,
        mainUri: Uri?,
    ): Extras {
        val attribution = Extras()
        // Only width and height are copied; the rect's position is dropped. A null viewport leaves
        // viewportWidth and viewportHeight unset.
        if (viewportDimensions != null) {
            attribution.viewportWidth = viewportDimensions.width()
            attribution.viewportHeight = viewportDimensions.height()
        }
        attribution.scaleType = scaleType
        // A null focusPoint likewise leaves focusX and focusY unset.
        if (focusPoint != null) {
            attribution.focusX = focusPoint.x
            attribution.focusY = focusPoint.y
        }
        attribution.callerContext = callerContext
        attribution.logWithHighSamplingRate = logWithHighSamplingRate
        attribution.mainUri = mainUri
        attribution.datasourceExtras = dataSourceExtras
        attribution.imageExtras = imageExtras
        attribution.shortcutExtras = shortcutAttribution
        attribution.componentExtras = componentAttribution
        attribution.imageSourceExtras = imageSourceExtras
        return attribution
    }
}
