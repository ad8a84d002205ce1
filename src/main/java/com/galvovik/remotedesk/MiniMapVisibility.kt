package com.galvovik.remotedesk

import android.view.View

// Zoom callback: show the minimap while zoomed in, unless a panel is open.
internal class MiniMapVisibility(
    private val miniMap: MiniMapView,
    private val activity: ViewerActivity,
) : (Float) -> Unit {
    override fun invoke(zoom: Float) {
        miniMap.visibility = if (zoom > 1.01f && !activity.panelsOpen()) View.VISIBLE else View.GONE
    }
}
