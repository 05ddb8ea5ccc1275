/*
 * Runs a foreground location service that turns each location fix into a POST to the game server
 * and keeps points that fail to send in a JSON queue stored in the "havok" shared preferences.
 * onStartCommand checks permissions, goes foreground and starts the location providers. Each fix
 * from onLocationChanged then starts a thread that first flushes the queue and then sends the new
 * point or queues it. A default-network callback registered in onCreate also flushes the queue
 * whenever a network becomes available. queueLock serializes changes to the queue from these
 * threads, while the HTTP requests run outside it.
 */
package com.lorrerel.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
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
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class GpsForegroundService : Service(), LocationListener {

    private lateinit var locationManager: LocationManager
    /**
     * Channel id shared by criarCanalNotificacao and criarNotificacao. The channel must exist
     * before startForeground posts the notification, and onCreate creates it first.
     */
    private val channelId = "havok_gps"
    private val prefsQueueKey = "gps_fila"
    /**
     * Cap applied in saveQueue by keeping the first entries. New points are appended at the end,
     * so once 500 are stored, further points are not kept.
     */
    private val maxQueueSize = 500
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Guards each read-modify-write of the stored queue, which happens on several worker threads.
     * The read in flushQueue before sending is not done under this lock.
     */
    private val queueLock = Any()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        criarCanalNotificacao()
        registrarNetworkCallback()
    }

    override fun onDestroy() {
        // A failed registration is swallowed in registrarNetworkCallback, so unregistering may
        // throw; any exception here is ignored.
        try {
            (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { cm ->
                networkCallback?.let { cm.unregisterNetworkCallback(it) }
            }
        } catch (_: Exception) { }
        networkCallback = null
        // locationManager is set only in iniciarGps, which does not run when onStartCommand stops
        // early. The check avoids touching an uninitialized lateinit.
        if (::locationManager.isInitialized) {
            locationManager.removeUpdates(this)
        }
        super.onDestroy()
    }

    private fun registrarNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // This callback does not run on a thread of this class, so the flush, which does
            // network I/O, is moved to a new thread.
            override fun onAvailable(network: Network) {
                Thread { flushQueue() }.start()
            }
        }
        try {
            cm.registerDefaultNetworkCallback(networkCallback!!)
        } catch (_: Exception) { }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required. VALIDATED means the system has confirmed internet
        // access, so a network that is connected but not validated still counts as unavailable.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun getQueue(): MutableList<Triple<Double, Double, Long>> {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // If nothing is stored, the result is an empty list. A stored string that fails to parse
        // also gives an empty list, and the next save replaces that string.
        val raw = prefs.getString(prefsQueueKey, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // An entry without "ts" gets the current time, so its real age is lost.
                Triple(o.getDouble("lat"), o.getDouble("lng"), o.optLong("ts", System.currentTimeMillis()))
            }.toMutableList()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun saveQueue(list: List<Triple<Double, Double, Long>>) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val arr = JSONArray()
        // Entries past maxQueueSize are cut here. With 500 stored, appending a 501st point and
        // saving keeps the first 500 and drops the new one.
        list.take(maxQueueSize).forEach { (lat, lng, ts) ->
            arr.put(JSONObject().apply {
                put("lat", lat)
                put("lng", lng)
                put("ts", ts)
            })
        }
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a following getQueue already sees the new list.
        prefs.edit().apply {
            putString(prefsQueueKey, arr.toString())
            apply()
        }
    }

    private fun addToQueue(lat: Double, lng: Double) {
        synchronized(queueLock) {
            // Read, append and save all happen under the lock, so a concurrent flush cannot
            // overwrite the new point with an older list.
            val q = getQueue().toMutableList()
            q.add(Triple(lat, lng, System.currentTimeMillis()))
            saveQueue(q)
        }
    }

    /**
     * Returns true when the queue was empty or the server confirmed the batch. Returns false when
     * there is no validated network, no token or game id, a non-2xx status, a body without
     * "sucesso": true, or any exception.
     */
    private fun flushQueue(): Boolean {
        if (!isNetworkAvailable()) return false
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val jogoId = prefs.getInt("jogo_id", 0)
        // This is the same login check as in enviarLocalizacao. A missing token or a game id of 0
        // or below skips sending and leaves the queue as it is.
        if (token.isNullOrEmpty() || jogoId <= 0) return false
        val queue = getQueue()
        if (queue.isEmpty()) return true
        try {
            val baseUrl = ApiConfig.getBaseUrl(this)
            val urlStr = "$baseUrl/process/gps/enviar_localizacao_app.php"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            // These timeouts are longer than those of the single-point send in enviarLocalizacao,
            // because one request carries the whole batch of up to 500 points.
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            val posicoes = JSONArray()
            // Only the coordinates are sent; the stored timestamp is left out of the request.
            queue.forEach { (lat, lng, _) ->
                posicoes.put(JSONObject().apply {
                    put("lat", lat)
                    put("lng", lng)
                })
            }
            val json = JSONObject().apply {
                put("token", token)
                put("id_jogo", jogoId)
                put("posicoes", posicoes)
            }
            val (code, body) = try {
                OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                // The response code and body are read before the finally block disconnects.
                conn.responseCode to HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            // A status outside 2xx leaves the queue untouched.
            if (code !in 200..299) return false
            val success = try {
                JSONObject(body).optBoolean("sucesso", false)
            } catch (_: Exception) {
                false
            }
            // Sent points are removed from the queue only when the body has "sucesso": true. A 2xx
            // response without it keeps every point.
            if (success) {
                synchronized(queueLock) {
                    val current = getQueue()
                    // The queue is read again because points may have been added during the
                    // request. remove drops one equal entry for each sent point, so if 3 points
                    // were sent while a 4th was queued, only the 4th remains.
                    queue.forEach { current.remove(it) }
                    saveQueue(current)
                }
                return true
            }
        } catch (_: Exception) { }
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Either fine or coarse permission is enough to continue. With neither, the service stops
        // and asks not to be restarted.
        val hasFine = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            stopSelf()
            return START_NOT_STICKY
        }
        // From Android 14, the service also needs FOREGROUND_SERVICE_LOCATION, and this app's
        // process must be foreground or visible. Otherwise it stops before calling
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val hasForegroundLocation = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.FOREGROUND_SERVICE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasForegroundLocation || !isAppInForeground()) {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        try {
            // From Android 10, the location foreground type is passed. A SecurityException from
            // startForeground stops the service before any location updates are requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, criarNotificacao(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(1, criarNotificacao())
            }
        } catch (e: SecurityException) {
            stopSelf()
            return START_NOT_STICKY
        }

        iniciarGps()
        // START_STICKY asks the system to recreate the service after it is killed, and the checks
        // above run again on that restart.
        return START_STICKY
    }

    private fun isAppInForeground(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val myPid = android.os.Process.myPid()
        // Finds this app's entry in the running process list. If there is no list or no match, the
        // app counts as not in the foreground.
        val procInfo = am.runningAppProcesses?.firstOrNull { it.pid == myPid } ?: return false
        return procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
               procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    private fun iniciarGps() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        try {
            // Permissions are checked again here. A SecurityException from requestLocationUpdates
            // is caught and ignored, which leaves the service in the foreground with no updates.
            val hasFine = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!hasFine && !hasCoarse) {
                stopSelf()
                return
            }
            // GPS every 500 ms with no distance filter, network every 1000 ms and 1 m. Both feed
            // onLocationChanged, so their fixes interleave. Requesting again with the same
            // listener replaces the earlier request, so repeated starts do not stack. A provider
            // the device lacks is skipped (requesting it throws).
            val providers = locationManager.allProviders
            if (LocationManager.GPS_PROVIDER in providers) locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                500,
                0f,
                this
            )
            if (LocationManager.NETWORK_PROVIDER in providers) locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000,
                1f,
                this
            )
        } catch (e: SecurityException) {
            // Permissão de localização não foi concedida ainda ao serviço.
        }
    }

    override fun onLocationChanged(location: Location) {
        // Each fix from either provider goes straight to enviarLocalizacao, which starts a new
        // thread for every fix.
        enviarLocalizacao(location)
    }

    private fun enviarLocalizacao(location: Location) {
        // A new thread starts per fix, so with GPS fixes every 500 ms several sends can run at
        // once and finish in any order.
        Thread {
            val prefs = getSharedPreferences("havok", MODE_PRIVATE)
            val token = prefs.getString("token", null)
            val jogoId = prefs.getInt("jogo_id", 0)

            if (token.isNullOrEmpty() || jogoId <= 0) return@Thread

            // The backlog is flushed first so that queued points go out before this one. The
            // result is ignored, and a failed flush leaves the queue for a later attempt.
            flushQueue()

            // Without a validated network, the point is queued and no request is made.
            if (!isNetworkAvailable()) {
                addToQueue(location.latitude, location.longitude)
                return@Thread
            }

            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val urlStr = "$baseUrl/process/gps/enviar_localizacao_app.php"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val json = JSONObject().apply {
                    put("token", token)
                    put("id_jogo", jogoId)
                    put("lat", location.latitude)
                    put("lng", location.longitude)
                }

                val success: Boolean
                try {
                    OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                    val code = conn.responseCode
                    // Here success means only a 2xx status. Unlike flushQueue, this path does not
                    // read the body's "sucesso" flag.
                    success = code in 200..299
                    // On an error status, reading inputStream throws. The catch below handles that
                    // and queues the point like any other failure.
                    val input: InputStream? = conn.inputStream
                    if (success) {
                        input?.close()
                    }
                } finally {
                    // The error stream is closed and the connection dropped on every path,
                    // including when the write or the read throws.
                    conn.errorStream?.close()
                    conn.disconnect()
                }
                if (!success) {
                    addToQueue(location.latitude, location.longitude)
                }
            } catch (e: Exception) {
                addToQueue(location.latitude, location.longitude)
            }
        }.start()
    }

    /**
     * Creating a channel whose id already exists does not add a second one, so this can run on
     * every onCreate. IMPORTANCE_LOW shows the notification without sound.
     */
    private fun criarCanalNotificacao() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            channelId,
            getString(R.string.gps_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.gps_channel_desc)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * The notification is marked ongoing, so the user cannot swipe it away while the service stays
     * in the foreground under id 1.
     */
    private fun criarNotificacao(): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.gps_notification_title))
            .setContentText(getString(R.string.gps_notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }
}
