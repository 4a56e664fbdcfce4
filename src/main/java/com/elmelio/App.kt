package com.elmelio

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.material.color.DynamicColors

/** Подключает Material You и переключает режим сети по видимости окон приложения. */
class App : Application() {

    /**
     * Both the start callback and the delayed restore run on the main looper, so visibleActivities
     * is only touched from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val restoreNetwork = Runnable {
        // The count is checked again when the delay ends, because a new window may have started
        // after the restore was posted.
        if (visibleActivities == 0 && Prefs.getForce2g(this)) NetworkMode.restore(this)
    }

    // Режим 2G включён только пока на экране есть окно приложения; когда все окна скрыты,
    // возвращаем прежний режим сети.
    private var visibleActivities = 0
    private val lifecycle = object : ActivityLifecycleCallbacks {
        override fun onActivityStarted(a: Activity) {
            handler.removeCallbacks(restoreNetwork)
            // Only the transition from zero visible windows switches to GSM-only, so opening a
            // second screen does not reapply the mode.
            val wasZero = visibleActivities++ == 0
            Net.foreground = true
            if (wasZero && Prefs.getForce2g(this@App)) NetworkMode.applyGsmOnly(this@App)
        }
        // Короткая пауза — чтобы переход между экранами внутри приложения не мигал модемом.
        override fun onActivityStopped(a: Activity) {
            // Clamping at zero keeps an extra stop callback from driving the count negative and
            // blocking the next switch to 2G.
            if (--visibleActivities <= 0) {
                visibleActivities = 0
                Net.foreground = false
                // The delay is 2000 ms; an activity started within that time cancels this restore.
                handler.postDelayed(restoreNetwork, 2000)
            }
        }
        override fun onActivityCreated(a: Activity, s: Bundle?) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }

    override fun onCreate() {
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this)
        Net.init(this)
        registerActivityLifecycleCallbacks(lifecycle) // переключает 2G↔сеть по видимости окна
    }
}
