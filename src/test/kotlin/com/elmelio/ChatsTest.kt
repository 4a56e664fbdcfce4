/*
 * Drives ChatsActivity under Robolectric: each test builds a fresh activity, acts through its
 * button, menu and dialogs, and then either waits with until for the screen to change or reads the
 * intent the activity started. List rows are read back as text joined by " | ", so order and
 * previews are checked as plain strings. The group test needs a logged-in account and a second
 * client (Peer) that receives what the server forwards. The update test writes version.txt into
 * the public folder that the HTTP server serves.
 */
package com.elmelio

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ChatsTest : AppTest() {
    /**
     * setup() runs the activity through create, start and resume, so its views and toolbar menu
     * exist when get() returns.
     */
    private fun chats() = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()

    /** Picks an entry of the "Начать" dialog that the button opens. */
    private fun start(a: ChatsActivity, which: Int) {
        a.findViewById<View>(R.id.btnNewChat).performClick()
        // No row view is passed, so the dialog's click handling has to go by position alone; item
        // 0 is used for a personal chat and item 1 for a group.
        dialog().listView.performItemClick(null, which, which.toLong())
        until { true }
    }

    @Test fun listShowsConversationsAndGroupsNewestFirst() {
        val empty = chats()
        // A fresh install shows the empty placeholder before anything is stored.
        until { empty.emptyBox.visibility == View.VISIBLE }
        val db = Net.db()
        // Times are in seconds. Ann's received message is the oldest (now-200), and bob's photo
        // (now-50) is newer than his text (now-100).
        val now = System.currentTimeMillis() / 1000
        db.insertIncoming(1, "bob", false, now - 100, "старое", "bob")
        db.insertIncoming(2, "bob", false, now - 50, "AAAA", "bob", kind = "image")
        db.insertIncoming(3, "ann", false, now - 200, "привет", "ann")
        db.saveGroup(7, "Семья", listOf("ann", "bob"))
        // This message to ann is only queued, not sent, yet it still moves ann above bob, whose
        // newest message is at now-50.
        db.queueOutgoing("ann", "ещё")
        val a = chats()
        // Three rows: one per person and one for the group, although bob has two messages and ann
        // has one received and one queued.
        until { a.emptyBox.visibility == View.GONE && a.list.adapter!!.itemCount == 3 }
        val rows = rows(a.list)
        // The last column is cut off, so these checks leave it out. Ann's preview is the queued
        // text with a pending mark, not her older received message.
        assertEquals("AN | ann | ⏳ ещё", rows[0].substringBeforeLast(" | "))
        // A group with no messages shows # instead of initials and a placeholder preview, and it
        // still sorts above bob.
        assertEquals("# | Семья | Нет сообщений", rows[1].substringBeforeLast(" | "))
        // Bob's newest message is the image, so his preview is a fixed photo label rather than the
        // older text or the image body.
        assertEquals("BO | bob | \uD83D\uDCF7 Фото", rows[2].substringBeforeLast(" | "))
    }

    @Test fun newPersonalChatOpensTheChatScreen() {
        val a = chats()
        start(a, 0)
        // The name is typed with a capital letter, but the chat opens with it in lowercase.
        answer("Ann")
        val i = started(a)
        assertEquals(ChatActivity::class.java.name, i.component!!.className)
        assertEquals("ann", i.getStringExtra("peer"))
    }

    @Test fun newGroupReachesEveryMemberAndTheListLive() {
        account()
        val peer = Peer()
        val a = chats()
        // Waits for the status line to report the connection before a group is requested.
        until { a.tvStatus.text.toString() == "на связи" }
        start(a, 1)
        dialog().findViewById<TextInputEditText>(R.id.etGroupName)!!.setText("Клуб")
        // The member is typed with an @ and in capitals. The server matches members against
        // account names exactly, so this passes only if the app reduces the entry to the plain
        // lowercase name.
        dialog().findViewById<TextInputEditText>(R.id.etGroupMembers)!!.setText("@${peer.name.uppercase()}")
        press(AlertDialog.BUTTON_POSITIVE)
        // The group frame (op 11) carries the group id before the name, so the id is read and
        // dropped.
        val g = peer.next(11)
        g.uvarint()
        assertEquals("Клуб", g.str())
        // The creator's list gains the group while the activity is open, without rebuilding it.
        until { rows(a.list).any { it.startsWith("# | Клуб | Нет сообщений") } }
        start(a, 1)
        dialog().findViewById<TextInputEditText>(R.id.etGroupName)!!.setText("Пусто")
        // No account has this name, so the server refuses the whole group, and its error text must
        // show somewhere in the window.
        dialog().findViewById<TextInputEditText>(R.id.etGroupMembers)!!.setText("nobody_${peer.name}")
        press(AlertDialog.BUTTON_POSITIVE)
        until { "Такого пользователя нет" in texts(a.window.decorView) }
    }

    @Test fun recoveryCodeFromMenu() {
        val a = chats()
        // The menu action still opens a dialog when no code is saved, showing a notice instead of
        // a code.
        a.toolbar.menu.performIdentifierAction(R.id.action_recovery, 0)
        assertTrue(dialogText().startsWith("Код восстановления не сохранён"))
        Prefs.setRecoveryCode(app, "FYWL-AAAAA-BBBBB-CCCCC")
        a.toolbar.menu.performIdentifierAction(R.id.action_recovery, 0)
        // The code is the first line of the dialog text, and more text follows after the newline.
        assertTrue(dialogText().startsWith("FYWL-AAAAA-BBBBB-CCCCC\n"))
    }

    @Test fun updateCheckFromMenuOffersNewerBuildOrSaysCurrent() {
        val version = File(public, "version.txt")
        // Build 11 is the installed build (SettingsTest checks the version row), so this counts as
        // up to date.
        version.writeText("11 fywl-2.11.apk\n")
        val a = chats()
        a.toolbar.menu.performIdentifierAction(R.id.action_update, 0)
        until { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" }
        // A higher build number makes the check offer an update.
        version.writeText("12 fywl-2.12.apk\n")
        a.toolbar.menu.performIdentifierAction(R.id.action_update, 0)
        until { dialogTitle() == "Доступно обновление" }
        press(AlertDialog.BUTTON_POSITIVE)
        val i = started(a)
        assertEquals(Intent.ACTION_VIEW, i.action)
        // Pressing install opens the apk by URL on the HTTP port, using the file name taken from
        // version.txt.
        assertEquals("http://127.0.0.2:8080/fywl-2.12.apk", i.dataString)
        // With the file gone, the HTTP server answers 404. The check must report this as a
        // failure, not as up to date.
        version.delete()
        a.toolbar.menu.performIdentifierAction(R.id.action_update, 0)
        until { ShadowToast.getTextOfLatestToast() == "Не удалось проверить обновления" }
    }
}
