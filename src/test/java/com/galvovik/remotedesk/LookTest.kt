/*
 * Drives the theme, scale, layout and cursor helpers under Robolectric. It reads the results back
 * from resources, layout params, an activity's theme and private fields. Screen height and night
 * mode come from contexts built on copied configurations, so the application's own configuration
 * is left as it is. One test writes the stored mode straight into the "dos" preferences under
 * "theme".
 */
package com.galvovik.remotedesk

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LookTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Copies the current configuration before changing it, so every field that change leaves alone
     * keeps its real value.
     */
    private fun withConfig(change: Configuration.() -> Unit) =
        ctx.createConfigurationContext(Configuration(ctx.resources.configuration).apply(change))

    private fun px(id: Int) = ctx.resources.getDimensionPixelSize(id)

    @Test fun modeParsesNamesAndAliasesAndSystemFollowsNightMode() {
        assertEquals(DosMode.NIGHTSHINE, DosMode.parse("midnight"))
        assertEquals(DosMode.SUNSHINE, DosMode.parse("light"))
        assertEquals(DosMode.SUNRISE, DosMode.parse("sunrise"))
        assertNull(DosMode.parse("dusk"))
        // uiMode holds the screen type and the night bits together. SYSTEM follows the night bit,
        // while a fixed mode such as SUNRISE ignores it; an unknown name above gives null, not a
        // default.
        val night = withConfig { uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES }
        val day = withConfig { uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_NO }
        assertEquals(DosMode.NIGHTSHINE, DosMode.SYSTEM.resolve(night))
        assertEquals(DosMode.SUNSHINE, DosMode.SYSTEM.resolve(day))
        assertEquals(DosMode.SUNRISE, DosMode.SUNRISE.resolve(night))
    }

    @Test fun storedModeIsReadBackAndThemesTheViewer() {
        // Builds a fresh activity each time because its theme is chosen when it is created;
        // isLightTheme resolves to nonzero data for a light theme.
        fun viewerIsLight(): Boolean {
            val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
            val tv = TypedValue()
            viewer.get().theme.resolveAttribute(android.R.attr.isLightTheme, tv, true)
            viewer.destroy()
            return tv.data != 0
        }
        DosTheme.setMode(ctx, DosMode.SUNSHINE)
        assertEquals(DosMode.SUNSHINE, DosTheme.mode(ctx))
        assertEquals(DosMode.SUNSHINE.announcement, ShadowToast.getTextOfLatestToast())
        assertTrue(viewerIsLight())
        // A name that doesn't parse, written straight to the store, is read back as NIGHTSHINE.
        ctx.getSharedPreferences("dos", Context.MODE_PRIVATE).edit().putString("theme", "dusk").apply()
        assertEquals(DosMode.NIGHTSHINE, DosTheme.mode(ctx))
        assertFalse(viewerIsLight())
    }

    @Test fun uiScaleSnapsToAPresetAndScalesTheViewersFont() {
        assertSame(ctx, DosTheme.scaled(ctx))
        DosTheme.setUiScale(ctx, 1.2f)
        // The stored scale is a preset, not the value given: 1.2 becomes 1.15.
        assertEquals(1.15f, DosTheme.uiScale(ctx))
        val font = ctx.resources.configuration.fontScale
        // The system font scale is multiplied: from 1.0 the scaled context reports 1.15, and the
        // tolerance absorbs float rounding.
        assertEquals(font * 1.15f, DosTheme.scaled(ctx).resources.configuration.fontScale, 1e-4f)
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        assertEquals(font * 1.15f, viewer.get().resources.configuration.fontScale, 1e-4f)
        viewer.destroy()
    }

    @Test fun headerIsCompactOnShortScreensOnly() {
        val header = View(ctx)
        val mark = View(ctx).apply { layoutParams = ViewGroup.LayoutParams(1, 1) }
        // Compact at 419 dp high, normal at 420: that is the boundary.
        DosLayout.header(header, mark, withConfig { screenHeightDp = 419 }.resources)
        assertEquals(px(R.dimen.sp_s), header.paddingTop)
        assertEquals(px(R.dimen.mark_compact), mark.layoutParams.height)
        DosLayout.header(header, mark, withConfig { screenHeightDp = 420 }.resources)
        assertEquals(px(R.dimen.sp_xl), header.paddingLeft)
        assertEquals(px(R.dimen.sp_l), header.paddingTop)
        assertEquals(px(R.dimen.sp_m), header.paddingBottom)
        assertEquals(px(R.dimen.mark), mark.layoutParams.width)
    }

    @Test fun pairsSitSideBySideFromTheBoundaryAndStackBelowIt() {
        // 488 is the first width that puts a pair side by side.
        assertTrue(DosLayout.pairs(488))
        assertFalse(DosLayout.pairs(487))
        val row = LinearLayout(ctx)
        // Margins start at 5 so the test can see pairRow reset the ones it doesn't use.
        val first = View(ctx).also { row.addView(it, LinearLayout.LayoutParams(10, 10).apply { topMargin = 5 }) }
        val second = View(ctx).also { row.addView(it, LinearLayout.LayoutParams(10, 10).apply { bottomMargin = 5 }) }
        fun lp(v: View) = v.layoutParams as LinearLayout.LayoutParams
        // Side by side: width 0 with weight 1 splits the row evenly. The 12-pixel gap becomes the
        // second view's start margin, and the vertical margins are cleared.
        DosLayout.pairRow(row, first, second, true, 12)
        assertEquals(LinearLayout.HORIZONTAL, row.orientation)
        assertEquals(listOf(0, 0), listOf(lp(first).width, lp(second).width))
        assertEquals(listOf(1f, 1f), listOf(lp(first).weight, lp(second).weight))
        assertEquals(listOf(0, 12, 0, 0), listOf(lp(first).topMargin, lp(second).marginStart, lp(second).topMargin, lp(second).bottomMargin))
        // Stacked: the second view fills the width, and the gap moves to its top margin.
        DosLayout.pairRow(row, first, second, false, 12)
        assertEquals(LinearLayout.VERTICAL, row.orientation)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp(second).width)
        assertEquals(listOf(0, 12), listOf(lp(second).marginStart, lp(second).topMargin))
        // evenColumns leaves the 12-pixel top margin from the stacked pairRow in place, as the
        // next assertion shows.
        DosLayout.evenColumns(row, first, second, true)
        assertEquals(LinearLayout.HORIZONTAL, row.orientation)
        assertEquals(listOf(0, 1f, 12), listOf(lp(second).width, lp(second).weight, lp(second).topMargin))
        DosLayout.evenColumns(row, first, second, false)
        assertEquals(listOf(ViewGroup.LayoutParams.MATCH_PARENT, 0f), listOf(lp(first).width, lp(first).weight))
    }

    @Test fun cursorNamesMapToShapesAndHideFollowsAMove() {
        val cursor = CursorView(ctx)
        // Reads private fields by reflection, since the view exposes neither shape nor position.
        fun field(name: String) = CursorView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(cursor)
        // CSS cursor names; unknown ones, even with a -resize ending, and zoom-in all fall back to
        // ARROW.
        mapOf("pointer" to CursorView.Shape.HAND, "grabbing" to CursorView.Shape.HAND, "vertical-text" to CursorView.Shape.IBEAM,
            "cell" to CursorView.Shape.CROSS, "all-scroll" to CursorView.Shape.MOVE, "col-resize" to CursorView.Shape.EW,
            "n-resize" to CursorView.Shape.NS, "sw-resize" to CursorView.Shape.NESW, "nwse-resize" to CursorView.Shape.NWSE,
            "zoom-in" to CursorView.Shape.ARROW, "bogus-resize" to CursorView.Shape.ARROW,
        ).forEach { (css, shape) -> cursor.setCursor(css); assertEquals(css, shape, field("shape")) }
        // Coordinates are fractions: 0.3 is kept, 2 is clamped to 1, and the move makes the cursor
        // visible.
        cursor.moveTo(0.3f, 2f)
        assertEquals(listOf(true, 0.3f, 1f), listOf(field("visible"), field("nx"), field("ny")))
        cursor.hide()
        assertEquals(false, field("visible"))
    }
}
