package com.garmelio.truck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import java.time.Instant
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import org.json.JSONObject

class SensorWatcher(private val context: Context, private val store: Store) : SensorEventListener {
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var usingLinear = true
    private val gravity = FloatArray(3)

    // GPS tracking
    @Volatile var lastFixAt = 0L
    @Volatile var lastLat: Double? = null
    @Volatile var lastLng: Double? = null

    companion object {
        const val NOISE_FLOOR_G = 0.12f    // below this = rest, not a sample
        const val BRAKE_G = 0.30f          // harsh braking
        const val EMERGENCY_G = 0.65f
        const val ACCEL_G = 0.35f
        const val MIN_SPEED_KMH = 15f      // minimum current speed for harsh_accel
        const val IMPACT_G = 3.0f          // peak a shock must reach to count as an impact
        const val IMPACT_HOLD_G = 1.5f     // samples at or above this form a shock pulse
        const val IMPACT_MIN_SAMPLES = 3   // consecutive samples above HOLD (rejects single spikes)
        const val IMPACT_MIN_KMH = 20f     // pre-impact speed; parked / crawling = ignore
        const val STOP_KMH = 5f
        const val STOP_WITHIN_S = 5        // not stopped this long after impact = "impact"
        const val STOP_HOLD_S = 60         // standstill seconds before "possible accident"
        const val WINDOW_N = 5             // magnitude samples per event window
        const val ANGLE_TOL_RAD = 0.44f    // ~25° direction tolerance to form a window
        const val COOLDOWN_MS = 3000L      // min spacing between events
        const val RING_N = 50              // samples kept in the high-g timeline ring
        const val TRACE_BEFORE_MS = 5_000L // motion trace: speed history before the event
        const val TRACE_AFTER_MS = 10_000L // motion trace: held events wait this long

        // Speed-before = latest reading at least SPEED_BEFORE_S old; a change of
        // SPEED_DELTA_KMH against it corroborates braking / acceleration.
        const val SPEED_BEFORE_S = 3
        const val SPEED_DELTA_KMH = 4f
        const val FIX_MAX_AGE_MS = 15_000L // fix older than this = no braking windows

        // Speed history: one entry per fix, bounded by time. Covers both
        // speed-before lookups and the trace buffer for held events.
        const val HIST_MS = 90_000L
    }

    // Shock detection: sustained spike to IMPACT_G, then a verdict below
    // (>= IMPACT_MIN_KMH required at trigger time):
    //   - moving again after a stop, or not stopped after STOP_WITHIN_S → "impact"
    //   - stopped, held still for STOP_HOLD_S → "possible_accident"
    private var impactAt = 0L
    private var stoppedSince = 0L
    private var impactPeak = 0f
    private var impactLat: Double? = null
    private var impactLng: Double? = null
    private var impactWindow: String? = null
    private var pulseCount = 0
    private var pulsePeak = 0f

    // High-g timeline: ring of recent samples, snapshotted around impacts.
    private val ring = FloatArray(RING_N * 3)
    private val ringT = LongArray(RING_N) // sensor timestamps, ns
    private var ringPos = 0
    private var ringFill = 0
    private var impactDtMs = 0.0   // real sample spacing of the impact window
    private var impactSpeedBefore = -1f // speed-before at the impact trigger

    // Braking window state
    private val winMag = FloatArray(WINDOW_N)
    private var winFill = 0
    private var winAngle = 0f
    private var lastEventAt = 0L

