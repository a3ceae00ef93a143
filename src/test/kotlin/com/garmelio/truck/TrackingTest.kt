/*
 * Robolectric tests that run MainActivity and TrackerService against the fake office server held
 * by the Office rule. Each test first builds a configured activity with tracking(), which has Host
 * hand the service start to Android. It then feeds location fixes straight into the service's
 * private callback, or asks for an upload with an ACTION_FLUSH intent. Results are checked in
 * Store, in the foreground notification and in what the office received. Uploads finish
 * asynchronously, so the tests poll with waitUntil instead of asserting at once.
 */
package com.garmelio.truck

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.View
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * A JUnit rule, so the fake office is set up and torn down around every test.
     */
    @get:Rule val office = Office()
    private val host = Host()
    /**
     * A getter, so each use reads through a new Store over app and sees whatever the service last
     * saved.
     */
    private val store get() = Store(app)

    /** MainActivity set up and Android running the tracking service it starts. */
    private fun tracking(prepare: Store.() -> Unit = {}): MainActivity {
        val a = configured(office, prepare).get()
        // Without this delivery the started service never runs, and service below would throw.
        host.deliver()
        return a
    }

    /**
     * Fails with a null error unless tracking() has already delivered the service.
     */
    private val service get() = host.service!!.get()

    private fun fixes(vararg seconds: Int) {
        // Reflection reaches the service's private callback so that fixes arrive as if the
        // location provider had sent them.
        val f = TrackerService::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (f.get(service) as LocationCallback).onLocationResult(LocationResult.create(seconds.map {
            // Each offset becomes a timestamp of base + seconds × 1000 ms, with every fix at 10
            // m/s.
            Location("fused").apply { latitude = 59.33; longitude = 18.06; time = 1_700_000_000_000 + it * 1000L; speed = 10f }
        }))
    }

    private fun flush() { app.startService(Intent(app, TrackerService::class.java).setAction(TrackerService.ACTION_FLUSH)); host.deliver() }
    private fun received(what: String) = office.received().getJSONArray(what)

    @Test fun serviceGoesForegroundAndFixesAreQueuedAboutEveryTenSeconds() {
        tracking()
        assertTrue(store.running)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Riverside Laundry · Van 12 (RL-412)", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Last sent — · 0 queued", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        fixes(*(0..20).toList().toIntArray())
        // 21 fixes from 0 s to 20 s yield 3 queued points, one about every ten seconds.
        assertEquals(3, store.queued()) // 0 s, 10 s, 20 s
        store.enqueueEvent(JSONObject().put("kind", "harsh_brake"))
        flush()
        // The wait lasts until all three points are counted as sent and no events are left queued.
        waitUntil { store.sentTotal == 3L && store.queuedEvents() == 0 }
        val points = received("points")
        assertEquals(3, points.length())
        // The 10 m/s fix arrives as 36.0, that is 10 × 3.6.
        assertEquals(36.0, points.getJSONObject(0).getDouble("speed"), 0.01)
        // A power_off event that this test never enqueued comes before the harsh_brake it did
        // enqueue.
        assertEquals(listOf("power_off", "harsh_brake"), (0 until 2).map { received("events").getJSONObject(it).getString("kind") })
        assertEquals(0, store.queued())
    }

    @Test fun sessionsAndActionsGoBeforePoints() {
        tracking {
            enqueueSession("sign_in", 3, "1234")
            enqueueAction(JSONObject().put("client_id", "a1").put("kind", "stop_done").put("route_id", 7).put("stop_id", 102))
            enqueue(JSONObject().put("lat", 1.0))
        }
        // The first flush sends the session and the action but no points, which leaves the one
        // point queued.
        flush()
        waitUntil { store.queuedActions() == 0 && store.peekSessions().isEmpty() }
        assertEquals(0, received("points").length())
        assertEquals(1, store.queued())
        flush()
        waitUntil { store.queued() == 0 }
        assertEquals(1, received("points").length())
    }

    @Test fun notificationShowsTheQueueAndTheLastError() {
        tracking()
        waitUntil { store.cachedDocs.isNotEmpty() }
        office.down()
        store.enqueue(JSONObject().put("lat", 1.0))
        // Polls for at most one second until the notification shows the exception's simple name
        // and the queue count.
        waitUntil(Duration.ofSeconds(1)) {
            val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TrackerService.NOTIF_ID)
            n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString() == "No connection: ConnectException · 1 queued"
        }
    }

    @Test fun idleServicePingsAndStopEndsTracking() {
        tracking()
        // With nothing queued, a contact time above zero shows that a ping reached the office.
        waitUntil(Duration.ofSeconds(1)) { store.lastContactAt > 0 } // nothing queued: a ping
        assertEquals(0, received("points").length())
        app.startService(Intent(app, TrackerService::class.java).setAction(TrackerService.ACTION_STOP)); host.deliver()
        assertFalse(store.running)
        assertTrue(shadowOf(service).isStoppedBySelf)
        flush() // an upload asked for while stopped; Android then restarts the sticky service with no intent
        // Simulates Android restarting the sticky service with a null intent, which must not turn
        // tracking back on.
        Robolectric.buildService(TrackerService::class.java).create().get().onStartCommand(null, 0, 1)
        assertFalse(store.running)
    }

    @Test fun refusedLocationIsNotAskedAgainAndNotificationsAreOptional() {
        Store(app).apply { url = office.url; token = Office.TOKEN }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(a).lastRequestedPermission
        // Denies every permission that was requested.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // two more renders
        // The request object is unchanged after 11 s, so the refused location was not asked for
        // again.
        assertSame(asked, shadowOf(a).lastRequestedPermission)
        // Location allowed later in Android's settings: the next render asks for notifications
        // alone, and an answer without location in it still starts tracking.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(store.running)
    }

    @Test fun imOkClearsThePanelAndTellsTheOffice() {
        // A nonzero pendingAccidentAt makes the activity show the okwrap panel in place of the web
        // view.
        val a = tracking { pendingAccidentAt = 1 }
        assertEquals(View.VISIBLE, a.view<View>(R.id.okwrap).visibility)
        assertEquals(View.GONE, a.view<View>(R.id.webwrap).visibility)
        a.click(R.id.imok)
        waitUntil { a.view<View>(R.id.okwrap).visibility == View.GONE }
        assertEquals(View.VISIBLE, a.view<View>(R.id.webwrap).visibility)
        assertEquals(0L, store.pendingAccidentAt)
        assertEquals("imok", received("events").getJSONObject(0).getString("kind"))
    }

    @Test fun imOkOfflineIsQueuedAndStillClearsTheCheck() {
        val a = tracking { pendingAccidentAt = 1 }
        waitUntil { store.cachedDocs.isNotEmpty() }
        // With the office unreachable, the imok event is queued, yet pendingAccidentAt is still
        // cleared.
        office.down()
        a.click(R.id.imok)
        waitUntil { store.pendingAccidentAt == 0L }
        assertTrue(store.peekEvents(100).any { it.getString("kind") == "imok" })
    }
}
