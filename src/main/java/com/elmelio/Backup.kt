/*
 * Turns the local messages, groups, current server and keys into one JSON object and seals it into
 * a password-protected file, then reverses that on import. Export runs collect, then writeSealed,
 * which derives a key with deriveKey from a fresh salt, encrypts with ChaCha20-Poly1305 and writes
 * magic, salt, nonce and ciphertext. Import runs peek, which checks the header, decrypts and
 * returns a Summary plus the parsed object, so a preview can be shown before restore writes
 * anything. recoveryFor reads a server's recovery code from that same parsed object.
 */
package com.elmelio

import android.content.Context
import java.io.OutputStream
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.json.JSONArray
import org.json.JSONObject

/**
 * Резервная копия переписки и ключей учётной записи — зашифрованный файл .fywldata.
 *
 * Шифрование: пароль ──PBKDF2-HMAC-SHA256──▶ ключ ──ChaCha20-Poly1305──▶ содержимое.
 * Файл открывается где угодно с паролем, не только на этом телефоне.
 */
object Backup {

    /**
     * Written as 9 US-ASCII bytes, so in peek the salt sits at bytes 9..25, the nonce at 25..37
     * and the ciphertext from 37 on.
     */
    private const val MAGIC = "FYWLDATA1"
    /**
     * The iteration count is not stored in the file, so changing it makes files written earlier
     * fail in peek with BadPassword.
     */
    private const val ITERATIONS = 120_000
    private val rng = SecureRandom()

    class BadFile : Exception("Это не файл .fywldata")
    /**
     * Raised for any decryption failure, so a wrong password and a damaged body look the same to
     * the caller.
     */
    class BadPassword : Exception("Неверный пароль или файл повреждён")

    /** Сводка для экрана предпросмотра — сколько чего лежит в файле. */
    data class Summary(val login: String, val messages: Int, val groups: Int, val servers: Int)

    // ─── Экспорт ───────────────────────────────────────────────────────────────

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    fun export(ctx: Context, out: OutputStream, password: String) {
        // The whole JSON text is built and encrypted in memory before anything reaches the stream.
        writeSealed(out, collect(ctx).toString(), password)
    }

    @Throws(java.io.IOException::class)
    fun writeSealed(out: OutputStream, payload: String, password: String) {
        val data = payload.toByteArray(Charsets.UTF_8)
        // A new salt and nonce on every call give each file its own key and nonce, even when the
        // password repeats.
        val salt = ByteArray(16).also(rng::nextBytes)
        val nonce = ByteArray(12).also(rng::nextBytes)
        val cipher = ChaCha20Poly1305().apply {
            init(true, ParametersWithIV(KeyParameter(deriveKey(password, salt)), nonce))
        }
        // getOutputSize adds room for the 16-byte Poly1305 tag; the buffer is cut to what
        // processBytes and doFinal actually produced, so a 100-byte payload gives 116 sealed
        // bytes.
        val sealed = ByteArray(cipher.getOutputSize(data.size)).let { buf ->
            val n = cipher.processBytes(data, 0, data.size, buf, 0)
            buf.copyOf(n + cipher.doFinal(buf, n))
        }
        // The stream is flushed but not closed here; peek reads the same fixed offsets back.
        out.write(MAGIC.toByteArray(Charsets.US_ASCII))
        out.write(salt); out.write(nonce); out.write(sealed)
        out.flush()
    }
    // ─── Импорт ────────────────────────────────────────────────────────────────

    /** Расшифровка и подготовка предпросмотра без записи в базу. */
    @Throws(BadFile::class, BadPassword::class, java.io.IOException::class, org.json.JSONException::class)
    fun peek(input: java.io.InputStream, password: String): Pair<Summary, JSONObject> =
        peek(input.readBytes(), password)

