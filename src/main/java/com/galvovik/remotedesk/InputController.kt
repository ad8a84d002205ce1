package com.galvovik.remotedesk

import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import org.json.JSONObject
import kotlin.math.min
import kotlin.math.sign

/**
 * Translates touches into remote input events while mimicking a mouse, and
 * keeps keyboard modifiers latched so on-screen shortcuts work.
 *
 * Mouse emulation
 *  - One finger  : click on tap (right click in rightClickMode); a double-tap
 *    clicks twice; long-press then drag = left-button down/move/up.
 *  - Two fingers : right click on a quick tap; pinch = zoom; drag = pan when
 *    zoomed in, scroll wheel at 1x.
 *
 * Zoom & pan
 *  - Quick-scale (double-tap-and-drag) is disabled on the pinch detector.
 *  - While zoomed in, a finger resting near an edge auto-pans the view.
 *  - When zoomed out past fit, the whole image is centred in the visible area.
 *
 * Modifiers (Ctrl/Alt/Shift) are latched: toggle one, then a click carries it.
 */
class InputController(
    private val view: View,
    private val vp: ViewerProcess,
) {
    // Modifiers: a toggled one clears after the next click or key; a locked one
    // stays until toggled off.
    var ctrl = false; private set
    var alt = false; private set
    var shift = false; private set
    var ctrlLock = false; private set
    var altLock = false; private set
    var shiftLock = false; private set
    var onLatchChange: (() -> Unit)? = null
    var cursor: CursorView? = null
    var miniMap: MiniMapView? = null
    var onZoomChange: ((Float) -> Unit)? = null
    // false while view-only: every outbound input action is dropped at the send
    // point. Local-only state (modifiers, cursor overlay) is left alone.
    var canControl = true

    private var mouseBtnHeld = false

    private var wheelAccumX = 0f
    private var wheelAccumY = 0f

    // Edge auto-pan: keep the view scrolling while the finger rests near a screen
    // edge, so zoomed-in content is reachable without panning back and forth. The
    // finger position is tracked and a per-frame tick pans+moves.
    private var fingerDown = false
    private var fingerX = 0f
    private var fingerY = 0f
    // bottom region currently hidden by the keyboard
    private var obstructedBottom = 0f
    private val panFrame = object : android.view.Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Returning without reposting ends the loop. stopEdgePan also removes any pending
            // frame.
            if (!fingerDown) return
            stepEdgePan()
            android.view.Choreographer.getInstance().postFrameCallback(this)
        }
    }

    // Navigation mode: touches only zoom and pan the local view; nothing is sent
    // to the remote.
    var navMode = false
    private var navLastX = 0f; private var navLastY = 0f
    private val navGesture = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Tolerance treats float noise around 1x as unzoomed. The zoom level is remembered so
            // the next double-tap restores it.
            if (scale > 1.01f) { lastNavZoom = scale; zoomTo(1f, e.x - view.left, e.y - view.top) }
            else zoomTo(lastNavZoom, e.x - view.left, e.y - view.top)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); return true
        }
        // single-finger vertical drag AFTER the double-tap zooms (swipe up = in,
        // swipe down = out) — gated on the double-tap-hold so one-finger pan stays.
        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                // The hold after the second tap's down drives the quick zoom in ACTION_MOVE; the
                // start scale and height are captured here.
                MotionEvent.ACTION_DOWN -> { quickZooming = true; quickZoomY = e.rawY; quickZoomScale = scale }
                MotionEvent.ACTION_UP -> quickZooming = false
            }
            return true
        }
    })
    private var lastNavZoom = 2.5f
    private var quickZooming = false
    private var quickZoomY = 0f
    private var quickZoomScale = 1f
    var rightClickMode = false
    private val flingFrame: android.view.Choreographer.FrameCallback
    private var flingX = 0f; private var flingY = 0f
    private var lastPanAt = 0L
    init {
        flingFrame = object : android.view.Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Not reposting ends the fling.
                if (kotlin.math.abs(flingX) < FLING_STOP && kotlin.math.abs(flingY) < FLING_STOP) return
                val bx = transX; val by = transY
                transX += flingX; transY += flingY; applyTransform()
                // At 0.93 per frame, speed roughly halves every 10 frames (0.93^10 ≈ 0.48).
                flingX *= FLING_DECAY; flingY *= FLING_DECAY
                // An axis that hit its clamp stops at once instead of coasting invisibly against
                // the edge.
                if (transX == bx) flingX = 0f
                if (transY == by) flingY = 0f
                android.view.Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }

    fun onGenericMotion(e: MotionEvent): Boolean {
        // Returning false lets the system handle hover and scroll in navigation mode or view-only.
        if (navMode || !canControl) return false
        return when (e.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_ENTER -> { send(move(e)); true }
            MotionEvent.ACTION_SCROLL -> {
                // One wheel notch counts the same as WHEEL_STEP px of two-finger drag. Wheel up
                // (positive axis) goes as negative dy, as a two-finger drag down does.
                val dy = -e.getAxisValue(MotionEvent.AXIS_VSCROLL) * WHEEL_STEP
                val dx = e.getAxisValue(MotionEvent.AXIS_HSCROLL) * WHEEL_STEP
                if (dx != 0f || dy != 0f)
                    vp.sendInput(JSONObject().put("kind", "wheel").put("dx", dx.toDouble()).put("dy", dy.toDouble()))
                true
            }
            else -> false
        }
    }

    private fun isMouse(e: MotionEvent): Boolean =
        e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE ||
            e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS

    /** Mouse-button index from buttonState: right=2, middle=1, else null (primary). */
    private fun mouseButton(e: MotionEvent): Int? = when {
        e.buttonState and MotionEvent.BUTTON_SECONDARY != 0 -> 2
        e.buttonState and MotionEvent.BUTTON_TERTIARY != 0 -> 1
        else -> null
    }

    // ---- gesture state ----
    private var multi = false          // a multi-pointer gesture is active
    private var lastFocusX = 0f        // focus centroid (for pinch-pan)
    private var lastFocusY = 0f
    private var zooming = false
    private var spanRef = 0f

    private var scale = 1f
    private var focusStale = true   // reset focus reference before next pinch delta
    private var transX = 0f        // view translation in px (scale mode)
    private var transY = 0f

    // two-finger tap detection by elapsed time
    private var twoDownAt = 0L
    private var twoX = 0f
    private var twoY = 0f
    private var twoMoved = false

    private var dragging = false       // left button held (long-press drag)

    // Quick-scale stays off on the pinch detector so a double-tap is read as clicks.
    private val gesture = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The double-tap's second click lands on the first tap's position, so both clicks hit
            // the same spot.
            firstTapX = e.x; firstTapY = e.y
            click(if (rightClickMode) 2 else 0, e); return true
        }
        override fun onLongPress(e: MotionEvent) {
            if (!multi && !dragging && canControl) {
                dragging = true
                // Moving first makes the button-down land at the finger, not the previous pointer
                // position.
                send(move(e)); send(button(0, true, e))   // press, then drag
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
        }
        // One-finger drag moves the remote pointer and feeds edge-pan.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean =
            if (multi) false else { send(move(e2)); edgePan(e2); true }
        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            // After a long-press drag, the lift must not add a click.
            if (e.actionMasked == MotionEvent.ACTION_UP && !dragging)
                clickAt(if (rightClickMode) 2 else 0, firstTapX, firstTapY)  // 2nd tap -> click
            return true
        }
    })
    private var firstTapX = 0f
    private var firstTapY = 0f

    private val scaleDetector = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            lastFocusX = d.focusX; lastFocusY = d.focusY; wheelAccumX = 0f; wheelAccumY = 0f
            spanRef = d.currentSpan; zooming = false; return true
        }
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // After a pointer goes down or up the centroid jumps. Re-basing here keeps that jump
            // from being applied as a pan or scroll.
            if (focusStale) { lastFocusX = d.focusX; lastFocusY = d.focusY; focusStale = false }
            val fdx = d.focusX - lastFocusX; val fdy = d.focusY - lastFocusY
            lastFocusX = d.focusX; lastFocusY = d.focusY
            // Zoom only once the span has changed past the slop; until then the
            // gesture only pans or scrolls.
            if (!zooming) {
                if (spanRef <= 0f) spanRef = d.currentSpan
                val r = d.currentSpan / spanRef
                // With span 200 at begin, zooming starts once the span passes 224 or drops below
                // about 178.6. Once set, it stays on until the gesture ends.
                if (r > ZOOM_SLOP || r < 1f / ZOOM_SLOP) zooming = true
            }
            if (zooming) zoomTo(scale * d.scaleFactor, d.focusX - view.left, d.focusY - view.top)
            if (kotlin.math.abs(fdx) > TWO_TAP_SLOP || kotlin.math.abs(fdy) > TWO_TAP_SLOP || zooming)
                twoMoved = true   // no two-finger tap click for this gesture
            if (scale > 1f) {
                // zoomed: two fingers pan directly — no edge-pan, no remote clicks
                transX += fdx; transY += fdy; applyTransform()
            } else {
                // unzoomed: consume the gesture but don't pan/drag the image; at
                // exactly 1x a two-finger drag becomes wheel scroll instead
                applyTransform()
                // Only exactly 1x scrolls. Between MIN_SCALE and 1x a two-finger drag does nothing
                // remote.
                if (scale == 1f) wheel(fdx, fdy)
            }
            return true
        }
        override fun onScaleEnd(d: ScaleGestureDetector) { zooming = false }
    }).apply { isQuickScaleEnabled = false }

    private fun zoomTo(next: Float, px: Float, py: Float) {
        val old = scale
        val s = next.coerceIn(MIN_SCALE, MAX_SCALE)
        // An unchanged, already-clamped scale leaves the translation and listeners untouched.
        if (s == old) return
        // Keeps the content point under (px, py) fixed while zooming. Example: px = 100, transX =
        // 0, 1x to 2x gives transX = 100 - 100 * 2 = -100, so content x 100 is still drawn at 100.
        transX = px - (px - transX) * (s / old)
        transY = py - (py - transY) * (s / old)
        scale = s
        applyTransform()
    }

    // Fling (inertia) after a nav-mode pan: smooth the per-event pan delta so a
    // quick flick carries into inertia.
    private fun trackFling(dx: Float, dy: Float) {
        val now = android.os.SystemClock.uptimeMillis()
        val dt = (now - lastPanAt).coerceAtLeast(1L); lastPanAt = now
        // A gap over 64 ms between pan events means the finger paused, so any carried velocity is
        // discarded.
        if (dt > 64) { flingX = 0f; flingY = 0f; return }   // stale/slow -> no fling
        // Exponential smoothing: 60% previous velocity, 40% latest delta.
        flingX = flingX * 0.6f + dx * 0.4f
        flingY = flingY * 0.6f + 0.4f * dy
    }
    private fun startFling() {
        // Below or at 1x nothing can pan, so velocity is cleared rather than left to leak into a
        // later fling.
        if (scale <= 1f) { flingX = 0f; flingY = 0f; return }
        if (kotlin.math.abs(flingX) < FLING_STOP && kotlin.math.abs(flingY) < FLING_STOP) return
        android.view.Choreographer.getInstance().postFrameCallback(flingFrame)
    }
    private fun stopFling() {
        flingX = 0f; flingY = 0f
        android.view.Choreographer.getInstance().removeFrameCallback(flingFrame)
    }

    fun onTouch(e: MotionEvent): Boolean {
        // ---- navigation mode: touch zooms/pans the local view only ----
        if (navMode) {
            navGesture.onTouchEvent(e)
            scaleDetector.onTouchEvent(e)
            when (e.actionMasked) {
                // A new touch halts any running fling.
                MotionEvent.ACTION_DOWN -> { stopFling(); navLastX = e.rawX; navLastY = e.rawY; focusStale = true }
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    // Re-basing on pointer changes avoids a jump when the tracked raw position
                    // switches finger.
                    navLastX = e.rawX; navLastY = e.rawY; focusStale = true; quickZooming = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - navLastX; val dy = e.rawY - navLastY
                    if (quickZooming && e.pointerCount == 1) {
                        // Dragging up 40% of the view height doubles the start scale. With height
                        // 1000, up 400 gives f = 2. Down 400 gives f = 0, which is raised to
                        // MIN_SCALE.
                        val f = (quickZoomY - e.rawY) / (view.height.coerceAtLeast(1) * 0.4f) + 1f
                        zoomTo((quickZoomScale * f).coerceIn(MIN_SCALE, MAX_SCALE), e.x - view.left, e.y - view.top)
                    } else if (e.pointerCount == 1 && !scaleDetector.isInProgress && scale > 1f) {
                        // Only one finger and no active pinch. A pinch pans through onScale
                        // instead.
                        transX += dx; transY += dy; applyTransform(); trackFling(dx, dy)  // pan zoomed view
                    }
                    navLastX = e.rawX; navLastY = e.rawY }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { quickZooming = false; startFling() }
            }
            return true
        }
        // reset hold state at the start of a fresh touch stream
        if (e.actionMasked == MotionEvent.ACTION_DOWN) mouseBtnHeld = false
        // ---- real mouse: a button press clicks at the pointer ----
        if (isMouse(e)) {
            val b0 = mouseButton(e)
            // A real mouse press clicks once. Later events of that stream are swallowed until UP
            // or CANCEL.
            if (b0 != null && !mouseBtnHeld
                && (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_BUTTON_PRESS)) {
                mouseBtnHeld = true
                clickAt(b0, e.x, e.y); return true
            }
            if (mouseBtnHeld) {   // end the held click on release
                if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL)
                    mouseBtnHeld = false
                return true
            }
            // Secondary or tertiary events outside a fresh press are consumed and never reach the
            // touch path.
            if (b0 != null) return true   // (other mouse-button edges)
            // primary-button input falls through to the touch handling below
        }
        scaleDetector.onTouchEvent(e)
        when (e.actionMasked) {
            // The finger position is recorded before the first frame runs, so stepEdgePan never
            // sees a stale position.
            MotionEvent.ACTION_DOWN -> { multi = false; edgePan(e); startEdgePan(); gesture.onTouchEvent(e) }
            MotionEvent.ACTION_POINTER_DOWN -> {
                multi = true; focusStale = true; stopEdgePan()
                gesture.onTouchEvent(e)                    // cancels its pending long press and taps
                // Releases a held long-press button before the pinch takes over.
                endDrag(e)                                 // end any 1-finger drag
                if (e.pointerCount == 2) {                 // record a two-finger-tap start
                    twoDownAt = android.os.SystemClock.uptimeMillis()
                    // The first pointer's position is recorded; a tap right-clicks there.
                    twoX = e.getX(0); twoY = e.getY(0); twoMoved = false
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                focusStale = true
                // Only when the second of exactly two fingers lifts within TWO_TAP_MS without
                // movement or zoom. Resetting twoDownAt stops a later lift from clicking again.
                if (e.pointerCount == 2 && !twoMoved && twoDownAt != 0L &&
                    android.os.SystemClock.uptimeMillis() - twoDownAt <= TWO_TAP_MS)
                    clickAt(2, twoX, twoY)                 // quick two-finger tap -> RIGHT click
                twoDownAt = 0L
            }
            // Past the second finger's down, the tap detector is not fed during multi-touch, so a
            // pinch cannot end in a click. After a long press it reports no scrolls, so the drag's moves are sent here.
            MotionEvent.ACTION_MOVE -> if (!multi) { gesture.onTouchEvent(e); if (dragging) { send(move(e)); edgePan(e) } }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!multi) gesture.onTouchEvent(e)         // completes click / double-tap
                endDrag(e); stopEdgePan(); multi = false
                wheelAccumX = 0f; wheelAccumY = 0f
            }
        }
        return true
    }

    private fun endDrag(e: MotionEvent) {
        if (dragging) { dragging = false; send(button(0, false, e)) }   // release drag
    }

    private fun edgePan(e: MotionEvent) { fingerX = e.x - view.left; fingerY = e.y - view.top }

    /** One pan+move step from the last finger position; runs at screen refresh. */
    private fun stepEdgePan(): Boolean {
        if (scale <= 1f) return false
        val w = view.width.toFloat(); val h = view.height.toFloat()
        if (w <= 0 || h <= 0) return false
        // Edge band is 12% of the shorter side, e.g. 129.6 px on a 1080 px width.
        val m = min(w, h) * 0.12f
        var dx = 0f; var dy = 0f
        // Speed runs 4..30 px per frame: 4 at the band's inner edge, 17 halfway in, 30 at or past
        // the bezel.
        if (fingerX < m) dx = edgeSpeed(m, m - fingerX) else if (fingerX > w - m) dx = -edgeSpeed(m, fingerX - (w - m))
        if (fingerY < m) dy = edgeSpeed(m, m - fingerY) else if (fingerY > h - m) {
            dy = -edgeSpeed(m, fingerY - (h - m))
        }
        if (dx == 0f && dy == 0f) return false
        val bx = transX; val by = transY
        transX += dx; transY += dy; applyTransform()
        // When the image is pinned at its pan limit, no move is sent, so the remote pointer is not
        // nudged every frame.
        if (transX == bx && transY == by) return false   // fully panned — pin still
        // Finger position in normalized image coordinates, so the remote pointer stays under the
        // finger while the image slides.
        val vx = ((fingerX - transX) / scale / w).coerceIn(0f, 1f)
        val vy = ((fingerY - transY) / scale / h).coerceIn(0f, 1f)
        cursor?.moveTo(vx, vy)                         // pin slides plainly with the image
        send(JSONObject().put("kind", "move").put("x", vx.toDouble()).put("y", vy.toDouble()))
        return true
    }

    /** Pan speed from edge proximity: slow just inside, fast at the bezel. */
    private fun edgeSpeed(margin: Float, depth: Float): Float =
        (depth / margin).coerceIn(0f, 1f) * 26f + 4f

    private fun startEdgePan() {
        // Keeps a single pending callback, so each frame pans only one step.
        if (fingerDown) return
        fingerDown = true
        android.view.Choreographer.getInstance().postFrameCallback(panFrame)
    }

    private fun stopEdgePan() {
        fingerDown = false
        android.view.Choreographer.getInstance().removeFrameCallback(panFrame)
    }

    // Two-finger drag at 1x -> scroll wheel in whole WHEEL_STEP units; the
    // accumulators keep the remainder between events.
    private fun wheel(fdx: Float, fdy: Float) {
        // Subtracted so the content follows the fingers. Example: accumulating 100 px emits two
        // steps (96) and keeps 4 for the next event.
        wheelAccumY -= fdy; wheelAccumX -= fdx
        var dy = 0f; var dx = 0f
        while (kotlin.math.abs(wheelAccumY) >= WHEEL_STEP) { dy += wheelAccumY.sign * WHEEL_STEP; wheelAccumY -= wheelAccumY.sign * WHEEL_STEP }
        while (kotlin.math.abs(wheelAccumX) >= WHEEL_STEP) { dx += wheelAccumX.sign * WHEEL_STEP; wheelAccumX -= wheelAccumX.sign * WHEEL_STEP }
        if (dy != 0f || dx != 0f)
            if (canControl) vp.sendInput(JSONObject().put("kind", "wheel").put("dx", dx.toDouble()).put("dy", dy.toDouble()))
    }

    private fun applyTransform() {
        val w = view.width.toFloat(); val h = view.height.toFloat()
        if (scale >= 1f) {                               // pan when zoomed in
            // Clamp so the scaled image always covers the view. At scale 2 and w = 1000, transX
            // stays within -1000..0.
            transX = transX.coerceIn(-(scale - 1f) * w, 0f)
            transY = transY.coerceIn(-(scale - 1f) * h, 0f)
        } else {                                          // centre when shrunk
            // Below 1x the image is centred and panning is ignored. At scale 0.7 and w = 1000,
            // transX = 150.
            transX = (w - scale * w) / 2f
            // lay out in the VISIBLE area above the keyboard
            val vh = (h - obstructedBottom).coerceIn(0f, h)
            // Centre in the strip above the keyboard, never above the top. With h = 2000, 800 px
            // hidden and scale 0.7: (1200 - 1400) / 2 = -100, pinned to 0.
            transY = ((vh - scale * h) / 2f).coerceAtLeast(0f)
        }
        // The cursor overlay gets the same top-left pivot, scale and translation, so it lines up
        // with the image and with the nx/ny mapping.
        listOfNotNull(view, cursor).forEach { v ->
            v.pivotX = 0f; v.pivotY = 0f
            v.scaleX = scale; v.scaleY = scale
            v.translationX = transX; v.translationY = transY
        }
        cursor?.invalidate()
        // Viewport in normalized image units. At scale 2, transX = -500 and w = 1000, the left
        // edge is 0.25 and the width is 0.5.
        miniMap?.setViewport(
            (-transX / (scale * w)).coerceIn(0f, 1f),
            (-transY / (scale * h)).coerceIn(0f, 1f),
            (1f / scale).coerceIn(0f, 1f),
            (1f / scale).coerceIn(0f, 1f)
        )
        if (scale != lastReportedScale) {
            lastReportedScale = scale
            onZoomChange?.invoke(scale)
        }
    }

    private var lastReportedScale = 1f
    fun resetZoom() { scale = 1f; transX = 0f; transY = 0f; applyTransform() }

    /** Centre the zoomed view on a normalized (0..1) image point. */
    fun centreOn(x: Float, y: Float) {
        if (scale <= 1f) return
        val w = view.width.toFloat(); val h = view.height.toFloat()
        // Example: x = 0.5, w = 1000, scale 2 gives transX = -500, which puts the image centre
        // mid-view.
        transX = w / 2f - x * w * scale
        transY = h / 2f - y * h * scale
        applyTransform()
    }

    /** The keyboard now hides the bottom `px`; keep the view in the
     *  visible strip above it (and keep the last-clicked point visible). */
    fun setObstructedBottom(px: Float) {
        if (px == obstructedBottom) return
        // Only a growing keyboard pulls the last point into view. Shrinking just re-lays out.
        val opening = px > obstructedBottom
        obstructedBottom = px
        if (opening) keepLastPointVisible()
        applyTransform()
    }

    private var lastPointX = 0.5f; private var lastPointY = 0.5f
    private fun keepLastPointVisible() {
        if (scale <= 1f) return
        val h = view.height.toFloat()
        if (h <= 0f || obstructedBottom <= 0f) return
        // Example: h = 2000, scale 2, lastPointY 0.6, transY -1000 gives sy = 1400. With 800 px
        // hidden, the limit is 1200 - 120 = 1080, so the view shifts up by 320.
        val sy = lastPointY * h * scale + transY    // last point, screen-space
        val vh = h - obstructedBottom
        val margin = h * 0.06f
        if (sy > vh - margin) transY -= sy - (vh - margin)
    }

    // ---- modifier latches ----
    fun toggleCtrl() { ctrl = !ctrl; if (!ctrl) ctrlLock = false; onLatchChange?.invoke() }
    /**
     * Toggling a modifier off also drops its lock.
     */
    fun toggleAlt()  { alt = !alt;  if (!alt) altLock = false; onLatchChange?.invoke() }
    fun toggleShift(){ shift = !shift; if (!shift) shiftLock = false; onLatchChange?.invoke() }
    /** Lock: hold the modifier sticky across clicks until toggled off. */
    fun lockCtrl()  { ctrl = true; ctrlLock = !ctrlLock; onLatchChange?.invoke() }
    /**
     * Lock forces the modifier on and flips the lock. A second lock leaves it on but unlocked, so
     * the next click or key clears it.
     */
    fun lockAlt()   { alt = true; altLock = !altLock; onLatchChange?.invoke() }
    fun lockShift() { shift = true; shiftLock = !shiftLock; onLatchChange?.invoke() }

    private fun anyMod() = ctrl || alt || shift
    private fun modsDown(down: Boolean) {
        if (ctrl) rawKey("ControlLeft", down)
        if (alt) rawKey("AltLeft", down)
        if (shift) rawKey("ShiftLeft", down)
    }
    private fun consumeMods() {
        var c = false
        // Locked modifiers survive. Listeners are notified only if something was cleared.
        if (ctrl && !ctrlLock) { ctrl = false; c = true }
        if (alt && !altLock) { alt = false; c = true }
        if (shift && !shiftLock) { shift = false; c = true }
        if (c) onLatchChange?.invoke()
    }

    /** Release every modifier and clear all locks. */
    fun releaseAll() {
        // Key-ups go out only for active modifiers, so the remote gets no stray releases.
        if (ctrl) rawKey("ControlLeft", false)
        if (alt) rawKey("AltLeft", false)
        if (shift) rawKey("ShiftLeft", false)
        ctrl = false; alt = false; shift = false
        ctrlLock = false; altLock = false; shiftLock = false
        onLatchChange?.invoke()
    }

    // ---- keyboard input ----
    // Unmodified text goes as one text event. With modifiers latched, each
    // character is sent as a key tap (or as text when it has no key code).
    fun typeText(s: String) {
        if (s.isEmpty()) return
        if (!canControl) return
        if (!anyMod()) {
            vp.sendInput(JSONObject().put("kind", "text").put("text", s)); return
        }
        // Modifiers are held once around the whole string, not per character.
        modsDown(true)
        for (c in s) {
            // Characters outside the base-layout table (e.g. '!' or non-ASCII) go as text while
            // modifiers stay down.
            val code = charKey(c)
            if (code != null) rawTap(code)
            else if (canControl) vp.sendInput(JSONObject().put("kind", "text").put("text", c.toString()))
        }
        modsDown(false); consumeMods()
    }
    fun keyEvent(code: String, down: Boolean) {
        // Down presses modifiers before the key. Up releases the key first, then the modifiers,
        // then clears unlocked latches.
        if (down) { modsDown(true); rawKey(code, true) } else { rawKey(code, false); modsDown(false); consumeMods() }
    }
    fun pressKey(code: String) {
        // Ctrl+Alt+Delete is sent as a single "cad" event instead of key taps.
        if (code == "Delete" && ctrl && alt) {
            // Ctrl and Alt must both be latched. Haptics and latch clearing happen even when
            // view-only.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            if (canControl) vp.sendInput(JSONObject().put("kind", "cad"))
            consumeMods(); return
        }
        keyEvent(code, true); keyEvent(code, false)
    }
    private fun rawTap(code: String) { rawKey(code, true); rawKey(code, false) }
    private fun rawKey(code: String, down: Boolean) {
        if (canControl) vp.sendInput(JSONObject().put("kind", "key").put("code", code).put("down", down))
    }

    /** Browser key code for a base-layout character. */
    private fun charKey(c: Char): String? = when (c) {
        in 'a'..'z' -> "Key${c.uppercaseChar()}"
        in 'A'..'Z' -> "Key$c"
        in '0'..'9' -> "Digit$c"
        ' ' -> "Space"; '-' -> "Minus"; '=' -> "Equal"; '[' -> "BracketLeft"
        ']' -> "BracketRight"; '\\' -> "Backslash"; ';' -> "Semicolon"; '\'' -> "Quote"
        ',' -> "Comma"; '.' -> "Period"; '/' -> "Slash"; '`' -> "Backquote"
        else -> null
    }

    // ---- coordinate mapping (un-scale + un-translate, then fit this view) ----
    private fun click(btn: Int, e: MotionEvent) { clickAt(btn, e.x, e.y) }
    private fun clickAt(btn: Int, rx: Float, ry: Float) {
        // Haptic feedback only for non-primary buttons.
        if (btn != 0) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        // Undo translation, then scale, then divide by view size. With rx = 600, transX = -500,
        // scale 2 and width 1000: 1100 / 2 / 1000 = 0.55. The coerceAtLeast(1) on the size avoids
        // dividing by zero before layout.
        val x = nx(rx); val y = ny(ry)
        lastPointX = x.toFloat(); lastPointY = y.toFloat()
        cursor?.moveTo(x.toFloat(), y.toFloat())
        // Modifiers wrap the press/release pair, so the remote sees e.g. Ctrl-click.
        modsDown(true)
        send(buttonAt(btn, true, x, y)); send(buttonAt(btn, false, x, y))
        modsDown(false); consumeMods()
    }
    // Map a point to normalized (0..1) remote coordinates against this view's size.
    private fun nx(rawX: Float) = ((rawX - view.left - transX) / scale / view.width.coerceAtLeast(1))
        .coerceIn(0f, 1f).toDouble()
    private fun ny(rawY: Float) = ((rawY - view.top - transY) / scale / view.height.coerceAtLeast(1))
        .coerceIn(0f, 1f).toDouble()
    private fun move(e: MotionEvent): JSONObject {
        val x = nx(e.x); val y = ny(e.y)
        lastPointX = x.toFloat(); lastPointY = y.toFloat()
        cursor?.moveTo(x.toFloat(), y.toFloat())
        return JSONObject().put("kind", "move").put("x", x).put("y", y)
    }
    private fun button(btn: Int, down: Boolean, e: MotionEvent): JSONObject {
        val x = nx(e.x); val y = ny(e.y)
        cursor?.moveTo(x.toFloat(), y.toFloat())
        return buttonAt(btn, down, x, y)
    }
    private fun buttonAt(btn: Int, down: Boolean, x: Double, y: Double): JSONObject =
        JSONObject().put("kind", "button").put("button", btn).put("down", down).put("x", x).put("y", y)
    private fun send(o: JSONObject) { if (canControl) vp.sendInput(o) }

    private companion object {
        const val FLING_DECAY = 0.93f        // per-frame velocity retained

        const val FLING_STOP = 0.6f

        const val MAX_SCALE = 4f

        const val MIN_SCALE = 0.7f           // zoom-out range

        const val TWO_TAP_MS = 300L          // two-finger tap = right-click

        const val TWO_TAP_SLOP = 8f

        const val WHEEL_STEP = 48f           // px of two-finger drag per wheel click

        const val ZOOM_SLOP = 1.12f

    }
}
