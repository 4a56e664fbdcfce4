/*
 * Checks the building blocks without any activity. Each test feeds known input to Proto, E2E,
 * Invite or the message database, asserts exact outputs, and includes inputs that must be refused.
 */
package com.elmelio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs: codec, end-to-end sealing, invite links, the outgoing queue. */
class RulesTest : AppTest() {
    @Test fun protoVarintsRoundTripAndTruncatedInputIsRefused() {
        // The frame starts with op 9, then 300 as a varint. The low seven bits are 0x2C, and with
        // the continuation bit set they become 0xAC. Then 300 shr 7 = 2 gives the second byte.
        val f = Proto.Writer(9).uvarint(300).uvarint(-1).str("привет").frame()
        assertArrayEquals(byteArrayOf(9, 0xAC.toByte(), 2), f.copyOfRange(0, 3))
        val r = Proto.Reader(f)
        assertEquals(300L, r.uvarint())
        // -1 is written as an unsigned 64-bit value and reads back as -1.
        assertEquals(-1L, r.uvarint())
        assertEquals("привет", r.str())
        // Dropping the last byte cuts the string short, which must throw rather than yield a
        // partial value.
        assertThrows(ProtoException::class.java) { Proto.Reader(f.copyOf(f.size - 1)).run { uvarint(); uvarint(); str() } }
        // Even the op byte is missing here, so creating the reader already fails.
        assertThrows(ProtoException::class.java) { Proto.Reader(ByteArray(0)) }
    }

    @Test fun sealedMessageOpensOnlyForTheRecipientFromTheRealSender() {
        val alice = memoryKeys(); val bob = memoryKeys(); val eve = memoryKeys()
        val blob = E2E.sealBytes(alice, E2E.publicKey(bob), "тайна".toByteArray())
        assertEquals("тайна", String(E2E.openBytes(bob, E2E.publicKey(alice), blob)!!))
        // Opening needs the recipient's keys and the real sender's public key. With either one
        // wrong the result is null, not an exception.
        assertNull(E2E.openBytes(eve, E2E.publicKey(alice), blob))
        assertNull(E2E.openBytes(bob, E2E.publicKey(eve), blob))
        // Changing one byte of the sealed blob must make authentication fail.
        blob[40] = (blob[40] + 1).toByte()
        assertNull(E2E.openBytes(bob, E2E.publicKey(alice), blob))
        // The safety code is the same whichever side computes it.
        assertEquals(E2E.safetyCode(E2E.publicKey(alice), E2E.publicKey(bob)), E2E.safetyCode(E2E.publicKey(bob), E2E.publicKey(alice)))
    }

    @Test fun inviteParsesGoodLinksAndRefusesDamagedOnes() {
        val key = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8"
        // Surrounding spaces are trimmed, the missing port defaults to 7777, and the
        // percent-encoded fragment becomes the label.
        val inv = Invite.parse(" fywl://chat.example.org/$key#%D0%94%D0%BE%D0%BC ")!!
        assertEquals("chat.example.org" to 7777, inv.host to inv.port)
        // Key bytes come out in order: the last byte is expected to be 31.
        assertEquals(31, inv.key[31].toInt())
        assertEquals("Дом", inv.label)
        // The scheme is matched without regard to case, and a bare host:port is not a link.
        assertTrue(Invite.looksLikeLink("FYWL://x") && !Invite.looksLikeLink("host:7777"))
        // These are refused in turn: an empty host, a port over 65535, a non-numeric port, a key
        // two characters short, and characters outside base64url.
        for (bad in listOf("fywl://:7777/$key", "fywl://h:99999/$key", "fywl://h:x/$key", "fywl://h/${key.dropLast(2)}", "fywl://h/!!"))
            // The link is used as the assertion message, so a failure names it.
            assertNull(bad, Invite.parse(bad))
    }

    @Test fun serversCopyOfAnOwnMessageCompletesTheOldestPendingOne() {
        val db = Net.db()
        // Two identical messages are queued, and only the first should be matched.
        val first = db.queueOutgoing("ann", "да")
        db.queueOutgoing("ann", "да")
        // A copy marked as own (true) with server id 7 completes the oldest pending message
        // instead of adding a row.
        assertTrue(db.insertIncoming(7, "ann", true, 100, "да", "me"))
        assertEquals(listOf(first to 7L), db.messagesWith("ann").filter { it.state == 1 }.map { it.localId to it.serverId })
        // The same server id again is a duplicate. It returns false, and the count stays at the
        // two queued rows.
        assertEquals(false, db.insertIncoming(7, "ann", true, 100, "да", "me"))
        assertEquals(2, db.messagesWith("ann").size)
    }
}
