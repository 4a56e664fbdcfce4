package com.elmelio

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.Executors

/**
 * Принудительный режим «только 2G (GSM)» через root.
 *
 * На устройстве, где доступен `su`, пишем в глобальные настройки
 * `preferred_network_mode*` значение 1 = «GSM only» и запоминаем прежнее
 * значение, чтобы вернуть его в restore().
 *
 * Без root ничего не происходит.
 */
object NetworkMode {
    // Значение preferred_network_mode для «GSM only» (2G).
    private const val GSM_ONLY = 1

    /**
     * Volatile because hasRoot may run on the executor or on a caller's thread.
     */
    @Volatile private var rootChecked = false
    @Volatile private var rootAvailable = false
    @Volatile private var savedMode: String? = null
    /**
     * A single thread keeps apply and restore in submission order, so restore sees the savedMode
     * that apply set.
     */
    private val io = Executors.newSingleThreadExecutor()

    /** Доступен ли root через `su`. Кэшируется, при первом запросе дёргает su. */
    fun hasRoot(): Boolean {
        // The result is cached even when negative, so su is never asked again in this process.
        if (rootChecked) return rootAvailable
        val out = run("id")
        // run returns null when su fails or exits nonzero.
        rootAvailable = out != null && out.contains("uid=0")
        rootChecked = true
        return rootAvailable
    }

    fun checkRootAsync(onResult: (Boolean) -> Unit) {
        io.execute {
            val r = hasRoot()
            // The callback is delivered on the main thread.
            Handler(Looper.getMainLooper()).post { onResult(r) }
        }
    }

    /**
     * Включить GSM-only. Выполняется асинхронно; без root ничего не делает.
     */
    fun applyGsmOnly(ctx: Context) {
        io.execute {
            if (!hasRoot()) return@execute
            // Сохраняем прежний режим для последующего restore().
            val cur = readMode(ctx)
            // Only a non-GSM value is saved, so a repeated apply cannot replace the original mode
            // with 1.
            if (cur != null && cur != GSM_ONLY.toString()) savedMode = cur
            if (cur == GSM_ONLY.toString()) return@execute
            writeMode(ctx, GSM_ONLY.toString())
            Log.i("fywl.netmode", "switched to 2G (was $cur)")
        }
    }

    fun restore(ctx: Context) {
        io.execute {
            // There is nothing to restore unless an earlier apply changed the mode.
            val m = savedMode ?: return@execute
            if (!hasRoot()) return@execute
            writeMode(ctx, m)
            savedMode = null
            Log.i("fywl.netmode", "restored network mode $m")
        }
    }

    // ---- helpers ----
    private fun readMode(ctx: Context): String? {
        // Сначала пробуем через Settings.Global, затем через su.
        val v = Settings.Global.getString(ctx.contentResolver, "preferred_network_mode")
        if (v != null) return v
        val out = run("settings get global preferred_network_mode") ?: return null
        // `settings get` prints the literal "null" for an unset key.
        return out.trim().let { if (it == "null") null else it }
    }

    private fun writeMode(ctx: Context, mode: String) {
        run("settings put global preferred_network_mode $mode")
        // Дополнительно — ключи с суффиксами 1 и 2.
        run("settings put global preferred_network_mode1 $mode")
        run("settings put global preferred_network_mode2 $mode")
    }

    private fun run(cmd: String): String? = try {
        val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        // Output is read before waitFor so a full pipe cannot stall the process.
        val out = BufferedReader(InputStreamReader(p.inputStream)).use { it.readText() }
        if (p.waitFor() == 0) out else null
    } catch (e: Exception) {
        null
    }

    /** Открыть Системные настройки сети на устройстве без рута. */
    fun openNetworkSettings(ctx: Context): Boolean {
        val candidates = listOf(
            Intent("android.settings.NETWORK_OPERATOR_SETTINGS"),
            Intent("android.settings.DATA_ROAMING_SETTINGS"),
            Intent("android.settings.WIRELESS_SETTINGS"),
        )
        for (i in candidates) {
            // NEW_TASK is required when ctx is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The first intent that resolves wins, and a failed one falls through to the next.
            try { ctx.startActivity(i); return true } catch (e: Exception) {}
        }
        return false
    }
}
