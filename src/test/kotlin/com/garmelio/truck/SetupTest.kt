package com.garmelio.truck

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.journeyapps.barcodescanner.ScanOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val office = Office()

    /**
     * Starts with an empty Store, so the app has no url or token.
     */
    private fun fresh() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.type(url: String, token: String) {
        view<TextView>(R.id.url).text = url
        view<TextView>(R.id.token).text = token
        click(R.id.connect)
    }

    @Test fun freshInstallShowsTheSetupScreen() {
        val a = fresh()
        assertEquals(View.VISIBLE, a.view<View>(R.id.setup).visibility)
        assertEquals(View.GONE, a.view<View>(R.id.status).visibility)
        assertEquals(View.GONE, a.view<View>(R.id.webwrap).visibility)
        // The exact version text; changing the app's version breaks this test.
        assertEquals("Version 1.12.0.37 (37)", a.view<TextView>(R.id.version).text.toString())
    }

    @Test fun goodTokenConnectsAndStoresTheSetup() {
        val a = fresh()
        // A trailing slash is typed here, yet the stored url must be without it.
        a.type(office.url + "/", Office.TOKEN)
        waitUntil { a.view<View>(R.id.status).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.view<View>(R.id.setup).visibility)
        val s = Store(app)
        assertEquals(office.url, s.url)
        assertEquals(Office.TOKEN, s.token)
        assertEquals("Riverside Laundry", s.laundry)
        assertEquals("Van 12 (RL-412)", s.vehicle)
        assertTrue(s.logoUrl.endsWith("/logo.png"))
    }

    @Test fun refusedTokenKeepsTheSetupScreen() {
        val a = fresh()
        a.type(office.url, "someone.else")
        // Connecting runs in the background, so the test waits for the toast that ConnectTask
        // posts.
        waitUntil { toast() != null }
        assertTrue(a.view<View>(R.id.connect).isEnabled)
        assertEquals("Token not accepted", toast())
        assertEquals(View.VISIBLE, a.view<View>(R.id.setup).visibility)
        // A refused token must leave the Store unconfigured.
        assertFalse(Store(app).configured)
    }

    @Test fun badInputIsRefusedOnThePhone() {
        val a = fresh()
        // Neither a non-http scheme nor a token without a dot reaches the office: the toast comes
        // at once and connect stays enabled.
        a.type("ftp://office", Office.TOKEN)
        assertEquals(a.getString(R.string.bad_input), toast())
        a.type(office.url, "no-dot")
        assertEquals(a.getString(R.string.bad_input), toast())
        assertTrue(a.view<View>(R.id.connect).isEnabled)
    }

    private fun MainActivity.scanned(text: String) {
        click(R.id.scan)
        val started = shadowOf(this).nextStartedActivityForResult
        // Feeds the scanner's result back through the SCAN_RESULT extra, as the scanner activity
        // would return it.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
    }

    @Test fun setupQrConnectsAndPlainTextFillsTheToken() {
        val a = fresh()
        // Plain text fills only the token field; JSON with url and token below connects at once.
        a.scanned("tok.en-only")
        assertEquals("tok.en-only", a.view<TextView>(R.id.token).text.toString())
        assertEquals("", a.view<TextView>(R.id.url).text.toString())
        a.scanned("""{"url":"${office.url}","token":"${Office.TOKEN}"}""")
        waitUntil { Store(app).configured && a.view<View>(R.id.status).visibility == View.VISIBLE }
    }

    @Test fun resumeTakesAVehicleChangeFromTheOffice() {
        // Starts with a stale vehicle, and resume must replace it with the office's.
        configured(office) { vehicle = "Old van" }
        waitUntil { Store(app).vehicle == "Van 12 (RL-412)" }
    }

    @Test fun officeRemovingTheDeviceWipesTheSetup() {
        // Starts with a token the test expects the office to refuse, which must wipe the setup and
        // show the removed_by_office toast.
        val a = configured(office) { token = "removed.device" }.get()
        waitUntil { !Store(app).configured }
        assertEquals(a.getString(R.string.removed_by_office), toast())
        assertEquals(View.VISIBLE, a.view<View>(R.id.setup).visibility)
    }
}
