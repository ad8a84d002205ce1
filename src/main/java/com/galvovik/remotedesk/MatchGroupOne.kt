package com.galvovik.remotedesk

// Capture group 1 of a version match, used when offering a host update.
internal object MatchGroupOne : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.groupValues[1]
}
