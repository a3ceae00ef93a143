package com.garmelio.truck

import android.app.Application
import android.os.Looper
import android.view.View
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

    override fun after() { process.destroy() }

    fun received(): JSONObject = JSONObject(URL("$url/office/received").readText())

    companion object { const val TOKEN = "van12.k7q2m9x4" }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper (advancing its clock) until [done] holds, for up to 10 s of real time. */
fun waitUntil(step: Duration = Duration.ofMillis(100), done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(20)
    }
}

/** MainActivity already set up against [office], as ConnectTask leaves it, with tracking allowed. */
fun configured(office: Office, prepare: Store.() -> Unit = {}): ActivityController<MainActivity> {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS)
    Store(app).apply { url = office.url; token = Office.TOKEN; prepare() }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun <T : View> MainActivity.view(id: Int): T = findViewById(id)
fun MainActivity.click(id: Int) { view<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
fun docs(): File = File(app.filesDir, "docs")
