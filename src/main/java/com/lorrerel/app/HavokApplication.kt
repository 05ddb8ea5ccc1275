/*
 * Tracks which activity is on screen and forwards process-wide background and foreground changes
 * to HavokBiometricSession, so the biometric lock can judge how long the app was away.
 * Per-activity callbacks keep foregroundActivityClass current. The process lifecycle observer
 * records the pause on stop, and on start it passes that class so the session can decide whether
 * to open its unlock screen.
 */
package com.lorrerel.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Monitora quando a app vai para background e volta ao foreground.
 * Útil para bloqueio por inatividade em background longo no desbloqueio biométrico.
 */
class HavokApplication : Application() {

    /**
     * Written by the activity callbacks and read in the process observer's onStart; null while no
     * activity is resumed.
     */
    @Volatile
    private var foregroundActivityClass: Class<out Activity>? = null

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                foregroundActivityClass = activity.javaClass
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only when the paused activity has the recorded class, so a late pause
                // from another activity does not erase a newer record.
                if (foregroundActivityClass == activity.javaClass) {
                    foregroundActivityClass = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // ProcessLifecycleOwner sends onStop after the last activity stops and onStart when the
        // first one starts. At onStart the value passed is whatever was recorded then, null if no
        // resume has happened since the last pause.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                HavokBiometricSession.onAppBackgrounded(this@HavokApplication)
            }
            override fun onStart(owner: LifecycleOwner) {
                HavokBiometricSession.onAppForegrounded(this@HavokApplication, foregroundActivityClass)
            }
        })
    }
}
