package com.galvovik.remotedesk

import java.io.ByteArrayOutputStream

/** DRD wire format. */
object Wire {
    const val CH_FRAMES = 1
    const val CH_CONTROL = 2   // JSON text control messages
    const val MSG_TILE = 0x00
    const val MSG_RESIZE = 0x01

    private fun ByteArrayOutputStream.u16(v: Int) {
        write((v ushr 8) and 0xff); write(v and 0xff)
    }

    /** [CH_FRAMES][MSG_TILE][x][y][w][h] (big-endian u16 each), then the JPEG bytes. */
    fun tile(x: Int, y: Int, w: Int, h: Int, jpeg: ByteArray): ByteArray {
        val b = ByteArrayOutputStream(9 + jpeg.size)
        b.write(CH_FRAMES); b.write(MSG_TILE)
        b.u16(x); b.u16(y); b.u16(w); b.u16(h)
        b.write(jpeg)
        return b.toByteArray()
    }

    /** [CH_FRAMES][MSG_RESIZE][w][h] (big-endian u16 each). */
    fun resize(w: Int, h: Int): ByteArray {
        val b = ByteArrayOutputStream(5)
        b.write(CH_FRAMES); b.write(MSG_RESIZE)
        b.u16(w); b.u16(h)
        return b.toByteArray()
    }

    /** UTF-8 JSON control message on CH_CONTROL: [ch=2][utf8 json]. */
    fun control(json: String): ByteArray {
        val body = json.toByteArray(Charsets.UTF_8)
        val b = ByteArrayOutputStream(1 + body.size)
        b.write(CH_CONTROL)
        b.write(body)
        return b.toByteArray()
    }
}
