/*
 * Opens a TCP connection and runs an X25519 exchange that mixes the client's ephemeral key with
 * both the server's ephemeral key and its static key. It then hashes the results into one
 * ChaCha20-Poly1305 key per direction. After connect, writeFrame splits each frame into encrypted
 * records with a 2-byte length prefix, and readFrame joins them again until a record shorter than
 * the maximum arrives. Each direction counts its records and uses the count as the nonce, so both
 * ends must process records in exactly the order they were sent. Writes are serialized by
 * writeLock, while readFrame takes no lock.
 */
package com.elmelio

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import kotlin.math.min

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * The `fywl1` channel: ephemeral X25519 -> keys bound to the server's static key,
 * one ChaCha20-Poly1305 key per direction, nonce = 4 zero bytes + 64-bit counter (BE).
 */
class SecureChannel private constructor(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: DataOutputStream,
    private val keyTx: ByteArray,
    private val keyRx: ByteArray,
    /** Server static public key (32 bytes). */
    val serverKey: ByteArray
) {
    /**
     * Each counter goes up once per record. A lost or reordered record leaves the peers out of
     * step, and the next tag check fails.
     */
    private var ctrTx = 0L
    private var ctrRx = 0L
    /**
     * Guards ctrTx and the output stream together, so the records of two concurrent frames cannot
     * interleave.
     */
    private val writeLock = Any()

    fun setReadTimeout(ms: Int) {
        // Only affects reads made after this call. If no bytes arrive in time, readFrame throws
        // SocketTimeoutException.
        socket.soTimeout = ms
    }

    /** Sends one application frame, splitting it into ≤8 KB records. */
    fun writeFrame(frame: ByteArray) {
        synchronized(writeLock) {
            var off = 0
            while (true) {
                // For a 20000-byte frame this sends 8192, 8192 and then 3616, and the short record
                // ends the frame. An empty frame sends a single empty record.
                val chunk = min(MAX_RECORD_PLAIN, frame.size - off)
                writeRecord(frame, off, chunk)
                off += chunk
                if (chunk < MAX_RECORD_PLAIN) break
                if (off == frame.size) {
                    // exact multiple of 8 KB -> one empty record closes the frame
                    writeRecord(frame, off, 0)
                    break
                }
            }
        }
    }

    private fun writeRecord(src: ByteArray, offset: Int, length: Int) {
        // A fresh cipher is set up for every record, with the nonce built from the current send
        // counter.
        val cipher = ChaCha20Poly1305()
        cipher.init(true, ParametersWithIV(KeyParameter(keyTx), nonce(ctrTx)))
        // The output is length plus the 16-byte tag, at most 8208, which fits the 2-byte length
        // written below.
        val ct = ByteArray(cipher.getOutputSize(length))
        var n = cipher.processBytes(src, offset, length, ct, 0)
        n += cipher.doFinal(ct, n)
        // Incremented only after encryption succeeds, so the next record uses the next nonce.
        ctrTx++
        output.writeShort(n)
        output.write(ct, 0, n)
        // Flushed per record, so the peer can read each record without waiting for the whole
        // frame.
        output.flush()
    }

    /** Reads records until one shorter than the maximum arrives -> one application frame. */
    fun readFrame(): ByteArray {
        var joined: ByteArrayOutputStream? = null
        while (true) {
            val len = input.readUnsignedShort()
            // Fewer than 16 bytes cannot hold a tag, and more than 8208 cannot come from a
            // matching writer.
            if (len < TAG_LEN || len > MAX_RECORD_PLAIN + TAG_LEN) {
                throw ProtoException("bad record length $len")
            }
            val ct = ByteArray(len)
            input.readFully(ct)
            val cipher = ChaCha20Poly1305()
            cipher.init(false, ParametersWithIV(KeyParameter(keyRx), nonce(ctrRx)))
            val pt = ByteArray(cipher.getOutputSize(len))
            var n = cipher.processBytes(ct, 0, len, pt, 0)
            // doFinal checks the tag and throws on a mismatch. ctrRx is then left unchanged, and
            // the partly read frame is dropped.
            n += cipher.doFinal(pt, n)
            ctrRx++
            if (joined == null && len < MAX_RECORD_PLAIN + TAG_LEN) {
                return pt.copyOfRange(0, n) // fast path: single record
            }
            val out = joined ?: ByteArrayOutputStream().also { joined = it }
            out.write(pt, 0, n)
            // Checked after each record is appended. 320 KB is 40 full records.
            if (out.size() > MAX_FRAME) throw ProtoException("frame exceeds $MAX_FRAME bytes")
            // Any shorter record, including an empty one, ends the frame.
            if (len < MAX_RECORD_PLAIN + TAG_LEN) return out.toByteArray()
        }
    }

    fun close() {
        try {
            // Closing the socket also closes both streams. Errors on close are ignored.
            socket.close()
        } catch (_: Exception) {
        }
    }

    companion object {
        const val MAX_RECORD_PLAIN = 8 * 1024
        const val MAX_FRAME = 320 * 1024
        private const val TAG_LEN = 16

        /** Opens a TCP connection, runs the fywl1 handshake and returns the channel. */
        fun connect(host: String, port: Int, pinnedServerKey: ByteArray?, timeoutMs: Int): SecureChannel {
            val socket = Socket()
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            // This timeout also limits the handshake reads and stays in force on the channel until
            // setReadTimeout changes it.
            socket.soTimeout = timeoutMs
            try {
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())

                val ephPriv = X25519PrivateKeyParameters(SecureRandom())
                val ephPub = ephPriv.generatePublicKey().encoded
                // The client sends a 3-byte prefix and then its 32-byte ephemeral key. The
                // server's reply is its 32-byte ephemeral key followed by its 32-byte static key.
                output.write(byteArrayOf('F'.code.toByte(), 'Y'.code.toByte(), 1))
                output.write(ephPub)
                output.flush()

                val resp = ByteArray(64)
                input.readFully(resp)
                val serverEphPub = resp.copyOfRange(0, 32)
                val serverStaticPub = resp.copyOfRange(32, 64)

                // When pinnedServerKey is null, any static key is accepted and then exposed
                // through serverKey.
                if (pinnedServerKey != null && !Arrays.equals(pinnedServerKey, serverStaticPub)) {
                    throw SecurityException("Ключ сервера изменился — соединение отклонено")
                }

                // sh1 can only be matched by whoever holds the static private key, which ties the
                // session keys to that key.
                val sh1 = agree(ephPriv, serverStaticPub)
                val sh2 = agree(ephPriv, serverEphPub)
                // All three public keys are hashed in, so if any one of them differs, the derived
                // keys differ.
                val transcript = ephPub + serverEphPub + serverStaticPub
                // The separate labels give different keys for each direction. The server must use
                // c2s for receiving and s2c for sending.
                val keyTx = derive("fywl1-c2s", sh1, sh2, transcript)
                val keyRx = derive("fywl1-s2c", sh1, sh2, transcript)
                return SecureChannel(socket, input, output, keyTx, keyRx, serverStaticPub)
            } catch (e: Exception) {
                try {
                    socket.close()
                } catch (_: Exception) {
                }
                throw e
            }
        }

        private fun agree(priv: X25519PrivateKeyParameters, peerPub: ByteArray): ByteArray {
            val agreement = X25519Agreement()
            agreement.init(priv)
            val out = ByteArray(agreement.agreementSize)
            agreement.calculateAgreement(X25519PublicKeyParameters(peerPub, 0), out, 0)
            return out
        }

        /**
         * Computes SHA-256 over the label, sh1, sh2 and the transcript, in that order, giving a
         * 32-byte ChaCha20 key.
         */
        private fun derive(label: String, sh1: ByteArray, sh2: ByteArray, transcript: ByteArray): ByteArray {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(label.toByteArray(Charsets.US_ASCII))
            md.update(sh1)
            md.update(sh2)
            md.update(transcript)
            return md.digest()
        }

        private fun nonce(counter: Long): ByteArray {
            val n = ByteArray(12)
            for (i in 0 until 8) {
                // The counter fills bytes 4..11 big-endian. Counter 1 sets only byte 11 to 1, and
                // counter 256 sets byte 10 to 1.
                n[11 - i] = ((counter ushr (8 * i)) and 0xFF).toByte()
            }
            return n
        }
    }
}
