package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.obtevan.myandroidauto.nav.LatLng
import java.util.concurrent.Executors

/**
 * Records a trip for the mode "recUnit": the phone enters car mode when it connects to the car's
 * unit and leaves it when it disconnects.
 */
class DriveReceiver : BroadcastReceiver() {
    private var log: TripLog? = null
    private var startedAt = 0L
    private var start: LatLng? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (!TripLog.records(context, "recUnit")) return
        val here = lastLocation(context)?.let { LatLng(it.latitude, it.longitude) }
        if (intent.action == UiModeManager.ACTION_ENTER_CAR_MODE) {
            startedAt = System.currentTimeMillis()
            start = here
            return
        }
        val from = start ?: return
        val to = here ?: return
        start = null
        // One log for every trip, so that each load-modify-save locks the same object.
        val log = log ?: TripLog(context).also { log = it }
        val trip = Trip(startedAt, "${from.lat}, ${from.lon}", "${to.lat}, ${to.lon}")
        synchronized(log) { log.save(log.load().apply { add(trip) }) }
        namer.execute(NameLaterTask(from, log, true, trip))
        namer.execute(NameLaterTask(to, log, false, trip))
    }

    companion object {
        private val needed = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        private val namer = Executors.newSingleThreadExecutor()
        private var registeredOn: Context? = null

        /** The permissions that recording needs and that are not granted. */
        fun missingPermissions(context: Context) =
            needed.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        /** Registers one receiver for car mode on the application context, however often called. */
        @Synchronized
        fun register(context: Context) {
            val app = context.applicationContext
            if (registeredOn === app) return
            registeredOn = app
            val filter = IntentFilter(UiModeManager.ACTION_ENTER_CAR_MODE)
            filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
            app.registerReceiver(DriveReceiver(), filter, Context.RECEIVER_NOT_EXPORTED)
        }

        /**
         * The newest last known location of the enabled providers; null without one or without
         * permission.
         */
        fun lastLocation(context: Context): Location? = runCatching {
            val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locations.getProviders(true).mapNotNull { locations.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        }.getOrNull()
    }
}
