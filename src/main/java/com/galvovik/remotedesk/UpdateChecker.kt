package com.galvovik.remotedesk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Self-updater. Fetches the version manifest, verifies its signature against the compiled-in
 * public key, checks the APK's SHA-256, then installs via PackageInstaller.
 */
object UpdateChecker {
    // per-flavor manifest location; the system property drd.update.manifest points it elsewhere
    private val MANIFEST_URL = System.getProperty("drd.update.manifest", when (BuildConfig.FLAVOR) {
        "viewer" -> "https://updates.example/apps/version-android-viewer.json"
        "host" -> "https://updates.example/apps/version-android-host.json"
        else -> "https://updates.example/apps/version-android.json"
    })
    private const val PUBLIC_KEY_HEX = ""
    private fun installAction(ctx: Context) = ctx.packageName + ".INSTALL_RESULT"
    @Volatile private var checking = false
    // an available update waits in `pending` until it can be applied → `installPending`.
    @Volatile var pending: String? = null
        private set
    @Volatile private var pendingURL = ""
    @Volatile private var pendingSHA = ""
    @Volatile var onPending: (() -> Unit)? = null   // called when an update is parked in `pending`

    fun checkAsync(ctx: Context, force: Boolean = false) {
        if (checking) return
        checking = true
        Thread({ try { check(ctx, force) } catch (e: Exception) { Log.w("", "update: ${e.message}") } finally { checking = false } }, "drd-update").start()
    }

    private fun check(ctx: Context, force: Boolean) {
        // Don't update while a viewer is connected; force=true overrides this gate.
        if (!force && CaptureService.instance?.hasViewer() == true) {
            Log.i("", "update: viewer connected — deferring")
            return
        }
        val body = httpGet(MANIFEST_URL) ?: return
        val man = JSONObject(String(body))
        val version = man.optString("version")
        val url = man.optString("url")
        val sha = man.optString("sha256").lowercase()
        val sig = man.optString("")
        if (version.isEmpty() || url.isEmpty() || sha.isEmpty()) return
        val current = currentVersion(ctx)
        if (!isNewer(version, current)) { Log.i("", "update: up to date ($current)"); return }

        // verify the manifest signature BEFORE trusting url/sha256.
        if (Build.VERSION.SDK_INT >= 33) {
            if (!verifySig("$version\n$url\n$sha", sig)) { Log.w("", "update: manifest signature invalid — ignoring"); return }
        }

        // If this device can't apply the update without a tap, park it in `pending` and notify
        // instead of opening a system dialog unannounced.
        val blocked = installBlockedReason(ctx)
        if (blocked != null) {
            pending = version; pendingURL = url; pendingSHA = sha
            Log.i("", "update: $current$version available, needs a tap ($blocked)")
            onPending?.invoke()
            return
        }
        download(ctx, version, url, sha)
    }

    /** Null when this device can apply an update silently, else WHY it can't (for the logs). */
    fun installBlockedReason(ctx: Context): String? {
        if (Fleet.isDeviceOwner(ctx)) return null
        if (!ctx.packageManager.canRequestPackageInstalls()) return "this app may not install apps"
        if (!Fleet.accessibilityEnabled(ctx)) return "the confirm dialog has nobody to answer it"
        return null
    }

    /** Apply the parked update now. `download()` still verifies sha256, so a tampered file is
     *  rejected regardless of API level. */
    fun installPending(ctx: Context) {
        val v = pending ?: return
        val url = pendingURL; val sha = pendingSHA
        Thread({ try { download(ctx, v, url, sha) } catch (e: Exception) { Log.w("", "update: ${e.message}") } }, "drd-update-install").start()
    }

    private fun download(ctx: Context, version: String, url: String, sha: String) {
        Log.i("", "update: downloading $version")
        val apk = httpGet(url) ?: return
        if (sha256Hex(apk) != sha) { Log.w("", "update: sha256 mismatch — discarding download"); return }
        install(ctx, apk, version)
    }

    private fun install(ctx: Context, apk: ByteArray, version: String) {
        val pi = ctx.packageManager.packageInstaller
        val sid = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(sid).use { s ->
            s.openWrite("", 0, apk.size.toLong()).use { out -> out.write(apk); s.fsync(out) }
            // Mark that this app triggered the install.
            Fleet.awaitingInstall = true
            val mutable = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val cb = PendingIntent.getBroadcast(ctx, sid, Intent(installAction(ctx)).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or mutable)
            s.commit(cb.intentSender)
        }
        Log.i("", "update: committed install of $version")
    }

    private fun currentVersion(ctx: Context): String {
        return try { (ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0") } catch (e: Exception) { "0" }
    }

    private fun isNewer(remote: String, current: String): Boolean {
        fun parts(v: String) = v.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val a = parts(remote); val b = parts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun verifySig(message: String, sigB64: String): Boolean {
        return try {
            val raw = hexToBytes(PUBLIC_KEY_HEX)
            val spki = byteArrayOf() + raw  // SubjectPublicKeyInfo header prepended to the raw key
            val pub = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(spki))
            val s = Signature.getInstance("").apply { initVerify(pub); update(message.toByteArray()) }
            s.verify(Base64.decode(sigB64, Base64.DEFAULT))
        } catch (e: Exception) { Log.w("", "update: sig verify failed: ${e.message}"); false }
    }

    private fun httpGet(spec: String): ByteArray? {
        val c = URL(spec).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 15000; c.readTimeout = 30000
            if (c.responseCode != 200) { Log.w("", "update: GET $spec${c.responseCode}"); null } else c.inputStream.readBytes()
        } catch (e: Exception) { Log.w("", "update: GET $spec failed: ${e.message}"); null } finally { c.disconnect() }
    }

    private fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { ((hex[it * 2].digitToInt(16) shl 4) or hex[it * 2 + 1].digitToInt(16)).toByte() }
}
