package com.garmelio.truck

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun freshInstallShowsTheSetupScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setup).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.status).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.webwrap).visibility)
        assertEquals("Version 1.12.0.37 (37)", a.findViewById<TextView>(R.id.version).text.toString())
    }
}
