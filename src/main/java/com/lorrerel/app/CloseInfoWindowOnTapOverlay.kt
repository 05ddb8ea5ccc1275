package com.lorrerel.app

import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * Ao tocar em qualquer ponto do mapa, fecha todas as janelas de informação (InfoWindow) abertas.
 * Sempre retorna true para consumir o evento.
 */
class CloseInfoWindowOnTapOverlay(private val mapView: MapView) : Overlay() {

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView?): Boolean {
        InfoWindow.closeAllInfoWindowsOn(mapView ?: this.mapView)
        return true
    }
}
