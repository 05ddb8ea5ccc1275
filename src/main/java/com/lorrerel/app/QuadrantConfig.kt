package com.lorrerel.app

internal data class QuadrantConfig(
    val lat0: Double,
    val lng0: Double,
    val dLat: Double,
    val dLng: Double,
    val cols: Int,
    val rows: Int,
)
