/*
 * Reverse geocodes one coordinate into a short place name and stores it as the trip's start or end
 * name. It then writes the trip back into the log's saved list. Any failure leaves the trip
 * unchanged.
 */
package com.obtevan.myandroidauto.trips

import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.nav.LatLng
import org.json.JSONObject

/** Resolves one endpoint's trip name by reverse geocoding and stores it in the saved trip. */
internal class NameLaterTask(
    private val at: LatLng,
    private val log: TripLog,
    private val start: Boolean,
    private val trip: Trip,
) : () -> Unit {
    override fun invoke() {
        try {
            // The server base can be overridden by a system property. By default it is the public
            // Nominatim service.
            val url = System.getProperty("myandroidauto.nominatim", "https://nominatim.openstreetmap.org") +
                "/reverse?format=json&zoom=16" +
                "&lat=${at.lat}&lon=${at.lon}"
            val json = JSONObject(Http.get(url))
            val addr = json.optJSONObject("address")
            // Joins road, then suburb or neighbourhood, then city or town, dropping empty and
            // duplicate parts. For example, "Main St", no suburb, neighbourhood "Old Town" and
            // city "Springfield" give "Main St, Old Town, Springfield".
            val name = listOf(
                addr?.optString("road")?.takeIf { it.isNotEmpty() },
                addr?.optString("suburb")?.takeIf { it.isNotEmpty() }
                    ?: addr?.optString("neighbourhood")?.takeIf { it.isNotEmpty() },
                addr?.optString("city")?.takeIf { it.isNotEmpty() }
                    ?: addr?.optString("town")?.takeIf { it.isNotEmpty() },
            ).filterNotNull().distinct().joinToString(", ").ifEmpty {
                // When no part is found, the name falls back to the text before the first comma of
                // display_name.
                json.optString("display_name").substringBefore(',')
            }
            // Locking on the log keeps this load, modify and save from interleaving with other
            // code that locks the same log.
            synchronized(log) {
                if (start) trip.startName = name else trip.endName = name
                val all = log.load()
                val i = all.indexOfFirst { it.id == trip.id }
                // If the trip is no longer saved, only the in-memory trip gets the name.
                if (i >= 0) {
                    all[i] = trip
                    log.save(all)
                }
            }
        } catch (e: Exception) {
            // naming is best effort; the trip keeps its current name
        }
    }
}
