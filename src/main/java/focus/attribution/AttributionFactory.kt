package focus.attribution

import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import w5.b_2.a_2

/**
 * Copies the given values onto a fresh a_2 on each call, so separate calls never share one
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
    ): a_2 {
        val attribution = a_2()
        // Only width and height are copied; the rect's position is dropped. A null viewport leaves
        // h and i unset.
        if (viewportDimensions != null) {
            attribution.h = viewportDimensions.width()
            attribution.i = viewportDimensions.height()
        }
        attribution.j = scaleType
        // A null focusPoint likewise leaves k and l unset.
        if (focusPoint != null) {
            attribution.k = focusPoint.x
            attribution.l = focusPoint.y
        }
        attribution.f = callerContext
        attribution.m = logWithHighSamplingRate
        attribution.g = mainUri
        attribution.c = dataSourceExtras
        attribution.d = imageExtras
        attribution.b = shortcutAttribution
        attribution.a = componentAttribution
        attribution.e = imageSourceExtras
        return attribution
    }
}
