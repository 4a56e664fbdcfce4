/*
 * Encodes and decodes binary messages that start with one op byte followed by fields: 7-bit
 * varints with the low group first, length-prefixed byte arrays, UTF-8 strings and single bytes.
 * The Writer writes the op when it is built, then each chained call appends one field, and frame()
 * returns the bytes. The Reader takes the op at once and moves pos forward on each call, so fields
 * must be read in the same order they were written. Malformed input raises ProtoException.
 */
package com.elmelio

import java.io.ByteArrayOutputStream

/**
 * Binary protocol codec. The op byte opens a message and is read when the reader is created;
 * fields follow. String on the wire = varint length + UTF-8 bytes.
 */
object Proto {

    /**
     * The reader works on buf directly and keeps one cursor, pos, which every field read moves
     * forward.
     */
    class Reader(val buf: ByteArray) {
        // Reading starts just after the op byte.
        var pos = 1

        init {
            if (buf.isEmpty()) throw ProtoException("empty frame")
        }

        // Initializers run in declaration order, so the empty check runs before buf[0] is read.
        val op: Int = buf[0].toInt() and 0xFF

        /**
         * Each byte adds its low 7 bits at the next higher position, and a clear top bit ends the
         * value. For example, bytes 0xAC 0x02 give 0x2C + (2 shl 7) = 300.
         */
        fun uvarint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                if (pos >= buf.size) throw ProtoException("truncated varint")
                val b = buf[pos].toInt() and 0xFF
                pos++
                result = result or ((b and 0x7F).toLong() shl shift)
                if ((b and 0x80) == 0) return result
                shift += 7
                // shift runs 0, 7 … 63, so at most ten bytes are read before this throws.
                if (shift > 63) throw ProtoException("varint overflow")
            }
        }

        fun bytes(): ByteArray {
            val n = uvarint().toInt()
            // A negative length, or one that runs past the end of buf, is rejected before any copy
            // is made.
            if (n < 0 || pos + n > buf.size) throw ProtoException("truncated bytes")
            val out = buf.copyOfRange(pos, pos + n)
            pos += n
            return out
        }

        /**
         * String() replaces malformed UTF-8 sequences with a substitute character rather than
         * throwing.
         */
        fun str(): String = String(bytes(), Charsets.UTF_8)

        fun byte(): Int {
            if (pos >= buf.size) throw ProtoException("truncated byte")
            return buf[pos++].toInt() and 0xFF
        }
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so op must fit in 0..255.
     */
    class Writer(op: Int) {
        val out = ByteArrayOutputStream(32)

        init {
            out.write(op)
        }

        fun uvarint(value: Long): Writer {
            var v = value
            while (true) {
                // Negative values fail this test and take the loop. Because ushr shifts in zeros,
                // they still end, after ten bytes. For 300, the loop writes 0xAC, then v becomes 2
                // and 0x02 is written.
                if (v < 0x80 && v >= 0) {
                    out.write(v.toInt())
                    return this
                }
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
        }

        fun bytes(b: ByteArray): Writer {
            uvarint(b.size.toLong())
            out.write(b)
            return this
        }

        fun str(s: String): Writer = bytes(s.toByteArray(Charsets.UTF_8))

        fun byte(b: Int): Writer {
            out.write(b)
            return this
        }

        /**
         * Returns a copy, so it can be called more than once and the writer can keep appending.
         */
        fun frame(): ByteArray = out.toByteArray()
    }

    fun isGroup(peer: String): Boolean = peer.startsWith("#")

    /** Human text for protocol error codes. */
    fun errorText(code: Int, fallback: String): String = when (code) {
        // Any code not listed here, such as 1 or 6, returns the fallback unchanged.
        2 -> "Это имя уже занято"
        3 -> "Сессия недействительна"
        4 -> "Сессия истекла, войдите заново"
        5 -> "Такого пользователя нет"
        7 -> "Ключ телефона не подошёл"
        8 -> "Имя: 3-20 символов, a-z, 0-9, _"
        9 -> "Слишком длинное сообщение"
        11 -> "На этом телефоне ещё нет аккаунта"
        12 -> "Код восстановления не подошёл"
        else -> fallback
    }
}
