/*
 * Plays the server side of the app's network protocol. start() binds a socket and gives each
 * accepted connection its own daemon thread. That thread runs the Channel handshake, sends a
 * random 32-byte nonce that clients sign with their identity key, and then reads frames until the
 * connection fails. Every frame is handled under one lock, so accounts, messages, groups and
 * replaced tokens change one request at a time. handle dispatches on the op and replies with a
 * frame or an op 127 error, and only ops 2, 4 and 6 work before a session exists. stop() closes
 * the sockets but keeps all state.
 */
package stub

import com.elmelio.Proto
import com.elmelio.SecureChannel
import com.elmelio.Updater
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * STAND-IN for the messaging server, which can't be had here. It speaks the server side of
 * SecureChannel and the ops listed at the top of Net.kt, keeps accounts, messages and groups in
 * memory and its static key in <data>/server.key, and serves <public> as is over HTTP on port
 * 8080 of the same host. Start: see README.
 */
class Server(val host: String, val port: Int, data: File, val public: File, val httpPort: Int = Updater.PORT) {
    private class Account(val login: String, var idKey: ByteArray, var e2eKey: ByteArray, var token: String, var code: String)
    private class Stored(val id: Long, val from: String, val to: String, val ts: Long, val kind: String,
                         val enc: Int, val body: ByteArray, val selfBody: ByteArray)
    private class Group(val id: Long, val name: String, val members: List<String>)
    private inner class Conn(val socket: Socket) {
        lateinit var ch: Channel
        var login: String? = null
        fun send(w: Proto.Writer) = ch.write(w.frame())
    }

    private val rng = SecureRandom()
    private val staticKey: X25519PrivateKeyParameters
    private val accounts = HashMap<String, Account>()
    private val replaced = HashSet<String>()
    private val messages = ArrayList<Stored>()
    private val groups = LinkedHashMap<Long, Group>()
    private val conns = CopyOnWriteArrayList<Conn>()
    private val lock = Any()
    private var listener: ServerSocket? = null
    private var http: HttpServer? = null

    init {
        val f = File(data, "server.key")
        if (!f.exists()) { data.mkdirs(); f.writeBytes(X25519PrivateKeyParameters(rng).encoded) }
        staticKey = X25519PrivateKeyParameters(f.readBytes(), 0)
    }