    // Speed state: timestamp-ordered history of (time, km/h, bearing).
    private val speedHist = ArrayDeque<Triple<Long, Float, Float>>()
    @Volatile var speedNow = -1f
    @Volatile var speedBefore = -1f // latest reading at least SPEED_BEFORE_S old (or oldest held)

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_POWER_DISCONNECTED -> power(false)
                Intent.ACTION_POWER_CONNECTED -> power(true)
            }
        }
    }

    fun onSpeed(kmh: Float, bearing: Float = Float.NaN) {
        val now = System.currentTimeMillis()
        speedHist.addLast(Triple(now, kmh, bearing))
        while (speedHist.isNotEmpty() && now - speedHist.first().first > HIST_MS) {
            speedHist.removeFirst()
        }

        speedNow = kmh
        // Speed N seconds ago = last reading at or before (now - N s);
        // fall back to oldest held when nothing that old exists.
        speedBefore = speedHist.lastOrNull { now - it.first >= SPEED_BEFORE_S * 1000L }?.second
            ?: speedHist.firstOrNull()?.second ?: -1f
    }

    /**
     * Speed history around [t0] (-TRACE_BEFORE_MS..+TRACE_AFTER_MS) as
     * "dt,speed,heading" entries separated by ';'. Heading is omitted when
     * no bearing is available.
     */
    private fun trace(t0: Long): String {
        val sb = StringBuilder()
        for ((t, v, b) in speedHist) {
            if (t < t0 - TRACE_BEFORE_MS || t > t0 + TRACE_AFTER_MS) continue
            if (sb.isNotEmpty()) sb.append(';')
            // Offsets are in seconds from t0. For example, 2.3 s before with 42 km/h and bearing
            // 180 gives "-2.3,42.0,180".
            sb.append("%.1f,%.1f,".format(Locale.US, (t - t0) / 1000.0, v))
            if (!b.isNaN()) sb.append("%.0f".format(Locale.US, b))
        }
        return sb.toString()
    }

    // Events waiting for their motion trace: (flushAt, trigger-t, event)
    private val held = ArrayList<Triple<Long, Long, JSONObject>>()

    /**
     * Held events leave only on a fix, an emit or stop. With all = true, their trace may not yet
     * reach TRACE_AFTER_MS.
     */
    private fun releaseHeld(all: Boolean = false) {
        val now = System.currentTimeMillis()
        val it = held.iterator()
        while (it.hasNext()) {
            val (flushAt, t0, e) = it.next()
            if (all || now >= flushAt) {
                val tr = trace(t0)
                if (tr.isNotEmpty()) e.put("trace", tr)
                store.enqueueEvent(e)
                it.remove()
            }
        }
    }

    fun start() {
        val s = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: run { usingLinear = false; sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }
        // With no sensor at all, only power events are produced.
        s?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        val f = IntentFilter()
        f.addAction(Intent.ACTION_POWER_CONNECTED)
        f.addAction(Intent.ACTION_POWER_DISCONNECTED)
        context.registerReceiver(powerReceiver, f)
        // Sync with the current plug state; emits only if it changed.
        power(isPlugged())
    }

    fun stop() {
        releaseHeld(all = true)  // drain held events before shutting down
        sm.unregisterListener(this)
        // unregisterReceiver throws if the receiver is not registered, for example when stop runs
        // twice.
        runCatching { context.unregisterReceiver(powerReceiver) }
    }

    /** Called by the app loop whenever a location fix is persisted. */
    fun onFix() {
        val now = System.currentTimeMillis()
        releaseHeld()

        // Collision follow-up: decide the verdict for a pending impact.
        if (impactAt == 0L) return
        val t0 = impactAt
        // An unknown speed (-1) is outside 0..STOP_KMH, so it counts as moving.
        val stopped = speedNow in 0f..STOP_KMH
        if (stopped) {
            if (stoppedSince == 0L) stoppedSince = now
            // The hold is measured from the first stopped fix and checked only on fixes, so its
            // precision depends on the fix rate.
            if (now - stoppedSince >= STOP_HOLD_S * 1000L) {
                emit("possible_accident", impactPeak, impactLat, impactLng,
                     impactWindow ?: windowSnapshot(), t0)
                clearImpact()
            }
        } else {
            // A stop followed by motion gives "impact". With no stop yet, "impact" waits until 5 s
            // (STOP_WITHIN_S) after the trigger.
            if (stoppedSince != 0L) {
                // stopped after the impact, then moving again
                emit("impact", impactPeak, impactLat, impactLng,
                     impactWindow ?: windowSnapshot(), t0)
                clearImpact()
            } else if (now - t0 > STOP_WITHIN_S * 1000L) {
                // kept moving without stopping
                emit("impact", impactPeak, impactLat, impactLng,
                     impactWindow ?: windowSnapshot(), t0)
                clearImpact()
            }
        }
    }

    private fun clearImpact() {
        impactAt = 0; stoppedSince = 0
        impactWindow = null; pulseCount = 0
        impactWaitCaptures = -1
    }

    /** Samples left before the impact window is snapshotted; -1 = not waiting. */
    private var impactWaitCaptures = -1

    private fun windowSnapshot(): String {
        val sb = StringBuilder()
        val n = minOf(ringFill, RING_N)
        // spacing = real sample time across the ring, not an assumed rate
        if (n >= 2) {
            // ringPos is the next slot to write, so stepping back n slots reaches the oldest held
            // sample. For example, ringPos = 3 and n = 50 give slot 3.
            val t0r = ringT[(ringPos - n + RING_N) % RING_N]
            val t1r = ringT[(ringPos - 1 + RING_N) % RING_N]
            // Average spacing in ms across the ring, from sensor nanoseconds. For example, 50
            // samples spanning 490,000,000 ns give 490 / 49 = 10 ms. Timestamps that do not
            // increase give 0, and then dt_ms is left out.
            impactDtMs = if (t1r > t0r) (t1r - t0r) / 1e6 / (n - 1) else 0.0
        }
        for (i in 0 until n) {
            val idx = (ringPos - n + i + RING_N) % RING_N
            if (i > 0) sb.append(';')
            sb.append("%.2f,%.2f,%.2f".format(Locale.US,
                ring[idx * 3], ring[idx * 3 + 1], ring[idx * 3 + 2]))
        }
        return sb.toString()
    }

    override fun onSensorChanged(e: SensorEvent) {
        var x = e.values[0]; var y = e.values[1]; var z = e.values[2]
        if (!usingLinear) {
            // low-pass gravity estimate, subtracted from the raw accelerometer
            val a = 0.9f
            // Each sample moves the estimate 10% toward the raw reading. gravity starts at zero,
            // so the first samples still carry most of gravity until the estimate settles.
            for (i in 0..2) gravity[i] = a * gravity[i] + (1 - a) * e.values[i]
            x -= gravity[0]; y -= gravity[1]; z -= gravity[2]
        }
        // Converts m/s² to g using standard gravity.
        val gx = x / SensorManager.GRAVITY_EARTH; val gy = y / SensorManager.GRAVITY_EARTH; val gz = z / SensorManager.GRAVITY_EARTH
        val now = System.currentTimeMillis()

        // High-g timeline ring; timestamps kept to measure the real sample spacing.
        ring[ringPos * 3] = gx; ring[ringPos * 3 + 1] = gy; ring[ringPos * 3 + 2] = gz
        ringT[ringPos] = e.timestamp
        ringPos = (ringPos + 1) % RING_N
        if (ringFill < RING_N) ringFill++
        if (impactWaitCaptures > 0) {
            impactWaitCaptures--
            // capture shortly after the impact regardless of the later verdict
            if (impactWaitCaptures == 0) {
                impactWindow = windowSnapshot()
                impactWaitCaptures = -1
            }
        }

        // Shock: sustained spike, no direction filter
        val mag = sqrt(gx * gx + gy * gy + gz * gz)
        // Only one impact is pending at a time; shocks during a pending verdict start no new
        // pulse.
        if (impactAt == 0L) {
            if (mag >= IMPACT_HOLD_G) {
                pulseCount++
                if (mag > pulsePeak) pulsePeak = mag
            } else {
                pulseCount = 0; pulsePeak = 0f
            }
            // IMPACT_MIN_KMH on either the earlier or the current speed
            val trigger = speedBefore >= IMPACT_MIN_KMH || speedNow >= IMPACT_MIN_KMH
            if (pulseCount >= IMPACT_MIN_SAMPLES && pulsePeak >= IMPACT_G
                && trigger && now - lastEventAt >= COOLDOWN_MS) {
                impactAt = now
                impactPeak = pulsePeak
                impactLat = lastLat; impactLng = lastLng
                impactSpeedBefore = speedBefore
                stoppedSince = 0L
                impactWindow = null
                // snapshot the ring 25 samples after the trigger
                impactWaitCaptures = 25
                pulseCount = 0; pulsePeak = 0f
                lastEventAt = now
                winFill = 0
                // The return keeps the shock sample out of the braking windows, and winFill was
                // reset so no window spans the shock.
                return
            }
        }

        // Braking: direction-filtered windows; requires a recent fix
        if (now - lastFixAt > FIX_MAX_AGE_MS) { winFill = 0; return }
        val h = sqrt(gx * gx + gy * gy)
        if (h < NOISE_FLOOR_G) { winFill = 0; return }
        val ang = atan2(gy, gx)
        if (winFill == 0) {
            winAngle = ang
        } else if (abs(angleDiff(ang, winAngle)) > ANGLE_TOL_RAD) {
            winAngle = ang; winFill = 0
        }
        winMag[winFill++] = h
        if (winFill < WINDOW_N) return
        val mean = winMag.average().toFloat()
        winFill = 0
        // A full window is used up even during the cooldown, so the next event needs five fresh
        // samples.
        if (now - lastEventAt < COOLDOWN_MS) return

        // Speed corroboration; unknown speeds (< 0) never corroborate
        val slowing = speedBefore >= 0 && speedNow >= 0 && speedNow <= speedBefore - SPEED_DELTA_KMH
        val accelerating = speedBefore >= 0 && speedNow >= 0 && speedNow >= speedBefore + SPEED_DELTA_KMH

        if (slowing && mean >= EMERGENCY_G) {
            emit("emergency_brake", mean, lastLat, lastLng)
            lastEventAt = now
        } else if (slowing && mean >= BRAKE_G) {
            emit("harsh_brake", mean, lastLat, lastLng)
            lastEventAt = now
        } else if (accelerating && mean >= ACCEL_G && speedNow >= MIN_SPEED_KMH) {
            emit("harsh_accel", mean, lastLat, lastLng)
            lastEventAt = now
        }
    }

    /**
     * The result is wrapped to [-π, π]. For example, 3.0 and -3.0 give 6.0 - 2π ≈ -0.28.
     */
    private fun angleDiff(a: Float, b: Float): Float {
        var d = a - b
        while (d > Math.PI) d -= (2 * Math.PI).toFloat()
        while (d < -Math.PI) d += (2 * Math.PI).toFloat()
        return d
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun isPlugged(): Boolean {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Plugged-in but full devices may not report charging, so EXTRA_PLUGGED from the sticky
        // battery intent is checked too.
        if (bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) == BatteryManager.BATTERY_STATUS_CHARGING) return true
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }

    private fun power(on: Boolean) {
        // Deduplicates against the stored state, so repeated broadcasts or the sync in start emit
        // nothing.
        if (store.lastPowerState == if (on) 1 else 0) return
        store.lastPowerState = if (on) 1 else 0
        emit(if (on) "power_on" else "power_off", null, lastLat, lastLng)
    }

    private fun emit(kind: String, value: Float?, lat: Double?, lng: Double?,
                     window: String? = null, at: Long = 0L) {
        // impacts stamp the trigger instant; other events stamp now
        val t0 = if (at > 0) at else System.currentTimeMillis()
        val e = JSONObject().put("kind", kind).put("at", Instant.ofEpochMilli(t0).toString())
        lat?.let { e.put("lat", it) }; lng?.let { e.put("lng", it) }
        if (value != null) e.put("value", value.toDouble())
        if (speedNow >= 0) e.put("speed", speedNow.toDouble())
        if (speedBefore >= 0) e.put("speed_before", speedBefore.toDouble())
        // Only impact verdicts pass a window. This speed_before overwrites the current one written
        // above, so it must come after it.
        if (window != null) {
            e.put("window", window)
            if (impactDtMs > 0) e.put("dt_ms", impactDtMs)
            // impact events report the speed-before captured at the trigger
            if (impactSpeedBefore >= 0f) e.put("speed_before", impactSpeedBefore.toDouble())
        }
        // The pending accident time is when the verdict is emitted, not the trigger.
        if (kind == "possible_accident") store.pendingAccidentAt = System.currentTimeMillis()
        if (kind != "power_on" && kind != "power_off") {
            // hold until TRACE_AFTER_MS has passed so the trace covers the event
            held.add(Triple(t0 + TRACE_AFTER_MS, t0, e))
            releaseHeld()
        } else {
            // power events never wait for traces
            store.enqueueEvent(e)
        }
    }
}
