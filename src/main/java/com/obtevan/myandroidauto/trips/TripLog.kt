/*
 * Keeps the trip list as one JSON array in trips.json, rewriting the whole file on every save.
 * Each mode's on or off switch is kept in the shared preferences named trips. Adding a trip means
 * load, change and save, so writers need a common lock, as DriveReceiver holds on its TripLog.
 */
package com.obtevan.myandroidauto.trips

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The saved trips, as JSON in the app's files folder. */
class TripLog(context: Context) {
    private val file = File(context.filesDir, "trips.json")

    fun load(): MutableList<Trip> {
        // No file yet means no trips.
        if (!file.exists()) return mutableListOf()
        val all = JSONArray(file.readText())
        return MutableList(all.length()) {
            val o = all.getJSONObject(it)
            Trip(o.getLong("id"), o.getString("startName"), o.getString("endName"))
        }
    }

    fun save(trips: List<Trip>) {
        file.writeText(JSONArray(trips.map {
            JSONObject().put("id", it.id).put("startName", it.startName).put("endName", it.endName)
        }).toString())
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("trips", Context.MODE_PRIVATE)

        /** Whether [mode] records trips; off until set. */
        fun records(context: Context, mode: String) = prefs(context).getBoolean(mode, false)

        fun setRecords(context: Context, mode: String, on: Boolean) =
            prefs(context).edit().putBoolean(mode, on).apply()
    }
}
