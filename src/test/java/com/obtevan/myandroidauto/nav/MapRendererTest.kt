/*
 * Renders MapRenderer into a 512 by 512 bitmap with Robolectric's native graphics, so real pixel
 * colours can be compared, and counts tile arrivals through onTileLoaded. At zoom 3, screen pixel
 * (x, y) is world pixel (x + 896, y + 384): tile columns 3 to 5 and rows 1 to 3 cover the screen,
 * and tile 4/2 starts at screen (128, 128). Every served tile is green land with an orange road
 * from corner to corner.
 */
package com.obtevan.myandroidauto.nav

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapRendererTest {
    private val screen = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    private var loaded = 0
    private lateinit var map: MapRenderer

    @Before
    fun setUp() {
        StandIn.serve()
        map = MapRenderer(RuntimeEnvironment.getApplication(), onTileLoaded = { loaded++ })
        map.width = 512
        map.height = 512
        map.zoom = 3
        map.center = at(256, 256)
    }

    /** The point at screen pixel (x, y) while the map is at zoom 3, centred on world pixel (1152, 640). */
    private fun at(x: Int, y: Int) = LatLng(Geo.latFromWorldY(y + 384.0, 3), Geo.lonFromWorldX(x + 896.0, 3))

    /**
     * Each call renders a fresh frame; the getPixel calls after it read that same frame.
     */
    private fun pixel(x: Int, y: Int): Int {
        map.renderTo(Canvas(screen))
        return screen.getPixel(x, y)
    }

    /** Draws, then waits until the nine tiles on screen have arrived. */
    private fun loadTiles(total: Int) {
        map.renderTo(Canvas(screen))
        StandIn.idleUntil { loaded >= total }
        map.renderTo(Canvas(screen))
    }

    @Test
    fun drawsTheStandInsTilesInTheirPlaces() {
        map.location = at(256, 256)
        loadTiles(9)
        val bytes = Http.bytes("${StandIn.base}/3/4/2.png")
        val tile = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Tile 4/2 fills the screen from (128, 128); the location marker sits in its middle.
        for (y in 0 until 256 step 4) for (x in 0 until 256 step 4) {
            if (x in 96..160 && y in 96..160) continue
            assertEquals("($x, $y)", tile.getPixel(x, y), screen.getPixel(128 + x, 128 + y))
        }
    }

    @Test
    fun drawsRoutePartsAlternativesMarkersAndAttribution() {
        map.route = listOf(at(50, 100), at(250, 100), at(450, 100))
        // Only 2 starts a part: 0 and 99 are out of range, and the repeat is dropped.
        map.routeParts = listOf(2, 0, 2, 99)
        map.alternatives = listOf(listOf(at(50, 300), at(450, 300)))
        map.destination = at(450, 400)
        map.location = at(100, 400)
        // Only this call renders. The route stretch before x 250 is expected blue with a darker
        // edge 5 px below it, and the stretch after it orange with its own darker edge.
        assertEquals(0xFF4A90E2.toInt(), pixel(150, 100))
        assertEquals(0xFF1A4D8F.toInt(), screen.getPixel(150, 105))
        assertEquals(0xFFFF9800.toInt(), screen.getPixel(350, 100))
        assertEquals(0xFF8F4A00.toInt(), screen.getPixel(350, 105))
        assertEquals(0xFFAEB9C4.toInt(), screen.getPixel(150, 300))
        assertEquals(0xFFD32F2F.toInt(), screen.getPixel(450, 400))
        assertEquals(0xFF1E88E5.toInt(), screen.getPixel(100, 400))
        // No tile has arrived at this single render, so bare ground is expected in the background
        // colour.
        assertEquals(0xFFE8E4DC.toInt(), screen.getPixel(300, 250))
        assertNotEquals(0xFFE8E4DC.toInt(), screen.getPixel(8, 500))
    }

    @Test
    fun borrowsTheRightQuarterOfAHeldParent() {
        map.location = at(256, 256)
        map.zoom = 2
        loadTiles(9)
        // Only zoom 2 tiles are held now. Screen (192, 192) is (64, 64) in tile 4/2, on the
        // parent's road scaled twice. (448, 192) is the same spot in 5/2, where the parent has
        // only land, so borrowing the wrong quarter would show road there.
        map.zoom = 3
        // Tiles 4/2 and 5/2 are the top-left and top-right quarters of parent 2/1, whose road runs
        // from its top-left corner to its bottom-right one.
        assertEquals(0xFFF5A623.toInt(), pixel(192, 192))
        assertEquals(0xFFCDE6C0.toInt(), screen.getPixel(448, 192))
    }

    @Test
    fun fitPicksTheClosestZoomAtWhichPointsFill80Percent() {
        map.width = 400
        map.height = 400
        // The two points are 300 world px apart at zoom 10. 80% of 400 is 320, and the test
        // expects zoom 10 with the centre halfway, at 1150.
        val span = listOf(LatLng(0.0, Geo.lonFromWorldX(1000.0, 10)), LatLng(0.0, Geo.lonFromWorldX(1300.0, 10)))
        map.fit(span)
        assertEquals(10, map.zoom)
        assertEquals(Geo.lonFromWorldX(1150.0, 10), map.center.lon, 1e-9)
        // With 300 px visible, 80% is 240, which 300 exceeds; the test expects zoom 9, where the
        // span is 150.
        map.visibleArea = Rect(0, 0, 300, 400)
        map.fit(span)
        assertEquals(9, map.zoom)
        map.fit(listOf(LatLng(-60.0, -170.0), LatLng(60.0, 170.0)))
        assertEquals(3, map.zoom)
    }

    @Test
    fun panByTurnsTheOffsetByTheRotation() {
        map.rotation = 90f
        // At 90 degrees a 100 px horizontal pan is expected to move the centre 100 world px south,
        // from y 640 to 740, and not sideways.
        map.panBy(100f, 0f)
        assertEquals(1152.0, Geo.worldX(map.center.lon, 3), 1e-6)
        assertEquals(740.0, Geo.worldY(map.center.lat, 3), 1e-6)
    }

    @Test
    fun nightDarkensTheBackgroundAndReloadsTilesInverted() {
        map.location = at(256, 256)
        loadTiles(9)
        assertEquals(0xFFCDE6C0.toInt(), pixel(328, 188))
        // The background is expected until the 9 tiles reload for night, bringing the count to 18.
        // Inverting land CDE6C0 channel by channel, 255 minus each value, gives 32193F.
        map.night = true
        assertEquals(0xFF14171B.toInt(), pixel(328, 188))
        loadTiles(18)
        assertEquals(0xFF32193F.toInt(), pixel(328, 188))
    }
}
