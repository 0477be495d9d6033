package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.Surface
import com.obtevan.myandroidauto.core.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Draws the map, location marker and route onto a Surface the car hands us. */
class MapRenderer(
    context: Context,
    tileUrl: (Int, Int, Int) -> String = TileCache.OSM_TILES,
    // Called when a tile arrives; when unset, draw() repaints directly.
    private val onTileLoaded: (() -> Unit)? = null,
) {
    /**
     * invoke returns Unit, never null, so draw runs only when onTileLoaded is unset.
     */
    private val tiles = TileCache(context, { onTileLoaded?.invoke() ?: draw() }, tileUrl)

    /**
     * Nothing is drawn until a valid surface and non-zero width and height are set.
     */
    var surface: Surface? = null
    var width = 0
    var height = 0

    var center = LatLng(0.0, 0.0)
    var zoom = 15
    /** Where the centre sits, as a fraction of the visible area's height from its top. */
    var anchorY = 0.5f
    /** Extra canvas scale, applied about the anchor point. */
    var scale = 1f
    /** The part of the surface the map shows through; all of the surface when null or empty. */
    var visibleArea: Rect? = null

    /** The chosen route, drawn in parts coloured by `routeParts`. */
    var route: List<LatLng>? = null
    /** Where each part of the route begins, as an index into `route`; part `i` runs to part
     * `i + 1`'s start less a point. */
    var routeParts: List<Int> = emptyList()
    /** The runners-up, drawn faded behind the chosen `route`. */
    var alternatives: List<List<LatLng>> = emptyList()
    var location: LatLng? = null

    /** Heading in degrees from north (clockwise), or null when we have no bearing. */
    var bearing: Float? = null
    /** Map rotation in degrees. */
    var rotation = 0f
    var destination: LatLng? = null

    /**
     * Setting this also switches the tile style between "night2" and "day".
     */
    var night = false
        set(value) { field = value; tiles.setStyle(if (value) "night2" else "day") }

    private val routeOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PART_COLOURS[0].first; style = Paint.Style.STROKE
        strokeWidth = 14f; strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val routeLine = Paint(routeOutline).apply { color = PART_COLOURS[0].second; strokeWidth = 8f }
    private val locationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1E88E5.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val destinationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD32F2F.toInt() }

    /**
     * These starting colours are replaced on every call to drawAttribution.
     */
    private val attributionText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF333333.toInt()
        textSize = 22f
    }
    private val attributionBackground = Paint().apply { color = 0xB3FFFFFF.toInt() }
    private val attribution = context.getString(R.string.map_attribution)

    private val path = Path()
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val tileSrc = Rect()
    private val tileDst = RectF()

    // The route projected to world coordinates at `routeZoom`, cached until the route or the
    // zoom changes.
    private var routeFor: List<LatLng>? = null
    /**
     * -1 matches no zoom, so the first drawRoute always projects.
     */
    private var routeZoom = -1
    private var routeXs = DoubleArray(0)
    private var routeYs = DoubleArray(0)
    // Segment endpoints for drawLines, reused across frames and grown when a route outgrows it.
    private var lines = FloatArray(256)

    // Alternatives are drawn thinner and in grey.
    private val altOutline = Paint(routeOutline).apply { color = 0xFF6B7A88.toInt(); strokeWidth = 12f }
    private val altLine = Paint(routeOutline).apply { color = 0xFFAEB9C4.toInt(); strokeWidth = 7f }

    fun draw() {
        val s = surface ?: return
        if (width == 0 || height == 0 || !s.isValid) return

        // lockCanvas can throw when the surface is being released; that frame is skipped.
        val canvas = try { s.lockCanvas(null) } catch (e: Exception) { null } ?: return
        try {
            renderTo(canvas)
        } finally {
            // Posting in finally returns the canvas even when rendering throws.
            try { s.unlockCanvasAndPost(canvas) } catch (e: Exception) { /* going away */ }
        }
    }

    /** Centres on `points` and picks the closest zoom at which they fit the visible area. */
    fun fit(points: List<LatLng>) {
        if (points.isEmpty()) return
        val vis = visible()
        val minLat = points.minOf { it.lat }; val maxLat = points.maxOf { it.lat }
        val minLon = points.minOf { it.lon }; val maxLon = points.maxOf { it.lon }
        center = LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2)
        // Each step down halves world distances; the first zoom at which the span fits 80% of the
        // visible area wins. Example: a 300 px wide span fits a 400 px area (limit 320).
        for (z in 17 downTo 3) {
            val w = Geo.worldX(maxLon, z) - Geo.worldX(minLon, z)
            val h = Geo.worldY(minLat, z) - Geo.worldY(maxLat, z)
            if (w <= vis.width() * 0.8 && h <= vis.height() * 0.8) { zoom = z; return }
        }
        // Points too far apart to fit even at zoom 3 still get zoom 3.
        zoom = 3
    }

    /** Moves the centre by a screen-space offset, taking the map's rotation into account. */
    fun panBy(dx: Float, dy: Float) {
        val rad = Math.toRadians(rotation.toDouble())
        val wx = dx * Math.cos(rad) - dy * Math.sin(rad)
        val wy = dx * Math.sin(rad) + dy * Math.cos(rad)
        val x = Geo.worldX(center.lon, zoom) + wx
        val y = Geo.worldY(center.lat, zoom) + wy
        center = LatLng(Geo.latFromWorldY(y, zoom), Geo.lonFromWorldX(x, zoom))
    }

    /** The area the map is visible in; the whole surface when unset or empty. */
    private fun visible(): Rect = visibleArea?.takeIf { !it.isEmpty } ?: Rect(0, 0, width, height)

    fun renderTo(c: Canvas) {
        val vis = visible()
        val n = 1 shl zoom
        val size = 256
        // Offset from world to screen coordinates, rounded to whole pixels.
        val ox = Math.floor(vis.exactCenterX() - Geo.worldX(center.lon, zoom) + 0.5)
        val oy = Math.floor(vis.top + vis.height() * anchorY - Geo.worldY(center.lat, zoom) + 0.5)

        c.drawColor(if (night) 0xFF14171B.toInt() else 0xFFE8E4DC.toInt())
        // With neither a location nor a route, only the background and attribution are drawn; no
        // tiles are requested.
        if (location == null && route == null) { drawAttribution(c, vis); return }

        // The screen's corners mapped back through the rotation and scale, so every tile that
        // can show is drawn.
        val rad = Math.toRadians(rotation.toDouble())
        val cosR = Math.cos(rad); val sinR = Math.sin(rad)
        val unscale = 1.0 / scale
        var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        // Bit 0 of corner picks the left or right edge, bit 1 the top or bottom, covering the
        // whole surface and not just the visible area.
        for (corner in 0 until 4) {
            val dx = (if (corner and 1 == 0) 0.0 else width.toDouble()) - vis.exactCenterX()
            val dy = (if (corner and 2 == 0) 0.0 else height.toDouble()) - (vis.top + vis.height() * anchorY)
            val px = vis.exactCenterX() + (dx * cosR - dy * sinR) * unscale
            val py = vis.top + vis.height() * anchorY + (dx * sinR + dy * cosR) * unscale
            minX = min(minX, px); maxX = max(maxX, px); minY = min(minY, py); maxY = max(maxY, py)
        }

        // Paired with the restore below, so the attribution is drawn without rotation or scale.
        c.save()
        if (rotation != 0f) c.rotate(-rotation, vis.exactCenterX(), vis.top + vis.height() * anchorY)
        if (scale != 1f) c.scale(scale, scale, vis.exactCenterX(), vis.top + vis.height() * anchorY)

        val x0 = Math.floor((minX - ox) / size).toInt()
        val x1 = Math.floor((maxX - ox) / size).toInt()
        val y0 = Math.floor((minY - oy) / size).toInt()
        val y1 = Math.floor((maxY - oy) / size).toInt()
        for (ty in y0..y1) {
            // Rows do not wrap; anything above or below the world is left as background.
            if (ty !in 0 until n) continue
            val top = ty * size + oy
            for (tx in x0..x1) {
                // Columns wrap around the world, negatives included: tx = -1 with n = 4 gives ((-1
                // % 4) + 4) % 4 = 3.
                val x = ((tx % n) + n) % n
                tileDst.set((tx * size + ox).toFloat(), top.toFloat(),
                    ((tx * size + ox) + size).toFloat(), (top + size).toFloat())
                var tile = tiles.get(zoom, x, ty)
                if (tile != null) {
                    c.drawBitmap(tile, null, tileDst, tilePaint)
                    continue
                }
                // Borrow the nearest ancestor we do hold: a blurry part of the land beats a square
                // of flat grey cutting across the road.
                for (up in 1..2) {
                    val z = zoom - up
                    // Tiles below zoom 0 do not exist, so the search stops there.
                    if (z < 0) break
                    tile = tiles.peek(z, x shr up, ty shr up) ?: continue
                    // Example: up = 1, x = 5, ty = 2 reads the 128-pixel square at (128, 0) of
                    // parent tile (2, 1), its top-right quarter.
                    val part = size shr up
                    val px = (x and ((1 shl up) - 1)) * part
                    val py = (ty and ((1 shl up) - 1)) * part
                    tileSrc.set(px, py, px + part, py + part)
                    c.drawBitmap(tile, tileSrc, tileDst, tilePaint)
                    break
                }
            }
        }
        // Alternatives go under the chosen route.
        for (alt in alternatives) {
            // Skips an alternative that is the same list as the chosen route, and any with fewer
            // than two points.
            if (alt.size < 2 || alt === route) continue
            drawPlain(c, alt, ox, oy, minX, minY, maxX, maxY)
        }
        route?.takeIf { it.size >= 2 }?.let { drawRoute(c, it, ox, oy, minX, minY, maxX, maxY) }

        destination?.let {
            c.drawCircle(screenX(ox, it), screenY(oy, it), 14f, destinationFill)
            c.drawCircle(screenX(ox, it), screenY(oy, it), 14f, ring)
        }

        location?.let {
            val x = screenX(ox, it)
            val y = screenY(oy, it)
            val b = bearing
            if (b != null) {
                c.save()
                // The arrow is built pointing up and turned by the bearing; it is drawn before the
                // circle so the circle covers its base.
                c.rotate(b, x, y)
                path.rewind()
                path.moveTo(x, y - 36f)
                path.lineTo(x - 12f, y - 12f)
                path.lineTo(x + 12f, y - 12f)
                path.close()
                c.drawPath(path, locationFill)
                c.restore()
            }
            c.drawCircle(x, y, 16f, locationFill)
            c.drawCircle(x, y, 16f, ring)
        }
        c.restore()

        drawAttribution(c, vis)
    }

    private fun screenX(ox: Double, p: LatLng) = (Geo.worldX(p.lon, zoom) + ox).toFloat()
    private fun screenY(oy: Double, p: LatLng) = (Geo.worldY(p.lat, zoom) + oy).toFloat()

    /** Draws the route part by part, each in its own colours, skipping off-screen segments. */
    private fun drawRoute(c: Canvas, pts: List<LatLng>, ox: Double,
                          oy: Double, minX: Double, minY: Double, maxX: Double, maxY: Double) {
        // The cache is keyed on the list's identity, not its contents, so a changed route must
        // arrive as a new list; editing the same list in place keeps the old projection.
        if (pts !== routeFor || zoom != routeZoom) {
            routeFor = pts; routeZoom = zoom
            routeXs = DoubleArray(pts.size) { Geo.worldX(pts[it].lon, zoom) }
            routeYs = DoubleArray(pts.size) { Geo.worldY(pts[it].lat, zoom) }
        }
        // Culled per segment, in world coordinates: this runs every frame of a drag.
        val pad = routeOutline.strokeWidth
        // The bounds are screen-space; subtracting the offset puts them in world coordinates to
        // match routeXs and routeYs.
        val left = minX - ox - pad
        val right = maxX - ox + pad
        val top = minY - oy - pad
        val bottom = maxY - oy + pad
        // Each part starts at an index from `routeParts`; the first always at 1, since a segment
        // ends at its point. Out-of-range starts are dropped and duplicates removed after sorting.
        val endOfRun = routeXs.size - 1
        // Example: with 10 points (endOfRun 9) and routeParts [5, 0, 3, 3, 99], the filter keeps
        // 5, 3, 3, giving breaks [1, 3, 5] and parts 1..2, 3..4 and 5..9.
        val breaks = (listOf(1) + routeParts.filter { it in 1..endOfRun }.sorted()).distinct()
        for (i in breaks.indices) {
            val start = breaks[i]
            val end = if (i + 1 < breaks.size) breaks[i + 1] - 1 else endOfRun
            if (end < start) continue
            var n = 0
            // Each part's first segment starts at the point before its start, so adjacent parts
            // join without a gap.
            var lx = routeXs[start - 1]; var ly = routeYs[start - 1]
            for (k in start..end) {
                val x = routeXs[k]; val y = routeYs[k]
                // Skip points within two pixels of the last kept one, except the part's last.
                if (k < end && abs(x - lx) < 2 && abs(y - ly) < 2) continue
                if (max(lx, x) >= left && min(lx, x) <= right && max(ly, y) >= top && min(ly, y) <= bottom) {
                    // The buffer doubles when full and is shared by all parts; n restarts at zero
                    // for each part.
                    if (n + 4 > lines.size) lines = lines.copyOf(lines.size * 2)
                    lines[n] = (lx + ox).toFloat(); lines[n + 1] = (ly + oy).toFloat()
                    lines[n + 2] = (x + ox).toFloat(); lines[n + 3] = (y + oy).toFloat()
                    n += 4
                }
                lx = x; ly = y
            }
            if (n == 0) continue
            // Parts past the seventh reuse colours from the start of the list.
            val (outline, line) = PART_COLOURS[i % PART_COLOURS.size]
            routeOutline.color = outline; routeLine.color = line
            // The wide outline goes first so the thinner line sits on top.
            c.drawLines(lines, 0, n, routeOutline)
            c.drawLines(lines, 0, n, routeLine)
        }
        // Restore the first part's colours.
        routeOutline.color = PART_COLOURS[0].first; routeLine.color = PART_COLOURS[0].second
    }

    /** Draws an alternative route in a single colour, with its own vertex buffer. */
    private fun drawPlain(c: Canvas, pts: List<LatLng>, ox: Double,
                          oy: Double, minX: Double, minY: Double, maxX: Double, maxY: Double) {
        val pad = altOutline.strokeWidth.toDouble()
        var lines = FloatArray(256)
        var n = 0
        // Unlike the chosen route, alternatives are projected afresh every frame.
        var lx = Geo.worldX(pts[0].lon, zoom); var ly = Geo.worldY(pts[0].lat, zoom)
        for (k in 1 until pts.size) {
            val x = Geo.worldX(pts[k].lon, zoom); val y = Geo.worldY(pts[k].lat, zoom)
            if (k < pts.size - 1 && abs(x - lx) < 2 && abs(y - ly) < 2) continue
            if (max(lx, x) >= minX - ox - pad && min(lx, x) <= maxX - ox + pad &&
                max(ly, y) >= minY - oy - pad && min(ly, y) <= maxY - oy + pad) {
                if (n + 4 > lines.size) lines = lines.copyOf(lines.size * 2)
                lines[n] = (lx + ox).toFloat(); lines[n + 1] = (ly + oy).toFloat()
                lines[n + 2] = (x + ox).toFloat(); lines[n + 3] = (y + oy).toFloat()
                n += 4
            }
            lx = x; ly = y
        }
        if (n == 0) return
        c.drawLines(lines, 0, n, altOutline)
        c.drawLines(lines, 0, n, altLine)
    }

    private fun drawAttribution(c: Canvas, vis: Rect) {
        attributionText.color = if (night) 0xFFCCCCCC.toInt() else 0xFF333333.toInt()
        attributionBackground.color = if (night) 0xB3000000.toInt() else 0xB3FFFFFF.toInt()
        val w = attributionText.measureText(attribution)
        val x = vis.left + 12f
        val y = vis.bottom - 12f
        // The box runs from textSize plus 4 above the baseline to 6 below it, with 6 pixels either
        // side of the text.
        c.drawRect(x - 6f, y - attributionText.textSize - 4f, x + w + 6f, y + 6f, attributionBackground)
        c.drawText(attribution, x, y, attributionText)
    }

    private companion object {
        /** Outline and line colours for each route part, cycled. */
        val PART_COLOURS = listOf(
            0xFF1A4D8F.toInt() to 0xFF4A90E2.toInt(),
            0xFF8F4A00.toInt() to 0xFFFF9800.toInt(),
            0xFF1B5E20.toInt() to 0xFF4CAF50.toInt(),
            0xFF4A148C.toInt() to 0xFFAB47BC.toInt(),
            0xFF880E4F.toInt() to 0xFFF06292.toInt(),
            0xFF006064.toInt() to 0xFF26C6DA.toInt(),
            0xFF7F6000.toInt() to 0xFFFFD54F.toInt(),
        )
    }
}
