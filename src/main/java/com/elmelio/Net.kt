package com.elmelio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/*
 * Клиент центра: одно соединение SecureChannel, сессия, синхронизация, очередь исходящих.
 * Ops, one Proto frame each, fields in order (s string, v uvarint, y byte, b bytes):
 *   1 CHALLENGE b nonce                 server → client right after the handshake
 *   2 AUTH s login, s token, b sig      → 3 OK
 *   4 REGISTER s login, b idKey, b e2eKey, b sig   → 5 ACCOUNT s login, s token, s recoveryCode
 *   6 RECOVER s code, b idKey, b e2eKey, b sig     → 5 ACCOUNT (new token and code; old token → 4)
 *   7 SYNC v sinceId                    → 11 GROUP… (all), 10 MSG… (id > sinceId), 8 SYNCED
 *   9 SEND s to, s kind, y enc, b body, b selfBody  → 12 SENT v id, v ts
 *  10 MSG v id, s from, s to, v ts, s kind, y enc, b body   (also pushed live; the sender gets selfBody)
 *  11 GROUP v id, s name, v n, s member…                    (pushed to every member)
 *  13 NEW_GROUP s name, v n, s member…  → 3 OK, and 11 GROUP to each member
 *  14 KEY s login                       → 15 KEY_IS s login, b e2eKey
 * 127 ERR v code, s text                (the answer to a refused request; codes: Proto.errorText)
 * sig = Identity.sign over the nonce; "to" is a login or "#<group id>". Group bodies are plain,
 * personal ones are E2E-sealed for the recipient (body) and for the sender (selfBody).
 */
object Net {
    private const val CHALLENGE = 1
    private const val AUTH = 2
    private const val OK = 3
    private const val REGISTER = 4
    private const val ACCOUNT = 5
    private const val RECOVER = 6
    private const val SYNC = 7
    private const val SYNCED = 8
    private const val SEND = 9
    private const val MSG = 10
    private const val GROUP = 11
    private const val SENT = 12
    private const val NEW_GROUP = 13
    private const val KEY = 14
    private const val KEY_IS = 15
    private const val ERR = 127
    /**
     * Bounds the connect and handshake reads and each request's wait for its answer.
     */
    private const val TIMEOUT_MS = 10_000
    private const val RETRY_MS = 3_000L

    enum class State { CONNECTING, ONLINE, OFFLINE }

    /** Callbacks arrive on the main thread. */
    interface Listener {
        fun onState(state: State, detail: String?) {}
        fun onIncoming(msg: Msg) {}
        fun onData() {}
        fun onError(text: String) {}
        fun onAuthResult(ok: Boolean, error: String?) {}
        fun onRecoveryCode(code: String) {}
    }

    /** Отказ центра: код из ERR, текст — Proto.errorText. */
    private class Refused(code: Int, text: String) : Exception(Proto.errorText(code, text))

    private lateinit var app: Context
    private var db: Db? = null
    /** True while a window of the app is visible (App counts them). */
    @Volatile var foreground = false
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val pool = Executors.newCachedThreadPool()
    // Отправка, синхронизация и входящие — по одному и по порядку.
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Peer E2E keys by login, filled on first use from KEY requests.
     */
    private val peerKeys = ConcurrentHashMap<String, ByteArray>()
    @Volatile private var loop: Thread? = null
    @Volatile private var channel: SecureChannel? = null
    @Volatile private var synced = false
    /**
     * The single open request; the session thread completes it with the answer.
     */
    @Volatile private var reply: CompletableFuture<Proto.Reader>? = null
    @Volatile private var state = State.OFFLINE
    @Volatile private var detail: String? = null

    fun init(ctx: Context) = synchronized(this) {
        val a = ctx.applicationContext
        // A different application context drops the cached Db, so the next db() opens one for it.
        if (!::app.isInitialized || app !== a) { app = a; db = null }
    }

    fun db(): Db = synchronized(this) { db ?: Db(app).also { db = it } }

    fun background(block: () -> Unit) = pool.execute(block)

    fun addListener(l: Listener) {
        listeners.addIfAbsent(l)
        // A new listener is told the current state at once, on the main thread.
        val s = state; val d = detail
        main { l.onState(s, d) }
    }

    fun removeListener(l: Listener) { listeners.remove(l) }

