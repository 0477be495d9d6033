/*
 * Shows a map drawn by MapRenderer on a full-screen SurfaceView, pans it by dragging, and opens
 * the trip settings from the options menu. The renderer gets its surface and size only in
 * surfaceChanged, which then places it at the last known location and draws. A drag draws at once.
 * A permission answer goes back to TripSettings before the location is read again.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.MapRenderer
import com.obtevan.myandroidauto.trips.DriveReceiver
import com.obtevan.myandroidauto.trips.TripSettings

/** The map on a SurfaceView standing in for the car's screen, and the trip settings. */
class MainActivity : Activity() {
    private lateinit var renderer: MapRenderer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        renderer = MapRenderer(this)
        // Infix and binds tighter than ==, so only the night bits of uiMode are compared; the mode
        // is read once, at creation.
        renderer.night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val screen = SurfaceView(this)
        screen.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The size is known only here, so the empty surfaceCreated leaves the renderer
                // without a surface until this first call.
                renderer.surface = holder.surface
                renderer.width = width
                renderer.height = height
                showLocation()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                renderer.surface = null
            }
        })
        val drag = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // GestureDetector gives the distance moved since the last event, old position minus
            // new: a drag from x 400 to 300 gives dx 100.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                renderer.panBy(dx, dy)
                renderer.draw()
                return true
            }
        })
        screen.setOnTouchListener { _, event -> drag.onTouchEvent(event) }
        setContentView(screen)
        TripSettings.askPermissions(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The grant results are not read; askPermissions gets only the request code and checks the
        // permissions itself.
        TripSettings.askPermissions(this, requestCode)
        showLocation()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.trip_mode_title)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        TripSettings.show(this)
        return true
    }

    /** Shows the last known location, where location is granted, and draws. */
    private fun showLocation() {
        // Without a known location or permission this is null, and the renderer keeps its earlier
        // location but still draws.
        DriveReceiver.lastLocation(this)?.let {
            val here = LatLng(it.latitude, it.longitude)
            renderer.location = here
            renderer.center = here
            renderer.bearing = if (it.hasBearing()) it.bearing else null
        }
        renderer.draw()
    }
}
