/*
 * Checks the server's public folder over plain HTTP for a newer build and offers it for download.
 * checkAndOffer fetches version.txt on Net's pool with 5-second timeouts. It turns the line into a
 * versionCode and a download URL, then posts the result to the main thread. There offer compares
 * the result with the installed versionCode and shows a dialog, or a toast for a manual check. Any
 * network or parse failure becomes null.
 */
package com.elmelio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.URL

/**
 * Проверка обновлений. Сервер публикует в своей открытой папке (HTTP, порт 8080) файл version.txt
 * из одной строки «<versionCode> <файл>», например «12 fywl-2.12.apk»; файл лежит там же.
 */
object Updater {
    const val PORT = 8080

    /** [manual]: also say when the build is current or the check failed; the automatic one stays silent. */
    fun checkAndOffer(ctx: Context, host: String, manual: Boolean = false) {
        Net.background {
            val offer = try {
                val conn = URL("http://$host:$PORT/version.txt").openConnection()
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val (code, file) = conn.getInputStream().bufferedReader().use { it.readText() }
                    .trim().split(Regex("\\s+"))
                code.toLong() to "http://$host:$PORT/$file"
            } catch (e: Exception) { null }
            // Dialogs and toasts need the main thread.
            Handler(Looper.getMainLooper()).post { offer(ctx, offer, manual) }
        }
    }

    private fun offer(ctx: Context, offer: Pair<Long, String>?, manual: Boolean) {
        // The check may return after the screen closed, so a finishing activity is left alone.
        if (ctx is Activity && ctx.isFinishing) return
        val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        when {
            offer == null -> if (manual) Toast.makeText(ctx, "Не удалось проверить обновления", Toast.LENGTH_SHORT).show()
            // An equal or older server build counts as current; server 12 with 12 installed shows
            // the toast only when manual.
            offer.first <= installed -> if (manual) Toast.makeText(ctx, "Установлена последняя версия", Toast.LENGTH_SHORT).show()
            else -> MaterialAlertDialogBuilder(ctx)
                .setTitle("Доступно обновление")
                .setMessage("На сервере есть сборка ${offer.first}, у вас — $installed.")
                .setPositiveButton("Скачать") { _, _ ->
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.second)))
                }
                .setNegativeButton("Позже", null)
                .show()
        }
    }
}
