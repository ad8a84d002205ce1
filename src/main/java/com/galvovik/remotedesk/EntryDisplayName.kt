package com.galvovik.remotedesk

// Display text of an entry in the delete confirmation list.
internal object EntryDisplayName : (FileBrowser.Entry) -> CharSequence {
    override fun invoke(entry: FileBrowser.Entry): CharSequence =
        (if (entry.isDir()) "" else "") + entry.name
}
