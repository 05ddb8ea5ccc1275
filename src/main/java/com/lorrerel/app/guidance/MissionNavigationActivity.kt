/*
 * Shows a camera-backed heads-up screen that guides the user toward a destination passed in the
 * launching intent. onCreate checks the target and binds views. It then starts the camera,
 * location updates, the compass sensor and two repeating ticks. Location fixes and sensor events
 * write the shared fields myLat, myLng and deviceHeading, and each one triggers refreshGuidanceUi
 * on the main thread. That method turns the shared state into distance, azimuth and a turn hint,
 * and asks the voice helper to speak only when speakBoost is true. onDestroy removes the ticks and
 * listeners before releasing the executor and the voice.
 */
package com.lorrerel.app.guidance

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.lorrerel.app.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Navegação em estilo câmera + HUD (câmera atrás, compasso + seta de virada + voz).
 * Central de orientação espacial durante a missão.
 */
class MissionNavigationActivity : AppCompatActivity() {

    private var cameraExecutor: ExecutorService? = null
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null

    /**
     * Stays NaN until the first fix, and refreshGuidanceUi treats NaN as the waiting-for-GPS
     * state.
     */
    private var myLat = Double.NaN
    private var myLng = Double.NaN
    /**
     * Filled from the intent in onCreate, which finishes the screen on NaN or infinite values, so
     * later code can treat the destination as finite.
     */
    private var destLat = 0.0
    private var destLng = 0.0
    /**
     * Heading in degrees from the sensor listener, 0 until the first event; with the rotation
     * vector sensor it lies in [0, 360).
     */
    private var deviceHeading = 0f

    private var compassView: MissionNavigationCompassView? = null
    private var distanceView: TextView? = null
    private var azimuthView: TextView? = null
    private var turnHintView: TextView? = null
    private var turnIconView: ImageView? = null
    private var voiceLabelView: TextView? = null
    private var voiceMicView: ImageView? = null
    private var voiceWaveView: MissionNavigationVoiceWaveView? = null
    private var voicePillView: LinearLayout? = null
    private var cameraPreview: PreviewView? = null

    /**
     * Built with this activity at field initialization; onCreate warms it up and onDestroy shuts
     * it down.
     */
    private val voice = HavokMissionNavigationVoice(this)
    /**
     * Bound to the main looper, so both tick runnables run on the UI thread and can touch views
     * directly.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Both runnables are kept in fields so onDestroy can cancel their pending posts.
     */
    private var uiTickRunnable: Runnable? = null
    private var voiceTickRunnable: Runnable? = null

    private var sensorManager: SensorManager? = null
    private var orientationListener: SensorEventListener? = null

