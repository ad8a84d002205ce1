/*
 * Queues every socket action on one worker thread. The connect in init therefore always runs
 * before any send, and only that thread touches the socket fields. A failed connect leaves out
 * null, so later sends do nothing.
 */
package com.galvovik.remotedesk

import org.json.JSONObject
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.Executors

/* The viewer's link to one host: a TCP connection carrying DRD messages, each framed by its
   4-byte big-endian length. Connecting and sending run in order, off the main thread. */
class ViewerProcess(host: String, port: Int) {
    private val io = Executors.newSingleThreadExecutor()
    private var socket: Socket? = null
    private var out: DataOutputStream? = null

    init {
        io.execute {
            try {
                socket = Socket(host, port).also { out = DataOutputStream(it.getOutputStream().buffered()) }
            } catch (e: Exception) { Dbg.log("viewer: connect $host:$port failed: ${e.message}") }
        }
    }

    fun sendInput(o: JSONObject) {
        val msg = Wire.control(o.toString())
        if (io.isShutdown) return
        io.execute {
            // writeInt's 4-byte length is what the host's readInt expects; flush pushes each
            // message out of the buffer at once.
            try { out?.run { writeInt(msg.size); write(msg); flush() } }
            catch (e: Exception) { Dbg.log("viewer: send failed: ${e.message}") }
        }
    }

    fun close() {
        // Queued behind pending sends, which shutdown still lets finish before the socket closes.
        io.execute { try { socket?.close() } catch (_: Exception) {} }
        io.shutdown()
    }
}
