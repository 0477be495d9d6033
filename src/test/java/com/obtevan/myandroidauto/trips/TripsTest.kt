/*
 * Tests trip recording and its settings under Robolectric. Car mode broadcasts go to the
 * registered DriveReceiver, with a GPS location set just before each one. The trips are read back
 * through TripLog, and NameLaterTask is run directly against the local geocoding server. The
 * dialog and permission requests are driven through Robolectric's shadows.
 */
package com.obtevan.myandroidauto.trips

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.obtevan.myandroidauto.StandIn
import com.obtevan.myandroidauto.nav.LatLng
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TripsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val log = TripLog(app)

    @Before
    fun setUp() = StandIn.serve()

    /**
     * The location is set before the broadcast so the receiver reads it as its position; idling
     * the main looper delivers the broadcast.
     */
    private fun carMode(action: String, lat: Double, lon: Double) {
        val at = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at)
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun drive() {
        DriveReceiver.register(app)
        carMode(UiModeManager.ACTION_ENTER_CAR_MODE, 51.7521, -1.2578)
        // A trip is saved only at exit, with both ends named by their "lat, lon" text until naming
        // replaces them.
        carMode(UiModeManager.ACTION_EXIT_CAR_MODE, 51.5008, -0.1247)
    }

    @Test
    fun recordsATripInCarModeAndNamesItsEnds() {
        TripLog.setRecords(app, "recUnit", true)
        drive()
        // Saving is synchronous on exit; the names come later from the naming thread.
        assertEquals(1, log.load().size)
        // A read that throws counts as not named yet.
        StandIn.idleUntil { runCatching { log.load().single().endName }.getOrNull() == "Bridge Street, Westminster, London" }
        assertEquals(listOf("High Street, Oxford", "Bridge Street, Westminster, London"),
            log.load().single().let { listOf(it.startName, it.endName) })
    }

    @Test
    fun recordsNothingWhileRecUnitIsOff() {
        // Without setRecords the preference is off, so both broadcasts return at once.
        drive()
        assertTrue(log.load().isEmpty())
    }

    @Test
    fun namingKeepsTheNamesOnFailureAndSkipsADeletedTrip() {
        val trip = Trip(1L, "51.7521, -1.2578", "51.5008, -0.1247")
        log.save(listOf(trip))
        // The server answers 404 on this path, so Http.bytes throws and naming fails.
        System.setProperty("myandroidauto.nominatim", StandIn.base + "/missing")
        // Invoking the task runs it on this thread, so the log can be checked right after.
        NameLaterTask(LatLng(51.7521, -1.2578), log, true, trip)()
        assertEquals(listOf(Trip(1L, "51.7521, -1.2578", "51.5008, -0.1247")), log.load())
        StandIn.serve()
        // With the trip gone from the log, naming it must not bring it back.
        log.save(emptyList())
        NameLaterTask(LatLng(51.7521, -1.2578), log, true, trip)()
        assertTrue(log.load().isEmpty())
    }

    @Test
    fun settingsDialogSavesOnOkOnly() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var changed = 0
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            TripSettings.show(activity) { changed++ }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Binding item 0's view applies its checked state to the list.
            dialog.listView.run { adapter.getView(0, null, this) }
            // Recording starts off, so item 0 is unchecked on the OK pass and checked on the
            // Cancel pass.
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, dialog.listView.isItemChecked(0))
            // Clicking flips item 0: on before OK, off before Cancel.
            shadowOf(dialog).clickOnItem(0)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Cancel neither saves the off state nor calls back, so recUnit stays on and the
            // callback has run once.
            assertTrue(TripLog.records(app, "recUnit"))
            assertEquals(1, changed)
        }
    }

    @Test
    fun asksForForegroundLocationThenBackgroundAloneAndRegistersOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val asked = { shadowOf(activity).lastRequestedPermission }
        TripSettings.askPermissions(activity)
        assertEquals(TripSettings.REQUEST_DRIVE, asked().requestCode)
        val denied = asked()
        TripSettings.askPermissions(activity, TripSettings.REQUEST_DRIVE)
        // With nothing granted, the answer asks for nothing new, leaving the same last request.
        assertSame(denied, asked())
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        TripSettings.askPermissions(activity, TripSettings.REQUEST_DRIVE)
        // Once foreground location is granted, background location is asked for alone, under
        // REQUEST_DRIVE_BG.
        assertEquals(TripSettings.REQUEST_DRIVE_BG, asked().requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), asked().requestedPermissions)
        val background = asked()
        TripSettings.askPermissions(activity, TripSettings.REQUEST_DRIVE_BG)
        assertSame(background, asked())
        // One receiver across all these calls, as register ignores a repeat on the same
        // application context.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is DriveReceiver })
    }

    @Test
    fun playServicesAreMissingOnRobolectricsDevice() {
        // Robolectric's device has no Play services, and hasGoogleServices is expected to agree.
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app))
        assertFalse(TripSettings.hasGoogleServices(app))
    }
}
