/*
 * Starts MainActivity under Robolectric with a fixed GPS location and the local tile server, then
 * plays the system's part by granting fine location and handing over an 800 by 480 surface. It
 * checks the permission request, the receiver registration, the tile and marker drawn, a drag and
 * the trip settings menu. Drawing is read from Robolectric's legacy canvas, which records each
 * call as text.
 */
package com.obtevan.myandroidauto

import android.Manifest
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.ViewGroup
import com.obtevan.myandroidauto.trips.DriveReceiver
import com.obtevan.myandroidauto.trips.TripSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowSurfaceView

/** The start: README's start command runs this. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsDrawsTheMapAndOpensTripSettings() {
        StandIn.serve()
        val app = RuntimeEnvironment.getApplication()
        // At zoom 15 this longitude lies 16372.66 tiles from the west edge, about 169 px into tile
        // 16372, so with the location at screen x 400 the tile lands near x 231.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5007; longitude = -0.1246 }
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val asked = shadowOf(activity).lastRequestedPermission
        // Before any grant, only foreground location is asked for, under REQUEST_DRIVE.
        assertEquals(TripSettings.REQUEST_DRIVE, asked.requestCode)
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            asked.requestedPermissions,
        )
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is DriveReceiver })

        // Playing the system's part: the car's screen hands over its surface.
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SurfaceView
        val surface = Surface(SurfaceTexture(0))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        // Granted before surfaceChanged, so showLocation in the callback can read the location.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(screen).fakeSurfaceHolder.callbacks.forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480) }
        val canvas = surface.lockCanvas(null).also { surface.unlockCanvasAndPost(it) }
        val drawn = shadowOf(canvas) as ShadowLegacyCanvas
        // The stand-in's tile under the location, in its place.
        val tile = "Bitmap for ${Http.bytes("${StandIn.base}/15/16372/10897.png").size} bytes at (231.0,195.0)"
        // Tiles arrive on background threads and are posted to the main looper, so the test runs
        // the looper until a later draw shows the tile.
        StandIn.idleUntil { drawn.description.contains(tile) }
        assertTrue(drawn.description, drawn.description.contains(tile))
        assertEquals(400f, drawn.getDrawnCircle(0).centerX, 1f)

        // A drag 100 px to the left pans the map, and the tile with it.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 240f, 0))
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300f, 240f, 0))
        // The tile moves by the full 100 px with no idling, since onScroll draws straight away.
        assertTrue(drawn.description.contains(tile.replace("(231.0,", "(131.0,")))

        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertEquals(activity.getString(R.string.trip_mode_title), menu.getItem(0).title)
        activity.onOptionsItemSelected(menu.getItem(0))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.trip_mode_unit), shadowOf(dialog).items[0])
    }
}
