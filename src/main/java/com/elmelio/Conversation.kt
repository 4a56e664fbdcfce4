package com.elmelio

/** One chat in the list: the dialog counterpart plus a preview of the newest message. */
data class Conversation(
    val peer: String,
    val lastText: String,
    val ts: Long,
    val unsent: Int
)
