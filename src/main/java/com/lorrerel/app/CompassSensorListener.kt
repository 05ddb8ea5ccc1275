package com.lorrerel.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * rotMat and orientVals are overwritten on every rotation-vector event. rotMat must hold 9 or 16
 * values and orientVals at least 3.
 */
class CompassSensorListener(
    private val rotMat: FloatArray,
    private val orientVals: FloatArray,
    private val activity: MainActivity
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        val azimuth = when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotMat, event.values)
                SensorManager.getOrientation(rotMat, orientVals)
                // orientVals[0] é o azimute em radianos; converter para graus e normalizar 0-360
                (Math.toDegrees(orientVals[0].toDouble()) + 360).toFloat() % 360f
            }
            Sensor.TYPE_ORIENTATION -> {
                // Sensor de orientação legado: values[0] já é o azimute em graus
                event.values[0]
            }
            else -> return
        }
        // The heading is applied through the map-ready queue rather than directly on the overlay
        // here.
        activity.runOnUiThreadWhenMapReadyForMarkers(CompassOverlayUpdate(activity, azimuth))
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Não é necessário tratar alterações de acurácia aqui
    }
}
