package com.galvovik.remotedesk

import kotlin.jvm.internal.Ref

// Passes the first conflict answer on to `go`; later answers are ignored.
internal class ConflictAnswerOnce(
    private val answered: Ref.BooleanRef,
    private val go: (FileBrowser.OnConflict) -> Unit,
) : (FileBrowser.OnConflict) -> Unit {
    override fun invoke(choice: FileBrowser.OnConflict) { if (!answered.element) { answered.element = true; go(choice) } }
}
