package com.elmelio

import android.content.Context
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * End-to-end message encryption. Messages are sealed on the sender's device for one
 * specific recipient.
 *
 * Construction: X25519 ECDH between the sender's and recipient's long-term keys,
 * combined with a fresh ephemeral key per message, hashed with SHA-256 together with
 * the public keys, and sealed with ChaCha20-Poly1305. Wire format:
 *   0x01 ‖ ephemeralPub(32) ‖ ciphertext+tag
 */
object E2E {
    @JvmField val rng = SecureRandom()

    /** Key-value storage for this device's E2E keypair. */
    interface KeyStore { fun get(key: String): String?; fun put(key: String, value: String) }

    /**
     * Shares the "fywl" preferences file with the software identity key in Identity.
     */
    class PrefsKeys(val ctx: Context) : KeyStore {
        val prefs = ctx.getSharedPreferences("fywl", Context.MODE_PRIVATE)
        override fun get(key: String) = prefs.getString(key, null)
        override fun put(key: String, value: String) { prefs.edit().putString(key, value).apply() }
    }

    fun store(ctx: Context): KeyStore = PrefsKeys(ctx)

    /** This device's E2E public key (32 bytes), generating a keypair on first use. */
    fun publicKey(ctx: Context): ByteArray = publicKey(store(ctx))
    fun publicKey(store: KeyStore): ByteArray = keys(store).second

    fun keys(store: KeyStore): Pair<X25519PrivateKeyParameters, ByteArray> {
        // A stored private key is reused and its public key is recomputed from it, so e2e_pub is
        // written but never read here.
        store.get("e2e_priv")?.let { hex -> val priv = X25519PrivateKeyParameters(hexToBytes(hex), 0); return priv to priv.generatePublicKey().encoded }
        val priv = X25519PrivateKeyParameters(rng)
        val pub = priv.generatePublicKey().encoded
        // The private key is written before the public key; apply() persists both asynchronously.
        store.put("e2e_priv", bytesToHex(priv.encoded))
        store.put("e2e_pub", bytesToHex(pub))
        return priv to pub
    }

    fun seal(ctx: Context, recipientPub: ByteArray, text: String): ByteArray =
        sealBytes(ctx, recipientPub, text.toByteArray(Charsets.UTF_8))

    /** Binary variant of [seal]. */
    fun sealBytes(ctx: Context, recipientPub: ByteArray, plain: ByteArray): ByteArray =
        sealBytes(store(ctx), recipientPub, plain)

    fun sealBytes(store: KeyStore, recipientPub: ByteArray, plain: ByteArray): ByteArray {
        require(recipientPub.size == 32) { "bad recipient key" }
        val (mine, myPub) = keys(store)
        val eph = X25519PrivateKeyParameters(rng)
        val ephPub = eph.generatePublicKey().encoded
        val dh1 = agree(eph, recipientPub)
        val dh2 = agree(mine, recipientPub)
        // The argument order has to match openBytes, which passes the sender key before its own
        // key.
        val key = deriveKey(dh1, dh2, ephPub, myPub, recipientPub)
        // An all-zero nonce is reused only because each message gets its own key from a fresh
        // ephemeral key.
        val nonce = ByteArray(12) // single-use key, fixed nonce
        val cipher = ChaCha20Poly1305()
        cipher.init(true, ParametersWithIV(KeyParameter(key), nonce))
        val ct = ByteArray(cipher.getOutputSize(plain.size))
        var n = cipher.processBytes(plain, 0, plain.size, ct, 0)
        n += cipher.doFinal(ct, n)
        // The capacity of n + 33 covers the version byte and the 32-byte ephemeral key in front of
        // the ciphertext and tag.
        return ByteArrayOutputStream(n + 33).apply { write(1); write(ephPub); write(ct, 0, n) }.toByteArray()
    }

