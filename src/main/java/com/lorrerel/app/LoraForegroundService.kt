/*
 * Runs a foreground service that turns GPS and network location fixes into position uploads
 * through HavokLoraApiClient.enviarPosicao, for the device id bound to the current game.
 * onStartCommand checks the binding and permissions (and, from API 34, the
 * foreground-service-location permission and app visibility) before it calls startForeground and
 * then iniciarGps. Each fix is handled on its own thread, serialized by sendLock. Fixes arriving
 * sooner than the interval from HavokLoraIntervalHelper are dropped. Fixes that can't be sent are
 * appended to a JSON queue in the "havok" preferences. That queue is flushed before each send and
 * whenever the default network becomes available.
 */
package com.lorrerel.app

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lorrerel.app.lora.HavokLoraApiClient
import com.lorrerel.app.lora.HavokLoraIntervalHelper
import com.lorrerel.app.lora.HavokLoraPrefs
import org.json.JSONArray
import org.json.JSONObject

class LoraForegroundService : Service(), LocationListener {
    private val channelId = "havok_lora"
    private lateinit var locationManager: LocationManager
    /**
     * Measured on the elapsedRealtime clock, so at 0 the first fix always clears the throttle;
     * only a successful live send moves it.
     */
    private var lastSendElapsed: Long = 0L
    /**
     * Null until the first successful live send, then handed to the interval helper as the
     * previous reference point.
     */
    private var lastSendLocation: Location? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private data class QueuedPos(val devId: String, val lat: Double, val lng: Double, val ts: Long)
    private val prefsQueueKey = "lora_fila"
    /**
     * saveQueue keeps only the first 200 entries in list order, so once the queue is full, newly
     * added positions are cut off on save.
     */
    private val maxQueueSize = 200
    /**
     * Held for the whole of each send thread, so the throttle check and the update of
     * lastSendElapsed/lastSendLocation never interleave between fixes.
     */
    private val sendLock = Any()

    override fun onCreate() {
        super.onCreate()
        criarCanalNotificacao()
        // Registered here rather than in onStartCommand, so the callback exists exactly once per
        // service instance.
        registrarNetworkCallback()
    }

