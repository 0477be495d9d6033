package com.obtevan.myandroidauto

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import OsmStandIn

/** The stand-in from stubs/, started once, serving tiles and geocoding to the app's settings. */
object StandIn {
    val base by lazy { "http://127.0.0.1:" + OsmStandIn.start(0).address.port }

    fun serve() {
        System.setProperty("myandroidauto.tiles", base)
        System.setProperty("myandroidauto.nominatim", base)
    }

    /** Runs the main looper until [done], for at most thirty seconds. */
    fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