    /** Open a blob that should be from [senderPub]. Returns null if it isn't (or fails). */
    fun open(ctx: Context, senderPub: ByteArray, blob: ByteArray): String? =
        openBytes(ctx, senderPub, blob)?.let { String(it, Charsets.UTF_8) }

    fun openBytes(ctx: Context, senderPub: ByteArray, blob: ByteArray): ByteArray? =
        openBytes(store(ctx), senderPub, blob)

    fun openBytes(store: KeyStore, senderPub: ByteArray, blob: ByteArray): ByteArray? {
        // 49 bytes is the smallest valid blob: 1 version byte, 32 ephemeral key bytes and a
        // 16-byte Poly1305 tag over an empty plaintext.
        if (blob.size < 49 || blob[0].toInt() != 1 || senderPub.size != 32) return null
        return try {
            val (mine, myPub) = keys(store)
            val ephPub = blob.copyOfRange(1, 33)
            val ct = blob.copyOfRange(33, blob.size)
            // Mirrors the sender: eph·recipient equals recipient·eph, and sender·recipient equals
            // recipient·sender, so both sides hash the same inputs in the same order.
            val key = deriveKey(agree(mine, ephPub), agree(mine, senderPub), ephPub, senderPub, myPub)
            val cipher = ChaCha20Poly1305()
            cipher.init(false, ParametersWithIV(KeyParameter(key), ByteArray(12)))
            val pt = ByteArray(cipher.getOutputSize(ct.size))
            var n = cipher.processBytes(ct, 0, ct.size, pt, 0)
            n += cipher.doFinal(pt, n)
            pt.copyOfRange(0, n)
        } catch (_: Exception) { null }
    }

    /**
     * A short, human-comparable fingerprint of a pair of public keys. Both devices
     * compute the same code because the keys are put into a canonical (sorted) order
     * before hashing.
     */
    fun safetyCode(myPub: ByteArray, peerPub: ByteArray): String {
        // Sorting makes the order independent of who computes it, so both peers get the same
        // digest.
        val (a, b) = if (compare(myPub, peerPub) <= 0) myPub to peerPub else peerPub to myPub
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update("fywl-safety-v1".toByteArray(Charsets.US_ASCII)); update(a); update(b)
        }.digest()
        // 3 lines of 5 two-digit numbers, separated by spaces.
        val sb = StringBuilder()
        for (i in 0 until 15) {
            // Each byte is scaled into 0..99; for example 0xff gives 255*100/256 = 99 and 0x80
            // gives 50.
            sb.append("%02d".format((digest[i].toInt() and 0xff) * 100 / 256))
            // After the 15th number, continue skips the separator, so the code ends without
            // trailing whitespace.
            sb.append(if (i % 5 == 4 && i != 14) '\n' else if (i == 14) continue else ' ')
        }
        return sb.toString()
    }

    fun compare(a: ByteArray, b: ByteArray): Int {
        // Bytes are compared unsigned; only a's length is looped over, so b must be at least as
        // long.
        for (i in a.indices) { val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff); if (d != 0) return d }
        return 0
    }

    fun agree(priv: X25519PrivateKeyParameters, peerPub: ByteArray): ByteArray {
        val a = X25519Agreement(); a.init(priv)
        val out = ByteArray(a.agreementSize)
        a.calculateAgreement(X25519PublicKeyParameters(peerPub, 0), out, 0)
        return out
    }

    fun deriveKey(dh1: ByteArray, dh2: ByteArray, ephPub: ByteArray, senderPub: ByteArray, recipientPub: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").apply {
            update("fywl-e2e-v1".toByteArray(Charsets.US_ASCII))
            update(dh1); update(dh2); update(ephPub); update(senderPub); update(recipientPub)
        }.digest()

    fun bytesToHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Reads two hex digits per byte; a trailing odd digit is dropped.
     */
    fun hexToBytes(s: String) = ByteArray(s.length / 2) { ((Character.digit(s[it * 2], 16) shl 4) or Character.digit(s[it * 2 + 1], 16)).toByte() }
}
