package com.elmelio

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Device identity: a P-256 key pair used for signing.
 *
 * Prefers a key in the AndroidKeyStore. Falls back to a software key persisted in
 * app prefs when the phone has no keystore or a keystore key can't be created; a failed
 * read of an existing key fails the call instead.
 */
object Identity {
    private const val ALIAS = "fywl_identity"
    private const val KEY_PRIV = "soft_identity_key"
    private const val KEY_PUB = "soft_identity_key_pub"

    /** SubjectPublicKeyInfo (DER X.509). */
    fun publicKeyDer(ctx: Context): ByteArray = keyPair(ctx).first

    /** DER-encoded ECDSA signature over [challenge], with a P-256 key. */
    fun sign(ctx: Context, challenge: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair(ctx).second)
            update(challenge)
            sign()
        }

    /** True when a key exists in the AndroidKeyStore. */
    fun isHardwareBacked(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && runCatching { keystoreEntry() }.getOrNull() != null

    fun keyPair(ctx: Context): Pair<ByteArray, PrivateKey> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An existing keystore key takes priority, so the key is generated only once.
            keystoreEntry()?.let { return it }
            try {
                // Keystore generation needs API 23 (M); older devices always use the software key.
                return createKeystoreKey()
            } catch (e: Exception) {
                // Fall back to a software key
                android.util.Log.w("fywl.id", "hardware keystore unavailable: ${e.message}")
            }
        }
        // Used when below M or when keystore creation throws; a keystore key that is added later
        // takes over on the next call.
        return softKey(ctx)
    }

    fun keystoreEntry(): Pair<ByteArray, PrivateKey>? = try {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val priv = ks.getKey(ALIAS, null) as? PrivateKey
        val pub = ks.getCertificate(ALIAS)?.publicKey
        // Without both a private key and a certificate, the entry counts as absent. A failed read
        // throws instead, so keyPair never generates over an existing key.
        if (priv != null && pub != null) pub.encoded to priv else null
    } catch (e: KeyStoreException) {
        // Only a phone without an AndroidKeyStore lands here.
        android.util.Log.w("fywl.id", "keystore unavailable: ${e.message}")
        null
    }

    fun createKeystoreKey(): Pair<ByteArray, PrivateKey> {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        val kp = kpg.generateKeyPair()
        return kp.public.encoded to kp.private
    }

    fun softKey(ctx: Context): Pair<ByteArray, PrivateKey> {
        val prefs = ctx.getSharedPreferences("fywl", Context.MODE_PRIVATE)
        val factory = KeyFactory.getInstance("EC")
        prefs.getString(KEY_PRIV, null)?.let { priv64 ->
            val priv = factory.generatePrivate(
                PKCS8EncodedKeySpec(Base64.decode(priv64, Base64.NO_WRAP))
            )
            // This assumes KEY_PUB was written alongside KEY_PRIV; if it is missing, the !!
            // throws.
            val pub = Base64.decode(prefs.getString(KEY_PUB, null)!!, Base64.NO_WRAP)
            return pub to priv
        }
        val kp = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        // apply() writes asynchronously, so a crash right after could lose the key and a new one
        // would be generated next time.
        prefs.edit()
            .putString(KEY_PRIV, Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .putString(KEY_PUB, Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP))
            .apply()
        // The result is thrown away; this only re-parses the encoded public key and throws if it
        // is invalid.
        factory.generatePublic(X509EncodedKeySpec(kp.public.encoded))
        return kp.public.encoded to kp.private
    }
}
