package com.galvovik.remotedesk

import android.util.Log

/* Debug logging to logcat under the "drd" tag. */
object Dbg {
    /**
     * log() does not check this flag.
     */
    const val ON = false

    /**
     * Returns the result of Log.i.
     */
    fun log(msg: String): Int = Log.i("drd", msg)
}
