/*
 * Converts degrees to Web Mercator world pixels at a zoom level and back, each lon or lat function
 * the inverse of its partner.
 */
package com.obtevan.myandroidauto.nav

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/** Web Mercator world pixels for 256-pixel tiles: 256 * 2^zoom wide, y growing southward. */
object Geo {
    private fun worldSize(zoom: Int) = 256.0 * (1 shl zoom)

    fun worldX(lon: Double, zoom: Int) = (lon + 180) / 360 * worldSize(zoom)

    /**
     * The equator gives half the world's height, 1024 at zoom 3.
     */
    fun worldY(lat: Double, zoom: Int) =
        (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2 * worldSize(zoom)

    fun lonFromWorldX(x: Double, zoom: Int) = x / worldSize(zoom) * 360 - 180

    fun latFromWorldY(y: Double, zoom: Int) =
        Math.toDegrees(2 * atan(exp((1 - 2 * y / worldSize(zoom)) * PI)) - PI / 2)
}
