/*
 * Serves a given version and APK from a local HTTP server and runs the update check. The outcome
 * is judged by installer sessions, the awaitingInstall flag and whether the pending callback
 * fired. Checks run on threads named drd-update, so each step joins them before asserting, and
 * setup first joins any left from the last test. Every test starts on SDK 32.
 */
package com.galvovik.remotedesk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Build
import android.os.Looper
import android.view.View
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
import org.robolectric.util.ReflectionHelpers
import stubs.UpdateServer
import java.io.File
import java.net.Socket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val apk = File.createTempFile("update", ".apk")
    private var server: UpdateServer? = null
    private var parked = false

    @Before fun olderDevice() {
        awaitUpdate()
        setSdk(32)
        // Fleet is an object, so without this the flag would carry over from an earlier test.
        Fleet.awaitingInstall = false
        UpdateChecker.onPending = { parked = true }
    }

    @After fun stop() {
        server?.stop()
        setSdk(35)
        apk.delete()
    }

    private fun setSdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    private fun serve(version: String) {
        // 4096 bytes counting 0 to 255 over and over, since toByte wraps.
        apk.writeBytes(ByteArray(4096) { it.toByte() })
        // Listens on the port of the manifest URL given as a system property, so the app's check
        // reaches this server.
        server = UpdateServer(apk.toPath(), version, URL(System.getProperty("drd.update.manifest")).port).apply { start() }
    }

    /**
     * Joins only threads alive at this moment, each for up to 10 seconds; a finished thread
     * returns at once.
     */
    private fun awaitUpdate() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("drd-update") }.forEach { it.join(10_000) }

    private fun check(force: Boolean = false) { UpdateChecker.checkAsync(ctx, force); awaitUpdate() }

    private fun sessions() = ctx.packageManager.packageInstaller.allSessions

    private fun deviceOwner() = shadowOf(ctx.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(ctx, DrdAdminReceiver::class.java))

    @Test fun newerVersionInstallsAtOnceOnADeviceOwner() {
        deviceOwner()
        serve("3.0.39")
        check()
        assertEquals(1, sessions().size)
        assertTrue(Fleet.awaitingInstall)
        assertFalse(parked)
    }

    @Test fun withoutTheInstallPermissionTheViewerParksTheUpdateBehindItsButton() {
        // Against the 3.0.38 treated as installed below, 3.0.100 counts as newer only if parts
        // compare as numbers; as text it sorts lower.
        serve("3.0.100")
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        // The viewer runs its own check at setup; idling the main looper then lets the button
        // appear.
        awaitUpdate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3.0.100", UpdateChecker.pending)
        val update = viewer.get().requireViewById<View>(R.id.update_button)
        assertEquals(View.VISIBLE, update.visibility)
        assertTrue(sessions().isEmpty())
        update.performClick()
        awaitUpdate()
        assertEquals(1, sessions().size)
        viewer.destroy()
    }

    @Test fun theInstallPermissionWithoutAccessibilityParksItToo() {
        // Install permission alone, with no device owner and no accessibility service.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        serve("3.1")
        check()
        assertTrue(parked)
        assertTrue(sessions().isEmpty())
    }

    @Test fun aDownloadThatFailsItsSha256CommitsNothing() {
        deviceOwner()
        serve("3.0.39")
        // The server hashed the file when it started, so one extra byte makes the download fail
        // its check.
        apk.appendBytes(byteArrayOf(1))
        check()
        assertTrue(sessions().isEmpty())
        assertFalse(Fleet.awaitingInstall)
    }

    @Test fun theInstalledVersionCommitsNothing() {
        deviceOwner()
        serve("3.0.38")
        check()
        assertTrue(sessions().isEmpty())
    }

    @Test fun aConnectedViewerDefersTheCheckUnlessForced() {
        val host = Robolectric.buildService(CaptureService::class.java).create()
        // A bare socket is enough to count as a connected viewer; use closes it before the service
        // is destroyed.
        Socket("localhost", CaptureService.PORT).use {
            eventually { host.get().hasViewer() }
            serve("3.0.39")
            check()
            assertFalse(parked)
            check(force = true)
            assertTrue(parked)
        }
        host.destroy()
    }

    @Test fun onSdk33AndUpTheManifestIsRefused() {
        setSdk(35)
        deviceOwner()
        serve("3.0.39")
        check()
        assertTrue(sessions().isEmpty())
        assertFalse(parked)
    }
}
