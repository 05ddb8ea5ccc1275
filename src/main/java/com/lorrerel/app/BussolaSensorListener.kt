package com.lorrerel.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Feeds the compass heading into the operator overlay, keeping its current position.
 */
internal class BussolaSensorListener(
    private val rotationMatrix: FloatArray,
    private val orientation: FloatArray,
    private val controller: MapaPlanoOperadorMenuController,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val azimuth: Float = when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                // orientation[0] is radians in -π..π; adding 360° then mod gives 0..360, e.g. -90°
                // → 270°.
                SensorManager.getOrientation(rotationMatrix, orientation)
                (Math.toDegrees(orientation[0].toDouble()) + 360).toFloat() % 360f
            }
            // The legacy orientation sensor already reports degrees in values[0].
            Sensor.TYPE_ORIENTATION -> event.values[0]
            else -> return
        }
        // Overlay and map updates are posted to the UI thread.
        controller.activity.runOnUiThread {
            if (!controller.isUiActive()) return@runOnUiThread
            // Only the bearing changes; the stored latitude and longitude are passed back
            // unchanged.
            controller.operadorLocationOverlay?.updateLocation(
                controller.operadorLocationOverlay?.latitude ?: Double.NaN,
                controller.operadorLocationOverlay?.longitude ?: Double.NaN,
                azimuth,
            )
            controller.mapView.invalidate()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
