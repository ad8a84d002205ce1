/*
 * Listens on a fixed TCP port and gives each accepted viewer its own reading thread. The open
 * sockets sit in one thread-safe list: the accept loop adds to it, each reading thread removes its
 * own socket, hasViewer reads it and onDestroy closes what is left. onCreate binds the port and
 * starts the loop, and closing the server socket ends it.
 */
package com.galvovik.remotedesk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/* This device's host end: viewers connect over TCP and send DRD messages, each framed by its
   4-byte big-endian length; their control messages (input) are logged. Screen capture and
   input injection are not part of it. */
class CaptureService : Service() {
    private var server: ServerSocket? = null
    private val viewers = CopyOnWriteArrayList<Socket>()

    override fun onCreate() {
        super.onCreate()
        // reuseAddress only takes effect when set before bind, letting the port be bound again
        // while an earlier connection on it is still closing; a failed bind throws out of
        // onCreate.
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        server = ss
        instance = this
        Thread({ accept(ss) }, "drd-host").start()
    }

    /** True while a viewer is connected. */
    fun hasViewer() = viewers.isNotEmpty()

    private fun accept(ss: ServerSocket) {
        while (true) {
            val s = try { ss.accept() } catch (e: IOException) { return }
            // Added before the reading thread starts, so hasViewer turns true as soon as accept
            // returns.
            viewers += s
            Thread({ serve(s) }, "drd-viewer").start()
        }
    }

    private fun serve(s: Socket) {
        try {
            val input = DataInputStream(s.getInputStream().buffered())
            while (true) {
                // A zero-length message reads nothing and fails the empty check; for a control
                // message, the bytes after the first are logged as UTF-8 text.
                val msg = ByteArray(input.readInt()).also { input.readFully(it) }
                if (msg.isNotEmpty() && msg[0].toInt() == Wire.CH_CONTROL)
                    Dbg.log(String(msg, 1, msg.size - 1, Charsets.UTF_8))
            }
        } catch (e: IOException) {
            // end of stream: the viewer has gone
        } finally {
            // Reached on end of stream and when onDestroy closes the socket, so the list only
            // keeps viewers still being read.
            viewers -= s
            s.close()
        }
    }

    override fun onDestroy() {
        instance = null
        server?.close()
        viewers.forEach { it.close() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val PORT = 48790

        @Volatile var instance: CaptureService? = null
            private set
    }
}
