/*
 * Defines the app's theme modes, each pairing a stored preference string, a display title and a
 * theme style, and parses stored text back into a mode, returning null for unknown text. resolve
 * turns SYSTEM into NIGHTSHINE or SUNSHINE from the current night-mode flag, while icon, detail
 * and announcement give per-mode drawables and text.
 */
package com.galvovik.remotedesk

import android.content.Context

enum class DosMode(val stored: String, val title: String, val style: Int) {
    NIGHTSHINE("nightshine", "Nightshine", R.style.Theme_DOS_Nightshine),
    SUNSHINE("sunshine", "Sunshine", R.style.Theme_DOS_Sunshine),
    SUNRISE("sunrise", "Sunrise", R.style.Theme_DOS_Sunrise),
    /**
     * For SYSTEM, resolve returns NIGHTSHINE or SUNSHINE, so the style listed here applies only
     * where SYSTEM's style is read without resolving first.
     */
    SYSTEM("system", "Follow the phone", R.style.Theme_DOS_Nightshine);

    companion object {
        // Also accepts the aliases "dark", "light" and "midnight".
        fun parse(s: String?) = when (s) {
            "nightshine", "dark", "midnight" -> NIGHTSHINE
            "sunshine", "light" -> SUNSHINE
            "sunrise" -> SUNRISE
            "system" -> SYSTEM
            else -> null
        }
    }

    /** Concrete mode for the current night-mode state. */
    fun resolve(ctx: Context): DosMode {
        if (this != SYSTEM) return this
        // The infix and binds tighter than ==, so only the masked night bits are compared;
        // night-mode NO or UNDEFINED gives SUNSHINE.
        val night = ctx.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        return if (night) NIGHTSHINE else SUNSHINE
    }

    fun icon(): Int = when (this) {
        NIGHTSHINE -> R.drawable.ic_theme_moon
        SUNSHINE -> R.drawable.ic_theme_sun
        SUNRISE -> R.drawable.ic_theme_rising
        SYSTEM -> R.drawable.ic_theme_system
    }

    /** A one-line description of the mode. */
    val detail: String
        get() = when (this) {
            NIGHTSHINE -> "Dark throughout"
            SUNSHINE -> "Light throughout"
            SUNRISE -> "Dark frame, light working area"
            SYSTEM -> "Match the phone's appearance setting"
        }

    /** The announcement shown when switching to this mode. */
    val announcement: String
        get() = if (this == SYSTEM) "Now following the phone" else "Now serving $title"
}
