package com.garmelio.truck

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Test rule: runs the office stand-in (stubs/office.py) on a free loopback port. */
class Office : ExternalResource() {
    lateinit var url: String
    private lateinit var process: Process

    override fun before() {
        val port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder("python3", "stubs/office.py", port.toString()).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().readLine() // it prints its port once it listens
        url = "http://127.0.0.1:$port"
    }

    override fun after() = down()
    fun down() { process.destroy(); process.waitFor() }

    fun received(): JSONObject = JSONObject(URL("$url/office/received").readText())
    fun me(): JSONObject = Api(url, TOKEN).me()

    companion object { const val TOKEN = "van12.k7q2m9x4" }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper (advancing its clock by [step] a turn) until [done] holds, for at most 500 turns. */
fun waitUntil(step: Duration = Duration.ofMillis(100), done: () -> Boolean) {
    var turns = 0
    while (!done()) {
        check(turns++ < 500) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(20)
    }
}

/** Like [waitUntil], until [get] gives something; returns it. */
fun <T> waitFor(get: () -> T?): T {
    var got: T? = null
    waitUntil { got = get(); got != null }
    return got!!
}

/** Android's part: starts the services that the app asks for, as the system would. */
class Host {
    var service: ServiceController<TrackerService>? = null
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service = (service ?: Robolectric.buildService(TrackerService::class.java).create()).withIntent(intent).startCommand(0, 1)
        }
    }
}

/** A request from the web view, for its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The web view fails to load the page (by default the driver page), as it does offline. */
fun MainActivity.pageFails(url: String? = null, mainFrame: Boolean = true) {
    val web = view<WebView>(R.id.web)
    shadowOf(web).webViewClient.onReceivedError(web, request(url ?: web.url ?: "", mainFrame), object : WebResourceError() {
        override fun getErrorCode() = ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })
}

/** MainActivity already set up against [office], as ConnectTask leaves it, with tracking allowed. */
fun configured(office: Office, prepare: Store.() -> Unit = {}): ActivityController<MainActivity> {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS)
    SystemClock.setCurrentTimeMillis(1_765_000_000_000) // a day in December 2025
    Store(app).apply { url = office.url; token = Office.TOKEN; prepare() }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun <T : View> MainActivity.view(id: Int): T = findViewById(id)
fun MainActivity.click(id: Int) { view<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
fun docs(): File = File(app.filesDir, "docs")
