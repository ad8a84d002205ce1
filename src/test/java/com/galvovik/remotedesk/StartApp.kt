/*
 * Runs the start-up once and saves what it drew; it asserts nothing, so it fails only if some step
 * throws.
 */
package com.galvovik.remotedesk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/* The app's start, in its host Robolectric as Android would run it: this device's CaptureService,
   then ViewerActivity from the launcher intent; a picture of the window goes to target/viewer.png.
   Not part of the test run: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The service is created first so its port is listening when the viewer connects.
        val host = Robolectric.buildService(CaptureService::class.java).create()
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Runs the main-thread work queued during setup so the window is laid out before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val window = viewer.get().window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        // The path is resolved against the working directory, and PNG ignores the quality
        // argument.
        File("target/viewer.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        viewer.destroy()
        host.destroy()
    }
}
