/*
 * Holds five active colors in the companion object and derives two color arrays and a 7×7 shade
 * matrix from them. Roles map to indexes: 0 is transparent, 1 highlight, 2 subtle, 3 medium and 4
 * spot. applyColors swaps the source array and rebuilds every derived array.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.graphics.Color

class FocusPalette {

    companion object {
        private val baseColors = arrayOf(
            Color.argb(  0,  0,  0,  0),
            Color.argb(  1, 31, 38, 52),
            Color.argb( 50, 60, 59, 62),
            Color.argb( 64, 155, 127, 94),
            Color.argb(255, 255, 255, 255)
        )

        /**
         * Must be declared before the derived arrays. Companion initializers run in order, and the
         * create functions read this array through the role getters.
         */
        private var activeColors = baseColors
        var primaryColors = createPrimaryColors()
        var secondaryColors = createSecondaryColors()
        var shadeMatrix = createShadeMatrix()

        // Shade names
        private val medium: Int
            get() = activeColors[3]
        private val highlight: Int
            get() = activeColors[1]
        private val spot: Int
            get() = activeColors[4]
        private val subtle: Int
            get() = activeColors[2]
        private val transparent: Int
            get() = activeColors[0]

        fun applyColors(colors: Array<Int>) {
            // The caller's array is kept, not copied, and needs at least five entries because
            // index 4 is read. Later edits to it reach the getters but not the derived arrays
            // until applyColors runs again.
            activeColors = colors

            primaryColors = createPrimaryColors()
            secondaryColors = createSecondaryColors()
            shadeMatrix = createShadeMatrix()
        }

        private fun createPrimaryColors(): Array<Int> = arrayOf(
                transparent,
                transparent,
                highlight,
                subtle,
                medium,
                spot
        )

        /**
         * Seven entries mirrored around index 3; for example, indexes 1 and 5 are both highlight.
         */
        private fun createSecondaryColors(): Array<Int> = arrayOf(
                transparent,
                highlight,
                subtle,
                medium,
                subtle,
                highlight,
                transparent
        )

        private fun createShadeMatrix(): Array<Array<Int>> = arrayOf(
                arrayOf(highlight, subtle, medium, spot, medium, subtle, highlight),
                arrayOf(spot, medium, subtle, highlight, subtle, medium, spot),
                arrayOf(medium, subtle, medium, spot, medium, subtle, medium),
                arrayOf(subtle, medium, medium, subtle, medium, medium, subtle),
                arrayOf(highlight, subtle, spot, subtle, medium, subtle, highlight),
                arrayOf(subtle, medium, subtle, highlight, subtle, spot, subtle),
                arrayOf(highlight, subtle, medium, spot, medium, subtle, highlight)
        )
    }
}
