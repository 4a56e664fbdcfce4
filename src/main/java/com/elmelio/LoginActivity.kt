package com.elmelio

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginActivity : AppCompatActivity(), Net.Listener {

    lateinit var etHost: EditText
    lateinit var etLogin: EditText
    lateinit var btnCreate: Button
    lateinit var btnRecover: Button
    lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Net is initialised before the early exit, so it is ready on both the redirect path and
        // the form path.
        Net.init(this)
        // Returning here skips setContentView, so every lateinit view field stays unset for the
        // life of this instance.
        if (Prefs.isLoggedIn(this)) { openChats(); return }
        setContentView(R.layout.activity_login)

        etHost = findViewById(R.id.etHost)
        etLogin = findViewById(R.id.etLogin)
        btnCreate = findViewById(R.id.btnCreate)
        btnRecover = findViewById(R.id.btnRecover)
        tvStatus = findViewById(R.id.tvStatus)

        // The default port 7777 is shown as a bare host, while any other port is appended, as in
        // "h:8000".
        etHost.setText(
            if (Prefs.getPort(this) == 7777) Prefs.getHost(this)
            else "${Prefs.getHost(this)}:${Prefs.getPort(this)}"
        )
        etLogin.setText(Prefs.getLogin(this))

        btnCreate.setOnClickListener { createAccount() }
        btnRecover.setOnClickListener { askRecoveryCode() }

        // This runs before the prefill block, so a prefill status message replaces the one set by
        // the link.
        handleIntentLink(intent)

        // имя передано вызывающим экраном; если есть код — сразу восстанавливаем
        intent.getStringExtra("prefill_name")?.let { name ->
            etLogin.setText(name)
            val rec = intent.getStringExtra("recovery")
            if (!rec.isNullOrEmpty()) {
                tvStatus.text = "Восстанавливаем @$name по коду из файла…"
                setBusy(true)
                Net.recover(rec)
            } else {
                tvStatus.text = "Переписка загружена. Создайте аккаунт @$name на этом сервере."
            }
        }
    }

    /**
     * The listener is attached only between onStart and onStop, so results that arrive while the
     * screen is hidden are not handled here.
     */
    override fun onStart() { super.onStart(); Net.addListener(this) }
    override fun onStop() { super.onStop(); Net.removeListener(this) }

    /** Читает сервер из поля: host:port или fywl:// ссылка. Ключ привязывается к серверу. */
    fun applyServer(): Boolean {
        // Returning false after fail tells both callers to abort.
        val input = etHost.text.toString().trim()
        if (input.isEmpty()) { fail("Укажите адрес сервера или вставьте ссылку fywl://"); return false }
        if (Invite.looksLikeLink(input)) {
            val inv = Invite.parse(input) ?: run { fail("Ссылка повреждена — скопируйте её целиком"); return false }
            applyInvite(inv)
        } else {
            val parts = input.split(":")
            // "h:8000" gives port 8000, while "h" or "h:abc" both fall back to 7777.
            val h = parts[0]; val p = if (parts.size > 1) parts[1].toIntOrNull() ?: 7777 else 7777
            // The key is cleared only when the address actually changes, so re-entering the
            // address an invite filled in keeps that invite's key.
            if (h != Prefs.getHost(this) || p != Prefs.getPort(this)) {
                Prefs.setServerKey(this, null) // ключ другого сервера теперь не подходит
                Prefs.setHost(this, h); Prefs.setPort(this, p)
            }
        }
        return true
    }

    fun applyInvite(inv: Invite) {
        Prefs.setHost(this, inv.host)
        Prefs.setPort(this, inv.port)
        Prefs.setServerKey(this, inv.key) // ключ прибит к серверу
        // The field shows the address as onCreate does, so the next applyServer reads the same
        // host and port and keeps the key.
        etHost.setText(if (inv.port == 7777) inv.host else "${inv.host}:${inv.port}")
        tvStatus.text = "Сервер: ${inv.host}:${inv.port}"
    }

    fun handleIntentLink(intent: Intent?) {
        // An intent without data is ignored without any message.
        val data = intent?.dataString ?: return
        val inv = Invite.parse(data) ?: run { tvStatus.text = "Ссылка повреждена"; return }
        applyInvite(inv)
        tvStatus.text = "Сервер ${inv.host}:${inv.port} добавлен — придумайте имя"
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // поля не заданы, если onCreate сразу перешёл к чатам
        if (::etHost.isInitialized) handleIntentLink(intent)
    }

    fun createAccount() {
        if (!applyServer()) return
        // The name is trimmed and lowercased, and only the minimum length is checked here, so "Ab"
        // is rejected.
        val login = etLogin.text.toString().trim().lowercase()
        if (login.length < 3) { fail("Имя: 3-20 символов, a-z, 0-9, _"); return }
        setBusy(true)
        tvStatus.text = "Создаём аккаунт…"
        // The outcome arrives later through onAuthResult or onRecoveryCode.
        Net.register(login)
    }

    fun askRecoveryCode() {
        if (!applyServer()) return
        val input = layoutInflater.inflate(R.layout.dialog_input, null)
        input.findViewById<TextInputLayout>(R.id.til).hint = "FYWL-XXXXX-XXXXX-…"
        val et = input.findViewById<TextInputEditText>(R.id.input)
        MaterialAlertDialogBuilder(this)
            .setTitle("Перенос аккаунта")
            .setMessage(
                "Введите код восстановления со старого телефона. " +
                "После переноса старый телефон потеряет доступ, а код сменится на новый."
            )
            .setView(input)
            .setPositiveButton("Перенести") { _, _ ->
                val code = et.text.toString().trim()
                // An empty code just closes the dialog, leaving the buttons enabled and the status
                // unchanged.
                if (code.isEmpty()) return@setPositiveButton
                setBusy(true)
                tvStatus.text = "Переносим аккаунт…"
                Net.recover(code)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * This shows the message and ends the busy state, so the user can retry.
     */
    fun fail(msg: String) { tvStatus.text = msg; setBusy(false) }

    fun setBusy(busy: Boolean) {
        btnCreate.isEnabled = !busy
        btnRecover.isEnabled = !busy
        findViewById<View>(R.id.progress).visibility = if (busy) View.VISIBLE else View.GONE
    }

    override fun onState(state: Net.State, detail: String?) {
        // tvStatus is unset when onCreate went straight to the chats.
        if (!::tvStatus.isInitialized) return
        // Only OFFLINE with a detail message is shown, and every other state is ignored.
        if (state == Net.State.OFFLINE && detail != null) fail(detail)
    }

    override fun onAuthResult(ok: Boolean, error: String?) {
        if (ok) openChats() else fail(error ?: "Не удалось войти")
    }

    override fun onRecoveryCode(code: String) {
        // Chats open only after the user confirms the code dialog, not as soon as the code
        // arrives.
        showRecoveryCode(this, code) { openChats() }
    }

    fun openChats() {
        // The connection service starts before the chat screen, and finish removes login from the
        // back stack.
        ConnService.start(this)
        startActivity(Intent(this, ChatsActivity::class.java))
        finish()
    }

    companion object {
        /** Диалог показа recovery-кода. */
        fun showRecoveryCode(ctx: Context, code: String, onDone: (() -> Unit)? = null) {
            // setCancelable(false) means only the buttons close the dialog, and only the positive
            // button runs onDone.
            MaterialAlertDialogBuilder(ctx)
                .setTitle("Код восстановления")
                .setMessage(
                    "$code\n\n" +
                    "Это единственный способ перенести аккаунт на другой телефон. " +
                    "Запишите его. Если потеряете телефон и код — аккаунт не вернуть.\n\n" +
                    "Код можно посмотреть позже в меню списка чатов."
                )
                .setCancelable(false)
                .setPositiveButton("Скопировал(а)") { _, _ -> onDone?.invoke() }
                .setNeutralButton("Копировать") { _, _ ->
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("FYWL", code))
                    // Any button press closes the dialog, so it is reopened with the same onDone
                    // and the user still has to confirm.
                    showRecoveryCode(ctx, code, onDone) // переоткрыть после копирования
                }
                .show()
        }
    }
}