    @Throws(BadFile::class, BadPassword::class, org.json.JSONException::class)
    fun peek(all: ByteArray, password: String): Pair<Summary, JSONObject> {
        val magic = MAGIC.toByteArray(Charsets.US_ASCII)
        // The minimum is 9 + 16 + 12 + 16 = 53 bytes, the header plus the tag of an empty payload.
        // Shorter input or a wrong prefix fails as BadFile before the slow key derivation runs.
        if (all.size < magic.size + 16 + 12 + 16 ||
            !java.util.Arrays.equals(all.copyOfRange(0, magic.size), magic)
        ) throw BadFile()

        val salt = all.copyOfRange(magic.size, magic.size + 16)
        val nonce = all.copyOfRange(magic.size + 16, magic.size + 28)
        val sealed = all.copyOfRange(magic.size + 28, all.size)

        // Exceptions from init, processBytes or doFinal, including a tag mismatch, become
        // BadPassword.
        val plain = try {
            val cipher = ChaCha20Poly1305().apply {
                init(false, ParametersWithIV(KeyParameter(deriveKey(password, salt)), nonce))
            }
            ByteArray(cipher.getOutputSize(sealed.size)).let { buf ->
                val n = cipher.processBytes(sealed, 0, sealed.size, buf, 0)
                String(buf, 0, n + cipher.doFinal(buf, n), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            throw BadPassword()
        }

        // Parsing runs outside the try, so plaintext that is not valid JSON surfaces as
        // JSONException, not as BadPassword. Absent arrays count as 0 in the summary.
        val data = JSONObject(plain)
        val summary = Summary(
            login = data.optString("login"),
            messages = data.optJSONArray("messages")?.length() ?: 0,
            groups = data.optJSONArray("groups")?.length() ?: 0,
            servers = data.optJSONArray("servers")?.length() ?: 0,
        )
        // The parsed object is returned so restore and recoveryFor can use it without decrypting
        // again.
        return summary to data
    }

    /** Возвращает переписку и ключи из распакованного файла в локальную базу и настройки. */
    fun restore(ctx: Context, data: JSONObject) {
        val repo = Net.db()
        // The database is wiped first, so anything not in the backup is lost. Groups are then
        // inserted before messages, in file order.
        repo.clearAll()

        data.optJSONArray("groups")?.let { groups ->
            for (i in 0 until groups.length()) {
                val g = groups.getJSONObject(i)
                // A group without a members array is saved with an empty list.
                val members = g.optJSONArray("members") ?: JSONArray()
                repo.saveGroup(
                    g.optLong("id"),
                    g.optString("name"),
                    List(members.length()) { members.getString(it) },
                )
            }
        }
        data.optJSONArray("messages")?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                // Missing fields fall back to the opt defaults: 0, false or an empty string, and
                // kind falls back to "text".
                repo.insertRestored(
                    serverId = m.optLong("sid"),
                    peer = m.optString("peer"),
                    outgoing = m.optBoolean("out"),
                    ts = m.optLong("ts"),
                    text = m.optString("text"),
                    sender = m.optString("from"),
                    encrypted = m.optBoolean("enc"),
                    pending = m.optBoolean("pending"),
                    kind = m.optString("kind", "text"),
                )
            }
        }

        // Ключи шифрования пишем, только если они есть в копии.
        val prefs = ctx.getSharedPreferences("fywl", Context.MODE_PRIVATE).edit()
        // An empty key string writes nothing, so the keys already in preferences stay as they are.
        data.optString("e2ePriv").takeIf { it.isNotEmpty() }?.let { prefs.putString("e2e_priv", it) }
        data.optString("e2ePub").takeIf { it.isNotEmpty() }?.let { prefs.putString("e2e_pub", it) }
        // Сбрасываем курсор синхронизации.
        prefs.putLong("lastMsgId", 0).apply()
        Net.forgetPeerKeys()
    }

    /**
     * Код восстановления для узла из резервной копии.
     * null, если для этого узла кода в копии нет.
     */
    fun recoveryFor(root: JSONObject, host: String): String? {
        // Returns on the first entry whose host matches. It returns null when there is no servers
        // array, no match, or an empty code.
        val servers = root.optJSONArray("servers") ?: return null
        for (i in 0 until servers.length()) {
            val s = servers.getJSONObject(i)
            if (s.optString("host") == host) {
                return s.optString("recovery").takeIf { it.isNotEmpty() }
            }
        }
        return null
    }

    // ─── Сборка данных ─────────────────────────────────────────────────────────

    @Throws(org.json.JSONException::class)
    fun collect(ctx: Context): JSONObject {
        // This is the same preferences file that restore writes, so an exported login, keys and
        // server come back on import.
        val prefs = ctx.getSharedPreferences("fywl", Context.MODE_PRIVATE)
        val repo = Net.db()

        val messages = JSONArray()
        // A message counts as pending only when its state is 0. The flag is stored as a boolean,
        // so all other states come back from restore as not pending.
        for (m in repo.allMessages()) {
            messages.put(
                JSONObject()
                    .put("sid", m.serverId)
                    .put("peer", m.peer)
                    .put("from", m.sender)
                    .put("out", m.outgoing)
                    .put("ts", m.ts)
                    .put("text", m.text)
                    .put("enc", m.encrypted)
                    .put("pending", m.state == 0)
                    .put("kind", m.kind),
            )
        }

        val groups = JSONArray()
        for (g in repo.allGroups()) {
            groups.put(JSONObject().put("id", g.id).put("name", g.name).put("members", JSONArray(g.members)))
        }

        // Данные текущего сервера: адрес, порт и код восстановления.
        val servers = JSONArray().put(
            JSONObject()
                .put("host", prefs.getString("host", ""))
                .put("port", prefs.getInt("port", 7777))
                .put("recovery", prefs.getString("recoveryCode", "")),
        )

        return JSONObject()
            .put("version", 1)
            .put("login", prefs.getString("login", ""))
            .put("e2ePriv", prefs.getString("e2e_priv", ""))
            .put("e2ePub", prefs.getString("e2e_pub", ""))
            .put("messages", messages)
            .put("groups", groups)
            .put("servers", servers)
    }

    /**
     * PBKDF2-HMAC-SHA256 with 256-bit output gives the 32-byte key ChaCha20 needs. The same
     * password and salt always give the same key, which is what lets peek reopen a file on any
     * device.
     */
    fun deriveKey(password: String, salt: ByteArray): ByteArray =
        PKCS5S2ParametersGenerator(SHA256Digest())
            .apply { init(password.toByteArray(Charsets.UTF_8), salt, ITERATIONS) }
            .let { (it.generateDerivedParameters(256) as KeyParameter).key }
}
