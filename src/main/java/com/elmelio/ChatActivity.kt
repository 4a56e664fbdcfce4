/*
 * Shows one conversation and sends into it, with all storage and network work going through Net.
 * Between onStart and onStop the activity is a Net listener. Any data change, or an incoming
 * message for this peer, calls reload, which reads the rows on Net's pool and hands them to the
 * adapter on the UI thread. Text and photos go to Net.send, which queues them. A photo is first
 * re-encoded as JPEG and passed as Base64 with kind "image". Personal chats get a toolbar item
 * that shows the safety code built from both phones' E2E keys.
 */
package com.elmelio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.ByteArrayOutputStream

/** Один диалог: личный (peer — имя) или группа (peer — «#<id>»). */
class ChatActivity : AppCompatActivity(), Net.Listener {
    /**
     * Key of the chat taken from the "peer" extra; group chats are told apart by Proto.isGroup.
     */
    lateinit var peer: String
    lateinit var toolbar: MaterialToolbar
    lateinit var list: RecyclerView
    lateinit var etMessage: EditText
    val adapter = MsgAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any Net.db() use, so Net has a context even when this is the first screen
        // opened, as from a notification tap.
        Net.init(this)
        setContentView(R.layout.activity_chat)
        // With no extra the activity finishes and returns before any view is wired.
        peer = intent.getStringExtra("peer") ?: run { finish(); return }
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = peer
        toolbar.setNavigationOnClickListener { finish() }
        // Group rows show who wrote them; only personal chats get the safety-code item, since only
        // personal bodies are E2E-sealed.
        if (Proto.isGroup(peer)) adapter.showSenders = true
        else toolbar.menu.add("Код безопасности").setOnMenuItemClickListener { showSafetyCode(); true }
        // Tapping a stuck row flushes every pending message through Net.resend, not just the
        // tapped one.
        adapter.onRetry = { Net.resend() }
        list = findViewById(R.id.rvMessages)
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter
        etMessage = findViewById(R.id.etMessage)
        findViewById<View>(R.id.btnSend).setOnClickListener { sendText() }
        findViewById<View>(R.id.btnPhoto).setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PHOTO)
        }
    }

    override fun onStart() {
        super.onStart()
        Net.addListener(this)
        // Opening the chat clears its unread count, which also removes its notification.
        ConnService.clearUnread(this, peer)
        reload()
    }

    /**
     * Removing the listener stops reloads while hidden; onStart adds it back and reloads to catch
     * what arrived meanwhile.
     */
    override fun onStop() { super.onStop(); Net.removeListener(this) }

    private fun reload() {
        val db = Net.db()
        // The database is read off the main thread; for a group the stored name replaces the raw
        // "#<id>" title once known.
        Net.background {
            val items = db.messagesWith(peer)
            val title = if (Proto.isGroup(peer)) db.group(peer)?.name else null
            runOnUiThread {
                // The query can finish after the user has left, so a finishing activity is not
                // updated.
                if (isFinishing) return@runOnUiThread
                title?.let { toolbar.title = it }
                adapter.submit(items)
                if (items.isNotEmpty()) list.scrollToPosition(items.size - 1)
            }
        }
    }

    fun sendText() {
        val text = etMessage.text.toString().trim()
        // Input is trimmed, so "   " sends nothing and stays in the field.
        if (text.isEmpty()) return
        Net.send(peer, text)
        etMessage.setText("")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing result Uri ends here before the request code is checked.
        val uri = data?.data ?: return
        if (requestCode != REQ_PHOTO || resultCode != RESULT_OK) return
        Net.background {
            // Any read or decode failure becomes null and is reported with a toast.
            val jpeg = try { jpeg(uri) } catch (e: Exception) { null }
            if (jpeg != null) Net.send(peer, Base64.encodeToString(jpeg, Base64.NO_WRAP), "image")
            else runOnUiThread { Toast.makeText(this, "Не удалось открыть фото", Toast.LENGTH_SHORT).show() }
        }
    }

    /** JPEG, halved until it and its second sealed copy fit one channel frame. */
    private fun jpeg(uri: Uri): ByteArray {
        // The !! turn a missing stream or an undecodable image into an exception, which the caller
        // catches.
        var bmp = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
        // Quality stays at 85 and both sides halve each round, e.g. 800×600, then 400×300.
        // maxOf(1, …) keeps a side from reaching 0.
        while (true) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            if (out.size() <= PHOTO_MAX) return out.toByteArray()
            bmp = Bitmap.createScaledBitmap(bmp, maxOf(1, bmp.width / 2), maxOf(1, bmp.height / 2), true)
        }
    }

    fun showSafetyCode() {
        Net.peerKey(peer) { key ->
            if (isFinishing) return@peerKey
            // Our key comes first here; the peer's phone passes the two keys the other way round
            // and gets the same code.
            MaterialAlertDialogBuilder(this)
                .setTitle("Код безопасности")
                .setMessage(
                    if (key == null) "Ключ собеседника недоступен — нужна связь с сервером."
                    else E2E.safetyCode(E2E.publicKey(this), key) + "\n\nСравните с кодом на телефоне " +
                        "@$peer: если совпадает, переписку никто не подменил."
                )
                .setPositiveButton("Ок", null)
                .show()
        }
    }

    // Net.Listener
    override fun onData() { reload() }
    /**
     * Only messages of this chat reload; onData reloads unconditionally.
     */
    override fun onIncoming(msg: Msg) { if (msg.peer == peer) reload() }
    override fun onError(text: String) { Snackbar.make(list, text, Snackbar.LENGTH_LONG).show() }

    companion object {
        private const val REQ_PHOTO = 20
        /**
         * A personal SEND frame carries the photo sealed twice (body and selfBody), so each copy
         * gets half a frame, less 1024 bytes for the other fields and the sealing.
         */
        private const val PHOTO_MAX = SecureChannel.MAX_FRAME / 2 - 1024
    }
}
