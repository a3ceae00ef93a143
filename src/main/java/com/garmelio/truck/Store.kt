/*
 * Store keeps the tracker's settings and status in one SharedPreferences file, and four JSON-array
 * queues in a second file: location points, events, driver actions and session events, each saved
 * as a string under its own key. A caller reads a queue with a peek method, sends what it got,
 * then removes those entries, by count for points and events and by client_id for actions and
 * sessions. The enqueue, peek and drop methods are synchronized on the instance, so their
 * read-modify-write steps on a queue do not interleave. Every write uses apply(), which updates
 * memory at once and writes to disk later.
 */
package com.garmelio.truck

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    /**
     * Settings live apart from the queues, so clear() empties only this file and leaves every
     * queued entry in place.
     */
    private val prefs = context.getSharedPreferences("tracker", Context.MODE_PRIVATE)
    private val queuePrefs = context.getSharedPreferences("tracker_queue", Context.MODE_PRIVATE)

    var url: String
        get() = prefs.getString("url", "") ?: ""
        set(value) = prefs.edit().putString("url", value.trim().trimEnd('/')).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", value.trim()).apply()

    var laundry: String
        get() = prefs.getString("laundry", "") ?: ""
        set(value) = prefs.edit().putString("laundry", value).apply()

    var vehicle: String
        get() = prefs.getString("vehicle", "") ?: ""
        set(value) = prefs.edit().putString("vehicle", value).apply()

    var logoUrl: String
        get() = prefs.getString("logo", "") ?: ""
        set(value) = prefs.edit().putString("logo", value).apply()

    var running: Boolean
        get() = prefs.getBoolean("running", false)
        set(value) = prefs.edit().putBoolean("running", value).apply()

    var lastSentAt: Long
        get() = prefs.getLong("last_sent", 0L)
        set(value) = prefs.edit().putLong("last_sent", value).apply()

    var pendingAccidentAt: Long
        get() = prefs.getLong("pending_accident", 0L)
        set(value) = prefs.edit().putLong("pending_accident", value).apply()

    var lastFixAt: Long
        get() = prefs.getLong("last_fix", 0L)
        set(value) = prefs.edit().putLong("last_fix", value).apply()

    var lastContactAt: Long
        get() = prefs.getLong("last_contact", 0L)
        set(value) = prefs.edit().putLong("last_contact", value).apply()

    var sentTotal: Long
        get() = prefs.getLong("sent_total", 0L)
        set(value) = prefs.edit().putLong("sent_total", value).apply()

    var lastError: String
        get() = prefs.getString("last_error", "") ?: ""
        set(value) = prefs.edit().putString("last_error", value).apply()

    /**
     * Reads -1 when no power state has been stored yet.
     */
    var lastPowerState: Int
        get() = prefs.getInt("power_state", -1)
        set(value) = prefs.edit().putInt("power_state", value).apply()

    /**
     * A token counts as usable only if it contains at least one dot; the token is not checked any
     * further here.
     */
    val configured: Boolean
        get() = url.isNotEmpty() && token.contains('.')

    fun clear() = prefs.edit().clear().apply()

    @Synchronized
    fun enqueue(point: JSONObject) {
        // Each call parses the whole stored array and writes all of it back, so the cost grows
        // with queue length.
        val arr = queue()
        arr.put(point)
        // The cap drops the oldest entries first: with 5000 points stored, adding one more removes
        // index 0 and leaves 5000.
        while (arr.length() > MAX_QUEUE) arr.remove(0)
        queuePrefs.edit().putString("queue", arr.toString()).apply()
    }

    @Synchronized
    fun peek(max: Int): List<JSONObject> {
        val arr = queue()
        // Returns up to max of the oldest points without removing them; a max of zero or less
        // gives an empty list.
        return (0 until minOf(max, arr.length())).map { arr.getJSONObject(it) }
    }

    @Synchronized
    fun drop(n: Int) {
        val arr = queue()
        val rest = JSONArray()
        // Keeps the entries from index n onward, so an n at or past the length empties the queue.
        // This assumes the front of the queue still holds the entries that peek returned.
        for (i in n until arr.length()) rest.put(arr.getJSONObject(i))
        queuePrefs.edit().putString("queue", rest.toString()).apply()
    }

    /**
     * Not synchronized; it only counts the entries in the stored string.
     */
    fun queued(): Int = queue().length()

    /**
     * If the stored text cannot be parsed, this gives an empty array, and the next enqueue
     * overwrites the old text.
     */
    private fun queue(): JSONArray = try {
        JSONArray(queuePrefs.getString("queue", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    // Event & error log (same queue machinery, lower cap).
    @Synchronized
    fun enqueueEvent(e: JSONObject) {
        // Events use the same steps as points, with the lower cap of 500.
        val arr = eventQueue()
        arr.put(e)
        while (arr.length() > MAX_EVENTS) arr.remove(0)
        queuePrefs.edit().putString("events", arr.toString()).apply()
    }

    @Synchronized
    fun peekEvents(max: Int): List<JSONObject> {
        val arr = eventQueue()
        return (0 until minOf(max, arr.length())).map { arr.getJSONObject(it) }
    }

    @Synchronized
    fun dropEvents(n: Int) {
        val arr = eventQueue()
        val rest = JSONArray()
        for (i in n until arr.length()) rest.put(arr.getJSONObject(i))
        queuePrefs.edit().putString("events", rest.toString()).apply()
    }

    fun queuedEvents(): Int = eventQueue().length()

    // ── Driver actions queue ────────────────────────────────────────────
    // Entries are removed by client_id.
    @Synchronized
    fun enqueueAction(a: JSONObject) {
        // The action queue has no cap and grows until dropActions removes entries.
        val arr = actionQueue()
        arr.put(a)
        queuePrefs.edit().putString("actions", arr.toString()).apply()
    }

    @Synchronized
    fun peekActions(max: Int): List<JSONObject> {
        val arr = actionQueue()
        return (0 until minOf(max, arr.length())).map { arr.getJSONObject(it) }
    }

    @Synchronized
    fun dropActions(ids: Set<String>) {
        val arr = actionQueue()
        val rest = JSONArray()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // Entries whose client_id is not in the set are kept in their order; every entry whose
            // id is in the set is removed, even if several share that id.
            if (a.optString("client_id") !in ids) rest.put(a)
        }
        queuePrefs.edit().putString("actions", rest.toString()).apply()
    }

    fun queuedActions(): Int = actionQueue().length()

    private fun actionQueue(): JSONArray = try {
        JSONArray(queuePrefs.getString("actions", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    // ── Offline driver login ────────────────────────────────────────────
    // Cached person roster (JSON).
    var people: String
        get() = prefs.getString("people_json", "") ?: ""
        set(value) = prefs.edit().putString("people_json", value).apply()

    // The user at the truck right now. Survives an app kill.
    var offlineUserId: Int
        get() = prefs.getInt("offline_uid", 0)
        set(value) = prefs.edit().putInt("offline_uid", value).apply()

    var offlineUserName: String
        get() = prefs.getString("offline_uname", "") ?: ""
        set(value) = prefs.edit().putString("offline_uname", value).apply()

    var pinFailures: Int
        get() = prefs.getInt("pin_fail", 0)
        set(value) = prefs.edit().putInt("pin_fail", value).apply()

    var pinLockedUntil: Long
        get() = prefs.getLong("pin_lock", 0L)
        set(value) = prefs.edit().putLong("pin_lock", value).apply()

    // Pending session events, keyed by client_id; may carry a PIN.
    @Synchronized
    fun enqueueSession(kind: String, userId: Int, pin: String? = null, locked: Boolean = false) {
        val arr = sessionQueue()
        // Each session event gets a random UUID as its client_id and an ISO-8601 UTC timestamp
        // from Instant.toString().
        val o = JSONObject().put("client_id", java.util.UUID.randomUUID().toString())
            .put("kind", kind).put("user_id", userId)
            .put("at", java.time.Instant.now().toString())
        // The pin and locked keys are written only when given, so other entries do not have them.
        if (pin != null) o.put("pin", pin)
        if (locked) o.put("locked", true)
        arr.put(o)
        queuePrefs.edit().putString("sessions", arr.toString()).apply()
    }

    @Synchronized
    fun peekSessions(): List<JSONObject> {
        val arr = sessionQueue()
        // Unlike the other peek methods, this one has no limit and returns every queued session
        // event.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    @Synchronized
    fun dropSessions(ids: Set<String>) {
        val arr = sessionQueue()
        val rest = JSONArray()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // Removal works as in dropActions and keeps entries that were added after the caller's
            // peek.
            if (a.optString("client_id") !in ids) rest.put(a)
        }
        queuePrefs.edit().putString("sessions", rest.toString()).apply()
    }

    /**
     * Unreadable session data falls back to an empty array in the same way as the other queues.
     */
    private fun sessionQueue(): JSONArray = try {
        JSONArray(queuePrefs.getString("sessions", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    // ── Cached run list and datasets (JSON) ─────────────────────────────
    var cachedRun: String
        get() = prefs.getString("run_json", "") ?: ""
        set(value) = prefs.edit().putString("run_json", value).apply()

    var cachedCustomers: String
        get() = prefs.getString("run_customers", "") ?: ""
        set(value) = prefs.edit().putString("run_customers", value).apply()

    var cachedDocs: String
        get() = prefs.getString("docs_json", "") ?: ""
        set(value) = prefs.edit().putString("docs_json", value).apply()

    /**
     * The event queue has the same fallback to an empty array when its stored text cannot be
     * parsed.
     */
    private fun eventQueue(): JSONArray = try {
        JSONArray(queuePrefs.getString("events", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    companion object {
        /**
         * The caps apply only to points and events; the action and session queues have no limit.
         */
        const val MAX_QUEUE = 5000
        const val MAX_EVENTS = 500
    }
}
