/*
 * Runs a foreground Android service that takes a location fix about every second, queues a
 * position into Store roughly every ten seconds and passes every fix to a SensorWatcher. Uploads
 * run on short-lived background threads started by flush, which the location callback, the ticker
 * and the flush action all call. Each flush call does one kind of work: pending sessions and
 * actions first, then events alone when no positions are queued, then a batch of positions
 * followed by events, and otherwise a periodic ping. The volatile flushing flag makes a call
 * return early while an upload thread is still running. Store also keeps the running and
 * configured state that decides whether a sticky restart resumes tracking.
 */
package com.garmelio.truck

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class TrackerService : Service() {

    private lateinit var store: Store
    private lateinit var fused: FusedLocationProviderClient
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set before an upload thread starts and cleared in that thread's finally block, so a flush
     * call made while it runs returns without doing anything.
     */
    @Volatile private var flushing = false
    /**
     * Written in the ping thread's finally block whether or not the ping succeeded, so pings stay
     * PING_MS apart even while the server is unreachable.
     */
    @Volatile private var lastPingAt = 0L

    private var sensors: SensorWatcher? = null

    // 1 s location stream; a position is queued for upload roughly every 10 s,
    // while every fix is passed on to the sensor watcher
    private val callback = object : LocationCallback() {
        // Fix time of the last queued position; it starts at 0, so the first fix is always queued.
        private var lastSentFixAt = 0L

        override fun onLocationResult(result: LocationResult) {
            for (loc in result.locations) {
                // The 9,500 ms threshold lets a slightly early fix through: a fix 9,600 ms after
                // one queued at 10,000 is still queued.
                if (loc.time - lastSentFixAt >= 9_500L) {
                    lastSentFixAt = loc.time
                    val p = JSONObject()
                        .put("lat", loc.latitude)
                        .put("lng", loc.longitude)
                        .put("at", Instant.ofEpochMilli(loc.time).toString())
                    // Converts m/s to km/h; 10 m/s is stored as 36.
                    if (loc.hasSpeed()) p.put("speed", loc.speed * 3.6)
                    store.enqueue(p)
                }
                sensors?.let {
                    it.lastLat = loc.latitude
                    it.lastLng = loc.longitude
                    // Bearing is passed as NaN when the fix has none.
                    if (loc.hasSpeed()) it.onSpeed(
                        loc.speed * 3.6f,
                        if (loc.hasBearing()) loc.bearing else Float.NaN
                    )
                    // Both fix stamps use the wall clock at arrival, not the fix's own time.
                    it.lastFixAt = System.currentTimeMillis()
                    it.onFix()
                }
                store.lastFixAt = System.currentTimeMillis()
            }
            // Checked once per result, so a full queue is sent at once without waiting for the
            // ticker.
            if (store.queued() >= BATCH) flush()
        }
    }

    /**
     * Reposts itself after each run, so it keeps running until onDestroy removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // periodic flush and notification refresh
            flush()
            updateNotification()
            handler.postDelayed(this, FLUSH_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Works without starting location updates or the foreground notification.
            ACTION_FLUSH -> { flush(); return START_STICKY }
            // Clearing running makes a later sticky restart with a null intent stop at the check
            // below.
            ACTION_STOP -> { store.running = false; stopSelf(); return START_NOT_STICKY }
        }
        // A sticky restart (no intent) resumes tracking only if it was not stopped.
        if (!store.configured || (intent == null && !store.running)) { stopSelf(); return START_NOT_STICKY }
        store.running = true

        startAsForeground()

        // A minimum distance of 0 keeps fixes coming while the truck stands still.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, FIX_INTERVAL_MS)
            .setMinUpdateDistanceMeters(MIN_DISTANCE_M)
            .setMinUpdateIntervalMillis(FIX_INTERVAL_MS)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            // Results arrive on the main looper, the same thread the ticker runs on.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            store.lastError = "Location permission missing"
            stopSelf()
            return START_NOT_STICKY
        }

        // This guard keeps repeated start commands from creating a second watcher.
        if (sensors == null) {
            sensors = SensorWatcher(this, store).also { it.start() }
        }

        // Removing the ticker first stops repeated start commands from stacking several tickers.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, FLUSH_MS)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        fused.removeLocationUpdates(callback)
        sensors?.stop()
        sensors = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ---- uplink ----
    // Sessions first, then up to 50 queued actions.
    private fun flushActions() {
        val sessions = store.peekSessions()
        if (sessions.isNotEmpty()) {
            // A failed session upload is recorded but does not stop the action upload below.
            try { store.dropSessions(Api(store.url, store.token).sendSessions(sessions)) }
            catch (e: Exception) { store.lastError = e.message ?: "network" }
        }
        val acts = store.peekActions(50)
        if (acts.isNotEmpty()) {
            try {
                val settled = Api(store.url, store.token).sendActions(acts)
                // Only what sendActions returns is removed, so unsettled actions stay queued for
                // the next flush.
                store.dropActions(settled)
                store.lastContactAt = System.currentTimeMillis()
                store.lastError = ""
            } catch (e: Exception) {
                store.lastError = e.message ?: "network"
            }
        }
    }

    private fun flush() {
        if (flushing) return
        if (store.queuedActions() > 0 || store.peekSessions().isNotEmpty()) {
            if (!flushing) {
                flushing = true
                thread { try { flushActions() } finally { flushing = false } }
                return
            }
        }
        // Events are sent alone only when no positions are waiting; otherwise they follow the
        // position batch below.
        if (store.peek(1).isEmpty() && store.queuedEvents() > 0) {
            flushing = true
            thread {
                try {
                    val ev = store.peekEvents(100)
                    Api(store.url, store.token).sendEvents(ev)
                    // Events are dropped only after sendEvents returns, so a failure leaves them
                    // queued.
                    store.dropEvents(ev.size)
                    store.lastError = ""
                } catch (e: Exception) {
                    store.lastError = e.message ?: "network"
                } finally { flushing = false }
            }
            return
        }
        // peek does not remove anything; the batch is dropped only after sendPoints succeeds.
        val batch = store.peek(BATCH)
        if (batch.isEmpty()) {
            // nothing queued — ping every PING_MS; a failed ping is simply
            // retried at the next interval
            val now = System.currentTimeMillis()
            // Because lastPingAt starts at 0, the first idle flush pings at once.
            if (now - lastPingAt >= PING_MS && !flushing) {
                flushing = true
                thread {
                    try {
                        if (Api(store.url, store.token).ping()) {
                            // Uses the time taken before the request, not its completion time.
                            store.lastContactAt = now
                            store.lastError = ""
                        }
                    } catch (e: Exception) {
                        store.lastError = e.message ?: "network"
                    } finally { lastPingAt = now; flushing = false }
                }
            }
            return
        }
        flushing = true
        thread {
            try {
                val api = Api(store.url, store.token)
                api.sendPoints(batch)
                store.drop(batch.size)
                store.sentTotal += batch.size
                store.lastSentAt = System.currentTimeMillis()
                store.lastContactAt = store.lastSentAt
                val ev = store.peekEvents(100)
                // An event failure here comes after the positions were already dropped, so only
                // the error is recorded and the events stay queued.
                if (ev.isNotEmpty()) { api.sendEvents(ev); store.dropEvents(ev.size) }
                store.lastError = ""
            } catch (e: Exception) {
                store.lastError = e.message ?: "network"
            } finally { flushing = false }
        }
    }

    // ---- notification ----
    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    private fun notification(): Notification {
        // The notification tap opens MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Shows a dash until any batch has been sent.
        val last = if (store.lastSentAt > 0)
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(store.lastSentAt))
        else "—"
        val body = if (store.lastError.isEmpty())
            getString(R.string.notif_text, last, store.queued())
        else getString(R.string.notif_text_error, store.lastError, store.queued())

        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_truck)
            .setContentTitle("${store.laundry.ifEmpty { getString(R.string.app_name) }} · ${store.vehicle}")
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
    }

    private fun startAsForeground() {
        // From Android Q on, a service that uses location must declare the location foreground
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIF_ID, notification())
        }
    }

    private fun updateNotification() {
        // Reusing NOTIF_ID replaces the foreground notification instead of adding a new one.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification())
    }

    companion object {
        const val CHANNEL = "tracking"
        const val NOTIF_ID = 1
        const val FIX_INTERVAL_MS = 1_000L
        const val MIN_DISTANCE_M = 0f
        const val POSITION_EVERY_MS = 10_000L
        const val FLUSH_MS = 10_000L
        const val PING_MS = 20_000L
        /**
         * Both the queue size that triggers an immediate flush and the largest number of positions
         * sent in one upload.
         */
        const val BATCH = 200
        const val ACTION_FLUSH = "com.garmelio.truck.FLUSH"
        const val ACTION_STOP = "com.garmelio.truck.STOP"
    }
}
