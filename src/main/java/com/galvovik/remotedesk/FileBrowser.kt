/*
 * Holds two plain types: a three-way choice, and a name with a directory flag read through isDir.
 */
package com.galvovik.remotedesk

/* The file browser's types: the answers to a name conflict on copy, and a listed entry. */
object FileBrowser {
    enum class OnConflict { SKIP, REPLACE, KEEP_BOTH }

    class Entry(val name: String, private val dir: Boolean) {
        fun isDir() = dir
    }
}
