package com.ralverio.party.video

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class ClipOutlineProvider : ViewOutlineProvider() {

    /**
     * Convert dp to px
     */
    private fun CONVERT_DP2PX(dp: Float, context: Context): Float {
        // Density is px per dp, so at density 3.0 the 15dp radius becomes 45px.
        val scale = context.resources.displayMetrics.density
        return dp * scale
    }

    // Clips the view to a rounded rectangle with a 15dp corner radius.
    override fun getOutline(view: View, outline: Outline) {
        // A 0dp margin makes the rounded rectangle span the full view bounds.
        val margin = CONVERT_DP2PX(0f, view.context).toInt()
        val right = view.width - margin
        val bottom = view.height - margin
        val radius = CONVERT_DP2PX(15f, view.context)

        outline.setRoundRect(margin, margin, right, bottom, radius)

    }
}
