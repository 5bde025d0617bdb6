/*
 * Holds four insets, an optional border radius and a hidden flag, and can be built directly from a
 * React Native map.
 */
package focus.input

import com.facebook.react.bridge.ReadableMap

data class PSMFocusHighlightStyle(
    val topInset: Float,
    val bottomInset: Float,
    val leftInset: Float,
    val rightInset: Float,
    val borderRadius: Float?,
    val hidden: Boolean
) {
    /**
     * Missing keys fall back to 0 for insets and false for hidden, but borderRadius stays null,
     * which keeps an absent radius distinct from an explicit 0.
     */
    constructor(map: ReadableMap) : this(
        topInset = if (map.hasKey("topInset")) map.getDouble("topInset").toFloat() else 0f,
        bottomInset = if (map.hasKey("bottomInset")) map.getDouble("bottomInset").toFloat() else 0f,
        leftInset = if (map.hasKey("leftInset")) map.getDouble("leftInset").toFloat() else 0f,
        rightInset = if (map.hasKey("rightInset")) map.getDouble("rightInset").toFloat() else 0f,
        borderRadius = if (map.hasKey("borderRadius")) map.getDouble("borderRadius").toFloat() else null,
        hidden = if (map.hasKey("hidden")) map.getBoolean("hidden") else false
    )
}
