package com.garmelio.truck

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @get:Rule val office = Office()
    /**
     * Its deliver call runs the service starts the app has requested, which is what sends the
     * queued sessions and actions here.
     */
    private val host = Host()
    private val store get() = Store(app)

    /** The driver page fails to load after the refresh has cached people, run and documents. */
    private fun offlineCard(): MainActivity {
        val a = configured(office).get()
        waitUntil { store.cachedDocs.isNotEmpty() }
        a.pageFails()
        assertEquals(View.VISIBLE, a.view<View>(R.id.offline).visibility)
        return a
    }

    private fun MainActivity.signIn(name: String, pin: String) {
        // Finds the name row by its exact text and checks that the button now names that driver
        // before the PIN is typed.
        val names = view<LinearLayout>(R.id.offNames)
        (0 until names.childCount).map { names.getChildAt(it) as TextView }.first { it.text == name }.performClick()
        assertEquals("Sign in as $name", view<TextView>(R.id.offSignIn).text.toString())
        view<TextView>(R.id.offPin).text = pin
        click(R.id.offSignIn)
    }

    /**
     * Delivers pending service starts first so queued entries get sent, then looks up the first
     * entry of the given kind that the office recorded under what.
     */
    private fun officeGot(kind: String, what: String): JSONObject? {
        host.deliver()
        val got = office.received().getJSONArray(what)
        return (0 until got.length()).map { got.getJSONObject(it) }.firstOrNull { it.optString("kind") == kind }
    }

    @Test fun rightPinSignsInAndOutAndTheOfficeHearsBoth() {
        val a = offlineCard()
        a.signIn("Anna Berg", "1234")
        // The signed-in driver's id is stored; 0 means nobody is signed in, as after sign-out
        // below.
        assertEquals(3, store.offlineUserId)
        assertEquals("Signed in: Anna Berg", a.view<TextView>(R.id.offWho).text.toString())
        waitUntil { officeGot("sign_in", "sessions")?.optInt("user_id") == 3 }
        a.click(R.id.offSignOut)
        confirm()
        assertEquals(0, store.offlineUserId)
        waitUntil { officeGot("sign_out", "sessions")?.optInt("user_id") == 3 }
        // Both sessions were settled by the office, so nothing is left queued.
        waitUntil { store.peekSessions().isEmpty() }
    }

    @Test fun wrongPinsAreQueuedAndTheFifthLocksSignIn() {
        val a = offlineCard()
        a.signIn("Jonas Lind", "1234")
        assertEquals(a.getString(R.string.off_wrong_pin), toast())
        assertEquals(0, store.offlineUserId)
        // A wrong PIN still leaves a queued session: kind pin_failed with the tried user's id 5.
        val failed = store.peekSessions().single()
        assertEquals("pin_failed", failed.getString("kind"))
        assertEquals(5, failed.getInt("user_id"))
        // Four more wrong tries make five in all, and the fifth sets locked on the queued session.
        repeat(4) { a.signIn("Jonas Lind", "0000") }
        assertEquals(a.getString(R.string.off_locked, 10), toast())
        assertTrue(store.peekSessions().last().getBoolean("locked"))
        // Tried a second later, as a driver would: otherwise the test clock may not have moved since the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        a.signIn("Jonas Lind", "4321") // the right PIN waits for the lock to end
        assertEquals(0, store.offlineUserId)
        assertEquals(a.getString(R.string.off_locked, 10), toast())
    }

    @Test fun stopDoneMarksTheStopAndTheOfficeAppliesIt() {
        val a = offlineCard()
        a.signIn("Anna Berg", "1234")
        assertEquals("Stop done: Hotel Central", a.view<TextView>(R.id.offStopDone).text.toString())
        a.click(R.id.offStopDone)
        confirm()
        // The run is changed locally first: the first stop is done, the next is still pending and
        // becomes the button's target.
        val stops = JSONObject(store.cachedRun).getJSONArray("stops")
        assertEquals("done", stops.getJSONObject(0).getString("status"))
        assertEquals("pending", stops.getJSONObject(1).getString("status"))
        assertEquals("Stop done: Care Home Linden", a.view<TextView>(R.id.offStopDone).text.toString())
        val sent = waitFor { officeGot("stop_done", "actions") }
        assertEquals(101, sent.getInt("stop_id"))
        assertTrue(sent.getString("at").isNotEmpty())
        // The office applied the action, so its own run now shows the stop as done.
        assertEquals("done", office.me().getJSONObject("run").getJSONArray("stops").getJSONObject(0).getString("status"))
        waitUntil { store.queuedActions() == 0 }
    }

    @Test fun endRunWithAReasonClosesIt() {
        val a = offlineCard()
        a.signIn("Anna Berg", "1234")
        a.click(R.id.offEnd)
        dialog().listView.performItemClick(null, 3, 3) // breakdown
        confirm()
        // Ending the run clears the cached run to an empty string, and the card shows the no-run
        // text.
        assertEquals("", store.cachedRun)
        assertEquals(a.getString(R.string.off_no_run), a.view<TextView>(R.id.offRun).text.toString())
        assertEquals("breakdown", waitFor { officeGot("end_run", "actions") }.getString("reason"))
        // The office's run is now null.
        assertTrue(office.me().isNull("run"))
    }
}
