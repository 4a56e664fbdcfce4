/*
 * Hosts the settings screen: it shows account and server details and handles copying, account
 * export and import, switching servers, the root-only 2G toggle, update checks and logout. Export
 * asks for a password first and keeps it in pendingPassword while the system file picker is open,
 * then reads it back in onActivityResult. Import runs the other way: picker, then password, then a
 * background peek of the file, a confirmation dialog, and finally the restore. Logout, server
 * switching and import all end the same way: local account state is cleared, networking stops and
 * a fresh login task replaces this one.
 */
package com.elmelio

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    // Пароль из диалога лежит здесь, пока идёт выбор файла в системном пикере.
    private var pendingPassword: String? = null

    /**
     * Net.init runs before anything else so that later Net.db, Net.background and Net.stop calls
     * have their shared state ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Net.init(this)
        setContentView(R.layout.activity_settings)
        // Пароль переживает пересоздание экрана (поворот), пока открыт пикер.
        pendingPassword = savedInstanceState?.getString("pendingPassword")

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<TextView>(R.id.tvName).text = "@" + Prefs.getLogin(this)
        // The server row shows host and port joined by a colon, the same form that applyServerText
        // accepts when typed by hand.
        findViewById<TextView>(R.id.tvServer).text = Prefs.getHost(this) + ":" + Prefs.getPort(this)
        findViewById<TextView>(R.id.tvVersion).text =
            "Установлена 2.11 (сборка 11)"
        // The text depends only on Identity.isHardwareBacked. The dialog opened from rowKeyInfo
        // explains the same key in general terms.
        findViewById<TextView>(R.id.tvKeyInfo).text =
            if (Identity.isHardwareBacked()) "В защищённом хранилище телефона"
            else "Программный ключ (телефон без аппаратного хранилища)"

        findViewById<View>(R.id.rowName).setOnClickListener {
            copy("Имя", Prefs.getLogin(this))
        }

        findViewById<View>(R.id.rowRecovery).setOnClickListener { showRecovery() }
        findViewById<View>(R.id.rowServer).setOnClickListener { showServerKey() }
        findViewById<View>(R.id.rowSwitch).setOnClickListener { switchServer() }
        findViewById<View>(R.id.rowOwnServer).setOnClickListener { showOwnServerHowTo() }

        findViewById<View>(R.id.rowExport).setOnClickListener { startExport() }
        findViewById<View>(R.id.rowImport).setOnClickListener { startImport() }

        // Если экран настроек сети не нашёлся — сообщаем об этом.
        findViewById<View>(R.id.rowOpenNetwork).setOnClickListener {
            if (!NetworkMode.openNetworkSettings(this))
                toast("Не нашёл экран настроек сети на этой прошивке")
        }
        // The 2G row needs an async root check, so its setup lives in a separate method and does
        // not hold up the rest of onCreate.
        setUpForce2g()
        findViewById<View>(R.id.rowUpdate).setOnClickListener {
            // The third argument is passed as true from this explicit tap; what it changes inside
            // Updater is not visible here.
            Updater.checkAndOffer(this, Prefs.getHost(this), true)
        }
        findViewById<View>(R.id.rowKeyInfo).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle("Ключ этого телефона")
                .setMessage(
                    "Аккаунт — это пара ключей, созданная внутри телефона. Приватный ключ не покидает " +
                        "устройство и не хранится ни на сервере, ни в файлах приложения.\n\n" +
                        "Поэтому перенести аккаунт можно только кодом восстановления, а удаление " +
                        "приложения стирает ключ."
                )
                .setPositiveButton("Понятно", null)
                .show()
        }
        findViewById<View>(R.id.rowLogout).setOnClickListener { confirmLogout() }

        // По extra «logout» сразу спрашиваем о выходе.
        if (intent.getBooleanExtra("logout", false)) confirmLogout()
    }

    // Переключение на 2G работает только с root; без него переключатель недоступен.
    fun setUpForce2g() {
        // The switch starts disabled and shows the saved preference, so until checkRootAsync
        // answers, the row only explains why it cannot be changed.
        val row = findViewById<View>(R.id.rowForce2g)
        val sw = findViewById<MaterialSwitch>(R.id.swForce2g)
        val hint = findViewById<TextView>(R.id.tvForce2g)
        sw.isChecked = Prefs.getForce2g(this)
        hint.text = "Проверяю root…"
        sw.isEnabled = false
        NetworkMode.checkRootAsync { yes ->
            sw.isEnabled = yes
            hint.text = if (yes) "2G при открытии, прежняя сеть при сворачивании"
                else "Недоступно: Android разрешает менять сеть только с root"
            // A saved "on" value without root would be misleading, so it is turned off both in
            // Prefs and on screen. This only happens when root is missing.
            if (!yes && Prefs.getForce2g(this)) {
                Prefs.setForce2g(this, false)
                sw.isChecked = false
            }
        }
        // The row, not the switch, handles the tap: it flips the switch by hand, saves the new
        // value and then either applies GSM-only now or restores the earlier network.
        row.setOnClickListener {
            if (!sw.isEnabled) {
                MaterialAlertDialogBuilder(this).setTitle("Почему нельзя")
                    .setMessage("Переключение сети закрыто разрешением MODIFY_PHONE_STATE — его " +
                        "выдают только прошивке и приложению оператора. Без root остаётся ручной путь: " +
                        "«Переключить телефон на 2G» открывает нужный экран настроек.")
                    .setPositiveButton("Понятно", null).show()
                return@setOnClickListener
            }
            val on = !sw.isChecked
            sw.isChecked = on
            Prefs.setForce2g(this, on)
            if (on) {
                NetworkMode.applyGsmOnly(this)
                toast("2G включится при открытии приложения")
            } else {
                NetworkMode.restore(this)
            }
        }
    }

    // ── Перенос аккаунта ──────────────────────────────────────────────────────

    fun startExport() {
        // The password is collected before the picker opens, because the picker result comes back
        // later in onActivityResult.
        askPassword(
            "Выгрузить аккаунт",
            "Файл содержит переписку и код восстановления, поэтому шифруется паролем. " +
                "Забудете пароль — файл бесполезен.",
            "Далее"
        ) { password ->
            pendingPassword = password
            val i = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // A generic binary MIME type plus a title of login + ".fywldata" suggests the file
                // name to the picker. The user can still rename the file there.
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_TITLE, "${Prefs.getLogin(this@SettingsActivity)}.fywldata")
            }
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(i, REQ_EXPORT)
            } catch (e: Exception) {
                toast("Не нашёл файловый менеджер")
            }
        }
    }

    fun startImport() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type is allowed, so a file whose extension was lost or changed can still be
            // picked. Backup.peek and the password decide whether it is valid.
            type = "*/*"
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(i, REQ_IMPORT)
        } catch (e: Exception) {
            toast("Не нашёл файловый менеджер")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This pairs with the restore in onCreate, so a password entered before the picker still
        // reaches onActivityResult after a rotation.
        outState.putString("pendingPassword", pendingPassword)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is ignored when there is no Uri or the user cancelled. Both checks run before
        // the request code is looked at.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_EXPORT -> {
                // The password is read and cleared at once, so a later export must ask for a new
                // one and the value does not stay in memory.
                val password = pendingPassword ?: return
                pendingPassword = null
                Net.background {
                    // Writing runs off the UI thread. A null err means success. A missing stream
                    // from openOutputStream throws at !!, is caught here, and its message, or the
                    // fallback text, is shown.
                    val err = try {
                        contentResolver.openOutputStream(uri)!!.use { Backup.export(this, it, password) }
                        null
                    } catch (e: Exception) {
                        e.message ?: "ошибка записи"
                    }
                    runOnUiThread {
                        if (err == null) {
                            MaterialAlertDialogBuilder(this)
                                .setTitle("Аккаунт выгружен")
                                .setMessage("Перенесите файл на другой телефон или сохраните как " +
                                    "резервную копию. Для восстановления понадобится тот же пароль.")
                                .setPositiveButton("Ок", null).show()
                        } else {
                            toast("Не удалось выгрузить: $err")
                        }
                    }
                }
            }
            REQ_IMPORT -> {
                // For import the order is reversed from export: the file is chosen first, and the
                // password is asked only after a Uri exists.
                askPassword(
                    "Загрузить аккаунт",
                    "Введите пароль, которым файл был зашифрован.",
                    "Открыть"
                ) { password ->
                    importFrom(uri, password)
                }
            }
        }
    }

    // Сначала только читаем файл и показываем, что за аккаунт; restore() — лишь после подтверждения.
    fun importFrom(uri: Uri, password: String) {
        Net.background {
            try {
                // peek returns a summary and the parsed JSON root. These are destructured here so
                // the confirm dialog can show counts and applyImport can reuse the root without
                // reading the file again.
                val (s, root) = contentResolver.openInputStream(uri)!!.use {
                    Backup.peek(it, password)
                }
                runOnUiThread {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Загрузить аккаунт @${s.login}?")
                        .setMessage(
                            "В файле: ${s.messages} сообщений, ${s.groups} групп.\n\n" +
                            "Переписка на этом телефоне будет заменена. На сервере ${Prefs.getHost(this)} " +
                            "аккаунт будет создан заново — имя @${s.login} должно быть свободно, " +
                            "иначе вход не пройдёт."
                        )
                        .setPositiveButton("Загрузить") { _, _ -> applyImport(root, s) }
                        .setNegativeButton("Отмена", null).show()
                }
            } catch (e: Exception) {
                // A wrong password, a damaged file and a read failure all land here. The exception
                // message is shown when present, otherwise a generic text.
                runOnUiThread { toast(e.message ?: "Не удалось прочитать файл") }
            }
        }
    }

    fun applyImport(root: JSONObject, s: Backup.Summary) {
        Net.background {
            // The restore runs in the background. Only after it returns does the UI thread stop
            // networking and log out.
            Backup.restore(this, root)
            runOnUiThread {
                Net.stop()
                ConnService.stop(this)
                // Код восстановления берём из файла до выхода, чтобы передать его на экран входа.
                val code = Backup.recoveryFor(root, Prefs.getHost(this))
                // logout runs after recoveryFor has read the code from root and the current host.
                // The code and login are then passed to LoginActivity as extras.
                Prefs.logout(this)
                startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra("prefill_name", s.login)
                    .putExtra("recovery", code)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
    }

    fun askPassword(title: String, message: String, ok: String, onOk: (String) -> Unit) {
        val v = layoutInflater.inflate(R.layout.dialog_input, null)
        v.findViewById<TextInputLayout>(R.id.til).hint = "Пароль для файла"
        val input = v.findViewById<TextInputEditText>(R.id.input)
        // A text class with the password variation masks the input. The dialog itself does no
        // check beyond length.
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        MaterialAlertDialogBuilder(this)
            .setTitle(title).setMessage(message).setView(v)
            .setPositiveButton(ok) { _, _ ->
                val p = input.text.toString()
                // Passwords shorter than six characters are rejected with a toast and onOk is not
                // called. For example, "abc12" (5) is refused and "abc123" (6) is accepted.
                if (p.length < 6) { toast("Пароль от 6 символов"); return@setPositiveButton }
                onOk(p)
            }
            .setNegativeButton("Отмена", null).show()
    }

    fun showRecovery() {
        val code = Prefs.getRecoveryCode(this)
        // An empty string means no code is stored locally. Otherwise the display is handed to
        // LoginActivity.showRecoveryCode.
        if (code.isEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setMessage("Код восстановления не сохранён на этом телефоне — он выдаётся один раз " +
                    "при создании аккаунта.")
                .setPositiveButton("Ок", null).show()
        } else {
            LoginActivity.showRecoveryCode(this, code)
        }
    }

    fun showServerKey() {
        val key = Prefs.getServerKey(this)
        // NO_WRAP keeps the Base64 text on one line. The copy button copies exactly that string,
        // or the "not saved" text when no key exists.
        val fp = if (key != null) Base64.encodeToString(key, Base64.NO_WRAP) else "не сохранён"
        MaterialAlertDialogBuilder(this)
            .setTitle("${Prefs.getHost(this)}:${Prefs.getPort(this)}")
            .setMessage("Ключ сервера:\n$fp\n\nПриложение откажется подключаться, если сервер " +
                "предъявит другой ключ.")
            .setPositiveButton("Ок", null)
            .setNeutralButton("Скопировать ключ") { _, _ -> copy("Ключ сервера", fp) }
            .show()
    }

    fun switchServer() {
        val v = layoutInflater.inflate(R.layout.dialog_input, null)
        v.findViewById<TextInputLayout>(R.id.til).hint = "fywl://… или host:port"
        val input = v.findViewById<TextInputEditText>(R.id.input)
        MaterialAlertDialogBuilder(this)
            .setTitle("Сменить сервер")
            .setMessage(
                "На новом сервере аккаунт создаётся заново, а переписка останется на старом. " +
                "Имя можно занять то же, если оно свободно."
            )
            .setView(v)
            .setPositiveButton("Сменить") { _, _ ->
                val text = input.text.toString().trim()
                // An empty or bad address leaves every setting untouched. Teardown starts only
                // after applyServerText has saved the new host.
                if (text.isEmpty()) return@setPositiveButton
                if (!applyServerText(text)) return@setPositiveButton
                Prefs.logout(this)
                // This is the same teardown as confirmLogout. Here it runs after the new host and
                // port are already stored, so the login screen connects to the new server.
                Net.db().clearAll()
                Net.stop()
                ConnService.stop(this)
                startActivity(Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            .setNegativeButton("Отмена", null).show()
    }

    fun applyServerText(text: String): Boolean {
        // Text that looks like an invite link goes through Invite.parse, which supplies host, port
        // and key together. Plain text is treated as host:port.
        if (Invite.looksLikeLink(text)) {
            val inv = Invite.parse(text)
            if (inv == null) {
                toast("Ссылка повреждена — скопируйте её целиком")
                return false
            }
            Prefs.setHost(this, inv.host)
            Prefs.setPort(this, inv.port)
            Prefs.setServerKey(this, inv.key)
            return true
        }
        val parts = text.split(":")
        if (parts[0].isEmpty()) { toast("Непонятный адрес"); return false }
        Prefs.setHost(this, parts[0])
        // The port falls back to 7777 when it is missing or not a number. "srv.example:9000" gives
        // port 9000, while "srv.example" and "srv.example:abc" both give 7777. ":9000" is rejected
        // earlier because its host part is empty.
        Prefs.setPort(this, if (parts.size > 1) parts[1].toIntOrNull() ?: 7777 else 7777)
        // Для адреса, введённого вручную, сохранённый ключ сервера сбрасывается.
        Prefs.setServerKey(this, null)
        return true
    }

    fun showOwnServerHowTo() {
        // The command is written with backslash line breaks so it reads well inside the dialog.
        val cmd = "docker run -d --name fywl --restart unless-stopped \\\n" +
            "  -p 7777:7777 -p 8080:8080 \\\n" +
            "  -v /opt/fywl/data:/data -v /opt/fywl/public:/public \\\n" +
            "  fywl-server:latest"
        MaterialAlertDialogBuilder(this)
            .setTitle("Свой сервер")
            .setMessage(
                "На своём VPS выполните эту команду:\n\n$cmd\n\n" +
                "Сервер напечатает ссылку fywl://… — вставьте её в «Сменить сервер», и приложение " +
                "будет работать через него."
            )
            .setPositiveButton("Ок", null)
            .setNeutralButton("Скопировать команду") { _, _ ->
                copy("Команда", cmd.replace("\\\n  ", ""))
            }
            .show()
    }

    fun confirmLogout() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Выйти из аккаунта?")
            .setMessage(
                "Локальная переписка на этом телефоне будет удалена. Вернуться в аккаунт можно " +
                "ключом этого телефона, а на другом устройстве — только по коду восстановления."
            )
            .setPositiveButton("Выйти") { _, _ ->
                Prefs.logout(this)
                // Clearing the database, stopping Net and stopping ConnService after Prefs.logout
                // makes sure no cached conversation or live connection outlasts the account.
                Net.db().clearAll()
                Net.stop()
                ConnService.stop(this)
                startActivity(Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            .setNegativeButton("Отмена", null).show()
    }

    fun copy(label: String, value: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The label is only the clip's description. The copied text is value exactly as passed.
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        toast("Скопировано")
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        // These two request codes are how onActivityResult tells a finished export picker from a
        // finished import picker.
        private const val REQ_EXPORT = 10
        private const val REQ_IMPORT = 11
    }
}