    private fun main(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    private fun emit(call: (Listener) -> Unit) = main { listeners.forEach(call) }

    private fun setState(s: State, d: String?) {
        state = s; detail = d
        emit { it.onState(s, d) }
    }

    // ---- connection -----------------------------------------------------------------------------

    /** Keeps one connection while logged in; repeated calls are harmless. */
    fun start() {
        synchronized(this) {
            // Without a login there is nothing to authenticate, so no loop starts.
            if (loop != null || !Prefs.isLoggedIn(app)) return
            // The thread starts only once it is the loop, which it checks first.
            loop = thread(start = false, name = "net") { run() }
            loop!!.start()
        }
    }

    fun stop() {
        // Clearing loop under the lock makes run's loop === me check fail; the interrupt ends its
        // sleep and closing the channel ends a blocked read.
        val t = synchronized(this) { loop.also { loop = null } } ?: return
        t.interrupt()
        channel?.close()
        // Reset without emitting, so a listener added later starts from OFFLINE.
        state = State.OFFLINE; detail = null
    }

    private fun run() {
        val me = Thread.currentThread()
        // The loop ends once stop() has cleared loop or a newer thread has replaced it.
        while (loop === me) {
            setState(State.CONNECTING, null)
            var c: SecureChannel? = null
            try {
                c = open()
                session(c, me)
            } catch (e: Exception) {
                // After stop() the error from the closed channel is not reported.
                if (loop === me) setState(State.OFFLINE, why(e))
            } finally {
                c?.close()
                // Only the channel this session published is cleared; a waiting request fails now
                // instead of running out its timeout.
                if (channel === c) {
                    channel = null; synced = false
                    reply?.completeExceptionally(IOException("нет связи"))
                }
            }
            try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) {}
        }
    }

    /** Connects to the server in Prefs, pinned to its stored key; an unpinned server's key is kept. */
    private fun open(): SecureChannel {
        val pinned = Prefs.getServerKey(app)
        val c = SecureChannel.connect(Prefs.getHost(app), Prefs.getPort(app), pinned, TIMEOUT_MS)
        // The first server key seen is stored, and every later connect is pinned to it.
        if (pinned == null) Prefs.setServerKey(app, c.serverKey)
        return c
    }

    private fun expect(c: SecureChannel, op: Int): Proto.Reader {
        val r = Proto.Reader(c.readFrame())
        if (r.op == ERR) throw Refused(r.uvarint().toInt(), r.str())
        if (r.op != op) throw ProtoException("unexpected op ${r.op}")
        return r
    }

    private fun session(c: SecureChannel, me: Thread) {
        val nonce = expect(c, CHALLENGE).bytes()
        c.writeFrame(Proto.Writer(AUTH).str(Prefs.getLogin(app)).str(Prefs.getToken(app))
            .bytes(Identity.sign(app, nonce)).frame())
        expect(c, OK)
        // From here the session waits for pushes, so reads no longer use the handshake timeout.
        c.setReadTimeout(0)
        // stop() may have run during the handshake; the channel is then never published.
        if (loop !== me) return
        channel = c
        setState(State.ONLINE, null)
        // Asks for messages after the last stored id; flush waits for SYNCED.
        c.writeFrame(Proto.Writer(SYNC).uvarint(Prefs.getLastMsgId(app)).frame())
        while (true) {
            val r = Proto.Reader(c.readFrame())
            when (r.op) {
                // Answers go to the waiting request; every other frame is queued on io, in arrival
                // order.
                OK, SENT, KEY_IS -> reply?.complete(r)
                // An ERR with no request waiting ends the session and the loop reconnects.
                ERR -> reply?.complete(r) ?: throw Refused(r.uvarint().toInt(), r.str())
                else -> io.execute { handle(r) }
            }
        }
    }

    private fun why(e: Exception): String = when (e) {
        is Refused, is SecurityException -> e.message ?: "отказ"
        is SocketTimeoutException -> "сервер не отвечает"
        is IOException -> "сервер недоступен"
        else -> "ошибка связи"
    }

