package com.elmelio

import android.net.Uri
import android.util.Base64

/**
 * Ссылка-приглашение, которую печатает сервер: fywl://host[:port]/<ключ сервера, Base64url>[#label].
 * Ключ — статический X25519-ключ сервера (32 байта), к нему привязывается соединение.
 */
class Invite(val host: String, val port: Int, val key: ByteArray, val label: String) {
    companion object {
        private const val SCHEME = "fywl://"

        /**
         * Surrounding whitespace and the case of the scheme are ignored.
         */
        fun looksLikeLink(text: String): Boolean = text.trim().startsWith(SCHEME, ignoreCase = true)

        /** null for anything damaged: no host, a bad port, a key that is not 32 bytes. */
        fun parse(text: String): Invite? {
            if (!looksLikeLink(text)) return null
            val rest = text.trim().substring(SCHEME.length)
            val address = rest.substringBefore('/').substringBefore('#')
            // Without a colon the whole address is the host; for example "h:9000/KEY#Home" gives
            // host "h", port 9000 and label "Home".
            val host = address.substringBeforeLast(':')
            // A colon followed by a non-number rejects the link; no colon means port 7777.
            val port = if (':' in address) address.substringAfterLast(':').toIntOrNull() ?: return null else 7777
            val key = try {
                // A link without '/' decodes an empty key, which the 32-byte check rejects.
                Base64.decode(rest.substringAfter('/', "").substringBefore('#'),
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) { return null }
            if (host.isEmpty() || port !in 1..65535 || key.size != 32) return null
            // The label is percent-decoded and is empty when there is no '#'.
            return Invite(host, port, key, Uri.decode(rest.substringAfter('#', "")))
        }
    }
}
