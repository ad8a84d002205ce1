package com.galvovik.remotedesk

import android.app.admin.DeviceAdminReceiver

/** Device admin receiver; no callbacks are overridden. */
class DrdAdminReceiver : DeviceAdminReceiver()
