/*
 * Shows the signed-in user's list of conversations and lets them open a personal chat or create a
 * group. onCreate initialises Net, wires the toolbar menu, the list and the start button, asks for
 * notification permission and starts ConnService. Between onStart and onStop the activity is
 * registered as a Net.Listener. Data events call reload, which reads conversations and group
 * titles off the UI thread and hands them to ChatsAdapter. State events rewrite the status line,
 * and errors show a snackbar. Both tapping a row and confirming a peer end in openChat, which
 * starts ChatActivity with the peer as an extra.
 */
package com.elmelio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** List of dialogues (p2p + groups). */
class ChatsActivity : AppCompatActivity(), Net.Listener {
    lateinit var toolbar: MaterialToolbar
    lateinit var list: RecyclerView
    lateinit var tvStatus: TextView
    lateinit var emptyBox: View
    /**
     * The adapter is created with the activity, and its click callback hands the row's peer to
     * openChat, so list taps and the new-chat dialog share one route into ChatActivity.
     */
    val adapter = ChatsAdapter { openChat(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Net.init runs before any other Net call here; onStart later relies on Net for
        // addListener, start and db.
        Net.init(this)
        setContentView(R.layout.activity_chats)
        toolbar = findViewById(R.id.toolbar)
        // The subtitle shows the stored login with an @ in front, the same login that askPeer and
        // askGroup exclude as a target.
        toolbar.subtitle = "@" + Prefs.getLogin(this)
        toolbar.inflateMenu(R.menu.chats)
        toolbar.setOnMenuItemClickListener { onMenu(it.itemId) }
        list = findViewById(R.id.rvChats)
        tvStatus = findViewById(R.id.tvStatus)
        emptyBox = findViewById(R.id.emptyBox)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<ExtendedFloatingActionButton>(R.id.btnNewChat).setOnClickListener { askWhatToStart() }
        requestNotificationPermission()
        ConnService.start(this)
    }

    override fun onStart() {
        super.onStart()
        // The listener is added before Net.start() and removed in onStop, so this activity
        // receives Net callbacks only between onStart and onStop.
        Net.addListener(this); Net.start()
        // Reloading on every start picks up conversation changes made while the activity was
        // stopped, for example inside ChatActivity.
        reload()
        // This automatic check omits the third argument, while the menu's update item passes true.
        Updater.checkAndOffer(this, Prefs.getHost(this))
    }

    override fun onStop() { super.onStop(); Net.removeListener(this) }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; the request uses code 1,
        // and this class does not handle the result.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * Returns true for the ids it handles and false otherwise, so the toolbar treats other items
     * as unhandled.
     */
    private fun onMenu(id: Int): Boolean {
        when (id) {
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_recovery -> {
                val code = Prefs.getRecoveryCode(this)
                // An empty stored code means this phone has none; the dialog explains that the
                // code is issued only once, when the account is created.
                if (code.isEmpty())
                    MaterialAlertDialogBuilder(this).setMessage(
                        "Код восстановления не сохранён на этом телефоне — он выдаётся один раз при создании аккаунта."
                    ).setPositiveButton("Ок", null).show()
                else LoginActivity.showRecoveryCode(this, code)
            }
            R.id.action_update -> Updater.checkAndOffer(this, Prefs.getHost(this), true)
            // Logout is delegated to SettingsActivity through the boolean extra "logout" instead
            // of being done here.
            R.id.action_logout -> startActivity(
                Intent(this, SettingsActivity::class.java).putExtra("logout", true))
            else -> return false
        }
        return true
    }

    private fun askWhatToStart() {
        MaterialAlertDialogBuilder(this).setTitle("Начать")
            .setItems(arrayOf("Личный чат", "Группа")) { _, which ->
                if (which == 0) askPeer() else askGroup()
            }.show()
    }

    private fun askGroup() {
        val v = layoutInflater.inflate(R.layout.dialog_group, null)
        val etName = v.findViewById<TextInputEditText>(R.id.etGroupName)
        val etMembers = v.findViewById<TextInputEditText>(R.id.etGroupMembers)
        MaterialAlertDialogBuilder(this).setTitle("Новая группа").setView(v)
            .setPositiveButton("Создать") { _, _ ->
                val name = etName.text.toString().trim()
                // Example: "@Bob, alice\ncarol" splits into "@Bob", "", "alice", "carol", which
                // normalise to "bob", "alice", "carol". Empty entries and the user's own login are
                // dropped, but duplicates are kept.
                val members = etMembers.text.toString().split(",", " ", "\n")
                    .map { it.trim().lowercase().removePrefix("@") }
                    .filter { it.isNotEmpty() && it != Prefs.getLogin(this) }
                // A blank name silently does nothing, while an empty member list is still sent.
                if (name.isNotEmpty()) Net.createGroup(name, members)
            }.setNegativeButton("Отмена", null).show()
    }

    private fun askPeer() {
        val v = layoutInflater.inflate(R.layout.dialog_input, null)
        val til = v.findViewById<TextInputLayout>(R.id.til)
        val input = v.findViewById<TextInputEditText>(R.id.input)
        til.hint = "Имя собеседника"
        til.prefixText = "@"
        MaterialAlertDialogBuilder(this).setTitle("Новый чат").setView(v)
            .setPositiveButton("Открыть") { _, _ ->
                val peer = input.text.toString().trim().lowercase()
                if (peer.isNotEmpty() && peer != Prefs.getLogin(this)) openChat(peer)
            }.setNegativeButton("Отмена", null).show()
    }

    private fun openChat(peer: String) {
        startActivity(Intent(this, ChatActivity::class.java).putExtra("peer", peer))
    }

    private fun reload() {
        // The database handle is obtained on the calling thread before the background block runs.
        val db = Net.db()
        Net.background {
            val items = db.conversations()
            // resolve group names once
            val titles = items.associate { it.peer to (if (Proto.isGroup(it.peer)) db.group(it.peer)?.name else null) }
            runOnUiThread {
                // The activity may finish while the query is running; in that case the views are
                // left untouched.
                if (isFinishing) return@runOnUiThread
                adapter.submit(items, titles)
                emptyBox.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    // Net.Listener
    override fun onData() { reload() }
    override fun onError(text: String) { Snackbar.make(list, text, Snackbar.LENGTH_LONG).show() }
    /**
     * For ONLINE, a non-null detail replaces the default text. For OFFLINE, the detail is appended
     * after a middle dot.
     */
    override fun onState(state: Net.State, detail: String?) {
        tvStatus.text = when (state) {
            Net.State.CONNECTING -> "подключение…"
            Net.State.ONLINE -> detail ?: "на связи"
            Net.State.OFFLINE -> "нет сети" + (if (detail != null) " · $detail" else "")
        }
    }
}