    val publicKey: ByteArray get() = staticKey.generatePublicKey().encoded
    val link: String get() = "fywl://$host:$port/" + Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)

    fun start(): Server {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(host, port))
        listener = s
        thread(isDaemon = true, name = "stub-accept") {
            while (!s.isClosed) try {
                val c = Conn(s.accept())
                conns += c
                thread(isDaemon = true, name = "stub-conn") { serve(c) }
            } catch (_: Exception) {}
        }
        if (httpPort > 0 && http == null) http = HttpServer.create(InetSocketAddress(host, httpPort), 0).apply {
            createContext("/") { ex ->
                val f = File(public, ex.requestURI.path.removePrefix("/"))
                val ok = f.isFile && f.canonicalPath.startsWith(public.canonicalPath)
                val body = if (ok) f.readBytes() else "not found".toByteArray()
                ex.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        return this
    }

    /** Closes the listener and every connection; the accounts and messages stay for the next start. */
    fun stop() {
        listener?.close()
        conns.forEach { it.socket.close() }
    }

    private fun serve(c: Conn) {
        try {
            c.ch = Channel(c.socket, staticKey)
            val nonce = ByteArray(32).also(rng::nextBytes)
            c.send(Proto.Writer(1).bytes(nonce))
            while (true) {
                val f = c.ch.read()
                synchronized(lock) { handle(c, Proto.Reader(f), f.size, nonce) }
            }
        } catch (_: Exception) {
        } finally {
            conns -= c
            c.socket.close()
        }
    }

    private fun err(c: Conn, code: Int, text: String) = c.send(Proto.Writer(127).uvarint(code.toLong()).str(text))

    private fun handle(c: Conn, r: Proto.Reader, size: Int, nonce: ByteArray) {
        if (r.op !in setOf(2, 4, 6) && c.login == null) return err(c, 3, "no session")
        when (r.op) {
            2 -> {
                val login = r.str(); val token = r.str(); val sig = r.bytes()
                val a = accounts[login]
                when {
                    token in replaced -> err(c, 4, "session replaced")
                    a == null || a.token != token -> err(c, 3, "unknown session")
                    !verify(a.idKey, nonce, sig) -> err(c, 7, "bad signature")
                    else -> { c.login = login; c.send(Proto.Writer(3)) }
                }
            }
            4 -> {
                val login = r.str(); val idKey = r.bytes(); val e2e = r.bytes(); val sig = r.bytes()
                when {
                    !Regex("[a-z0-9_]{3,20}").matches(login) -> err(c, 8, "bad name")
                    login in accounts -> err(c, 2, "name taken")
                    !verify(idKey, nonce, sig) -> err(c, 7, "bad signature")
                    else -> {
                        val a = Account(login, idKey, e2e, token(), code())
                        accounts[login] = a
                        c.send(Proto.Writer(5).str(login).str(a.token).str(a.code))
                    }
                }
            }
            6 -> {
                val code = r.str(); val idKey = r.bytes(); val e2e = r.bytes(); val sig = r.bytes()
                val a = accounts.values.firstOrNull { it.code == code }
                when {
                    a == null -> err(c, 12, "wrong code")
                    !verify(idKey, nonce, sig) -> err(c, 7, "bad signature")
                    else -> {
                        replaced += a.token
                        a.idKey = idKey; a.e2eKey = e2e; a.token = token(); a.code = code()
                        conns.filter { it.login == a.login }.forEach { err(it, 4, "session replaced"); it.socket.close() }
                        c.send(Proto.Writer(5).str(a.login).str(a.token).str(a.code))
                    }
                }
            }
            7 -> {
                val since = r.uvarint()
                groups.values.filter { c.login in it.members }.forEach { c.send(groupFrame(it)) }
                messages.filter { it.id > since && c.login in members(it.from, it.to) }.forEach { c.send(msgFrame(it, c.login!!)) }
                c.send(Proto.Writer(8))
            }
            9 -> {
                val to = r.str(); val kind = r.str(); val enc = r.byte(); val body = r.bytes(); val self = r.bytes()
                when {
                    size > SecureChannel.MAX_FRAME -> err(c, 9, "too long")
                    members(c.login!!, to).isEmpty() -> err(c, 5, "no such user")
                    else -> {
                        val m = Stored(messages.size + 1L, c.login!!, to, System.currentTimeMillis() / 1000, kind, enc, body, self)
                        messages += m
                        c.send(Proto.Writer(12).uvarint(m.id).uvarint(m.ts))
                        val who = members(m.from, m.to)
                        conns.filter { it.login in who }.forEach { runCatching { it.send(msgFrame(m, it.login!!)) } }
                    }
                }
            }
            13 -> {
                val name = r.str()
                val members = (listOf(c.login!!) + List(r.uvarint().toInt()) { r.str() }).distinct()
                if (members.any { it !in accounts }) return err(c, 5, "no such user")
                val g = Group(groups.size + 1L, name, members)
                groups[g.id] = g
                conns.filter { it.login in members }.forEach { runCatching { it.send(groupFrame(g)) } }
                c.send(Proto.Writer(3))
            }
            14 -> {
                val login = r.str()
                val a = accounts[login] ?: return err(c, 5, "no such user")
                c.send(Proto.Writer(15).str(login).bytes(a.e2eKey))
            }
            else -> err(c, 0, "unknown op ${r.op}")
        }
    }

    /** Who sees a message to [to]: a group's members (if [from] is one), or the two accounts. */
    private fun members(from: String, to: String): List<String> =
        if (to.startsWith("#")) groups[to.removePrefix("#").toLongOrNull()]?.members?.takeIf { from in it } ?: emptyList()
        else if (to in accounts) listOf(from, to) else emptyList()

    private fun msgFrame(m: Stored, forLogin: String) = Proto.Writer(10).uvarint(m.id).str(m.from).str(m.to)
        .uvarint(m.ts).str(m.kind).byte(m.enc).bytes(if (forLogin == m.from && m.selfBody.isNotEmpty()) m.selfBody else m.body)

    private fun groupFrame(g: Group) = Proto.Writer(11).uvarint(g.id).str(g.name).uvarint(g.members.size.toLong())
        .apply { g.members.forEach { str(it) } }

    private fun verify(idKey: ByteArray, nonce: ByteArray, sig: ByteArray): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(idKey)))
            update(nonce)
            verify(sig)
        }
    } catch (_: Exception) { false }

    private fun token() = ByteArray(16).also(rng::nextBytes).joinToString("") { "%02x".format(it) }

    private fun code() = "FYWL-" + List(3) { List(5) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rng.nextInt(32)] }.joinToString("") }.joinToString("-")

    /** The server side of the channel: same records and keys as SecureChannel, directions swapped. */
    class Channel(socket: Socket, staticKey: X25519PrivateKeyParameters) {
        private val input = DataInputStream(socket.getInputStream())
        private val output = DataOutputStream(socket.getOutputStream())
        private val keyTx: ByteArray
        private val keyRx: ByteArray
        private var ctrTx = 0L
        private var ctrRx = 0L

        init {
            val hello = ByteArray(35).also(input::readFully)
            if (hello[0] != 'F'.code.toByte() || hello[1] != 'Y'.code.toByte() || hello[2] != 1.toByte()) error("bad hello")
            val clientEph = hello.copyOfRange(3, 35)
            val eph = X25519PrivateKeyParameters(SecureRandom())
            val ephPub = eph.generatePublicKey().encoded
            val staticPub = staticKey.generatePublicKey().encoded
            output.write(ephPub + staticPub)
            output.flush()
            val sh1 = agree(staticKey, clientEph)
            val sh2 = agree(eph, clientEph)
            val transcript = clientEph + ephPub + staticPub
            keyRx = derive("fywl1-c2s", sh1, sh2, transcript)
            keyTx = derive("fywl1-s2c", sh1, sh2, transcript)
        }

        @Synchronized fun write(frame: ByteArray) {
            var off = 0
            do {
                val n = minOf(SecureChannel.MAX_RECORD_PLAIN, frame.size - off)
                val ct = seal(true, keyTx, ctrTx++, frame.copyOfRange(off, off + n))
                output.writeShort(ct.size)
                output.write(ct)
                off += n
            } while (n == SecureChannel.MAX_RECORD_PLAIN)
            output.flush()
        }

        /** One frame; up to four times MAX_FRAME is read, so that an oversized one can be refused. */
        fun read(): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            while (true) {
                val ct = ByteArray(input.readUnsignedShort()).also(input::readFully)
                val pt = seal(false, keyRx, ctrRx++, ct)
                out.write(pt)
                if (out.size() > 4 * SecureChannel.MAX_FRAME) error("frame too large")
                if (pt.size < SecureChannel.MAX_RECORD_PLAIN) return out.toByteArray()
            }
        }

        private fun seal(encrypt: Boolean, key: ByteArray, ctr: Long, data: ByteArray): ByteArray {
            val nonce = ByteArray(12).also { for (i in 0 until 8) it[11 - i] = (ctr ushr (8 * i)).toByte() }
            val c = ChaCha20Poly1305().apply { init(encrypt, ParametersWithIV(KeyParameter(key), nonce)) }
            val out = ByteArray(c.getOutputSize(data.size))
            val n = c.processBytes(data, 0, data.size, out, 0)
            return out.copyOf(n + c.doFinal(out, n))
        }

        private fun agree(priv: X25519PrivateKeyParameters, pub: ByteArray) = ByteArray(32).also {
            X25519Agreement().apply { init(priv) }.calculateAgreement(X25519PublicKeyParameters(pub, 0), it, 0)
        }

        private fun derive(label: String, vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").run {
            update(label.toByteArray())
            parts.forEach { update(it) }
            digest()
        }
    }

    companion object {
        /** Arguments: [host:port (127.0.0.1:7777)] [data folder (stub-data)] [public folder (<data>/public)]. */
        @JvmStatic fun main(args: Array<String>) {
            val address = args.getOrElse(0) { "127.0.0.1:7777" }
            val data = File(args.getOrElse(1) { "stub-data" })
            val public = File(args.getOrElse(2) { File(data, "public").path }).also { it.mkdirs() }
            val s = Server(address.substringBefore(':'), address.substringAfter(':', "7777").toInt(), data, public).start()
            println("server on $address, public folder $public (http port ${s.httpPort})")
            println(s.link)
            Thread.currentThread().join()
        }
    }
}
