package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import com.obtevan.myandroidauto.Http
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Map tiles held in memory in the current style, kept as files in the app's cache folder and
 * loaded in the background; [onLoaded] runs on the main thread when a tile arrives.
 */
class TileCache(
    context: Context,
    private val onLoaded: () -> Unit,
    private val tileUrl: (Int, Int, Int) -> String,
) {
    private val dir = File(context.cacheDir, "tiles")
    private val held = ConcurrentHashMap<String, Bitmap>()
    private val loading = ConcurrentHashMap.newKeySet<String>()
    private val loader = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var style = "day"
    private val invert = Paint().apply {
        colorFilter = ColorMatrixColorFilter(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
    }

    /** A held tile; otherwise null, and the tile is loaded once in the background. */
    fun get(zoom: Int, x: Int, y: Int): Bitmap? {
        val key = key(zoom, x, y)
        held[key]?.let { return it }
        if (loading.add(key)) loader.execute { load(zoom, x, y, key) }
        return null
    }

    /** A held tile or null; never starts a load. */
    fun peek(zoom: Int, x: Int, y: Int): Bitmap? = held[key(zoom, x, y)]

    /** "day" shows tiles as served, "night2" inverted; a change drops the tiles held. */
    fun setStyle(style: String) {
        if (style == this.style) return
        this.style = style
        held.clear()
    }

    // The style is part of the key, so a tile loaded for a style that was since left never shows.
    private fun key(zoom: Int, x: Int, y: Int) = "$style/$zoom/$x/$y"

    private fun load(zoom: Int, x: Int, y: Int, key: String) {
        try {
            val file = File(dir, "$zoom/$x/$y.png")
            val bytes = if (file.exists()) file.readBytes() else Http.bytes(tileUrl(zoom, x, y)).also {
                file.parentFile!!.mkdirs()
                file.writeBytes(it)
            }
            val tile = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            held[key] = if (key.startsWith("night2/")) night(tile) else tile
            main.post(onLoaded)
        } catch (e: Exception) {
            // a failed download leaves the tile unheld; the map keeps its background there
        } finally {
            loading.remove(key)
        }
    }

    private fun night(tile: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(tile.width, tile.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(tile, 0f, 0f, invert)
        return out
    }

    companion object {
        /** OpenStreetMap's tiles; the system property `myandroidauto.tiles` points elsewhere. */
        val OSM_TILES: (Int, Int, Int) -> String = { zoom, x, y ->
            System.getProperty("myandroidauto.tiles", "https://tile.openstreetmap.org") + "/$zoom/$x/$y.png"
        }
    }
}