    /** Sends [w] and waits for its answer; only io calls it, so one request is open at a time. */
    private fun request(w: Proto.Writer): Proto.Reader {
        val c = channel ?: throw IOException("нет связи")
        val f = CompletableFuture<Proto.Reader>()
        reply = f
        try {
            c.writeFrame(w.frame())
            // A timeout throws here; flush then stops and leaves the rest for the next session.
            val r = f.get(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            if (r.op == ERR) throw Refused(r.uvarint().toInt(), r.str())
            return r
        } finally { reply = null }
    }

    // ---- incoming -------------------------------------------------------------------------------

    private fun handle(r: Proto.Reader) = try {
        when (r.op) {
            MSG -> incoming(r)
            GROUP -> {
                // GROUP fields are read in order: id, name, member count, then that many members.
                db().saveGroup(r.uvarint(), r.str(), List(r.uvarint().toInt()) { r.str() })
                emit { it.onData() }
            }
            // Sync is done, so pending outgoing messages may go now.
            SYNCED -> { synced = true; flush() }
            else -> {}
        }
    } catch (e: Exception) {
        // A bad frame is logged and skipped; the session goes on.
        Log.w("fywl.net", "frame ${r.op}: ${e.message}")
    }

    private fun incoming(r: Proto.Reader) {
        val id = r.uvarint(); val from = r.str(); val to = r.str(); val ts = r.uvarint()
        var kind = r.str(); val enc = r.byte() == 1; val body = r.bytes()
        val out = from == Prefs.getLogin(app)
        // The dialog is the group for group messages, the recipient for our own, and otherwise the
        // sender.
        val peer = if (out || Proto.isGroup(to)) to else from
        // Своя копия запечатана нашим же ключом, чужая — открывается ключом отправителя.
        val plain = if (!enc) body else try {
            // This runs on io, so peerKey may send a KEY request here.
            E2E.openBytes(app, if (out) E2E.publicKey(app) else peerKey(from), body)
        } catch (e: Exception) { null }
        val text = when {
            // The kind is forced to text so the placeholder is never decoded as an image.
            plain == null -> { kind = "text"; "\uD83D\uDD12 не удалось расшифровать" }
            kind == "image" -> Base64.encodeToString(plain, Base64.NO_WRAP)
            else -> String(plain, Charsets.UTF_8)
        }
        // fresh is false for an id already stored, as after a resync, so nothing is announced
        // twice.
        val fresh = db().insertIncoming(id, peer, out, ts, text, from, enc, kind)
        // The sync mark only moves forward.
        if (id > Prefs.getLastMsgId(app)) Prefs.setLastMsgId(app, id)
        if (!fresh) return
        if (!out) {
            // Only messages from others raise onIncoming.
            val m = Msg(0, id, peer, false, ts, text, 1, from, enc, kind)
            emit { it.onIncoming(m) }
        }
        emit { it.onData() }
    }

    /** The E2E key of [login], as the server hands it out; kept until forgetPeerKeys. */
    private fun peerKey(login: String): ByteArray =
        peerKeys[login] ?: request(Proto.Writer(KEY).str(login)).let { it.str(); it.bytes() }
            .also { peerKeys[login] = it }

    /** The peer's key for the safety code, null without a connection; [done] runs on the main thread. */
    fun peerKey(login: String, done: (ByteArray?) -> Unit) = io.execute {
        val k = try { peerKey(login) } catch (e: Exception) { null }
        main { done(k) }
    }

    fun forgetPeerKeys() = peerKeys.clear()

    // ---- outgoing -------------------------------------------------------------------------------

    /** Queues a text or a photo (kind "image", Base64 in text); it is sent now if online, else later. */
    fun send(peer: String, text: String, kind: String = "text") = io.execute {
        // Personal messages are sealed and group ones are not.
        db().queueOutgoing(peer, text, !Proto.isGroup(peer), kind)
        emit { it.onData() }
        flush()
    }

    /** Sends the stuck messages again. */
    fun resend() = io.execute { flush() }

    /** Every pending row, oldest first; runs on io, after the sync of this session. */
    private fun flush() {
        // Nothing is sent before this session's sync; the SYNCED handler calls flush again.
        if (!synced) return
        for (m in db().pendingOutgoing()) {
            try {
                val plain = if (m.kind == "image") Base64.decode(m.text, Base64.NO_WRAP)
                            else m.text.toByteArray(Charsets.UTF_8)
                val w = Proto.Writer(SEND).str(m.peer).str(m.kind)
                // Sealed once for the recipient (body) and once for ourselves (selfBody), in the
                // SEND layout.
                if (m.encrypted) w.byte(1).bytes(E2E.sealBytes(app, peerKey(m.peer), plain))
                    .bytes(E2E.sealBytes(app, E2E.publicKey(app), plain))
                else w.byte(0).bytes(plain).bytes(ByteArray(0))
                val r = request(w)
                // SENT carries the server id and then the timestamp.
                db().markSent(m.localId, r.uvarint(), r.uvarint())
                emit { it.onData() }
            } catch (e: Refused) {
                val text = e.message!!
                emit { it.onError(text) }
            } catch (e: Exception) {
                return // связь пропала: остальное уйдёт после переподключения
            }
        }
    }

    fun createGroup(name: String, members: List<String>) = io.execute {
        try {
            val w = Proto.Writer(NEW_GROUP).str(name).uvarint(members.size.toLong())
            members.forEach { w.str(it) }
            request(w)
        } catch (e: Exception) {
            val text = if (e is Refused) e.message!! else "Нет связи с сервером"
            emit { it.onError(text) }
        }
    }

    // ---- account --------------------------------------------------------------------------------

    fun register(login: String) = account(Proto.Writer(REGISTER).str(login))

    fun recover(code: String) = account(Proto.Writer(RECOVER).str(code))

    /** Registration or transfer over a fresh connection to the server now in Prefs. */
    private fun account(w: Proto.Writer) {
        // The account op runs on a connection of its own; the loop is not restarted here, so the
        // caller must call start().
        stop()
        background {
            try {
                val c = open()
                try {
                    val nonce = expect(c, CHALLENGE).bytes()
                    // w already holds the login or the code; the REGISTER/RECOVER fields follow:
                    // idKey, e2eKey, and the signature over the nonce.
                    c.writeFrame(w.bytes(Identity.publicKeyDer(app)).bytes(E2E.publicKey(app))
                        .bytes(Identity.sign(app, nonce)).frame())
                    val r = expect(c, ACCOUNT)
                    // ACCOUNT fields come in order: login, token, recovery code.
                    Prefs.setLogin(app, r.str())
                    Prefs.setToken(app, r.str())
                    val code = r.str()
                    Prefs.setRecoveryCode(app, code)
                    // Success is reported by onRecoveryCode; only a failure uses onAuthResult.
                    emit { it.onRecoveryCode(code) }
                } finally { c.close() }
            } catch (e: Exception) {
                val text = why(e)
                emit { it.onAuthResult(false, text) }
            }
        }
    }
}