    /**
     * Registered during field initialization because result launchers must be registered before
     * the activity starts; on denial the preview is hidden and only the HUD remains.
     */
    private val requestCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera() else hideCameraPreview()
        }

    /**
     * On denial no updates are registered, so the screen stays in its waiting-for-GPS state.
     */
    private val requestLocation =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startLocationUpdates()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mission_navigation)

        val titulo = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Missão" }
        // The NaN default lets a missing extra be told apart from a real 0.0 coordinate.
        destLat = intent.getDoubleExtra(EXTRA_DEST_LAT, Double.NaN)
        destLng = intent.getDoubleExtra(EXTRA_DEST_LNG, Double.NaN)

        // Returning here skips all setup, and the null-safe calls in onDestroy still cope with the
        // empty fields.
        if (destLat.isNaN() || destLng.isNaN() || destLat.isInfinite() || destLng.isInfinite()) {
            Toast.makeText(this, R.string.mission_nav_invalid_target, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        findViewById<TextView>(R.id.mission_nav_title)?.text = titulo
        compassView = findViewById(R.id.mission_nav_compass)
        distanceView = findViewById(R.id.mission_nav_distance)
        azimuthView = findViewById(R.id.mission_nav_azimuth)
        turnHintView = findViewById(R.id.mission_nav_turn_hint)
        turnIconView = findViewById(R.id.mission_nav_turn_icon)
        voiceLabelView = findViewById(R.id.mission_nav_voice_label)
        voiceMicView = findViewById(R.id.mission_nav_voice_mic)
        voiceWaveView = findViewById(R.id.mission_nav_voice_wave)
        voicePillView = findViewById(R.id.mission_nav_voice)
        cameraPreview = findViewById(R.id.mission_nav_camera)

        findViewById<ImageButton>(R.id.mission_nav_back)?.setOnClickListener { finish() }
        // The map button simply closes this screen, returning to whatever launched it.
        findViewById<ImageButton>(R.id.mission_nav_map)?.setOnClickListener { finish() }

        findViewById<LinearLayout>(R.id.mission_nav_voice)?.setOnClickListener { toggleVoice() }
        // Warm-up runs before the pill is drawn so that isEnabled reflects the voice helper's
        // stored state.
        voice.warmUp()
        updateVoiceUi(voice.isEnabled())

        // The camera and location may each open a permission prompt, and the final refresh with
        // speakBoost true only speaks if a position is already known.
        ensureCamera()
        ensureLocation()
        startCompass()
        scheduleTicks()
        refreshGuidanceUi(speakBoost = true)
    }

    override fun onDestroy() {
        // Callbacks are removed first so no tick can refresh views or speak while the rest is
        // being torn down.
        uiTickRunnable?.let { uiHandler.removeCallbacks(it) }
        voiceTickRunnable?.let { uiHandler.removeCallbacks(it) }
        stopCompass()
        stopLocationUpdates()
        cameraExecutor?.shutdown()
        voice.shutdown()
        super.onDestroy()
    }

    private fun ensureCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun hideCameraPreview() {
        cameraPreview?.visibility = View.GONE
    }

    /**
     * The provider listener runs on the main executor and bails out if the activity is finishing.
     * unbindAll clears earlier bindings before the back camera is bound to this activity's
     * lifecycle. Any failure hides the preview instead of crashing.
     */
    private fun startCamera() {
        val previewView = cameraPreview ?: return
        previewView.visibility = View.VISIBLE
        cameraExecutor = Executors.newSingleThreadExecutor()
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            if (isFinishing) return@addListener
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            } catch (_: Exception) {
                runOnUiThread { hideCameraPreview() }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun ensureLocation() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough to start updates, but only the fine permission is requested.
        if (fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        } else {
            requestLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun startLocationUpdates() {
        // Returns early if a listener already exists, so a second call cannot register the
        // listener twice.
        if (locationListener != null) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        locationManager = lm
        val listener = LocationListener { loc -> onLocation(loc) }
        locationListener = listener
        try {
            // GPS updates arrive at most every 1000 ms or 1 m and network updates every 2000 ms or
            // 2 m, and both feed the same listener, so the latest fix from either provider wins.
            // The separate try blocks keep a SecurityException on GPS from blocking the network
            // setup.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1f, listener)
            }
        } catch (_: SecurityException) {
        }
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 2f, listener)
            }
            // Network fix is only used when there is no last known GPS fix.
            val lastGps = try {
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } catch (_: SecurityException) {
                null
            }
            // Seeding from a last known fix shows a position at once, before the first live
            // update; the return only ends this setup, and the registered updates keep running.
            if (lastGps != null) {
                onLocation(lastGps)
                return
            }
            lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { onLocation(it) }
        } catch (_: SecurityException) {
        }
    }

    /**
     * Both fields are cleared so the guard in startLocationUpdates allows a later restart.
     */
    private fun stopLocationUpdates() {
        val listener = locationListener
        if (listener != null) {
            try {
                locationManager?.removeUpdates(listener)
            } catch (_: SecurityException) {
            }
        }
        locationListener = null
        locationManager = null
    }

    /**
     * May be called from listener callbacks, so the refresh is posted to the UI thread.
     */
    private fun onLocation(location: Location) {
        myLat = location.latitude
        myLng = location.longitude
        runOnUiThread { refreshGuidanceUi(speakBoost = false) }
    }

    /**
     * Prefers the rotation vector sensor and falls back to the orientation sensor. With neither
     * sensor it returns without a listener, and deviceHeading stays 0.
     */
    private fun startCompass() {
        if (orientationListener != null) return
        val sm = getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        sensorManager = sm
        val rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val sensor =
            rotation ?: sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)
            ?: return
        // The rotation matrix and orientation buffers are allocated once and reused on every
        // sensor event.
        val r = FloatArray(9)
        val o = FloatArray(3)
        orientationListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val heading = when (event.sensor.type) {
                    Sensor.TYPE_ROTATION_VECTOR -> {
                        SensorManager.getRotationMatrixFromVector(r, event.values)
                        SensorManager.getOrientation(r, o)
                        (Math.toDegrees(o[0].toDouble()) + 360.0).toFloat() % 360f
                    }
                    // The orientation sensor already reports its azimuth in degrees in values[0].
                    Sensor.TYPE_ORIENTATION -> event.values[0]
                    else -> return
                }
                deviceHeading = heading
                runOnUiThread { refreshGuidanceUi(speakBoost = false) }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sm.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    private fun stopCompass() {
        val listener = orientationListener
        if (listener != null) {
            sensorManager?.unregisterListener(listener)
        }
        orientationListener = null
        sensorManager = null
    }

    /**
     * Without a finite position it shows placeholders and returns before any math or speech.
     * Otherwise one distance, azimuth and relative angle drive the compass, the text, the turn bar
     * and the voice together.
     */
    private fun refreshGuidanceUi(speakBoost: Boolean) {
        if (myLat.isNaN() || myLng.isNaN() || myLat.isInfinite() || myLng.isInfinite()) {
            distanceView?.text = "—"
            azimuthView?.text = getString(R.string.mission_nav_waiting_gps)
            turnHintView?.text = getString(R.string.mission_nav_waiting_gps)
            return
        }

        val distance = HavokMapGuidanceMath.distanciaMetros(myLat, myLng, destLat, destLng)
        val azimuth = HavokMapGuidanceMath.calcularAzimute(myLat, myLng, destLat, destLng)
        val rawDiff = HavokMapGuidanceMath.diferencaAngular(azimuth, deviceHeading.toDouble())

        val texto = when {
            // Within 15 m the arrival text replaces the turn hint whatever the heading; at 12 m it
            // shows arrived.
            distance < 15.0 -> getString(R.string.mission_nav_arrived)
            else -> HavokMapGuidanceMath.textoVirada(rawDiff)
        }

        compassView?.setDeviceHeadingDeg(deviceHeading)
        compassView?.setTargetAzimuthDeg(azimuth.toFloat())
        compassView?.setRelativeBearingDeg(rawDiff.toFloat())

        // The distance is truncated to whole metres, so 42.9 m shows as 42.
        distanceView?.text = getString(R.string.mission_nav_distance_fmt, distance.toInt())
        azimuthView?.text = formatAzimuthLine(azimuth)
        turnHintView?.text = texto
        updateTurnBar(rawDiff)

        if (speakBoost) {
            voice.maybeSpeak(distance, azimuth, rawDiff, texto)
        }
    }

    private fun formatAzimuthLine(az: Double): String {
        // The azimuth is truncated and zero-padded to three digits, so 7.8 becomes "007".
        val deg = az.toInt().toString().padStart(3, '0')
        return "Azimute ${deg}° ${HavokMapGuidanceMath.cardinal(az)}"
    }

    private fun updateTurnBar(diff: Double) {
        // Alignment means the relative angle is within ±15°. Outside that range a positive angle
        // picks the right-turn icon and a negative one the left, so -40 shows an orange left
        // arrow.
        val aligned = abs(diff) < 15.0
        val green = Color.parseColor("#39FF14")
        val orange = Color.parseColor("#FF5733")
        val tint = if (aligned) green else orange
        turnIconView?.setColorFilter(tint)
        when {
            aligned ->
                turnIconView?.setImageResource(R.drawable.mission_nav_turn_straight)
            diff > 0 ->
                turnIconView?.setImageResource(R.drawable.mission_nav_turn_right)
            else ->
                turnIconView?.setImageResource(R.drawable.mission_nav_turn_left)
        }
        findViewById<View>(R.id.mission_nav_turn_bar)?.background =
            ContextCompat.getDrawable(
                this,
                if (aligned) R.drawable.mission_nav_hint_bar_bg_green else R.drawable.mission_nav_hint_bar_bg,
            )
    }

    /**
     * The UI tick reposts itself every 800 ms, so the display refreshes even without sensor or GPS
     * events. The voice tick first fires after 55 s because onCreate has already made a speaking
     * refresh. Both ticks stop reposting once the activity is finishing.
     */
    private fun scheduleTicks() {
        uiTickRunnable = object : Runnable {
            override fun run() {
                if (isFinishing) return
                refreshGuidanceUi(speakBoost = false)
                uiHandler.postDelayed(this, 800L)
            }
        }
        uiHandler.post(uiTickRunnable!!)

        voiceTickRunnable = object : Runnable {
            override fun run() {
                if (isFinishing) return
                refreshGuidanceUi(speakBoost = true)
                uiHandler.postDelayed(this, 55000L)
            }
        }
        uiHandler.postDelayed(voiceTickRunnable!!, 55000L)
    }

    /**
     * toggle returns the new state, and turning the voice on triggers an immediate spoken refresh
     * instead of waiting for the next 55 s tick.
     */
    private fun toggleVoice() {
        val on = voice.toggle()
        updateVoiceUi(on)
        Toast.makeText(
            this,
            if (on) R.string.mission_nav_voice_on else R.string.mission_nav_voice_off,
            Toast.LENGTH_SHORT,
        ).show()
        if (on) {
            refreshGuidanceUi(speakBoost = true)
        }
    }

    /**
     * Label, mic, wave and pill share one tint, green when on and grey when off, and the wave is
     * hidden while muted.
     */
    private fun updateVoiceUi(on: Boolean) {
        val green = Color.parseColor("#39FF14")
        val grey = Color.parseColor("#888888")
        val tint = if (on) green else grey
        voiceLabelView?.text =
            getString(if (on) R.string.mission_nav_voice_active else R.string.mission_nav_voice_inactive)
        voiceLabelView?.setTextColor(tint)
        voiceMicView?.setColorFilter(tint)
        voiceWaveView?.setWaveColor(tint)
        voiceWaveView?.visibility = if (on) View.VISIBLE else View.GONE
        voicePillView?.background =
            ContextCompat.getDrawable(
                this,
                if (on) R.drawable.mission_nav_voice_pill_hud else R.drawable.mission_nav_voice_pill_muted,
            )
    }

    /**
     * The extra keys are private, so callers build the intent through start, which keeps the keys
     * matching what onCreate reads.
     */
    companion object {
        private const val EXTRA_TITLE = "mission_nav_title"
        private const val EXTRA_DEST_LAT = "mission_nav_dest_lat"
        private const val EXTRA_DEST_LNG = "mission_nav_dest_lng"

        fun start(context: Context, title: String, destLat: Double, destLng: Double) {
            context.startActivity(
                Intent(context, MissionNavigationActivity::class.java).apply {
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_DEST_LAT, destLat)
                    putExtra(EXTRA_DEST_LNG, destLng)
                },
            )
        }
    }
}
