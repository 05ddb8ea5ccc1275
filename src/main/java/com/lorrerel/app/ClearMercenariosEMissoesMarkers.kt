package com.lorrerel.app

/**
 * Removes all marker families, their rótulo metadata and clears popup maps (no invalidate here).
 */
internal class ClearMercenariosEMissoesMarkers(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Repeat calls are harmless, since every step only removes or clears.
     */
    override fun invoke() {
        // Rótulo metadata must be dropped while the keys are still known
        for (k in activity.mercMarkers.keys) activity.markerRotuloMeta.remove(k)
        for (k in activity.mercAliancaMarkers.keys) activity.markerRotuloMeta.remove(k)
        for (k in activity.mercMissionMarkers.keys) activity.markerRotuloMeta.remove(k)
        // Each family leaves the overlays before its map is cleared, because after clear() those
        // markers can no longer be found.
        for (mk in activity.mercMarkers.values) activity.mapView.overlays.remove(mk)
        activity.mercMarkers.clear()
        for (mk in activity.mercAliancaMarkers.values) activity.mapView.overlays.remove(mk)
        activity.mercAliancaMarkers.clear()
        for (mk in activity.mercMissionMarkers.values) activity.mapView.overlays.remove(mk)
        activity.mercMissionMarkers.clear()
        activity.mercMissionPopupData.clear()
    }
}
