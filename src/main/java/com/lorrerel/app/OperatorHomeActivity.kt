package com.lorrerel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen for an operator session (HavokPostLogin, CompleteCadastroActivity,
 * EmergencyAccessActivity and the map's back button open it).
 */
class OperatorHomeActivity : HavokBaseActivity()

/** Sets the box from the stored pref without firing its listener (setupBioListener re-attaches it). */
fun applyBioCheckedFromPrefs(activity: OperatorHomeActivity, bioCheck: CheckBox) {
    bioCheck.setOnCheckedChangeListener(null)
    bioCheck.isChecked = activity.getSharedPreferences("havok", Context.MODE_PRIVATE)
        .getBoolean(HavokBiometricSession.PREF_BIOMETRIC_UNLOCK_ENABLED, false)
}

/** Checking asks for the fingerprint and stores the protected session; unchecking clears it. */
fun setupBioListener(bioCheck: CheckBox, activity: OperatorHomeActivity) {
    bioCheck.setOnCheckedChangeListener { _, isChecked ->
        if (isChecked) {
            HavokBiometricSession.enableBiometricUnlock(activity, OperatorHomeBioCallback(activity, bioCheck))
        } else {
            HavokBiometricSession.disableBiometricUnlock(activity)
        }
    }
}

/**
 * One-shot position fix (10 s timeout), then the games open to requests around it
 * (fetchEventosComCoordenadas).
 */
fun carregarMarketplace(
    activity: OperatorHomeActivity,
    statusText: TextView,
    listContainer: LinearLayout,
    spinnerTipo: Spinner,
    spinnerStatus: Spinner,
    raioSeek: SeekBar,
) {
    val locMgr = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    val permitido = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (locMgr == null || !permitido) {
        statusText.text = activity.getString(R.string.operador_home_gps_denied)
        return
    }
    statusText.text = activity.getString(R.string.operador_home_gps_loading)
    val callbackDone = Ref.BooleanRef()
    val handler = Handler(Looper.getMainLooper())
    lateinit var listener: OperatorHomeLocationListener
    val timeoutRunnable = Runnable {
        if (callbackDone.element) return@Runnable
        callbackDone.element = true
        try {
            locMgr.removeUpdates(listener)
        } catch (_: Exception) {
        }
        // No fresh fix in time: the last known position is used when there is one.
        val last = try {
            locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (_: SecurityException) {
            null
        }
        if (last != null) {
            fetchEventosComCoordenadas(
                activity, statusText, listContainer, spinnerTipo, spinnerStatus, raioSeek,
                last.latitude, last.longitude,
            )
        } else {
            statusText.text = activity.getString(R.string.operador_home_location_prompt)
        }
    }
    listener = OperatorHomeLocationListener(
        callbackDone, locMgr, handler, timeoutRunnable, activity,
        statusText, listContainer, spinnerTipo, spinnerStatus, raioSeek,
    )
    try {
        val provider = if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        locMgr.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    } catch (_: Exception) {
        // Without updates the timeout still falls back to the last known position.
    }
    handler.postDelayed(timeoutRunnable, 10_000L)
}

/**
 * Lists the games open to join requests near (lat, lng), sending the radius (progress + 1 km)
 * and the type/status filters.
 */
fun fetchEventosComCoordenadas(
    activity: OperatorHomeActivity,
    statusText: TextView,
    listContainer: LinearLayout,
    spinnerTipo: Spinner,
    spinnerStatus: Spinner,
    raioSeek: SeekBar,
    lat: Double,
    lng: Double,
) {
    val token = activity.getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
    if (token == null) {
        statusText.text = activity.getString(R.string.operador_home_login_prompt)
        return
    }
    statusText.text = activity.getString(R.string.operador_home_loading_events)
    val body = JSONObject()
        .put("token", token)
        .put("lat", lat)
        .put("lng", lng)
        .put("raio_km", raioSeek.progress + 1)
        .put("tipo", spinnerTipo.selectedItem?.toString().orEmpty())
        .put("status", spinnerStatus.selectedItem?.toString().orEmpty())
    Thread {
        try {
            val conn = URL(ApiConfig.getBaseUrl(activity) + "/api/jogo/listar_para_solicitar_app.php")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            HavokHttp.prepareJsonApiRequest(conn)
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
            conn.disconnect()
            val json = JSONObject(raw.trim())
            val arr = json.optJSONArray("jogos") ?: JSONArray()
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                listContainer.removeAllViews()
                if (!json.optBoolean("ok", false)) {
                    statusText.text = json.optString("erro", activity.getString(R.string.operador_home_generic_error))
                    return@runOnUiThread
                }
                if (arr.length() == 0) {
                    statusText.text = activity.getString(R.string.operador_home_no_events)
                    return@runOnUiThread
                }
                statusText.text = activity.getString(R.string.operador_home_events_title)
                for (i in 0 until arr.length()) {
                    val jogo = arr.optJSONObject(i) ?: continue
                    listContainer.addView(TextView(activity).apply {
                        text = jogo.optString("nome", activity.getString(R.string.operador_home_game_default))
                    })
                }
            }
        } catch (_: Exception) {
            activity.runOnUiThread {
                statusText.text = activity.getString(R.string.operador_home_network_error)
            }
        }
    }.start()
}
