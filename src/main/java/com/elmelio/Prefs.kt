package com.elmelio

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

object Prefs {
    /**
     * All keys live in one private file, "fywl".
     */
    private fun Context.sp() = getSharedPreferences("fywl", Context.MODE_PRIVATE)

    // Адрес центра по умолчанию.
    const val DEFAULT_HOST = "203.0.113.10"
    var Context.host: String
        get() = sp().getString("host", DEFAULT_HOST)!!
        set(v) = sp().edit().putString("host", v).apply()

    var Context.port: Int
        get() = sp().getInt("port", 7777)
        set(v) = sp().edit().putInt("port", v).apply()

    var Context.login: String
        get() = sp().getString("login", "")!!
        set(v) = sp().edit().putString("login", v).apply()

    var Context.token: String
        get() = sp().getString("token", "")!!
        set(v) = sp().edit().putString("token", v).apply()

    /**
     * This is 0 when unset.
     */
    var Context.lastMsgId: Long
        get() = sp().getLong("lastMsgId", 0)
        set(v) = sp().edit().putLong("lastMsgId", v).apply()

    /** Код восстановления, выданный центром. */
    var Context.recoveryCode: String
        get() = sp().getString("recoveryCode", "")!!
        set(v) = sp().edit().putString("recoveryCode", v).apply()

    /** Режим принудительного 2G через root (см. NetworkMode). */
    var Context.force2g: Boolean
        get() = sp().getBoolean("force2g", false)
        set(v) = sp().edit().putBoolean("force2g", v).apply()

    /** Публичный ключ сервера (хранится в Base64). */
    var Context.serverKey: ByteArray?
        get() = sp().getString("serverKey", null)?.let {
            // Corrupt Base64 reads as null, the same as a missing key.
            try { Base64.decode(it, Base64.NO_WRAP) } catch (e: Exception) { null }
        }
        set(v) { val e = sp().edit(); if (v == null) e.remove("serverKey") else e.putString("serverKey", Base64.encodeToString(v, Base64.NO_WRAP)); e.apply() }

    /**
     * Both login and token must be non-empty.
     */
    val Context.isLoggedIn: Boolean
        get() = login.isNotEmpty() && token.isNotEmpty()

    fun Context.logout() {
        // Host, port, serverKey, recoveryCode and force2g survive logout. lastMsgId restarts from
        // 0.
        sp().edit().remove("token").remove("lastMsgId").remove("login").apply()
    }
}
