/*
 * Tests SensorWatcher through the TrackerService that the Host starts on a phone given a linear
 * acceleration sensor. The test reads the watcher from the service's private sensors field and
 * then feeds it speeds, fixes and 10 ms acceleration samples while moving the test clock. The
 * events it queues in the Store are then checked by kind and values: braking, acceleration, a
 * possible accident, an impact and power changes.
 */
package com.garmelio.truck

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SensorTest {
    @get:Rule val office = Office()
    private val store get() = Store(app)
    /**
     * The shadow sensor manager lets the test register the sensor and push events to whatever
     * listeners the service registered.
     */
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private var sampleAt = 0L

    /** The watcher that TrackerService starts on a phone with a linear acceleration sensor. */
    private fun watcher(): SensorWatcher {
        sensors.addSensor(linear)
        store.lastPowerState = 0
        configured(office)
        val host = Host().apply { deliver() }
        // The watcher is reached through the service's private field, so renaming that field
        // breaks these tests.
        val f = TrackerService::class.java.getDeclaredField("sensors").apply { isAccessible = true }
        return f.get(host.service!!.get()) as SensorWatcher
    }

    private fun later(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /** [n] samples 10 ms apart of [g] along x, from the sensor framework. */
    private fun shake(g: Float, n: Int) = repeat(n) {
        // Sensor timestamps are nanoseconds: 10_000_000 is 10 ms, which the accident test reads
        // back as dt_ms 10.
        sampleAt += 10_000_000
        // g is converted to m/s², so -0.4 sends about -3.92 along x.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(linear)
            .setValues(floatArrayOf(g * 9.80665f, 0f, 0f)).setTimestamp(sampleAt).build())
    }

    /**
     * Changes the speed over 3 s, marks a fresh fix, sends 5 samples of g, then lets 3.1 s pass so
     * the next drive isn't suppressed.
     */
    private fun SensorWatcher.drive(from: Float, to: Float, g: Float) {
        onSpeed(from); later(3_000); onSpeed(to)
        lastFixAt = ShadowSystem.currentTimeMillis()
        shake(g, 5)
        later(3_100) // past the cooldown
    }

    private fun kinds(): List<String> = store.peekEvents(100).map { it.getString("kind") }

    @Test fun brakingAndAccelerationWindowsNeedMatchingSpeedChanges() {
        val w = watcher()
        w.drive(50f, 40f, -0.4f)
        w.drive(40f, 20f, -0.8f)
        w.drive(20f, 30f, 0.5f)
        // A hard brake with no speed drop and a drop with only -0.2 g give no event, so three
        // drives make three events.
        w.drive(30f, 30f, -0.8f) // no speed change: nothing
        w.drive(50f, 40f, -0.2f) // too gentle: nothing
        w.stop()
        assertEquals(listOf("harsh_brake", "emergency_brake", "harsh_accel"), kinds())
        // peekEvents(1) gives the first event queued, the -0.4 g brake from 50 to 40, whose trace
        // starts at -3.0 s with speed 50.
        val e = store.peekEvents(1)[0]
        assertEquals(0.4, e.getDouble("value"), 0.01)
        assertEquals(40.0, e.getDouble("speed"), 0.01)
        assertEquals(50.0, e.getDouble("speed_before"), 0.01)
        assertTrue(e.getString("trace").startsWith("-3.0,50.0,"))
    }

    /**
     * At speed 50, 63 samples: 30 quiet, 3 at 3.5 g, 30 quiet.
     */
    private fun SensorWatcher.crash() {
        onSpeed(50f); later(1_000)
        shake(0.2f, 30)
        shake(3.5f, 3)
        shake(0.2f, 30)
    }

    @Test fun shockThenStandstillIsAPossibleAccidentAndRaisesTheImOkPanel() {
        val w = watcher()
        w.crash()
        // Still stopped a minute after the shock, with fresh fixes both times, is what makes it a
        // possible accident.
        w.onSpeed(0f); w.onFix()
        later(60_000)
        w.onSpeed(0f); w.onFix()
        w.stop()
        val e = store.peekEvents(1)[0]
        assertEquals("possible_accident", e.getString("kind"))
        assertEquals(3.5, e.getDouble("value"), 0.01)
        // The stored window holds 50 samples separated by semicolons.
        assertEquals(50, e.getString("window").split(';').size)
        assertEquals(10.0, e.getDouble("dt_ms"), 0.01)
        assertEquals(50.0, e.getDouble("speed_before"), 0.01)
        assertTrue(store.pendingAccidentAt > 0)
        val a = configured(office).get()
        assertEquals(View.VISIBLE, a.view<View>(R.id.okwrap).visibility)
    }

    @Test fun shockThenDrivingOnIsAnImpact() {
        val w = watcher()
        w.crash()
        // Moving at 45 six seconds after the shock gives an impact and no pending accident.
        later(6_000); w.onSpeed(45f); w.onFix()
        w.stop()
        assertEquals(listOf("impact"), kinds())
        assertEquals(0L, store.pendingAccidentAt)
    }

    @Test fun pluggingAndUnpluggingPowerAreReportedOnce() {
        val w = watcher()
        // The duplicate connect broadcast adds nothing: one power_on and one power_off.
        for (action in listOf(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED))
            app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        w.stop()
        assertEquals(listOf("power_on", "power_off"), kinds())
    }
}
