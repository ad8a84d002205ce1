package com.galvovik.remotedesk

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/* Adaptive layout helpers shared by the activities: wide/short screen
   checks, the header's compact sizing, and side-by-side panel pairs that
   stack when there is not enough width. */
object DosLayout {

    /**
     * Wide means at least 480 dp, while short means strictly under 420 dp.
     */
    const val WIDE_DP = 480
    const val SHORT_DP = 420

    const val PAIR_HALF_DP = 240   // smallest side-by-side panel

    fun isWide(r: android.content.res.Resources) =
        r.configuration.screenWidthDp >= WIDE_DP

    fun isShort(r: android.content.res.Resources) =
        r.configuration.screenHeightDp < SHORT_DP

    /** The header is its own region with its own rule: on short screens the
        mark box and the vertical padding shrink so controls keep the room. */
    fun header(header: View?, mark: View?, r: android.content.res.Resources) {
        val compact = isShort(r)
        header?.setPadding(
            dim(r, R.dimen.sp_xl),
            dim(r, if (compact) R.dimen.sp_s else R.dimen.sp_l),
            dim(r, R.dimen.sp_xl),
            dim(r, if (compact) R.dimen.sp_s else R.dimen.sp_m))
        if (mark != null) {
            val side = dim(r, if (compact) R.dimen.mark_compact else R.dimen.mark)
            // The mark must already have layout params. Reassigning them requests a new layout.
            mark.layoutParams = mark.layoutParams.apply { width = side; height = side }
        }
    }

    private fun dim(r: android.content.res.Resources, id: Int) =
        r.getDimensionPixelSize(id)

    /** Side-by-side panels are an explicit relationship: with this much
        usable width (dp) two panels fit within budget; below it they stack. */
    fun pairs(availDp: Int, gapDp: Int = 8) =
        (availDp - gapDp) / 2 >= PAIR_HALF_DP

    /** Lay two panels side by side when wide, stacked otherwise, clearing
        margins left over from the other orientation and putting the gap
        between them. */
    fun pairRow(row: LinearLayout?, first: View?, second: View?,
                wide: Boolean, gapPx: Int) {
        if (row == null || first == null || second == null) return
        row.orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        for (panel in listOf(first, second)) {
            (panel.layoutParams as LinearLayout.LayoutParams).apply {
                // Zero width plus weight 1 splits the row evenly when horizontal. When stacked,
                // each panel fills the width.
                width = if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT
                weight = if (wide) 1f else 0f
            }.also { panel.layoutParams = it }
        }
        (first.layoutParams as LinearLayout.LayoutParams).apply {
            // Only the second panel carries the gap: a start margin when side by side, a top
            // margin when stacked.
            marginStart = 0; marginEnd = 0; topMargin = 0; bottomMargin = 0
        }.also { first.layoutParams = it }
        (second.layoutParams as LinearLayout.LayoutParams).apply {
            marginEnd = 0; bottomMargin = 0
            marginStart = if (wide) gapPx else 0
            topMargin = if (wide) 0 else gapPx
        }.also { second.layoutParams = it }
    }

    /** Two equal columns side by side when wide, stacked otherwise. */
    fun evenColumns(split: LinearLayout, first: View, second: View, wide: Boolean) {
        // Unlike pairRow, this leaves the margins as they are.
        split.orientation =
            if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        for (col in listOf(first, second)) {
            (col.layoutParams as LinearLayout.LayoutParams).apply {
                width = if (wide) 0 else ViewGroup.LayoutParams.MATCH_PARENT
                weight = if (wide) 1f else 0f
            }.also { col.layoutParams = it }
        }
    }
}
