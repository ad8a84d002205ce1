/*
 * Builds the viewer screen and connects it to a host, or to this device's own CaptureService when
 * no host extra is given, through one ViewerProcess. A CursorView and a MiniMapView are laid over
 * the picture frame, and the frame's touches, generic motion and keyboard insets all go to a
 * single InputController. The header buttons and modifier keys flip InputController flags, and
 * showOn mirrors each flag as selected state and alpha. The keys panel's visibility is the shared
 * state that panelsOpen reports to MiniMapVisibility. UpdateChecker is hooked up to reveal the
 * update button, and onDestroy undoes that hook and closes the ViewerProcess.
 */
package com.galvovik.remotedesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

// Debug switch for the OSD bars.
private const val debugBars = false

/* The viewer, the app's start: a header, the keys panel, and the host's picture with the
   pointer and the minimap laid over it. Touches on the picture's frame go to InputController,
   which sends them to the host through ViewerProcess. */
class ViewerActivity : Activity() {
    internal lateinit var input: InputController
    private lateinit var vp: ViewerProcess
    private lateinit var keys: View

    /**
     * This runs before onCreate, so the resources and display density read below come from the
     * context that DosTheme.scaled returns.
     */
    override fun attachBaseContext(base: Context) = super.attachBaseContext(DosTheme.scaled(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // under it.
        DosTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewer)
        val mark = requireViewById<ImageView>(R.id.mark)
        mark.setImageResource(DosTheme.mode(this).icon())
        DosLayout.header(requireViewById(R.id.header), mark, resources)

        // Without a host named, the link goes to this device's own host end.
        val host = intent.getStringExtra("host")
        // With no host extra, the local CaptureService is started and the link goes to localhost
        // on the port extra, or CaptureService.PORT if there is none.
        if (host == null) startService(Intent(this, CaptureService::class.java))
        vp = ViewerProcess(host ?: "localhost", intent.getIntExtra("port", CaptureService.PORT))

        val frame = requireViewById<FrameLayout>(R.id.frame)
        val cursor = CursorView(this)
        val miniMap = MiniMapView(this).apply { visibility = View.GONE }
        // 120 dp in pixels; at density 2.0 the minimap is 240 px wide and 240*2/3 = 160 px tall.
        val side = (120 * resources.displayMetrics.density).toInt()
        frame.addView(cursor, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        frame.addView(miniMap, FrameLayout.LayoutParams(side, side * 2 / 3, Gravity.TOP or Gravity.END))
        input = InputController(requireViewById(R.id.picture), vp)
        input.cursor = cursor
        input.miniMap = miniMap
        input.onZoomChange = MiniMapVisibility(miniMap, this)
        frame.setOnTouchListener { _, e -> input.onTouch(e) }
        frame.setOnGenericMotionListener { _, e -> input.onGenericMotion(e) }
        // The keyboard's bottom inset tells InputController how much of the picture is covered;
        // the insets are returned unchanged.
        frame.setOnApplyWindowInsetsListener { _, insets ->
            input.setObstructedBottom(insets.getInsets(WindowInsets.Type.ime()).bottom.toFloat())
            insets
        }

        keys = requireViewById(R.id.keys)
        val keysButton = requireViewById<Button>(R.id.keys_button)
        keysButton.setOnClickListener {
            // The new state is the opposite of the current one. Opening the panel hides the
            // minimap here, because MiniMapVisibility only runs when the zoom changes.
            val open = !panelsOpen()
            keys.visibility = if (open) View.VISIBLE else View.GONE
            if (open) miniMap.visibility = View.GONE
            showOn(keysButton, open)
        }
        val nav = requireViewById<Button>(R.id.nav_button)
        nav.setOnClickListener { input.navMode = !input.navMode; showOn(nav, input.navMode) }
        val right = requireViewById<Button>(R.id.right_button)
        right.setOnClickListener { input.rightClickMode = !input.rightClickMode; showOn(right, input.rightClickMode) }
        // All three toggles start unselected, at 0.6 alpha.
        listOf(keysButton, nav, right).forEach { showOn(it, false) }

        val ctrl = requireViewById<Button>(R.id.ctrl_key)
        val alt = requireViewById<Button>(R.id.alt_key)
        val shift = requireViewById<Button>(R.id.shift_key)
        ctrl.setOnClickListener { input.toggleCtrl() }
        // Returning true consumes the long press, so the click listener does not also toggle the
        // key.
        ctrl.setOnLongClickListener { input.lockCtrl(); true }
        alt.setOnClickListener { input.toggleAlt() }
        alt.setOnLongClickListener { input.lockAlt(); true }
        shift.setOnClickListener { input.toggleShift() }
        shift.setOnLongClickListener { input.lockShift(); true }
        input.onLatchChange = { showOn(ctrl, input.ctrl); showOn(alt, input.alt); showOn(shift, input.shift) }
        // Called once so the modifier buttons match InputController's state from the start.
        input.onLatchChange?.invoke()
        requireViewById<Button>(R.id.del_key).setOnClickListener { input.pressKey("Delete") }
        val text = requireViewById<EditText>(R.id.text)
        text.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_SEND).also { if (it) { input.typeText(text.text.toString()); text.text.clear() } }
        }

        val update = requireViewById<Button>(R.id.update_button)
        update.setOnClickListener { UpdateChecker.installPending(applicationContext) }
        // UpdateChecker calls this from its background thread, hence runOnUiThread.
        UpdateChecker.onPending = { runOnUiThread { update.visibility = View.VISIBLE } }
        UpdateChecker.checkAsync(applicationContext)
    }

    /** True while the keys panel shows. */
    fun panelsOpen() = keys.visibility == View.VISIBLE

    private fun showOn(b: View, on: Boolean) {
        b.isSelected = on
        b.alpha = if (on) 1f else 0.6f
    }

    override fun onDestroy() {
        // Cleared so the singleton no longer holds a lambda that touches this destroyed activity's
        // button.
        UpdateChecker.onPending = null
        vp.close()
        super.onDestroy()
    }
}
