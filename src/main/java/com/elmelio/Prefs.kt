/*
 * Reads and writes app settings and session data in one private SharedPreferences file, and each
 * getter falls back to a default when its key is unset. Setters use apply, so the next get sees
 * the value at once while the disk write happens later.
 */
package com.elmelio

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

object Prefs {
    private fun Context.sp() = getSharedPreferences("fywl", Context.MODE_PRIVATE)

    // Адрес центра по умолчанию.
    const val DEFAULT_HOST = "203.0.113.10"
    fun getHost(c: Context): String = c.sp().getString("host", DEFAULT_HOST)!!
    fun setHost(c: Context, v: String) = c.sp().edit().putString("host", v).apply()

    fun getPort(c: Context): Int = c.sp().getInt("port", 7777)
    fun setPort(c: Context, v: Int) = c.sp().edit().putInt("port", v).apply()

    fun getLogin(c: Context): String = c.sp().getString("login", "")!!
    fun setLogin(c: Context, v: String) = c.sp().edit().putString("login", v).apply()

    fun getToken(c: Context): String = c.sp().getString("token", "")!!
    fun setToken(c: Context, v: String) = c.sp().edit().putString("token", v).apply()

    /**
     * Returns 0 until a value is set, and again after logout removes the key.
     */
    fun getLastMsgId(c: Context): Long = c.sp().getLong("lastMsgId", 0)
    fun setLastMsgId(c: Context, v: Long) = c.sp().edit().putLong("lastMsgId", v).apply()

    /** Код восстановления, выданный центром. */
    fun getRecoveryCode(c: Context): String = c.sp().getString("recoveryCode", "")!!
    fun setRecoveryCode(c: Context, v: String) = c.sp().edit().putString("recoveryCode", v).apply()

    /** Режим принудительного 2G через root (см. NetworkMode). */
    fun getForce2g(c: Context): Boolean = c.sp().getBoolean("force2g", false)
    fun setForce2g(c: Context, v: Boolean) = c.sp().edit().putBoolean("force2g", v).apply()

    /** Публичный ключ сервера (хранится в Base64). */
    fun getServerKey(c: Context): ByteArray? = c.sp().getString("serverKey", null)?.let {
            // A stored value that fails Base64 decoding reads as null, the same as a missing key.
            try { Base64.decode(it, Base64.NO_WRAP) } catch (e: Exception) { null }
        }
    /**
     * Passing null removes the key, so getServerKey then returns null.
     */
    fun setServerKey(c: Context, v: ByteArray?) { val e = c.sp().edit(); if (v == null) e.remove("serverKey") else e.putString("serverKey", Base64.encodeToString(v, Base64.NO_WRAP)); e.apply() }

    /**
     * Both login and token must be non-empty, and logout clears both, which makes this false.
     */
    fun isLoggedIn(c: Context): Boolean = getLogin(c).isNotEmpty() && getToken(c).isNotEmpty()

    fun logout(c: Context) {
        // Host, port, recovery code, 2G mode and server key stay stored across logout.
        c.sp().edit().remove("token").remove("lastMsgId").remove("login").apply()
    }
}
