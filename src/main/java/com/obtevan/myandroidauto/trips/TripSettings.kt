package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.obtevan.myandroidauto.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Settings dialog for trip recording, and the runtime permission requests it needs.
 */
object TripSettings {
    /**
     * These request codes come back as afterResult, which tells the foreground answer apart from
     * the background one.
     */
    const val REQUEST_DRIVE = 42
    const val REQUEST_DRIVE_BG = 43

    /**
     * Which modes record trips, as a checkbox dialog.
     * [onChanged] runs after the selection is saved.
     */
    fun show(activity: Activity, onChanged: () -> Unit = {}) {
        val modes = listOf(
            "recUnit" to R.string.trip_mode_unit,
        )
        // The dialog's listener edits this array directly. Only OK writes it to the settings, so
        // Cancel discards the changes.
        val checked = modes.map { TripLog.records(activity, it.first) }.toBooleanArray()
        AlertDialog.Builder(
            activity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert,
        ).setTitle(R.string.trip_mode_title)
            .setMultiChoiceItems(
                modes.map { activity.getString(it.second) }.toTypedArray(), checked,
            ) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                modes.forEachIndexed { i, mode ->
                    TripLog.setRecords(activity, mode.first, checked[i])
                }
                onChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Whether Google Play services are available. */
    fun hasGoogleServices(context: Context): Boolean =
        runCatching {
            // Any failure in the check counts as unavailable instead of throwing.
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
        }.getOrDefault(false)

    /**
     * Ask for the trip-recording runtime permissions; background location is requested separately,
     * only once the foreground ones are granted ([afterResult] is the request code just answered).
     */
    fun askPermissions(activity: Activity, afterResult: Int = 0) {
        val allMissing = DriveReceiver.missingPermissions(activity)
        val missing = allMissing
            .filter { it != Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        when {
            // The foreground permissions are requested only on the first call. Once an answer has
            // come back, permissions that were denied are not asked for again, which avoids a
            // request loop.
            afterResult == 0 && missing.isNotEmpty() ->
                activity.requestPermissions(missing.toTypedArray(), REQUEST_DRIVE)
            // Background location is requested on its own, and only once every foreground
            // permission is granted. After its own answer it is not asked again, so a denial does
            // not prompt once more.
            afterResult != REQUEST_DRIVE_BG &&
                missing.isEmpty() &&
                allMissing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ->
                activity.requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    REQUEST_DRIVE_BG,
                )
        }
        // The receiver is registered whatever the permission state is.
        DriveReceiver.register(activity)
    }
}
