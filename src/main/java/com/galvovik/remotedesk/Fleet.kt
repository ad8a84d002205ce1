/*
 * Answers two device questions from system state, each false when the service or setting is
 * missing. The accessibility check splits the colon-separated setting and compares each entry's
 * part before '/' with this package. The flag is process-wide, so tests reset it.
 */
package com.galvovik.remotedesk

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings

/* Fleet management: what lets an update install on this device without a tap. */
object Fleet {
    /** Set once this app has committed the install of its own update. */
    @Volatile var awaitingInstall = false

    fun isDeviceOwner(ctx: Context): Boolean =
        ctx.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(ctx.packageName) == true

    /** True when the enabled accessibility services name one of this package's. */
    fun accessibilityEnabled(ctx: Context): Boolean =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?.split(':')?.any { it.substringBefore('/') == ctx.packageName } == true
}
