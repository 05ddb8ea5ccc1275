/*
 * Checks the mission guidance screen with Robolectric shadows standing in for the device's GPS,
 * compass, text-to-speech and camera. `abrir` starts the screen the way a caller would, by
 * capturing the intent `MissionNavigationActivity.start` fires from a host activity and building
 * that intent. The main test then feeds location fixes and compass events in order and checks
 * distance, azimuth, turn hint and the spoken text. Other tests cover a camera that fails to bind
 * and a launch with no target.
 */
package com.lorrerel.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import com.lorrerel.app.guidance.MissionNavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Guidance to a mission point: GPS, compass and text-to-speech are the device's (shadows), the camera is refused. */
@RunWith(RobolectricTestRunner::class)
class MissionNavigationTest {
    /**
     * Getters, so each test reads the current Robolectric application and its location service.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(LocationManager::class.java)

    /**
     * Builds a GPS fix with 4 m accuracy, stamped with both wall-clock time and elapsed-realtime
     * nanos.
     */
    private fun local(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 4f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** The screen as the map popup starts it. */
    private fun abrir(lat: Double, lng: Double): MissionNavigationActivity {
        // A host activity is needed only so that `start` has something to launch from; the intent
        // it fires is then used to build the real screen.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MissionNavigationActivity.start(host, "Bandeira", lat, lng)
        return Robolectric.buildActivity(MissionNavigationActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun guidesToTheMissionWithDistanceAzimuthTurnHintVoiceAndArrival() {
        // The location permission and last known fix are set before the screen opens so that its
        // first reading already has a position.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, local(-23.5510, -46.6300))
        val sm = app.getSystemService(SensorManager::class.java)
        // The deprecated orientation sensor is registered because that is the type the screen
        // listens to for heading.
        val bussola = ShadowSensor.newInstance(@Suppress("DEPRECATION") Sensor.TYPE_ORIENTATION)
        shadowOf(sm).addSensor(bussola)

        // The target is 0.001° north of the fix, about 111 m, straight north, so the azimuth is
        // 000° N and no turn is needed.
        val a = abrir(-23.5500, -46.6300) // ~111 m north
        assertEquals("Bandeira", texto(a, R.id.mission_nav_title))
        assertEquals("111 m", texto(a, R.id.mission_nav_distance))
        assertEquals("Azimute 000° N", texto(a, R.id.mission_nav_azimuth))
        assertEquals("Está no caminho", texto(a, R.id.mission_nav_turn_hint))
        // The first words come before the speech engine is ready: shown instead of spoken.
        assertEquals("Faltam 111 metros, rumo 0 graus, N. Está no caminho", ShadowToast.getTextOfLatestToast())

        // The camera is refused: no preview.
        val pedido = shadowOf(a).lastRequestedPermission
        // Exactly one permission, the camera, is asked for; denying it hides the preview.
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions.single())
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.GONE, a.findViewById<View>(R.id.mission_nav_camera).visibility)

        // Facing east: the target is 90° to the left.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(bussola).setValues(floatArrayOf(90f, 0f, 0f)).build())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Vire 90° à esquerda", texto(a, R.id.mission_nav_turn_hint))

        // The speech engine is ready now; voice off and on again: spoken at once.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reporting the engine as ready only now proves the earlier message went to a toast, not
        // to speech.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        a.findViewById<View>(R.id.mission_nav_voice).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.mission_nav_voice_wave).visibility)
        assertEquals("Voz desativada", texto(a, R.id.mission_nav_voice_label))
        a.findViewById<View>(R.id.mission_nav_voice).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mission_nav_voice_wave).visibility)
        // Turning voice back on speaks the current line at once, with the turn hint updated by the
        // compass.
        assertEquals("Faltam 111 metros, rumo 0 graus, N. Vire 90° à esquerda", tts.lastSpokenText)

        // Walking ~56 m on: a new 50 m step is said on the next voice round.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shadowOf(lm).simulateLocation(local(-23.5505, -46.6300))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        assertEquals("55 m", texto(a, R.id.mission_nav_distance))
        assertEquals("Faltam 55 metros, rumo 0 graus, N. Vire 90° à esquerda", tts.lastSpokenText)

        // Within 15 m: arrival.
        shadowOf(lm).simulateLocation(local(-23.55009, -46.6300))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        assertEquals("Chegou ao objetivo", texto(a, R.id.mission_nav_turn_hint))
        assertEquals("Chegou ao objetivo.", tts.lastSpokenText)
    }

    @Test
    fun withTheCameraAllowedCameraXStartsAndAMissingCameraHidesThePreview() {
        // CameraX starts on Camera2; the device here has no camera, so binding fails and the preview is hidden.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        val a = abrir(-23.5500, -46.6300)
        val camera = a.findViewById<View>(R.id.mission_nav_camera)
        val fim = System.currentTimeMillis() + 8000
        while (camera.visibility == View.VISIBLE && System.currentTimeMillis() < fim) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(View.GONE, camera.visibility)
        // A failing camera does not close the screen; the title is still shown.
        assertEquals("Bandeira", texto(a, R.id.mission_nav_title))
    }

    @Test
    fun aTargetWithoutCoordinatesClosesTheScreen() {
        // Built with no extras, so there are no coordinates: a toast is shown and the activity
        // finishes.
        val a = Robolectric.buildActivity(MissionNavigationActivity::class.java).setup().get()
        assertEquals("Destino inválido.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
