package com.galvovik.remotedesk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/* The caller's pointer, drawn locally over the host's picture. Auto-hides
   a moment after the last move.

   The SHAPE follows the host's cursor, given as a CSS `cursor` name: an
   arrow, an I-beam for text, a hand, crosshair, move, and the double-headed
   arrows for the resize family. Pure canvas path, zero assets. */
class CursorView(context: Context) : View(context) {

    enum class Shape { ARROW, IBEAM, HAND, CROSS, MOVE, EW, NS, NESW, NWSE }

    /**
     * Position as fractions (0..1) of the view's width and height. It starts at the centre.
     */
    private var nx = 0.5f
    private var ny = 0.5f
    private var visible = false
    private var shape = Shape.ARROW

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD300")
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
    }
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(120, 0, 0, 0)
        style = Paint.Style.FILL
    }
    private val arrow = Path()

    /**
     * Fading only lowers alpha and leaves visible true. The next moveTo cancels the animation and
     * restores full alpha.
     */
    private val fade = Runnable { animate().alpha(0f).setDuration(400).start() }

    fun moveTo(x: Float, y: Float) {
        nx = x.coerceIn(0f, 1f)
        ny = y.coerceIn(0f, 1f)
        if (!visible) visible = true
        // Cancel any running fade first, or its animation would keep overwriting the alpha set
        // next.
        animate().cancel()
        alpha = 1f
        removeCallbacks(fade)
        // Hide shortly after movement stops.
        postDelayed(fade, 1_200)
        invalidate()
    }

    /** Hides the pointer at once. */
    fun hide() {
        if (visible) {
            visible = false
            removeCallbacks(fade)
            invalidate()
        }
    }

    /** The host's cursor as a CSS name. */
    fun setCursor(css: String) {
        val next = when (css) {
            "pointer" -> Shape.HAND
            "grab", "grabbing" -> Shape.HAND
            "text", "vertical-text" -> Shape.IBEAM
            "crosshair", "cell" -> Shape.CROSS
            "move", "all-scroll" -> Shape.MOVE
            else -> when {
                // Any name not matched above that lacks the -resize suffix, including unknown
                // names, falls back to the arrow.
                !css.endsWith("-resize") -> Shape.ARROW
                else -> when (css.removeSuffix("-resize")) {
                    "ew", "e", "w", "col" -> Shape.EW
                    "ns", "n", "s", "row" -> Shape.NS
                    "nesw", "ne", "sw" -> Shape.NESW
                    "nwse", "nw", "se" -> Shape.NWSE
                    else -> Shape.ARROW
                }
            }
        }
        // Redraw only when the shape actually changes.
        if (next != shape) { shape = next; invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        if (!visible || width <= 0 || height <= 0) return
        val px = nx * width
        val py = ny * height
        // Constant on-screen size regardless of the pinch zoom.
        val s = 22f / scaleX.coerceAtLeast(0.01f)
        // The path is rebuilt on every draw from the current position, scale and shape.
        arrow.reset()
        when (shape) {
            // Arrow polygon (tip at the origin), also used for the hand,
            // which adds a round bud beside the arrow.
            Shape.ARROW, Shape.HAND -> {
                arrow.moveTo(px, py)
                arrow.lineTo(px, py + s)
                arrow.lineTo(px + s * 0.26f, py + s * 0.76f)
                arrow.lineTo(px + s * 0.44f, py + s * 1.12f)
                arrow.lineTo(px + s * 0.60f, py + s * 1.04f)
                arrow.lineTo(px + s * 0.42f, py + s * 0.69f)
                arrow.lineTo(px + s * 0.70f, py + s * 0.66f)
                arrow.close()
                if (shape == Shape.HAND)
                    // The circle is a separate contour in the same path, so it gets the same
                    // shadow, fill and stroke.
                    arrow.addCircle(px + s * 0.95f, py + s * 0.20f, s * 0.17f, Path.Direction.CW)
            }
            // I-beam: the text-cursor serifs.
            Shape.IBEAM -> {
                val h = s * 0.62f; val b = s * 0.20f; val t = s * 0.07f
                arrow.addRect(px - t, py - h, px + t, py + h, Path.Direction.CW)
                arrow.addRect(px - b, py - h - t, px + b, py - h + t, Path.Direction.CW)
                arrow.addRect(px - b, py + h - t, px + b, py + h + t, Path.Direction.CW)
            }
            // Crosshair: two crossing rules.
            Shape.CROSS -> {
                val h = s * 0.6f; val t = s * 0.07f
                arrow.addRect(px - t, py - h, px + t, py + h, Path.Direction.CW)
                arrow.addRect(px - h, py - t, px + h, py + t, Path.Direction.CW)
            }
            // Move/resize arrows along the axes the glyph names:
            Shape.MOVE -> { arrowsAt(px, py, s, 0.0); arrowsAt(px, py, s, 90.0) }
            Shape.EW -> arrowsAt(px, py, s, 0.0)
            Shape.NS -> arrowsAt(px, py, s, 90.0)
            Shape.NESW -> arrowsAt(px, py, s, -45.0)
            Shape.NWSE -> arrowsAt(px, py, s, 45.0)
        }
        canvas.save()
        // The shadow is the same path offset 1.5 px down-right. It is drawn first so the fill and
        // outline cover it.
        canvas.translate(1.5f, 1.5f)
        canvas.drawPath(arrow, shadow)
        canvas.restore()
        canvas.drawPath(arrow, fill)
        canvas.drawPath(arrow, stroke)
    }

    /** Double-headed arrow centered at (cx, cy), rotated `deg` degrees. */
    private fun arrowsAt(cx: Float, cy: Float, s: Float, deg: Double) {
        // Local (ux, uy) is rotated by deg. With screen y pointing down, 45 aims the axis at the
        // lower right (NW-SE) and -45 at the upper right (NE-SW).
        val r = Math.toRadians(deg)
        val ca = Math.cos(r).toFloat()
        val sa = Math.sin(r).toFloat()
        fun px(ux: Float, uy: Float) = cx + ux * ca - uy * sa
        fun py(ux: Float, uy: Float) = cy + ux * sa + uy * ca
        val half = s * 0.62f   // arrowhead tip distance from center
        val head = s * 0.26f   // arrowhead length
        val shaft = s * 0.07f  // half shaft width
        // Shaft.
        arrow.moveTo(px(-half + head, -shaft), py(-half + head, -shaft))
        arrow.lineTo(px(half - head, -shaft), py(half - head, -shaft))
        arrow.lineTo(px(half - head, shaft), py(half - head, shaft))
        arrow.lineTo(px(-half + head, shaft), py(-half + head, shaft))
        arrow.close()
        // Two heads.
        for (sign in intArrayOf(-1, 1)) {
            val tipX = sign * half
            val baseX = sign * (half - head)
            arrow.moveTo(px(tipX, 0f), py(tipX, 0f))
            // Each head's base is 1.1 × head wide, 0.55 × head to each side of the axis.
            arrow.lineTo(px(baseX, -head * 0.55f), py(baseX, -head * 0.55f))
            arrow.lineTo(px(baseX, head * 0.55f), py(baseX, head * 0.55f))
            arrow.close()
        }
    }
}
