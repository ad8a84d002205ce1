/*
 * Checks helpers by their outputs: exact wire bytes, a callback that passes on only its first
 * answer, a display name ending in the entry's name, and a regex's first group.
 */
package com.galvovik.remotedesk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.jvm.internal.Ref

class HelpersTest {
    @Test fun wireLaysOutTileResizeAndControlBytes() {
        assertArrayEquals(byteArrayOf(1, 0, 1, 2, 0, 3, 0, 4, 0, 5, 9, 8), Wire.tile(0x102, 3, 4, 5, byteArrayOf(9, 8)))
        // Each size takes two big-endian bytes: 1920 is 0x0780, giving 7 then 0x80, and 1080 is
        // 0x0438.
        assertArrayEquals(byteArrayOf(1, 1, 7, 0x80.toByte(), 4, 0x38), Wire.resize(1920, 1080))
        // é takes two bytes in UTF-8, so the text is checked as bytes rather than characters.
        assertArrayEquals(byteArrayOf(2) + "{\"t\":\"é\"}".toByteArray(Charsets.UTF_8), Wire.control("{\"t\":\"é\"}"))
    }

    @Test fun conflictAnswerPassesOnlyTheFirst() {
        val got = mutableListOf<FileBrowser.OnConflict>()
        val once = ConflictAnswerOnce(Ref.BooleanRef()) { got += it }
        once(FileBrowser.OnConflict.REPLACE)
        once(FileBrowser.OnConflict.SKIP)
        assertEquals(listOf(FileBrowser.OnConflict.REPLACE), got)
    }

    @Test fun entryDisplayNameEndsWithTheName() {
        assertTrue(EntryDisplayName(FileBrowser.Entry("notes.txt", false)).endsWith("notes.txt"))
        assertTrue(EntryDisplayName(FileBrowser.Entry("docs", true)).endsWith("docs"))
    }

    @Test fun matchGroupOneIsTheVersion() {
        assertEquals("3.1.2", MatchGroupOne(Regex("host v([\\d.]+)").find("drd host v3.1.2 ready")!!))
    }
}
