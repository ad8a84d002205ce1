package com.galvovik.remotedesk

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.widget.Toast

object DosTheme {
    private const val PREFS = "dos"
    private const val KEY = "theme"

    /**
     * A missing or unrecognised stored value falls back to NIGHTSHINE.
     */
    fun mode(ctx: Context): DosMode =
        DosMode.parse(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)) ?: DosMode.NIGHTSHINE

    // Reuse one toast so rapid switching doesn't queue a stack of popups.
    private var themeToast: Toast? = null

    fun setMode(ctx: Context, m: DosMode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, m.stored).apply()
        themeToast?.cancel()
        themeToast = Toast.makeText(ctx, m.announcement, Toast.LENGTH_SHORT)
        themeToast?.show()
    }

    /** Sets the activity's theme from the stored mode. */
    fun apply(a: Activity) = a.setTheme(mode(a).resolve(a).style)

    fun color(ctx: Context, attr: Int): Int {
        val tv = TypedValue()
        // Falls back to the text colour when the theme lacks the attribute.
        if (!ctx.theme.resolveAttribute(attr, tv, true)) return ctx.getColor(R.color.dos_d_text)
        // A nonzero resourceId means the attribute points to a colour resource. Otherwise data
        // holds the colour itself.
        return if (tv.resourceId != 0) ctx.getColor(tv.resourceId) else tv.data
    }

    private const val SCALE_KEY = "uiscale"

    /** Font-scale presets (5 levels). */
    val scalePresets = floatArrayOf(1.0f, 1.15f, 1.3f, 1.45f, 1.6f)

    /** Text size (sp) of each preset's chip. */
    val scaleChipSp = floatArrayOf(8f, 11f, 13f, 15f, 17f)

    fun uiScale(ctx: Context): Float {
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat(SCALE_KEY, 1.0f)
        // Snaps the stored value to the nearest preset. For example, 1.2 is 0.05 from 1.15 and 0.1
        // from 1.3, so it yields 1.15.
        return scalePresets.minByOrNull { Math.abs(it - v) } ?: 1.0f
    }

    /**
     * The value is stored as given; uiScale snaps it on read.
     */
    fun setUiScale(ctx: Context, v: Float) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat(SCALE_KEY, v).apply()

    /** A Context whose font scale follows the stored UI scale. */
    fun scaled(base: Context): Context {
        val f = uiScale(base)
        // At 1.0, the base context is returned unchanged instead of creating a new one.
        if (f == 1.0f) return base
        // Copies the configuration so the base context's own configuration is not changed.
        val cfg = Configuration(base.resources.configuration)
        // Multiplies the phone's own font scale. For example, 1.15 × 1.3 = 1.495.
        cfg.fontScale *= f
        return base.createConfigurationContext(cfg)
    }
}
