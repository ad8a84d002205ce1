/*
 * Draws a fixed frame and a yellow rectangle scaled from fractions to the view's current size;
 * setViewport moves the rectangle and asks for a redraw.
 */
package com.galvovik.remotedesk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/* A small map of the host's picture: its outline, and the part of it that the zoomed view shows. */
class MiniMapView(context: Context) : View(context) {
    // The viewport in 0..1 units of the picture.
    private var vLeft = 0f
    private var vTop = 0f
    private var vWidth = 1f
    private var vHeight = 1f

    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val viewport = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD300")
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    init { setBackgroundColor(Color.argb(120, 0, 0, 0)) }

    fun setViewport(left: Float, top: Float, width: Float, height: Float) {
        vLeft = left; vTop = top; vWidth = width; vHeight = height
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Inset by 1 pixel, half the 2-pixel stroke, so the centred stroke is not clipped at the
        // view's edges.
        canvas.drawRect(1f, 1f, w - 1f, h - 1f, outline)
        // With vLeft 0.25 and vWidth 0.5 on a 200-pixel view, the sides fall at 50 and 150;
        // nothing is clamped.
        canvas.drawRect(vLeft * w, vTop * h, (vLeft + vWidth) * w, (vTop + vHeight) * h, viewport)
    }
}
