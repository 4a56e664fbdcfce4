package com.elmelio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Robolectric plays the phone. Points the server settings at -Dserver=host:port,
 * starts the manifest's launcher activity through the real App and prints what the screen shows.
 * Outside the default test run; README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = System.getProperty("server", "127.0.0.1:7777")
        Prefs.setHost(app, server.substringBefore(':'))
        // An address without ":" uses 7777; a non-numeric port throws NumberFormatException.
        Prefs.setPort(app, server.substringAfter(':', "7777").toInt())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        println("── ${screen.simpleName} ──")
        texts(activity.window.decorView).forEach(::println)
    }

    private fun texts(v: View): List<String> = when {
        // A hidden view drops its whole subtree.
        v.visibility != View.VISIBLE -> emptyList()
        // Checked before TextView because EditText is a TextView; fields print as [hint: text].
        v is EditText -> listOf("[${v.hint ?: ""}: ${v.text}]")
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
