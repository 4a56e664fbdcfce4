package com.elmelio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.Server

/** The app under Robolectric against the server stand-in, which runs in this JVM. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before fun pointAtServer() {
        Prefs.setHost(app, server.host)
        Prefs.setPort(app, server.port)
        // No test inherits a visible window from an earlier one.
        Net.foreground = false
    }

    /**
     * Each test starts from a stopped connection.
     */
    @After fun stopNet() = Net.stop()

    /** Runs the main looper until [cond] holds; the app's network and disk work runs on its own threads. */
    fun until(cond: () -> Boolean) {
        // Any wait fails after 15 seconds.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs the callbacks Net posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    /** Registers this phone as a new account and starts its connection. */
    fun account(): String {
        val name = unique()
        Net.register(name)
        // register() does not start the loop, so start() follows once the login is stored.
        until { Prefs.isLoggedIn(app) }
        Net.start()
        return name
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogText() = dialog().findViewById<TextView>(android.R.id.message)?.text.toString()
    /**
     * null unless the latest dialog is an AlertDialog still showing.
     */
    fun dialogTitle(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    /** Types into the dialog's input field and presses its positive button. */
    fun answer(text: String) {
        dialog().findViewById<TextInputEditText>(R.id.input)!!.setText(text)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    fun press(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of each visible row of [rv], joined by " | ". */
    fun rows(rv: RecyclerView): List<String> {
        // A fixed 1080×5000 size makes the RecyclerView lay out its rows; rows below 5000 px are
        // not counted.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" | ") }
    }

    fun texts(v: View): List<String> = when {
        // Hidden views add no text.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun started(a: Activity) = shadowOf(a).nextStartedActivity

    /** A second phone that speaks the ops of Net.kt itself, with keys of its own. */
    class Peer {
        val name = unique()
        val keys = memoryKeys()
        /**
         * Identity key on secp256r1; call() signs nonces with it using SHA256withECDSA.
         */
        private val id = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private lateinit var ch: SecureChannel
        private val skipped = ArrayList<Proto.Reader>()
        val token: String
        val code: String

        init {
            // Op 4 is REGISTER, sent over a new connection with its CHALLENGE nonce; login() then
            // opens another connection for the session.
            val r = call(Proto.Writer(4).str(name).bytes(id.public.encoded).bytes(E2E.publicKey(keys)), open())
            // ACCOUNT: the login is skipped, then the token and the recovery code.
            r.str(); token = r.str(); code = r.str()
            login()
        }

        private fun open(): ByteArray {
            ch = SecureChannel.connect(server.host, server.port, null, 5000)
            // Frames kept from an older connection are dropped.
            skipped.clear()
            // The first frame is CHALLENGE; its nonce is returned.
            return Proto.Reader(ch.readFrame()).bytes()
        }

        private fun call(w: Proto.Writer, nonce: ByteArray? = null): Proto.Reader {
            if (nonce != null) w.bytes(Signature.getInstance("SHA256withECDSA").run { initSign(id.private); update(nonce); sign() })
            ch.writeFrame(w.frame())
            // The answers to requests: OK, ACCOUNT, SENT, KEY_IS or ERR.
            return next(3, 5, 12, 15, 127)
        }

        /** A new session; the answer's op: 3 accepted, 127 refused. */
        fun login(): Int = call(Proto.Writer(2).str(name).str(token), open()).op

        /** The next frame with one of [ops]; the others are kept for later calls. */
        fun next(vararg ops: Int): Proto.Reader {
            // Kept frames are handed out first, oldest first.
            skipped.firstOrNull { it.op in ops }?.let { skipped.remove(it); return it }
            while (true) Proto.Reader(ch.readFrame()).let { if (it.op in ops) return it else skipped += it }
        }

        fun key(login: String): ByteArray = call(Proto.Writer(14).str(login)).run { str(); bytes() }

        fun send(to: String, text: String) {
            // Group bodies go plain; personal ones are sealed for the recipient only, with an
            // empty selfBody.
            val body = if (to.startsWith("#")) text.toByteArray() else E2E.sealBytes(keys, key(to), text.toByteArray())
            call(Proto.Writer(9).str(to).str("text").byte(if (to.startsWith("#")) 0 else 1).bytes(body).bytes(ByteArray(0)))
        }

        /**
         * Asks for all messages from id 0.
         */
        fun sync() = ch.writeFrame(Proto.Writer(7).uvarint(0).frame())
    }

    companion object {
        val public = Files.createTempDirectory("public").toFile()
        val server = Server("127.0.0.2", freePort(), Files.createTempDirectory("data").toFile(), public).start()
        private var count = 0
        /**
         * Time plus a counter keeps names apart across tests and runs.
         */
        fun unique() = "u${System.currentTimeMillis() % 100_000_000}_${count++}"
        fun freePort() = ServerSocket(0).use { it.localPort }

        /** E2E keys of a phone other than this one. */
        fun memoryKeys() = object : E2E.KeyStore {
            val m = HashMap<String, String>()
            override fun get(key: String) = m[key]
            override fun put(key: String, value: String) { m[key] = value }
        }
    }
}
