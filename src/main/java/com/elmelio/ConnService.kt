/*
 * Runs as a foreground service that keeps the Net connection alive. It mirrors Net's state in one
 * ongoing status notification and, while the app is not in the foreground, posts one message
 * notification per peer. onCreate creates the channels and calls startForeground before it
 * registers as a listener and starts Net, so every later status update replaces the notification
 * under NOTIF_ID. Incoming messages raise the shared unreadByPeer count. clearUnread resets that
 * count and cancels the peer's notification, using the same hashCode id.
 */
package com.elmelio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Foreground-сервис: держит соединение через [Net], показывает постоянное уведомление «статус связи»
 * и системные уведомления о входящих сообщениях, когда приложение не на переднем плане.
 * Работает в режиме START_STICKY.
 */
class ConnService : Service(), Net.Listener {

    companion object {
        const val CH_STATUS = "fywl_status"
        const val CH_MESSAGES = "fywl_messages"
        const val NOTIF_ID = 1

        /** счётчик непрочитанных по диалогам — для агрегации уведомлений. */
        @JvmField
        val unreadByPeer = ConcurrentHashMap<String, Int>()

        fun start(ctx: Context) {
            val i = Intent(ctx, ConnService::class.java)
            // From API 26 a service started this way must call startForeground soon after it
            // starts, which onCreate does.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ConnService::class.java))
        }

        fun clearUnread(ctx: Context, peer: String) {
            // The id peer.hashCode() matches the one onIncoming posts under, so this removes
            // exactly that peer's message notification.
            unreadByPeer.remove(peer)
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(peer.hashCode())
        }
    }

    override fun onCreate() {
        super.onCreate()
        Net.init(this)
        createChannels()
        // The channels must exist before this call, because the status notification is posted to
        // CH_STATUS.
        startForeground(NOTIF_ID, statusNotification("подключение…"))
        Net.addListener(this)
        Net.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start request, including a restart by the system after START_STICKY, when
        // intent is null.
        Net.start()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Net.removeListener(this)
        super.onDestroy()
    }

    // ---- Net.Listener -------------------------------------------------------------------------

    override fun onState(state: Net.State, detail: String?) {
        val text = when (state) {
            Net.State.ONLINE -> "на связи"
            Net.State.CONNECTING -> "подключение…"
            // For example, detail "timeout" gives "нет сети · timeout", and a null detail gives
            // just "нет сети".
            Net.State.OFFLINE -> "нет сети" + if (detail != null) " · $detail" else ""
        }
        // Reusing NOTIF_ID replaces the foreground notification instead of adding a second one.
        nm().notify(NOTIF_ID, statusNotification(text))
    }

    override fun onIncoming(msg: Msg) {
        // While the app is in the foreground, nothing is posted and the unread count is not
        // raised.
        if (Net.foreground) return
        val open = Intent(this, ChatActivity::class.java).putExtra("peer", msg.peer)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        // Using the peer's hash as the request code keeps a separate PendingIntent per peer, so
        // FLAG_UPDATE_CURRENT does not overwrite another peer's "peer" extra.
        val pi = PendingIntent.getActivity(this, msg.peer.hashCode(), open, flags)
        // merge stores 1 for the first message and adds 1 after that, so the third unread message
        // yields 3.
        val unread = unreadByPeer.merge(msg.peer, 1) { a, b -> a + b } ?: 1
        val n = NotificationCompat.Builder(this, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(msg.peer)
            .setContentText(msg.text)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .apply {
                // With 3 unread, the notification shows number 3 and the summary "3 новых". A
                // single message gets no badge.
                if (unread > 1) {
                    setNumber(unread)
                    setStyle(NotificationCompat.BigTextStyle().setSummaryText("$unread новых"))
                }
            }.build()
        nm().notify(msg.peer.hashCode(), n)
    }

    // ---- notifications -----------------------------------------------------------------------

    fun statusNotification(text: String): Notification =
        NotificationCompat.Builder(this, CH_STATUS)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("FYWL")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, ChatsActivity::class.java),
                if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT))
            .build()

    fun createChannels() {
        // Notification channels only exist from API 26, and older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = nm()
        nm.createNotificationChannel(NotificationChannel(CH_STATUS, "Состояние связи",
            NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(CH_MESSAGES, "Сообщения",
            NotificationManager.IMPORTANCE_HIGH))
    }

    fun nm() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
