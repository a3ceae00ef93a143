/*
 * Hosts the configured server's driver page in a WebView. When that page cannot load, it falls
 * back to native offline screens built from JSON cached in Store: people, the open run, customers
 * and documents. Setup comes from a scanned QR code or a typed URL and token, and connect hands
 * both to ConnectTask on a worker thread. Each resume starts a five-second render loop. For a
 * configured device it also runs refreshMe, which re-fetches the server profile and the offline
 * caches. render switches between the setup, status and web views, starts TrackerService once
 * location permission is held, and loads the driver page once per webLoaded cycle. Offline
 * sign-ins and run actions are queued in Store, and TrackerService is asked to flush them; worker
 * threads here hand view changes back through the main-looper handler ui.
 */
package com.garmelio.truck

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.children
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.garmelio.truck.databinding.ActivityMainBinding
import java.io.File
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var b: ActivityMainBinding
    private lateinit var store: Store
    /**
     * Main-thread handler: it drives the refresh loop, and worker threads post UI updates through
     * it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * True once openDriver has started a load or saved WebView state was restored; openDriver does
     * nothing while it is set, so clearing it is how a fresh page load is forced.
     */
    private var webLoaded = false
    /**
     * The page's open file-chooser callback; an older one is answered with null before being
     * replaced, and the chooser result clears it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * File the camera app is told to write into; it becomes the chosen file when the chooser
     * returns OK without a data URI.
     */
    private var cameraUri: Uri? = null
    // Person picked on the offline sign-in list, waiting for the PIN.
    private var pendingPerson: JSONObject? = null
    /**
     * When set, the next permissions result answers this page request instead of running the
     * location flow.
     */
    private var pendingWebPermission: PermissionRequest? = null
    // Permissions last asked for; render does not ask for the same ones again once refused.
    private var asked: List<String>? = null

    /**
     * A cancelled scan gives null contents and does nothing. Valid JSON fills both fields and
     * connects at once, and a QR without a url leaves that field empty, so connect rejects it.
     * Text that is not a JSON object makes the constructor throw, and then only the token field is
     * filled, with no connect.
     */
    private val scan = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@registerForActivityResult
        // Real QR = JSON {url,token}; anything else is taken as a bare token.
        try {
            val o = JSONObject(text)
            b.url.setText(o.optString("url"))
            b.token.setText(o.optString("token"))
            connect()
        } catch (e: Exception) {
            b.token.setText(text)
        }
    }

    /**
     * The same launcher serves two askers, so pendingWebPermission decides which one this result
     * belongs to. The page request is granted only if every permission asked for was granted. For
     * the location flow, only fine location decides; coarse location and notification results are
     * ignored.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        // Web-page camera ask goes through the same launcher.
        pendingWebPermission?.let { req ->
            if (results.values.all { it }) req.grant(req.resources) else req.deny()
            pendingWebPermission = null
            return@registerForActivityResult
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startTracking()
            askBackgroundLocation()
        } else {
            toast(getString(R.string.need_location))
        }
    }

    // Separate step: background location is requested after fine location.
    private val bgPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Not OK means cancelled, and the page gets null. OK with a data URI is a picked file. OK
     * without one is taken to be the camera shot written to cameraUri. Both fields are cleared so
     * the next chooser starts clean.
     */
    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val uris = if (res.resultCode != Activity.RESULT_OK) null
        else res.data?.data?.let { arrayOf(it) } ?: cameraUri?.let { arrayOf(it) }
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
        cameraUri = null
    }

    // Fresh = our service had server contact or got a fix within this window.
    private val FRESH_MS = 60_000L

    /**
     * Runs render every 5 s; onResume posts it and onPause removes it, so it only runs while the
     * activity is in the foreground.
     */
    private val refresh = object : Runnable {
        override fun run() { render(); ui.postDelayed(this, 5_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        store = Store(this)
        b.version.text = getString(R.string.version_label, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        b.scan.setOnClickListener {
            scan.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.scan_prompt))
                    .setBeepEnabled(false)
            )
        }
        b.connect.setOnClickListener { connect() }
        // Reload hides the offline card and loads the driver page from its start, while retry
        // below reloads the current page if the WebView has one.
        b.reload.setOnClickListener { showOffline(false); b.web.loadUrl(driverUrl()) }
        b.about.setOnClickListener { showAbout() }
        wireOffline()
        // The button is disabled at once so repeated taps do not start several tasks; ImokTask
        // does its work off the main thread.
        b.imok.setOnClickListener {
            b.imok.isEnabled = false
            thread { ImokTask(this)() }
        }
        // Opens the system prompt that exempts this package from battery optimisation; the
        // suppression silences the lint check on that intent.
        b.battery.setOnClickListener {
            @Suppress("BatteryLife")
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        b.retry.setOnClickListener { showOffline(false); b.web.loadUrl(b.web.url ?: driverUrl()) }
        setupWeb()
        onBackPressedDispatcher.addCallback(this) {
            if (b.webwrap.visibility == View.VISIBLE && b.web.canGoBack()) b.web.goBack() else finish()
        }

        // Restored WebView history is kept: marking it loaded stops openDriver from replacing the
        // restored page with a fresh one.
        if (savedInstanceState != null) {
            b.web.restoreState(savedInstanceState)
            webLoaded = true
        }
        // Only a device that was both configured and tracking restarts here; requestAndStart asks
        // for any missing permissions first.
        if (store.configured) {
            // Service may have been killed; make sure it is running.
            if (store.running) requestAndStart()
        }
    }

    /**
     * The refresh loop starts for everyone, but the network refresh only runs once a server URL
     * and token are configured.
     */
    override fun onResume() { super.onResume(); ui.post(refresh); if (store.configured) refreshMe() }

    /**
     * Runs on a worker thread and makes several blocking calls: me, people, the document list and
     * the document downloads. It updates Store in place and posts to the UI only when a reload or
     * wipe is needed. Any failure other than a rejected token is swallowed, so the cached data
     * stays as it was.
     */
    private fun refreshMe() = thread {
        try {
            val me = Api(store.url, store.token).me()
            // A JSON null comes back from optString as the text "null", which is mapped to empty,
            // meaning no vehicle.
            val vehicle = me.optString("vehicle", "").let { if (it == "null") "" else it }
            // Both comparisons are made before the store is overwritten, or they would always
            // compare equal.
            val vehicleChanged = vehicle != store.vehicle
            val laundryChanged = me.optString("laundry") != store.laundry
            store.laundry = me.optString("laundry")
            store.vehicle = vehicle
            // An absent run is cached as empty, which runJson reads as no open run.
            store.cachedRun = me.optJSONObject("run")?.toString() ?: ""
            // Refresh what the app shows offline. Best-effort on its own:
            // a failed people fetch must not stop the rest.
            try { store.people = Api(store.url, store.token).people() } catch (e: Exception) {}
            store.cachedCustomers = me.optJSONObject("customers")?.toString() ?: ""
            // Runs on this same worker thread, so document downloads also stay off the main
            // thread.
            syncDocs()
            // Order matters: render calls openDriver while webLoaded is still true, so that call
            // does nothing. Clearing the flag and calling openDriver then reloads the page exactly
            // once for the new vehicle or laundry.
            if (vehicleChanged || laundryChanged) ui.post { render(); webLoaded = false; openDriver() }
        } catch (e: Api.ApiError) {
            // Only a rejected token means the office removed this device.
            // Anything else: stay signed in and keep trying.
            if (e.message == "Token not accepted") ui.post {
                // Stop tracking and wipe this device's setup.
                startService(Intent(this, TrackerService::class.java).setAction(TrackerService.ACTION_STOP))
                // The webLoaded reset and render make the screen follow the cleared Store, and the
                // next setup loads its page afresh.
                store.clear(); webLoaded = false; render(); toast(getString(R.string.removed_by_office))
            }
        } catch (e: Exception) {}
    }

    /**
     * Stopping the loop avoids rendering in the background; flushing persists cookies, including
     * the device cookie set in openDriver, in case the process dies.
     */
    override fun onPause() { super.onPause(); ui.removeCallbacks(refresh); CookieManager.getInstance().flush() }

    /**
     * Paired with restoreState in onCreate, so the WebView comes back on the same page after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); b.web.saveState(outState) }

    /**
     * Trailing slashes are trimmed first, so a stored URL ending in a slash still yields a single
     * slash before driver.
     */
    private fun driverUrl() = store.url.trimEnd('/') + "/driver"

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWeb() {
        // JavaScript and DOM storage are on for the page, local file access is off, media may
        // autoplay, and a marker naming the app is appended to the default user agent.
        b.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            userAgentString = "$userAgentString GarmelioTruck/1.0"
        }
        // Third-party cookies off.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(b.web, false)
        // Pages count as the server's own when the host matches the stored URL's host; scheme,
        // port and query are not compared.
        b.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                val ours = Uri.parse(store.url).host
                // Our documents page is shown natively from the local copies.
                if (u.host == ours && u.path.orEmpty().trimEnd('/').endsWith("/driver/documents")) {
                    // Returning true cancels the web navigation, so the native document list is
                    // shown instead, whether or not the phone is online.
                    showDocs(); return true
                }
                // False lets the WebView load same-host pages itself.
                if (u.host == ours) return false
                // Anything else opens outside, not inside our shell.
                startActivity(Intent(Intent.ACTION_VIEW, u))
                return true
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures show the offline card; a failed image or script inside
                // a loaded page does not.
                if (request.isForMainFrame) showOffline(true)
            }
            // Persists any cookies the server set on this page.
            override fun onPageFinished(view: WebView, url: String?) { CookieManager.getInstance().flush() }
        }
        b.web.webChromeClient = object : WebChromeClient() {
            // Offers a gallery or file picker plus a camera shot in one chooser. If any accepted
            // type starts with video, the picker allows every type; otherwise it allows images
            // only. The camera writes into a timestamped file under cache/camera, shared through
            // the "$packageName.files" FileProvider authority. Returning true promises the page an
            // answer, which the chooser result delivers.
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                val pick = Intent(Intent.ACTION_GET_CONTENT)
                    .setType(if (params.acceptTypes.any { it.startsWith("video") }) "*/*" else "image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                cameraUri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", File(dir, "photo_${System.currentTimeMillis()}.jpg"))
                val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                chooser.launch(
                    Intent.createChooser(pick, getString(R.string.choose_photo))
                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cam))
                )
                return true
            }

            // The page's camera request: ask Android for the camera permission
            // on demand when it is still missing, then answer the page.
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only video capture maps to an Android permission here. A request with no video
                // capture has nothing missing and is granted in full straight away.
                val needed = mutableListOf<String>()
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    needed.add(Manifest.permission.CAMERA)
                val missing = needed.filter {
                    ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED
                }
                when {
                    missing.isEmpty() -> request.grant(request.resources)
                    else -> {
                        // The request is held until the permissions callback grants or denies it.
                        pendingWebPermission = request
                        permissions.launch(missing.toTypedArray())
                    }
                }
            }

            // The page's location request is always allowed.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback
            ) = callback.invoke(origin, true, false)
        }
    }

    /**
     * Does nothing while webLoaded is set or before a server URL exists. The device cookie carries
     * the token on every same-site request, and Secure is added only for https URLs. The flush
     * happens before loadUrl so the first request already has the cookie.
     */
    private fun openDriver() {
        if (webLoaded || store.url.isEmpty()) return
        webLoaded = true
        // Make sure the device cookie is there before the page loads.
        val secure = if (store.url.startsWith("https")) "; Secure" else ""
        CookieManager.getInstance().setCookie(store.url, "garmelio_device=${store.token}; Path=/; SameSite=Lax$secure")
        CookieManager.getInstance().flush()
        showOffline(false)
        b.web.loadUrl(driverUrl())
    }

    // Shows or hides the offline card; showing it refreshes its content.
    private fun showOffline(v: Boolean) {
        b.offline.visibility = if (v) View.VISIBLE else View.GONE
        if (v) renderOffline()
    }

    // ---- Offline screens ---------------------------------------------------
    // Everything below works from local copies of the people list, the open
    // run and the customers, which refreshMe keeps fresh.

    private fun runJson(): JSONObject? =
        if (store.cachedRun.isBlank()) null else try { JSONObject(store.cachedRun) } catch (e: Exception) { null }

    /**
     * cachedCustomers is an object keyed by id as text; a missing id or bad JSON gives "#id", for
     * example "#12".
     */
    private fun customerName(id: Int) = try {
        JSONObject(store.cachedCustomers).optString(id.toString(), "#$id")
    } catch (e: Exception) { "#$id" }

    /**
     * Returns the first stop in array order whose status is pending or arrived, so done stops and
     * any other status are skipped. It returns null when there are no stops or none are left.
     */
    private fun nextStop(run: JSONObject): JSONObject? {
        val stops = run.optJSONArray("stops") ?: return null
        for (i in 0 until stops.length()) {
            val o = stops.getJSONObject(i)
            if (o.optString("status") in listOf("pending", "arrived")) return o
        }
        return null
    }

    /**
     * Bad or empty cache text gives an empty list, which the sign-in screen reports as no people.
     */
    private fun peopleJson(): JSONArray = try { JSONArray(store.people) } catch (e: Exception) { JSONArray() }

    /**
     * Rebuilds the name buttons on every call; offlineUserId 0 means nobody is signed in. When
     * someone is signed in, the list stays empty and the PIN controls are hidden.
     */
    private fun renderOfflineSignIn() {
        val signedIn = store.offlineUserId != 0
        b.offWho.text = if (signedIn) getString(R.string.off_signed_in, store.offlineUserName)
                        else getString(R.string.off_pick_name)
        b.offNames.removeAllViews()
        b.offSignOut.visibility = if (signedIn) View.VISIBLE else View.GONE
        if (signedIn) { b.offPinWrap.visibility = View.GONE; b.offSignIn.visibility = View.GONE; return }
        val people = peopleJson()
        // No cached people means no way to sign in offline, so only a message is shown.
        if (people.length() == 0) { b.offWho.text = getString(R.string.off_no_people); return }
        for (i in 0 until people.length()) {
            val p = people.getJSONObject(i)
            // Each button is outlined, with a minimum height of 56 dp converted to pixels; at
            // density 2.0 that is 112 px.
            val btn = MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle)
            btn.text = p.optString("name")
            btn.textSize = 20f
            btn.minHeight = (56 * resources.displayMetrics.density).toInt()
            btn.setOnClickListener {
                // The picked person is held here until a correct PIN clears it; picking another
                // name replaces it.
                pendingPerson = p
                // Clears any checked state across the whole list before the PIN entry for the new
                // pick is shown.
                b.offNames.children.forEach { (it as? MaterialButton)?.isChecked = false }
                b.offPinWrap.visibility = View.VISIBLE
                b.offSignIn.visibility = View.VISIBLE
                b.offPin.setText("")
                b.offPin.requestFocus()
                // The chosen name is shown on the sign-in button.
                b.offSignIn.text = getString(R.string.off_sign_in) + " " + p.optString("name")
            }
            b.offNames.addView(btn)
        }
    }

    // PIN guess cap: 5 wrong PINs in a row lock sign-in for 10 minutes.
    // Every failure is queued for the office.
    private fun offlineSignIn() {
        // Without a picked name the sign-in button does nothing.
        val p = pendingPerson ?: return
        val now = System.currentTimeMillis()
        if (store.pinLockedUntil > now) {
            // Remaining minutes are rounded up by adding one after integer division: 90 s left
            // gives 1 + 1 = 2 minutes.
            toast(getString(R.string.off_locked, ((store.pinLockedUntil - now) / 60_000 + 1).toInt()))
            return
        }
        val pin = b.offPin.text?.toString()?.trim().orEmpty()
        // The PIN must be exactly four characters after trimming; a wrong length fails without
        // calling Pin.verify against the stored hash.
        val ok = pin.length == 4 && Pin.verify(pin, p.optString("pin_hash"))
        if (!ok) {
            store.pinFailures += 1
            // The fifth failure queues the event with the cap flag, locks sign-in for ten minutes
            // and resets the count, so five more tries are allowed after the lock.
            val cap = store.pinFailures >= 5
            // At most the first eight characters of the typed PIN go into the queued event.
            store.enqueueSession("pin_failed", p.optInt("id"), pin.take(8), cap)
            if (cap) {
                store.pinLockedUntil = now + 10 * 60_000
                store.pinFailures = 0
                toast(getString(R.string.off_locked, 10))
            } else toast(getString(R.string.off_wrong_pin))
            b.offPin.setText("")
            return
        }
        // A correct PIN resets the failure count, so a later wrong entry starts again at one.
        store.pinFailures = 0
        store.offlineUserId = p.optInt("id")
        store.offlineUserName = p.optString("name")
        // The sign-in is queued before the flush below, so the service can send it as soon as it
        // is reachable.
        store.enqueueSession("sign_in", store.offlineUserId, pin)
        pendingPerson = null
        b.offPin.setText("")
        // ACTION_FLUSH asks the running tracker to send queued items now instead of waiting.
        startService(Intent(this, TrackerService::class.java).setAction(TrackerService.ACTION_FLUSH))
        renderOffline()
    }

    /**
     * With nobody signed in there is nothing to sign out.
     */
    private fun offlineSignOut() {
        if (store.offlineUserId == 0) return
        store.enqueueSession("sign_out", store.offlineUserId)
        store.offlineUserId = 0
        store.offlineUserName = ""
        startService(Intent(this, TrackerService::class.java).setAction(TrackerService.ACTION_FLUSH))
        renderOffline()
    }

    /**
     * Redraws the offline card from caches only. The run line shows the route id and the customer
     * of the next stop, or nothing when no stop is left.
     */
    private fun renderOffline() {
        renderOfflineSignIn()
        val run = runJson()
        val next = run?.let { nextStop(it) }
        if (run == null) b.offRun.text = getString(R.string.off_no_run)
        else b.offRun.text = getString(R.string.off_run,
            "#" + run.optInt("route_id"),
            next?.let { customerName(it.optInt("customer_id")) }.orEmpty()
        )
        b.offQueued.text = getString(R.string.off_queued, store.queuedActions())
        // Run actions need a signed-in driver.
        val signedIn = store.offlineUserId != 0
        // Marking a stop done needs both a next stop and a signed-in driver.
        b.offStopDone.visibility = if (next != null && signedIn) View.VISIBLE else View.GONE
        if (next != null) b.offStopDone.text =
            getString(R.string.off_stop_done, customerName(next.optInt("customer_id")))
        // Abandoning is offered only for a run still marked untouched, with a signed-in driver and
        // queuedActions returning 0.
        b.offChange.visibility =
            if (run != null && signedIn && run.optBoolean("untouched", false) && store.queuedActions() == 0)
                View.VISIBLE else View.GONE
        b.offEnd.visibility = if (run != null && signedIn) View.VISIBLE else View.GONE
    }

    /** Record a run action for later replay and reflect it in the cached run at once.
     *  [extra] sets kind-specific fields.
     */
    private fun queueAction(kind: String, extra: JSONObject.() -> Unit = {}) {
        // With no cached run nothing is queued and no toast appears.
        val run = runJson() ?: return
        // Each action gets its own random client_id and a UTC instant in ISO-8601 form as its
        // time.
        val a = JSONObject()
            .put("client_id", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("at", Instant.now().toString())
            .put("route_id", run.optInt("route_id"))
        // The run's own driver wins; the signed-in user is only a fallback.
        if (run.has("driver_id") && !run.isNull("driver_id")) a.put("driver_id", run.optInt("driver_id"))
        else if (store.offlineUserId != 0) a.put("driver_id", store.offlineUserId)
        // Kind-specific fields, such as stop_id or reason, are applied after the common ones.
        a.extra()
        store.enqueueAction(a)
        when (kind) {
            "stop_done", "stop_skip" -> {
                // Both stop kinds mark the matching stop done locally, so nextStop moves on. For
                // example, with stops A and B both pending, stop_done on A makes B the next stop.
                val stops = run.optJSONArray("stops")
                if (stops != null) for (i in 0 until stops.length()) {
                    val o = stops.getJSONObject(i)
                    if (o.optInt("id") == a.optInt("stop_id")) o.put("status", "done")
                }
                // A touched run can no longer be abandoned.
                run.put("untouched", false)
                store.cachedRun = run.toString()
            }
            // Run closed: forget it.
            "end_run", "abandon_run" -> store.cachedRun = ""
        }
        // The user sees the save, the card redraws from the updated cache, and the service is
        // asked to send the queue.
        toast(getString(R.string.off_saved))
        renderOffline()
        startService(Intent(this, TrackerService::class.java).setAction(TrackerService.ACTION_FLUSH))
    }

    /**
     * Attaches the offline card's buttons; every action that changes the run or session asks for
     * OK or Cancel first.
     */
    private fun wireOffline() {
        b.offSignIn.setOnClickListener { offlineSignIn() }
        b.offDocs.setOnClickListener { showDocs() }
        b.offSignOut.setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.off_sure)
                .setPositiveButton(android.R.string.ok) { _, _ -> offlineSignOut() }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        b.offStopDone.setOnClickListener {
            // The next stop is read when the button is tapped, and the confirmed action uses that
            // stop's id.
            val run = runJson() ?: return@setOnClickListener
            val next = nextStop(run) ?: return@setOnClickListener
            AlertDialog.Builder(this).setMessage(R.string.off_sure)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    queueAction("stop_done") { put("stop_id", next.optInt("id")) }
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        b.offChange.setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.off_sure)
                .setPositiveButton(android.R.string.ok) { _, _ -> queueAction("abandon_run") }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        b.offEnd.setOnClickListener {
            // The reasons and codes lists are matched by position: the third item picked sends
            // "accident".
            val reasons = arrayOf(R.string.off_r_route, R.string.off_r_driver, R.string.off_r_accident,
                R.string.off_r_breakdown, R.string.off_r_other)
            val codes = arrayOf("route_change", "driver_change", "accident", "breakdown", "other")
            AlertDialog.Builder(this).setTitle(R.string.off_end_title)
                .setItems(reasons.map { getString(it) }.toTypedArray()) { _, i ->
                    AlertDialog.Builder(this).setMessage(R.string.off_sure)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            queueAction("end_run") { put("reason", codes[i]) }
                        }
                        .setNegativeButton(android.R.string.cancel, null).show()
                }.show()
        }
    }

    /**
     * Creates the docs folder if needed on every call, so callers can write into it straight away.
     */
    private fun docsDir(): File = File(filesDir, "docs").apply { mkdirs() }
    /**
     * Makes blocking network calls, so it must run off the main thread; refreshMe calls it on its
     * worker thread. Files are named doc_<id> and downloaded again when missing or when their
     * length differs from the listed size. A missing size reads as -1, which never matches, so
     * that file is fetched every time. A failed download is skipped, files no longer listed are
     * deleted, and a failed listing leaves both the files and cachedDocs untouched.
     */
    private fun syncDocs() {
        try {
            val api = Api(store.url, store.token)
            val list = api.documents()
            val keep = HashSet<String>()
            for (i in 0 until list.length()) {
                val d = list.getJSONObject(i)
                val f = File(docsDir(), "doc_${d.optInt("id")}")
                keep.add(f.name)
                if (!f.exists() || f.length() != d.optLong("size", -1)) try { api.download(d.optInt("id"), f) } catch (e: Exception) {}
            }
            docsDir().listFiles()?.forEach { if (it.name !in keep) it.delete() }
            store.cachedDocs = list.toString()
        } catch (e: Exception) {}
    }

    /**
     * Works only from cachedDocs, with no network. Each entry reads as an optional expired label,
     * then the title, then the expiry in parentheses; an empty or "null" expiry is left out.
     */
    private fun showDocs() {
        val list = try { JSONArray(store.cachedDocs) } catch (e: Exception) { JSONArray() }
        if (list.length() == 0) {
            AlertDialog.Builder(this).setTitle(R.string.docs_title).setMessage(R.string.docs_none)
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        val names = Array(list.length()) { i ->
            val d = list.getJSONObject(i)
            val exp = d.optString("expires_on", "").let { if (it.isBlank() || it == "null") "" else "  ($it)" }
            (if (d.optBoolean("expired", false)) getString(R.string.docs_expired) + " " else "") + d.optString("title") + exp
        }
        AlertDialog.Builder(this).setTitle(R.string.docs_title)
            .setItems(names) { _, i -> openDoc(list.getJSONObject(i)) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Shows a cached document full screen, or hands unknown types to another app. A document
     * listed but never downloaded gives a message instead.
     */
    private fun openDoc(d: JSONObject) {
        val f = File(docsDir(), "doc_${d.optInt("id")}")
        if (!f.exists()) { toast(getString(R.string.docs_not_saved)); return }
        val ct = d.optString("content_type", "")
        val width = resources.displayMetrics.widthPixels
        // Build every page before showing anything: a file that will not
        // open gets a message instead of an empty sheet.
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        try {
            when {
                // Each rendered page is as wide as the screen, and its height keeps the page's
                // aspect ratio. For example, width 1080 and a 612×792 page give 1080·792/612 =
                // 1397 px. coerceAtLeast(1) stops a zero height from reaching createBitmap.
                ct == "application/pdf" -> {
                    // Up to the first 10 pages. The renderer closes the descriptor with itself;
                    // one it could not open is closed here.
                    val fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                    val renderer = try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); throw e }
                    try {
                        for (p in 0 until minOf(renderer.pageCount, 10)) {
                            val page = renderer.openPage(p)
                            try {
                                val h = (width.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                                val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
                                // A white fill first, so areas the page does not paint show as
                                // white, not transparent.
                                bmp.eraseColor(Color.WHITE)
                                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                pages.addView(ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true })
                            } finally { page.close() }
                        }
                    } finally { renderer.close() }
                }
                // inSampleSize doubles while the downsampled width stays at least the screen
                // width. Example: a 4000 px image on a 1080 px screen stops at sample 2 (2000 px),
                // because 4 would give 1000. If the bounds cannot be read, outWidth is -1, the
                // loop never runs, and a null decode throws so the message appears.
                ct.startsWith("image/") -> {
                    // Bounded decode: downsample to about the screen width.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(f.path, bounds)
                    var sample = 1
                    while (bounds.outWidth / (sample * 2) >= width) sample *= 2
                    val bmp = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
                        ?: throw IOException("image")
                    pages.addView(ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true })
                }
                else -> {
                    // Anything else: hand it to Android if it knows what to do.
                    val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, ct)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    return
                }
            }
        } catch (e: Exception) {
            // Corrupt, or a format we cannot show. Never leave an empty sheet.
            toast(getString(R.string.docs_cannot_show))
            return
        }
        // Full-screen viewer with a close button at the bottom.
        Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            // The layout is a title row, then the scrolling pages taking all remaining height with
            // weight 1, then a full-width close button.
            val root = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            // White title on the black theme.
            root.addView(TextView(this@MainActivity).apply {
                text = (if (d.optBoolean("expired", false)) getString(R.string.docs_expired) + " " else "") + d.optString("title")
                textSize = 18f
                setTextColor(Color.WHITE)
                setPadding(24, 24, 24, 12)
            })
            root.addView(ScrollView(this@MainActivity).apply { addView(pages) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            root.addView(MaterialButton(this@MainActivity).apply {
                text = getString(R.string.docs_close)
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            setContentView(root)
            show()
        }
    }

    /**
     * Minimal input check: the URL must start with http and the token must contain a dot;
     * otherwise only a toast is shown. The button stays disabled while ConnectTask runs, and
     * render enables it again whenever the device is not configured.
     */
    private fun connect() {
        val url = b.url.text.toString().trim().trimEnd('/')
        val token = b.token.text.toString().trim()
        if (!url.startsWith("http") || !token.contains('.')) {
            toast(getString(R.string.bad_input)); return
        }
        b.connect.isEnabled = false
        thread { ConnectTask(url, token, this)() }
    }

    private fun askBackgroundLocation() {
        // Background location exists as a separate permission only from Android 10 (Q); any error
        // from launching the request is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            try { bgPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) } catch (e: Exception) {}
    }

    /**
     * Asks only for the permissions still missing, or starts tracking when none are. Since render
     * calls this every five seconds while tracking is off, asked stops the same refused set from
     * being shown again and again. A different missing set, for example after coarse location
     * alone is granted, is asked for anew.
     */
    internal fun requestAndStart() {
        val need = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) startTracking() else if (need != asked) { asked = need; permissions.launch(need.toTypedArray()) }
    }

    private fun startTracking() {
        // Started as a foreground service, and running is recorded so later launches and renders
        // know tracking should be on.
        ContextCompat.startForegroundService(this, Intent(this, TrackerService::class.java))
        store.running = true
        render()
    }

    /**
     * Lays out the screen from Store and runs on every refresh tick. Not configured means setup
     * only, with the connect button enabled. Otherwise it keeps asking to start tracking until
     * running is set, shows status and freshness, and finally lets openDriver load the page once.
     */
    internal fun render() {
        val on = store.configured
        b.setup.visibility = if (on) View.GONE else View.VISIBLE
        b.status.visibility = if (on) View.VISIBLE else View.GONE
        b.webwrap.visibility = if (on) View.VISIBLE else View.GONE
        if (!on) { b.connect.isEnabled = true; return }
        if (!store.running) requestAndStart()

        // While an accident check is pending, the "I'm OK" panel covers the
        // web page, which stays loaded underneath.
        val pending = store.pendingAccidentAt > 0
        b.okwrap.visibility = if (pending) View.VISIBLE else View.GONE
        // This overrides the web visibility set above, so a pending accident check hides the page
        // without unloading it.
        b.webwrap.visibility = if (pending) View.GONE else View.VISIBLE
        b.vehicle.text = store.vehicle.ifEmpty { getString(R.string.no_vehicle) }

        val now = System.currentTimeMillis()
        // Two separate rows: lastContactAt is the last time the server was
        // reached, lastFixAt the phone-side GPS fix time.
        val server = store.lastContactAt > 0 && now - store.lastContactAt <= FRESH_MS
        val gps = store.lastFixAt > 0 && now - store.lastFixAt <= FRESH_MS
        b.state.text = getString(if (server) R.string.srv_on else R.string.srv_off)
        b.state.setTextColor(getColor(if (server) R.color.green else R.color.red))
        b.gps.text = getString(if (gps) R.string.gps_on else R.string.gps_off)
        b.gps.setTextColor(getColor(if (gps) R.color.green else R.color.red))

        // The last send time is shown as hours and minutes in the phone's locale, or a dash if
        // nothing was ever sent.
        val last = if (store.lastSentAt > 0)
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(store.lastSentAt)) else "—"
        b.detail.text = getString(R.string.detail, last, store.sentTotal, store.queued())

        // The logo is fetched only while the image view has no drawable. A failed or undecodable
        // fetch leaves it empty, so the next render tries again.
        if (store.logoUrl.isNotEmpty() && b.logo.drawable == null) {
            thread {
                try {
                    val bmp = URL(store.logoUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    ui.post { b.logo.setImageBitmap(bmp); b.logo.visibility = View.VISIBLE }
                } catch (e: Exception) {}
            }
        }
        // Called last so a configured device loads its page here; webLoaded stops repeated loads
        // on later ticks.
        openDriver()
    }

    /**
     * Uses the same 60 s freshness rule as render and shows only the last four characters of the
     * token.
     */
    private fun showAbout() {
        val now = System.currentTimeMillis()
        val server = store.lastContactAt > 0 && now - store.lastContactAt <= FRESH_MS
        val gps = store.lastFixAt > 0 && now - store.lastFixAt <= FRESH_MS
        val signal = getString(if (server) R.string.srv_on else R.string.srv_off) +
            " / " + getString(if (gps) R.string.gps_on else R.string.gps_off)
        val last = if (store.lastSentAt > 0)
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(store.lastSentAt)) else "—"
        val msg = getString(R.string.about_body,
            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
            store.laundry,
            store.vehicle.ifEmpty { getString(R.string.no_vehicle) },
            store.url, store.token.takeLast(4),
            signal,
            last,
            store.sentTotal, store.queued(),
            Build.VERSION.RELEASE ?: "?", "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        )
        AlertDialog.Builder(this).setTitle(R.string.about_title).setMessage(msg)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Visible to other classes in the module; Toast.makeText needs a thread with a Looper, so
     * worker threads reach it through ui.post.
     */
    internal fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
