package com.galvovik.remotedesk

// Debug switch for the OSD bars.
private const val debugBars = false
