/*
 * Exercises SettingsActivity's rows and the flows that leave it: copying the name, showing the
 * code and server key, switching server, logging out, exporting and importing the account, and
 * forcing 2G. settings() returns the Robolectric controller rather than the activity, so tests can
 * recreate, pause and stop it. loggedIn() seeds a login with one message and one group.
 * assertBackAtLogin checks the shared ending of the destructive flows: Prefs logged out, messages
 * wiped, LoginActivity started and this screen finishing.
 */
package com.elmelio

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private fun settings(intent: Intent? = null) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun loggedIn() {
        Prefs.setLogin(app, "ann"); Prefs.setToken(app, "t"); Prefs.setRecoveryCode(app, "FYWL-AAAAA-BBBBB-CCCCC")
        Net.db().insertIncoming(1, "bob", false, 100, "привет", "bob")
        Net.db().saveGroup(3, "Семья", listOf("ann", "bob"))
    }

    private fun assertBackAtLogin(a: Activity) {
        assertFalse(Prefs.isLoggedIn(app))
        assertTrue(Net.db().allMessages().isEmpty())
        val i = started(a)
        assertEquals(LoginActivity::class.java.name, i.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun rowsCopyNameShowCodeAndKeyAndSwitchServerOnlyToAGoodAddress() {
        loggedIn()
        val key = ByteArray(32) { it.toByte() }
        Prefs.setServerKey(app, key)
        val a = settings().get()
        // This is the version name and build number installed for these tests. ChatsTest's update
        // check treats build 11 as current.
        assertEquals("Установлена 2.11 (сборка 11)", a.findViewById<TextView>(R.id.tvVersion).text.toString())
        click(a, R.id.rowName)
        // The name row copies the bare login, without @, to the system clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("ann", clip.getItemAt(0).text.toString())
        click(a, R.id.rowRecovery)
        assertTrue(dialogText().startsWith("FYWL-AAAAA-BBBBB-CCCCC\n"))
        click(a, R.id.rowServer)
        // The server key is shown as standard Base64 on one line, matching NO_WRAP.
        assertTrue(dialogText().contains(Base64.encodeToString(key, Base64.NO_WRAP)))
        click(a, R.id.rowSwitch)
        // An address with no host is refused with a toast before anything changes: the user is
        // still logged in and the one message is still stored.
        answer(":8000")
        assertEquals("Непонятный адрес", ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.isLoggedIn(app))
        assertEquals(1, Net.db().allMessages().size)
        click(a, R.id.rowSwitch)
        // A valid host:port logs out, wipes local data, stores the new host and port, and clears
        // the pinned key.
        answer("example.org:8001")
        assertBackAtLogin(a)
        assertEquals("example.org", Prefs.getHost(app))
        assertEquals(8001, Prefs.getPort(app))
        assertNull(Prefs.getServerKey(app))
    }

    @Test fun logoutFromChatsMenuWipesLocalDataAndReturnsToLogin() {
        loggedIn()
        val chats = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        // Logout from the chats menu goes through SettingsActivity. The intent the chats screen
        // started is used to build it, and it opens by asking for confirmation.
        chats.toolbar.menu.performIdentifierAction(R.id.action_logout, 0)
        val a = settings(started(chats)).get()
        assertEquals("Выйти из аккаунта?", dialogTitle())
        press(AlertDialog.BUTTON_POSITIVE)
        assertBackAtLogin(a)
    }

    @Test fun exportToPasswordFileThenImportWithPreview() {
        loggedIn()
        val file = File(Files.createTempDirectory("backup").toFile(), "ann.fywldata")
        val screen = settings()
        var a = screen.get()
        click(a, R.id.rowExport)
        // Five characters is under the six-character minimum, so a toast rejects the password.
        answer("12345")
        assertEquals("Пароль от 6 символов", ShadowToast.getTextOfLatestToast())
        click(a, R.id.rowExport)
        answer("секрет1")
        // The export asks for a destination through the create-document picker, started for a
        // result.
        val create = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        a = screen.recreate().get() // e.g. rotated while the picker is open
        // The result reaches the recreated activity, so the export must still finish with the
        // password given to the old one.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { dialogTitle() == "Аккаунт выгружен" }
        // Local data is replaced with someone else's, so the import can be seen to overwrite it.
        Net.db().clearAll()
        Net.db().insertIncoming(9, "eve", false, 200, "чужое", "eve")

        // Each import goes through the open-document picker and then the password prompt, in that
        // order.
        fun import(from: File, password: String) {
            click(a, R.id.rowImport)
            val open = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(open, Activity.RESULT_OK, Intent().setData(Uri.fromFile(from)))
            answer(password)
        }
        import(file, "неверный1")
        // A wrong password and a damaged file give the same message.
        until { ShadowToast.getTextOfLatestToast() == "Неверный пароль или файл повреждён" }
        import(File(file.parent, "junk").apply { writeText("not a backup at all, just text here") }, "секрет1")
        // A plain text file is recognised as not being a backup, even with the right password.
        until { ShadowToast.getTextOfLatestToast() == "Это не файл .fywldata" }
        import(file, "секрет1")
        until { dialogTitle() == "Загрузить аккаунт @ann?" }
        // The preview counts what the file holds: the one message and one group from loggedIn().
        assertTrue(dialogText().startsWith("В файле: 1 сообщений, 1 групп."))
        press(AlertDialog.BUTTON_POSITIVE)
        // Confirming finishes this screen and hands the name and recovery code to the login screen
        // as extras. It does not log in.
        until { a.isFinishing }
        val login = started(a)
        assertEquals("ann", login.getStringExtra("prefill_name"))
        assertEquals("FYWL-AAAAA-BBBBB-CCCCC", login.getStringExtra("recovery"))
        // Eve's message is gone; only the exported one remains.
        assertEquals(listOf("привет"), Net.db().allMessages().map { it.text })
        // A group is looked up by # followed by its id.
        assertEquals("Семья", Net.db().group("#3")!!.name)
        assertFalse(Prefs.isLoggedIn(app))
    }

    @Test fun force2gNeedsRootKeeps2gWhileVisibleAndRestoresTwoSecondsAfterLastWindow() {
        // PHONE_SETTINGS names the file holding the network mode that the 2G option reads and
        // writes; the test starts it at mode 9.
        val phone = File(System.getenv("PHONE_SETTINGS"))
        phone.writeText("preferred_network_mode=9\n")
        val first = settings()
        val a = first.get()
        val sw = a.findViewById<MaterialSwitch>(R.id.swForce2g)
        // The switch starts disabled and is enabled only after a check that finishes later, so the
        // test waits for it.
        until { sw.isEnabled }
        click(a, R.id.rowForce2g)
        assertTrue(sw.isChecked && Prefs.getForce2g(app))
        // Turning the option on writes mode 1 into the file.
        until { phone.readText().contains("preferred_network_mode=1") }
        // Stopping the only window starts the restore countdown. One second later a second window
        // opens, inside the two seconds.
        first.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val second = settings()
        // idleFor advances only the main looper's clock, so the sleep gives real time to work
        // running off it. With a window visible, mode 1 must stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Thread.sleep(300)
        assertTrue(phone.readText().contains("preferred_network_mode=1"))
        second.pause().stop()
        // Two seconds after the last window stops, the original mode is written back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { phone.readText().contains("preferred_network_mode=9") }
        click(second.get(), R.id.rowOpenNetwork)
        // The network row opens the system's operator settings screen.
        assertEquals("android.settings.NETWORK_OPERATOR_SETTINGS", started(second.get()).action)
    }
}
