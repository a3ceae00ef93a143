package com.garmelio.truck

import android.graphics.Bitmap
import android.Manifest
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher, not a test: does the host's part as a user's phone would.
 * Run with `mvn test -Dtest=Launch [-Durl=.. -Dtoken=..]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
class Launch {
    @Test fun run() {
        // The user allows location and notifications when Android asks; the clock shows today.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = System.getProperty("url"); val token = System.getProperty("token")
        if (!url.isNullOrEmpty() && !token.isNullOrEmpty()) {
            a.findViewById<TextView>(R.id.url).text = url
            a.findViewById<TextView>(R.id.token).text = token
            a.findViewById<View>(R.id.connect).performClick()
        }
        // Half a minute of the app's time: Android starts the services that the app asks for.
        val host = Host()
        repeat(120) {
            host.deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(40)
        }
        println("---- screen ----")
        texts(a.window.decorView)
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun texts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
