package com.lorrerel.app

internal data class QuadrantBounds(
    val name: String,
    val latMin: Double,
    val latMax: Double,
    val lngMin: Double,
    val lngMax: Double,
)