    override fun onDestroy() {
        // locationManager is only assigned in iniciarGps, which never runs when onStartCommand
        // refused to start.
        if (::locationManager.isInitialized) locationManager.removeUpdates(this)
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Failures are ignored, for example when registration had already thrown and the
            // callback was never registered.
            networkCallback?.let { cm?.unregisterNetworkCallback(it) }
        } catch (_: Exception) {}
        networkCallback = null
        super.onDestroy()
    }

    private fun registrarNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // flushQueue makes blocking network calls, so it runs on a new thread instead of
                // the connectivity callback thread; if the new network is not yet validated it
                // returns false and the queue waits.
                Thread { flushQueue() }.start()
            }
        }
        networkCallback = callback
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (_: Exception) {}
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // A network that is connected but not validated counts as offline, so positions are queued
        // rather than attempted.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun getQueue(): MutableList<QueuedPos> {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val json = prefs.getString(prefsQueueKey, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                arr.getJSONObject(i).let { o ->
                    val devId = o.optString("dev_id", "").trim()
                    // Entries with a blank dev_id are skipped and a missing ts becomes now, but a
                    // missing lat or lng throws and the catch below discards the whole stored
                    // queue.
                    if (devId.isEmpty()) null
                    else QueuedPos(devId, o.getDouble("lat"), o.getDouble("lng"), o.optLong("ts", System.currentTimeMillis()))
                }
            }.toMutableList()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun saveQueue(list: List<QueuedPos>) {
        val arr = JSONArray()
        list.take(maxQueueSize).forEach { p ->
            arr.put(JSONObject().apply {
                put("dev_id", p.devId)
                put("lat", p.lat)
                put("lng", p.lng)
                put("ts", p.ts)
            })
        }
        // apply() updates the in-memory preferences at once, so an immediately following getQueue
        // already sees this list.
        getSharedPreferences("havok", MODE_PRIVATE).edit().putString(prefsQueueKey, arr.toString()).apply()
    }

    /**
     * Locks on the service instance, the same monitor as flushQueue, so a read-modify-write of the
     * queue can't lose entries added concurrently.
     */
    @Synchronized
    private fun addToQueue(devId: String, lat: Double, lng: Double) {
        val list = getQueue()
        list.add(QueuedPos(devId, lat, lng, System.currentTimeMillis()))
        saveQueue(list)
    }

    // Resends queued positions; the ones that still fail stay in the queue.
    @Synchronized
    private fun flushQueue(): Boolean {
        if (!isNetworkAvailable()) return false
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // Without a token nothing is sent and the stored queue is left untouched.
        val token = prefs.getString("token", null) ?: return false
        val list = getQueue()
        if (list.isEmpty()) return true
        val remaining = mutableListOf<QueuedPos>()
        var allOk = true
        for (p in list) {
            // Each entry is sent with the dev id stored at queue time; its ts is not passed to the
            // call.
            if (!HavokLoraApiClient.enviarPosicao(this, token, p.devId, p.lat, p.lng, null)) {
                remaining.add(p)
                allOk = false
            }
        }
        // Example: three queued entries where only the second fails leaves one entry saved, and
        // the method returns false.
        saveQueue(remaining)
        return allOk
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val jogoId = prefs.getInt("jogo_id", 0)
        // START_NOT_STICKY keeps the system from restarting a service that refused to run.
        if (!HavokLoraPrefs.isVinculado(this, jogoId)) {
            stopSelf()
            return START_NOT_STICKY
        }

        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough to continue.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return START_NOT_STICKY
        }

        // From API 34 the service also stops unless the location foreground-service permission is
        // granted and this process is currently foreground or visible.
        if (Build.VERSION.SDK_INT >= 34) {
            if (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                !isAppInForeground()
            ) {
                stopSelf()
                return START_NOT_STICKY
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Notification id 2; on Q and later the location service type is declared
                // explicitly.
                startForeground(
                    2,
                    criarNotificacao(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(2, criarNotificacao())
            }
        } catch (_: SecurityException) {
            // startForeground can throw SecurityException, in which case the service stops instead
            // of tracking.
            stopSelf()
            return START_NOT_STICKY
        }
        iniciarGps()
        // START_STICKY lets the system recreate the service, and every restart runs all the checks
        // above again.
        return START_STICKY
    }

    private fun isAppInForeground(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val mine = android.os.Process.myPid()
        // A null process list, or no entry for this pid, counts as not in the foreground.
        val procs = am.runningAppProcesses ?: return false
        val info = procs.firstOrNull { it.pid == mine } ?: return false
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    private fun iniciarGps() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // GPS fixes every 5 s or 2 m, network fixes every 10 s or 5 m. Both providers feed
            // onLocationChanged, and throttling happens in enviarPosicaoLora. A provider the device
            // lacks is skipped (requesting it throws).
            val providers = locationManager.allProviders
            if (LocationManager.GPS_PROVIDER in providers) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 2f, this)
            if (LocationManager.NETWORK_PROVIDER in providers) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 5f, this)
        } catch (_: SecurityException) {
            // Permission revoked between the check and the request stops the service.
            stopSelf()
        }
    }

    override fun onLocationChanged(location: Location) {
        enviarPosicaoLora(location)
    }

    private fun enviarPosicaoLora(location: Location) {
        // Every fix starts a thread; threads waiting on sendLock may proceed in any order.
        Thread { synchronized(sendLock) {
            val prefs: SharedPreferences = getSharedPreferences("havok", MODE_PRIVATE)
            val token = prefs.getString("token", null)
            val jogoId = prefs.getInt("jogo_id", 0)
            val devId = HavokLoraPrefs.devId(this, jogoId)

            // Without a token or dev id the fix is dropped, not queued.
            if (token.isNullOrEmpty() || devId.isNullOrEmpty()) return@Thread

            val now = SystemClock.elapsedRealtime()
            val intervalMs = HavokLoraIntervalHelper.intervalMsForLocation(location, lastSendLocation)
            // Example: with a helper interval of 30000 ms, a last send at 100000 and now 120000,
            // 20000 < 30000 so the fix is dropped.
            if (now - lastSendElapsed < intervalMs) return@Thread

            // Queued older positions are sent before the current one; the result is ignored
            // because the current fix is handled on its own below.
            flushQueue()
            if (!isNetworkAvailable()) {
                // Queuing leaves lastSendElapsed unchanged, so while offline every fix clears the
                // throttle and is queued.
                addToQueue(devId, location.latitude, location.longitude)
                return@Thread
            }
            val ok = HavokLoraApiClient.enviarPosicao(
                this,
                token,
                devId,
                location.latitude,
                location.longitude,
                null
            )
            if (ok) {
                // Only a successful live send moves the throttle reference point.
                lastSendElapsed = now
                lastSendLocation = location
            } else {
                addToQueue(devId, location.latitude, location.longitude)
            }
        } }.start()
    }

    private fun criarCanalNotificacao() {
        // IMPORTANCE_LOW makes the persistent tracking notification appear without sound.
        val channel = NotificationChannel(
            channelId,
            getString(R.string.lora_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.lora_channel_desc)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun criarNotificacao(): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.lora_notification_title))
            .setContentText(getString(R.string.lora_notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .build()
    }

    /**
     * Binding is not supported; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
