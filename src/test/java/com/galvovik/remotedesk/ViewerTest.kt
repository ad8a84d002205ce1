/*
 * Runs a real CaptureService and a launched ViewerActivity joined over the loopback port. It feeds
 * gestures, keys and wheel events to the viewer's frame and reads back what the host logged. Each
 * check ends its input with a text event "end". One connection carries messages in order, so the
 * marker's arrival means everything sent before it has arrived too.
 */
package com.galvovik.remotedesk

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Waits up to five seconds for `done`. */
internal fun eventually(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 5000
    // Polls every 20 ms, testing first so a condition already true returns at once; past the
    // deadline, check throws IllegalStateException.
    while (!done()) { check(System.currentTimeMillis() < until) { "timed out" }; Thread.sleep(20) }
}

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private lateinit var host: ServiceController<CaptureService>
    private lateinit var viewer: ActivityController<ViewerActivity>
    private val activity get() = viewer.get()
    private val frame get() = activity.requireViewById<FrameLayout>(R.id.frame)
    private val miniMap get() = (0 until frame.childCount).map(frame::getChildAt).filterIsInstance<MiniMapView>().single()

    @Before fun launch() {
        host = Robolectric.buildService(CaptureService::class.java).create()
        val app = RuntimeEnvironment.getApplication()
        viewer = Robolectric.buildActivity(ViewerActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Waits until the host has accepted the viewer's socket before any test input.
        eventually { host.get().hasViewer() }
    }

    @After fun close() {
        // A test may already have destroyed the viewer, and a second destroy is skipped.
        if (!activity.isDestroyed) viewer.destroy()
        host.destroy()
    }

    /**
     * Kept from the last ACTION_DOWN so every event of a gesture carries the same down time.
     */
    private var downAt = 0L

    /** Dispatches a touch with one pointer per (x, y) pair; `index` is the pointer that goes down or up. */
    private fun touch(action: Int, vararg xy: Float, index: Int = 0) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downAt = now
        // The pointer index is packed above the action bits; for ACTION_POINTER_DOWN with index 1,
        // that marks the second finger.
        val e = MotionEvent.obtain(downAt, now, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        frame.dispatchTouchEvent(e)
        e.recycle()
    }

    /**
     * Each move is (first x, second x, shared y). The fingers land at y 100 at the first move's x
     * values and lift where the last move ends, so the single move (100, 200, 100) is a tap.
     */
    private fun twoFingers(vararg moves: FloatArray) {
        val (a, b) = moves.first()
        touch(MotionEvent.ACTION_DOWN, a, 100f)
        touch(MotionEvent.ACTION_POINTER_DOWN, a, 100f, b, 100f, index = 1)
        for (m in moves) touch(MotionEvent.ACTION_MOVE, m[0], m[2], m[1], m[2])
        val (c, d, y) = moves.last()
        touch(MotionEvent.ACTION_POINTER_UP, c, y, d, y, index = 1)
        touch(MotionEvent.ACTION_UP, c, y)
    }

    /** What the host has received, in short form: a closing text event marks the end. */
    private fun hostReceived(): List<String> {
        // Control is switched on so the end marker is sent even in view-only tests.
        activity.input.canControl = true
        activity.input.typeText("end")
        var got = emptyList<JSONObject>()
        // The host logs from its own thread, so this polls until the marker is the last message.
        eventually { got = hostMessages(); got.lastOrNull()?.optString("text") == "end" }
        return got.dropLast(1).map { o ->
            when (val kind = o.getString("kind")) {
                "button" -> "button ${o.getInt("button")} " + if (o.getBoolean("down")) "down" else "up"
                "key" -> "key ${o.getString("code")} " + if (o.getBoolean("down")) "down" else "up"
                "text" -> "text ${o.getString("text")}"
                "wheel" -> "wheel ${o.getDouble("dx")} ${o.getDouble("dy")}"
                else -> kind
            }
        }
    }

    /**
     * The host logs each control message's text; only lines starting with { are parsed as JSON.
     */
    private fun hostMessages() = ShadowLog.getLogsForTag("drd").map { it.msg }.filter { it.startsWith("{") }.map(::JSONObject)

    private fun lastHostMessage(kind: String) = hostMessages().last { it.getString("kind") == kind }

    @Test fun tapClicksAtTheTouchedPoint() {
        touch(MotionEvent.ACTION_DOWN, 80f, 60f)
        touch(MotionEvent.ACTION_UP, 80f, 60f)
        assertEquals(listOf("button 0 down", "button 0 up"), hostReceived())
        val picture = activity.requireViewById<View>(R.id.picture)
        val up = lastHostMessage("button")
        // Positions reach the host as fractions of the picture: 80 pixels on a 400-pixel-wide
        // picture would be 0.2.
        assertEquals(80.0 / picture.width, up.getDouble("x"), 1e-6)
        assertEquals(60.0 / picture.height, up.getDouble("y"), 1e-6)
    }

    @Test fun longPressThenDragHoldsTheLeftButton() {
        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        // while a finger is down, edge-pan runs a frame callback every frame: frames go by the clock
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Idles past the long-press timeout so the hold takes effect before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        touch(MotionEvent.ACTION_MOVE, 150f, 80f)
        touch(MotionEvent.ACTION_UP, 150f, 80f)
        // The left button goes down after a first move and stays down through the drag's move
        // until the finger lifts.
        assertEquals(listOf("move", "button 0 down", "move", "button 0 up"), hostReceived())
        assertEquals(150.0 / frame.width, lastHostMessage("button").getDouble("x"), 1e-6)
    }

    @Test fun twoFingerTapRightClicks() {
        twoFingers(floatArrayOf(100f, 200f, 100f))
        // the first finger's long-press timeout runs out after the tap: no left button follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        assertEquals(listOf("button 2 down", "button 2 up"), hostReceived())
    }

    @Test fun twoFingerDragAtOneTimesAndAMouseWheelScrollAlike() {
        // the span first grows past the detector's slop, short of a zoom
        twoFingers(floatArrayOf(60f, 260f, 100f), floatArrayOf(40f, 280f, 100f), floatArrayOf(40f, 280f, 200f))
        // one notch of a mouse wheel rolled forward (up), like the fingers' drag down
        val props = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }
        val notch = MotionEvent.PointerCoords().apply { x = 100f; y = 100f; setAxisValue(MotionEvent.AXIS_VSCROLL, 1f) }
        val now = SystemClock.uptimeMillis()
        frame.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(props), arrayOf(notch),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
        // Both the drag down and the forward notch give a negative dy, so they scroll the same
        // way.
        assertEquals(listOf("wheel 0.0 -96.0", "wheel 0.0 -48.0"), hostReceived())
    }

    @Test fun pinchZoomsShowingTheMinimapUnlessTheKeysPanelIsOpen() {
        // The span grows from 200 to 240 to 280, 1.4 times, well past the 1.1 checked below.
        val pinch = arrayOf(floatArrayOf(60f, 260f, 100f), floatArrayOf(40f, 280f, 100f), floatArrayOf(20f, 300f, 100f))
        twoFingers(*pinch)
        assertTrue(activity.requireViewById<View>(R.id.picture).scaleX > 1.1f)
        assertEquals(View.VISIBLE, miniMap.visibility)
        activity.requireViewById<View>(R.id.keys_button).performClick()
        assertTrue(activity.panelsOpen())
        assertEquals(View.GONE, miniMap.visibility)
        twoFingers(*pinch)
        assertEquals(View.GONE, miniMap.visibility)
        // Zooming stays local: neither pinch sends anything to the host.
        assertEquals(emptyList<String>(), hostReceived())
    }

    @Test fun viewOnlySendsNothing() {
        activity.input.canControl = false
        touch(MotionEvent.ACTION_DOWN, 80f, 60f)
        touch(MotionEvent.ACTION_UP, 80f, 60f)
        twoFingers(floatArrayOf(100f, 200f, 100f))
        activity.input.typeText("hi")
        activity.input.pressKey("Enter")
        assertEquals(emptyList<String>(), hostReceived())
    }

    @Test fun typedTextGoesAsOneEventOrAsKeyTapsUnderALatchedModifier() {
        val text = activity.requireViewById<EditText>(R.id.text)
        text.setText("hi")
        // The send action sends the field's text as one text event and empties the field.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("", text.text.toString())
        val ctrl = activity.requireViewById<View>(R.id.ctrl_key)
        // Ctrl latches: the key shows as selected until the next typed character, which is then
        // sent as key taps wrapped in ControlLeft.
        ctrl.performClick()
        assertTrue(ctrl.isSelected)
        activity.input.typeText("c")
        assertFalse(ctrl.isSelected)
        assertEquals(listOf("text hi", "key ControlLeft down", "key KeyC down", "key KeyC up", "key ControlLeft up"), hostReceived())
    }

    @Test fun ctrlAltDelGoesAsOneCadEvent() {
        // With Ctrl and Alt latched, Del sends one cad event instead of three keys and releases
        // both latches.
        listOf(R.id.ctrl_key, R.id.alt_key, R.id.del_key).forEach { activity.requireViewById<View>(it).performClick() }
        assertEquals(listOf("cad"), hostReceived())
        assertFalse(activity.input.ctrl || activity.input.alt)
    }

    @Test fun hostKnowsWhileAViewerIsConnected() {
        assertTrue(host.get().hasViewer())
        // Destroying the activity has to close the connection; the host drops a viewer once its
        // reading thread sees the stream end.
        viewer.destroy()
        eventually { !host.get().hasViewer() }
    }
}
