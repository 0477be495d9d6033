package com.obtevan.myandroidauto.nav

/** A position in degrees. */
data class LatLng(val lat: Double, val lon: Double)
