package com.garmelio.truck

import android.view.View
import java.time.Instant
import org.json.JSONObject

/** Tells the office the driver is fine after a possible accident; queues the word when it can't. */
class ImokTask(private val activity: MainActivity) {
    operator fun invoke() {
        val store = Store(activity)
        val e = JSONObject().put("kind", "imok").put("at", Instant.now().toString())
        try { Api(store.url, store.token).sendEvents(listOf(e)) } catch (x: Exception) { store.enqueueEvent(e) }
        store.pendingAccidentAt = 0
        activity.runOnUiThread {
            activity.findViewById<View>(R.id.imok).isEnabled = true
            activity.render()
        }
    }
}
