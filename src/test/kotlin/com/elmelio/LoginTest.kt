/*
 * Covers LoginActivity's entry paths: launcher routing, account creation, invite links, server key
 * pinning and account recovery. Each test builds the activity with an optional intent, fills
 * etHost and etLogin, and clicks a button. It then reads tvStatus for the error text, or goes
 * through confirmCode, which requires the recovery code dialog and a started ChatsActivity.
 * Results are checked in Prefs, where the login, host, port, code and pinned server key end up.
 */
package com.elmelio

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * A null intent leaves Robolectric to build a default intent for the activity.
     */
    private fun login(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /** Confirms the recovery code dialog and checks that the chats open. */
    private fun confirmCode(a: LoginActivity) {
        until { dialogTitle() == "Код восстановления" }
        // The code is already in Prefs when the dialog appears, and the dialog must show that same
        // code as its first line.
        assertTrue(dialogText().startsWith(Prefs.getRecoveryCode(app) + "\n"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(ChatsActivity::class.java.name, started(a).component!!.className)
    }

    @Test fun launcherOpensLoginForNewUserAndChatsForLoggedIn() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        // With nothing in Prefs, the login screen stays open.
        assertFalse(login(launch).isFinishing)
        Prefs.setLogin(app, "ann"); Prefs.setToken(app, "t")
        // A stored login and token are enough to skip the login screen: it finishes at once, opens
        // the chats and starts ConnService.
        val a = login(launch)
        assertTrue(a.isFinishing)
        assertEquals(ChatsActivity::class.java.name, started(a).component!!.className)
        assertEquals(ConnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun createsAccountThenShowsCodeThenChats() {
        val a = login()
        val name = unique()
        // The name is typed in capitals and is expected back in Prefs in lowercase.
        a.etLogin.setText(name.uppercase())
        a.btnCreate.performClick()
        confirmCode(a)
        assertEquals(name, Prefs.getLogin(app))
        // Creating an account pins the key the server presented for this connection.
        assertArrayEquals(server.publicKey, Prefs.getServerKey(app))
    }

    @Test fun reportsEmptyServerShortNameTakenNameAndUnreachableServer() {
        val a = login()
        // The empty-host and name-length errors appear right after the click, with no until, so
        // both are checked before any network call.
        a.etHost.setText("")
        a.btnCreate.performClick()
        assertEquals("Укажите адрес сервера или вставьте ссылку fywl://", a.tvStatus.text.toString())
        a.etHost.setText("${server.host}:${server.port}")
        // Two characters is below the 3 to 20 length rule.
        a.etLogin.setText("ab")
        a.btnCreate.performClick()
        assertEquals("Имя: 3-20 символов, a-z, 0-9, _", a.tvStatus.text.toString())
        // Peer() has already registered this name. The server answers "name taken", and the create
        // button must be usable again afterwards.
        a.etLogin.setText(Peer().name)
        a.btnCreate.performClick()
        until { a.tvStatus.text.toString() == "Это имя уже занято" }
        assertTrue(a.btnCreate.isEnabled)
        // The test expects nothing to listen on this port, so the connection fails and no login is
        // saved.
        a.etHost.setText("${server.host}:${freePort()}")
        a.etLogin.setText(unique())
        a.btnCreate.performClick()
        until { a.tvStatus.text.toString() == "сервер недоступен" }
        assertFalse(Prefs.isLoggedIn(app))
    }

    @Test fun inviteLinkFromOutsidePinsTheServerAndADamagedOneIsReported() {
        // A stale port that the invite link must overwrite.
        Prefs.setPort(app, 7777)
        // The fragment after # is the link's label. The link is applied when the activity is
        // created, before anything is typed.
        val a = login(Intent(Intent.ACTION_VIEW, Uri.parse(server.link + "#Дом")))
        assertEquals(server.port, Prefs.getPort(app))
        // The key is pinned from the link itself, before any connection is made.
        assertArrayEquals(server.publicKey, Prefs.getServerKey(app))
        a.etLogin.setText(unique())
        a.btnCreate.performClick()
        confirmCode(a)
        // Account creation keeps the same pinned key.
        assertArrayEquals(server.publicKey, Prefs.getServerKey(app))
        Prefs.logout(app)
        // Cutting three characters off the end shortens the key part of the link, and the screen
        // reports the link as damaged.
        val b = login(Intent(Intent.ACTION_VIEW, Uri.parse(server.link.dropLast(3))))
        assertEquals("Ссылка повреждена", b.tvStatus.text.toString())
    }

    @Test fun linkPastedInServerFieldIsUsedByAccountCreation() {
        // A saved host and port that the pasted link must replace.
        Prefs.setHost(app, "localhost"); Prefs.setPort(app, 7777)
        val a = login()
        a.etHost.setText(server.link)
        a.etLogin.setText(unique())
        a.btnCreate.performClick()
        confirmCode(a)
        // The host and port come from the link, not from the earlier Prefs.
        assertEquals("127.0.0.2", Prefs.getHost(app))
        assertEquals(server.port, Prefs.getPort(app))
    }

    @Test fun serverShowingAnotherKeyThanThePinnedOneIsRefused() {
        // 32 bytes that differ from the server's own key, so the key the server presents does not
        // match the pinned one.
        Prefs.setServerKey(app, ByteArray(32) { 7 })
        val a = login()
        a.etLogin.setText(unique())
        a.btnCreate.performClick()
        until { a.tvStatus.text.toString() == "Ключ сервера изменился — соединение отклонено" }
        // A refused key leaves the user logged out.
        assertFalse(Prefs.isLoggedIn(app))
    }

    @Test fun movesAccountWithRecoveryCodeAndTheOldSessionStops() {
        // Old is another client, already logged into the account that will be moved.
        val old = Peer()
        val a = login()
        a.btnRecover.performClick()
        // No account has this code, so the server answers with error 12 and nothing is stored.
        answer("FYWL-WRONG")
        until { a.tvStatus.text.toString() == "Код восстановления не подошёл" }
        // getLogin gives an empty string when unset; ifEmpty turns it into null so assertNull can
        // check it.
        assertNull(Prefs.getLogin(app).ifEmpty { null })
        a.btnRecover.performClick()
        answer(old.code)
        confirmCode(a)
        assertEquals(old.name, Prefs.getLogin(app))
        // Recovery issues a fresh code, so the code that was just used no longer matches.
        assertNotEquals(old.code, Prefs.getRecoveryCode(app))
        // The old client's token was replaced. Its next login is expected to get 127, the op the
        // server uses for error frames.
        assertEquals(127, old.login())
    }
}
