package com.elmelio

/**
 * One chat message. For kind "image", text carries the Base64-encoded picture bytes, and ts is in
 * seconds.
 */
data class Msg(
    val localId: Long,      // наш внутренний id
    val serverId: Long,     // id сообщения в центре
    val peer: String,       // диалог: для исходящих — получатель, для входящих — отправитель
    val outgoing: Boolean,
    val ts: Long,           // секунды
    val text: String,
    val state: Int,         // 0 — ждёт в очереди, 1 — доставлено в центр
    val sender: String = "",
    val encrypted: Boolean = false,
    val kind: String = "text" // text | image
)
