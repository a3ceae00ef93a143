/*
 * Tests the status screen and the embedded driver page once the app is set up. Rows of the status
 * screen follow how fresh the stored contact and GPS fix are, and the detail and about texts show
 * counts from the Store. The web view's clients are driven directly to check the device cookie,
 * which links are intercepted, when load errors show the offline card, how the back button walks
 * page history, and how the page's requests for a photo, the camera and location are answered. The
 * battery button opens the system's battery optimisation request.
 */
package com.garmelio.truck

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class StatusWebTest {
    @get:Rule val office = Office()
    /**
     * A fixed time in milliseconds; hhmm formats it in the device's zone, so the expected text
     * matches wherever the test runs.
     */
    private val sentAt = 1_700_000_000_000L

    private fun withContact(): MainActivity = configured(office) {
        val now = ShadowSystem.currentTimeMillis()
        logoUrl = "${office.url}/logo.png"
        // Contact is current but the fix is 61 s old, so the server row is green and the GPS row
        // red. 12 sent and two queued points give "sent 12 · queued 2".
        lastContactAt = now; lastFixAt = now - 61_000; lastSentAt = sentAt; sentTotal = 12
        enqueue(JSONObject().put("lat", 1.0)); enqueue(JSONObject().put("lat", 2.0))
    }.get()

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()
    private fun MainActivity.color(id: Int) = view<TextView>(id).currentTextColor
    private val hhmm get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sentAt))

    @Test fun serverAndGpsRowsFollowFreshnessAndDetailShowsCounts() {
        val a = withContact()
        assertEquals(a.getString(R.string.srv_on), a.text(R.id.state))
        assertEquals(a.getColor(R.color.green), a.color(R.id.state))
        assertEquals(a.getString(R.string.gps_off), a.text(R.id.gps))
        assertEquals(a.getColor(R.color.red), a.color(R.id.gps))
        assertEquals("Last sent $hhmm · sent 12 · queued 2", a.text(R.id.detail))
        waitUntil { a.view<ImageView>(R.id.logo).drawable != null }
        assertEquals(View.VISIBLE, a.view<View>(R.id.logo).visibility)
        // Steps the clock 5 s a turn until contact has aged enough for the server row to turn off.
        waitUntil(Duration.ofSeconds(5)) { a.text(R.id.state) == a.getString(R.string.srv_off) }
        assertEquals(a.getColor(R.color.red), a.color(R.id.state))
    }

    @Test fun aboutShowsVersionVehicleServerAndCounts() {
        val a = withContact()
        // Waits for the office refresh, so the about text has the laundry and vehicle the office
        // returned.
        waitUntil { Store(app).cachedDocs.isNotEmpty() }
        a.click(R.id.about)
        val msg = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The token shows only its last four characters, and the server line must end right after
        // the url.
        for (part in listOf("Version 1.12.0.37 (37)", "Laundry: Riverside Laundry", "Vehicle: Van 12 (RL-412)",
                "Server: ${office.url}\n", "Token: …m9x4", "Last sent: $hhmm", "Sent: 12\nQueued: 2"))
            assertTrue(msg, msg.contains(part))
    }

    @Test fun driverPageLoadsWithTheDeviceCookie() {
        val a = configured(office).get()
        assertEquals("${office.url}/driver", shadowOf(a.view<WebView>(R.id.web)).lastLoadedUrl)
        // The driver page gets the device token as the garmelio_device cookie for the office url.
        assertTrue(CookieManager.getInstance().getCookie(office.url).contains("garmelio_device=${Office.TOKEN}"))
    }

    @Test fun linksOpenTheDocumentsListOrOutside() {
        val a = configured(office).get()
        val web = a.view<WebView>(R.id.web)
        val client = shadowOf(web).webViewClient
        // The documents path is intercepted with or without a trailing slash and opens the
        // documents dialog instead of loading.
        for (path in listOf("/driver/documents", "/driver/documents/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(office.url + path)))
            assertTrue(dialog().isShowing)
            dialog().dismiss()
        }
        // Other office pages stay in the web view, while a foreign host is handed to an outside
        // ACTION_VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(web, request(office.url + "/driver/runs")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/weather")))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals(Uri.parse("https://example.com/weather"), out.data)
    }

    @Test fun mainFrameErrorShowsTheOfflineCardAndReloadLoadsTheDriverPage() {
        val a = configured(office).get()
        val web = a.view<WebView>(R.id.web)
        web.loadUrl("${office.url}/driver/runs")
        // A failed subresource such as an image must not show the card; only a main-frame failure
        // does.
        a.pageFails("${office.url}/x.png", mainFrame = false)
        assertEquals(View.GONE, a.view<View>(R.id.offline).visibility)
        a.pageFails()
        assertEquals(View.VISIBLE, a.view<View>(R.id.offline).visibility)
        a.click(R.id.reload)
        assertEquals(View.GONE, a.view<View>(R.id.offline).visibility)
        // Reload loads /driver rather than the page that failed.
        assertEquals("${office.url}/driver", shadowOf(web).lastLoadedUrl)
    }

    @Test fun pagePhotoCameraAndLocationAsksAreAnswered() {
        val a = configured(office).get()
        // Camera permission is given before the page asks.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val web = a.view<WebView>(R.id.web)
        val chrome = shadowOf(web).webChromeClient
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(chrome.onShowFileChooser(web, { picked = it }, params))
        val chooser = shadowOf(a).nextStartedActivityForResult
        // The chooser offers a camera capture intent as its first extra choice.
        @Suppress("DEPRECATION") val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        // The picked photo's uri is returned to the page's callback as a one-element array.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked?.toList())
        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(office.url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        // The page's camera request is granted with exactly the resource it asked for, and the
        // location prompt is answered with allow.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())
        var location: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt(office.url) { _, allow, _ -> location = allow }
        assertEquals(true, location)
    }

    @Test fun backWalksThePageHistoryThenCloses() {
        val a = configured(office).get()
        val web = a.view<WebView>(R.id.web)
        shadowOf(web).pushEntryToHistory("${office.url}/driver")
        shadowOf(web).pushEntryToHistory("${office.url}/driver/runs")
        // The first back goes back within the two history entries; the next one finishes the
        // activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun batteryButtonAsksToIgnoreBatteryOptimisation() {
        val a = configured(office).get()
        a.click(R.id.battery)
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names this app's own package.
        assertEquals("package:com.garmelio.truck", asked.dataString)
    }
}
