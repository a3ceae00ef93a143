/*
 * Fetches me with the entered url and token and saves them, with the returned laundry, vehicle and
 * logo, only if that call succeeds. Either way it redraws on the UI thread, and on failure it
 * first shows the error as a toast.
 */
package com.garmelio.truck

/** Checks the token with the office and, when it is accepted, stores the setup. */
class ConnectTask(private val url: String, private val token: String, private val activity: MainActivity) {
    operator fun invoke() {
        try {
            val me = Api(url, token).me()
            Store(activity).apply {
                this.url = this@ConnectTask.url
                this.token = this@ConnectTask.token
                laundry = me.optString("laundry")
                // A vehicle that comes back as the text null is stored as empty.
                vehicle = me.optString("vehicle", "").let { if (it == "null") "" else it }
                logoUrl = me.optString("logo")
            }
            activity.runOnUiThread { activity.render() }
        } catch (e: Exception) {
            activity.runOnUiThread { activity.toast(e.message ?: e.javaClass.simpleName); activity.render() }
        }
    }
}
