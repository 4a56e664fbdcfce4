/*
 * Robolectric tests that drive ChatActivity and Net against the in-JVM server, with a Peer acting
 * as the other phone. Each test registers this phone with account(), usually waits for ONLINE,
 * then acts through the activity or Net. It then polls with until for database rows, rendered rows
 * or the peer's frames. Personal messages reaching the peer are checked by opening them with the
 * peer's own E2E keys.
 */
package com.elmelio

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    /**
     * setup runs onCreate, onStart and onResume, so the first reload is already under way.
     */
    private fun chat(peer: String) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("peer", peer)).setup().get()

    private fun online() {
        var on = false
        // addListener posts the current state at once, so a phone already online passes on the
        // first idle.
        Net.addListener(object : Net.Listener {
            override fun onState(state: Net.State, detail: String?) { on = state == Net.State.ONLINE }
        })
        until { on }
    }

    /** Opens the text of the next personal message that [peer] receives. */
    private fun received(peer: Peer): String {
        val r = peer.next(10)
        // Skips id, reads from, then skips to, ts, kind and enc in MSG field order. The body is
        // opened with the sender's key fetched from the server.
        r.uvarint(); val from = r.str(); r.str(); r.uvarint(); r.str(); r.byte()
        return String(E2E.openBytes(peer.keys, peer.key(from), r.bytes())!!)
    }

    @Test fun sendsTextAndPhotoAndShowsTheDecryptedReply() {
        val me = account()
        val peer = Peer()
        val a = chat(peer.name)
        // This blank message must not be queued: the wait below expects exactly two sent rows, the
        // text and the photo.
        a.etMessage.setText("   ")
        a.sendText()
        a.etMessage.setText("привет")
        a.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("", a.etMessage.text.toString())
        a.findViewById<View>(R.id.btnPhoto).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        val file = File(Files.createTempDirectory("pic").toFile(), "pic.png")
        // The 800×600 picture goes through the real pick result. Base64 length ×3/4 approximates
        // the stored byte count checked below.
        file.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { Net.db().messagesWith(peer.name).count { it.state == 1 } == 2 }
        assertEquals("привет", received(peer))
        val photo = Net.db().messagesWith(peer.name)[1]
        assertEquals("image", photo.kind)
        assertTrue(photo.text.length * 3 / 4 <= SecureChannel.MAX_FRAME / 2)
        peer.send(me, "ответ")
        // Three rows: the text under the "сегодня" header, the photo with only time and tick, and
        // the reply without a tick.
        until { rows(a.list).size == 3 }
        val rows = rows(a.list)
        assertTrue(rows[0], rows[0].matches(Regex("сегодня \\| привет \\| \\d\\d:\\d\\d · ✓")))
        assertTrue(rows[1], rows[1].matches(Regex("\\d\\d:\\d\\d · ✓")))
        assertTrue(rows[2], rows[2].matches(Regex("ответ \\| \\d\\d:\\d\\d")))
    }

    @Test fun stuckMessageIsSentAgainOnTap() {
        account()
        val peer = Peer()
        online()
        Net.send(peer.name, "первое")
        until { Net.db().messagesWith(peer.name).singleOrNull()?.state == 1 }
        // Adds a row that pendingOutgoing lists as unsent; the activity shows it as stuck and the
        // tap below resends it.
        Net.db().insertRestored(0, peer.name, true, System.currentTimeMillis() / 1000 - 120, "застряло", "", true, true, "text")
        val a = chat(peer.name)
        until { rows(a.list).size == 2 && rows(a.list)[1].endsWith("не отправлено, нажмите") }
        a.list.getChildAt(1).performClick()
        until { Net.db().pendingOutgoing().isEmpty() }
        assertEquals("первое", received(peer))
        // The peer receives the two messages in the order they were queued.
        assertEquals("застряло", received(peer))
    }

    @Test fun sendingToANameWithNoAccountShowsTheRefusal() {
        account()
        online()
        // The server refuses a SEND to an unknown login. flush reports the refusal through
        // onError, and the snackbar text is searched in the window.
        val a = chat("nobody_${unique()}")
        a.etMessage.setText("эй")
        a.findViewById<View>(R.id.btnSend).performClick()
        until { "Такого пользователя нет" in texts(a.window.decorView) }
    }

    @Test fun safetyCodeEqualsTheOneOnThePeersPhone() {
        account()
        val peer = Peer()
        online()
        val a = chat(peer.name)
        // Item 0 is the safety-code item, which only personal chats have.
        a.toolbar.menu.performIdentifierAction(a.toolbar.menu.getItem(0).itemId, 0)
        until { dialogTitle() == "Код безопасности" }
        // The peer computes with the keys swapped and must get the same code.
        assertTrue(dialogText().startsWith(E2E.safetyCode(E2E.publicKey(peer.keys), E2E.publicKey(app)) + "\n"))
    }

    @Test fun groupChatShowsTheSendersNames() {
        account()
        val peer = Peer()
        online()
        Net.createGroup("Клуб", listOf(peer.name))
        // The GROUP frame's first field is the group id, used as "#<id>".
        val id = peer.next(11).uvarint()
        peer.send("#$id", "всем")
        val a = chat("#$id")
        // The title switches from "#<id>" to the stored name on reload.
        until { a.toolbar.title == "Клуб" && rows(a.list).size == 1 }
        assertTrue(rows(a.list)[0].startsWith("сегодня | ${peer.name} | всем | "))
    }

    @Test fun offlineMessagesAreSentOnceAndInOrderAfterReconnecting() {
        account()
        val peer = Peer()
        online()
        // With the server down both messages stay queued until the reconnect loop gets through.
        server.stop()
        Net.send(peer.name, "раз")
        Net.send(peer.name, "два")
        until { Net.db().pendingOutgoing().size == 2 }
        server.start()
        until { Net.db().pendingOutgoing().isEmpty() }
        // The peer's old connection died with the server; 3 means its new login was accepted.
        assertEquals(3, peer.login())
        peer.sync()
        assertEquals("раз", received(peer))
        assertEquals("два", received(peer))
        // Resetting lastMsgId to 0 makes the next SYNC send the two messages back with their ids.
        // The list must still hold them once, in order.
        Net.stop(); Prefs.setLastMsgId(app, 0); Net.start()
        online()
        until { Prefs.getLastMsgId(app) > 0 }
        assertEquals(listOf("раз", "два"), Net.db().messagesWith(peer.name).map { it.text })
    }

    @Test fun notificationPerChatWithUnreadCountWhileNoWindowIsVisible() {
        val me = account()
        val peer = Peer()
        Robolectric.buildService(ConnService::class.java).create()
        online()
        peer.send(me, "раз")
        peer.send(me, "два")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Notifications are keyed by the peer name's hashCode, and number counts unread messages.
        // foreground is false, so ConnService posts them.
        until { nm.getNotification(peer.name.hashCode())?.number == 2 }
        val n = nm.getNotification(peer.name.hashCode())
        assertEquals(peer.name, n.extras.getString("android.title"))
        assertEquals("два", n.extras.getCharSequence("android.text").toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(peer.name, tap.getStringExtra("peer"))
        // Opening the chat from the notification's own intent clears it via onStart.
        Robolectric.buildActivity(ChatActivity::class.java, tap).setup()
        assertNull(nm.getNotification(peer.name.hashCode()))
    }
}
