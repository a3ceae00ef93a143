package com.garmelio.truck

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocsTest {
    @get:Rule val office = Office()

    private fun refreshed(): MainActivity {
        docs().mkdirs()
        // A file for an id the office doesn't list. The first test expects only doc_4 and doc_9
        // afterwards, so the refresh must remove it.
        File(docs(), "doc_77").writeText("withdrawn")
        val a = configured(office).get()
        waitUntil { Store(app).cachedDocs.isNotEmpty() }
        a.pageFails()
        return a
    }

    /**
     * Opens the documents dialog and clicks the entry at position item, as a driver's tap would.
     */
    private fun MainActivity.open(item: Int) {
        click(R.id.offDocs)
        dialog().listView.performItemClick(null, item, item.toLong())
    }

    @Test fun refreshSavesEachDocumentUnderItsIdAndListsThem() {
        val a = refreshed()
        assertEquals(setOf("doc_4", "doc_9"), docs().list()!!.toSet())
        assertEquals(File("stubs/files/insurance.pdf").readText(), File(docs(), "doc_9").readText())
        a.click(R.id.offDocs)
        val list = dialog().listView
        assertEquals("Vehicle registration  (2099-12-31)", list.adapter.getItem(0).toString())
        assertEquals("EXPIRED Insurance certificate  (2026-01-31)", list.adapter.getItem(1).toString())
    }

    @Test fun imageDocumentOpensFullScreen() {
        val a = refreshed()
        a.open(0)
        // The viewer's layout is a title TextView followed by a ScrollView holding a LinearLayout
        // of page images.
        val root = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals("Vehicle registration", (root.getChildAt(0) as TextView).text.toString())
        val page = ((root.getChildAt(1) as ScrollView).getChildAt(0) as LinearLayout).getChildAt(0) as ImageView
        assertNotNull(page.drawable)
    }

    @Test fun missingOrCorruptFilesGiveTheirMessages() {
        val a = refreshed()
        File(docs(), "doc_4").delete()
        a.open(0)
        assertEquals(a.getString(R.string.docs_not_saved), toast())
        // Text in place of an image: the file exists but can't be decoded, which gives the second
        // message.
        File(docs(), "doc_4").writeText("not a picture")
        a.open(0)
        assertEquals(a.getString(R.string.docs_cannot_show), toast())
        // The latest dialog is still the documents list, so neither failure opened a viewer.
        assertTrue(ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog) // no empty viewer
    }
}
